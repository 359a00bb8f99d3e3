/*
 * Tests the ReaderResource plugin against a local HTTP server that serves a fixed image, checking
 * the error code each bad download or endpoint gets, how display routes wait for and serve a
 * demanded handle, chunk reads and copy-on-write, published-file lifetime, and legacy-file import.
 * Each test drives the plugin through Page, and every call shares the operation id "o" and the
 * endpoint "e" that the constructor sets up.
 */
package su.elneto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderResourcePluginTest {
    /**
     * The bytes the server returns for any non-numeric path; the tests expect a downloaded handle
     * to report 69 as their length.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
    private final Page page = new Page();
    private final HttpServer server;

    public ReaderResourcePluginTest() throws Exception {
        // The debuggable flag is set before the endpoint is configured, because the last test
        // clears it and then expects a plain-http endpoint and the failNextWrite and
        // holdNextPublish hooks to be refused as forbidden.
        page.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 lets the system choose a free port, which origin() reads back afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps a stalled /slow request from blocking other requests that the server
        // is handling at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        // /NNN answers status NNN with no body, /redirect/url redirects there, /slow stalls.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/redirect/" is ten characters long, so "/redirect/img" yields Location "img", and a
            // Location with a full URL redirects away from this origin.
            if (path.startsWith("/redirect/")) exchange.getResponseHeaders().add("Location", path.substring(10));
            if (path.equals("/slow")) sleep();
            // Only numeric paths and redirects take this branch; "/slow" stalls and then still
            // serves the image, so a client timeout below 500 ms is the only thing that can fail
            // it.
            if (path.matches("/\\d+|/redirect/.*")) {
                // A length of -1 sends no body, so "/200" answers success with nothing in it,
                // which the test expects to be reported as invalid-image.
                exchange.sendResponseHeaders(path.startsWith("/r") ? 302 : Integer.parseInt(path.substring(1)), -1);
            } else {
                // The media-type parameter is there so the test can check that a handle reports
                // the bare "image/png".
                exchange.getResponseHeaders().add("Content-Type", "image/png; q=1");
                exchange.sendResponseHeaders(200, PNG.length);
                exchange.getResponseBody().write(PNG);
            }
            exchange.close();
        });
        server.start();
        // Registers endpoint "e" at this server's root, which every later requestFile with
        // endpointId "e" and a path resolves against.
        call("configureEndpoint", "\"endpointId\":\"e\",\"url\":\"" + origin() + "/\"");
    }

    private static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private JSONObject call(String method, String options) throws Exception {
        // The options fragment is appended after a comma, so it must hold at least one member,
        // which is why callers with nothing to pass send "\"x\":0".
        return page.call("ReaderResource", method, "{\"operationId\":\"o\"," + options + "}");
    }

    private String code(String method, String options) throws Exception {
        // A successful result has no code field, so it gives "" here, as the prefetch case
        // expects.
        return call(method, options).optString("code");
    }

    private JSONObject download() throws Exception {
        return call("requestFile", "\"endpointId\":\"e\",\"path\":\"img\"");
    }

    private static String handle(JSONObject handle) throws Exception {
        return "\"handleId\":\"" + handle.getString("handleId") + "\"";
    }

    @Test
    public void requestFileGivesAHandleForTheServedBytesOrACode() throws Exception {
        JSONObject handle = download();
        assertEquals("o 69 image/png", handle.getString("operationId") + " " + handle.getInt("byteLength") + " " + handle.getString("mediaType"));
        // Pairs of an options fragment and the code it should produce; for example, the path "401"
        // yields unauthorized, and a redirect to localhost on the same port yields forbidden.
        String[] cases = {"\"path\":\"401\"", "unauthorized", "\"path\":\"500\"", "network", "\"path\":\"200\"", "invalid-image",
            "\"path\":\"redirect/redirect/redirect/redirect/redirect/redirect/img\"", "network",
            "\"path\":\"redirect/http://localhost:" + server.getAddress().getPort() + "/img\"", "forbidden",
            "\"path\":\"slow\",\"timeoutMs\":100", "timeout", "\"method\":\"TRACE\"", "forbidden", "\"body\":\"x\"", "forbidden",
            "\"headers\":{\"Host\":\"x\"}", "forbidden", "\"lane\":\"bulk\"", "unavailable", "\"lane\":\"prefetch\",\"path\":\"img\"", ""};
        // Steps by two so that cases[i] is both the options and the failure message, and cases[i +
        // 1] is the expected code.
        for (int i = 0; i < cases.length; i += 2) assertEquals(cases[i], cases[i + 1], code("requestFile", "\"endpointId\":\"e\"," + cases[i]));
        // Arms a failure for the next stored write only; the request after it expects no-space.
        call("failNextWrite", "\"x\":0");
        assertEquals("no-space", code("requestFile", "\"endpointId\":\"e\",\"path\":\"img\""));
        assertEquals("forbidden", code("configureEndpoint", "\"endpointId\":\"u\",\"url\":\"https://user@reader.test/\""));
        page.activity.getApplicationInfo().flags = 0;
        assertEquals("forbidden", code("configureEndpoint", "\"endpointId\":\"e\",\"url\":\"" + origin() + "\""));
        assertEquals("forbidden forbidden", code("failNextWrite", "\"x\":0") + " " + code("holdNextPublish", "\"x\":0"));
    }

    private WebResourceResponse fetch(String url, String method) throws Exception {
        // Runs the fetch on a new thread and blocks until its response arrives.
        return Executors.newSingleThreadExecutor().submit(() -> page.fetch(url, method)).get();
    }

    @Test
    public void displayRoutesServeTheDemandedHandle() throws Exception {
        JSONObject handle = download();
        String demands = page.post("ReaderResource", "addListener", "{\"eventName\":\"demand\"}");
        JSONObject display = call("registerDisplay", "\"x\":0");
        String url = display.getString("url");
        assertTrue(url, url.startsWith(page.activity.getBridge().getLocalUrl() + "/_elneto_resource/"));
        // Started in the background because the response waits until the test completes the demand
        // that this fetch raises.
        Future<WebResourceResponse> served = Executors.newSingleThreadExecutor().submit(() -> page.fetch(url, "GET"));
        // The demand event carries the display's token, which ties the fetch to the registration.
        assertEquals(display.getString("token"), page.await(demands, 1).getJSONObject("data").getString("token"));
        call("completeDemand", "\"token\":\"" + display.getString("token") + "\"," + handle(handle));
        WebResourceResponse response = served.get();
        assertEquals("image/png", response.getMimeType());
        assertArrayEquals(PNG, response.getData().readAllBytes());
        // Released while the WebView reads it: deleted, and the release answered, after the last close.
        String release = page.post("ReaderResource", "release", "{\"operationId\":\"o\"," + handle(handle) + "}");
        // The file stays on disk while the WebView still holds the stream open.
        assertEquals(1, call("diagnostics", "\"x\":0").getInt("diskFiles"));
        response.getData().close();
        page.await(release, 1);
        call("closeOperation", "\"x\":0");
        JSONObject counts = call("diagnostics", "\"x\":0");
        assertEquals("0 0", counts.getInt("diskFiles") + " " + counts.getInt("handles"));
        // Display routes answer 404 to anything other than GET.
        assertEquals(404, fetch(url, "POST").getStatusCode());
        JSONObject failed = call("registerDisplay", "\"x\":0");
        served = Executors.newSingleThreadExecutor().submit(() -> page.fetch(failed.getString("url"), "GET"));
        page.await(demands, 2);
        call("failDemand", "\"token\":\"" + failed.getString("token") + "\"");
        assertEquals(404, served.get().getStatusCode());
        // The failed display still counts as a route, so only unregisterDisplay removes one, as
        // the 404 that follows shows.
        assertEquals(2, call("diagnostics", "\"x\":0").getInt("routes"));
        call("unregisterDisplay", "\"token\":\"" + display.getString("token") + "\"");
        assertEquals(404, fetch(url, "GET").getStatusCode());
    }

    @Test
    public void chunksAreReadAndWrittenIntoACopy() throws Exception {
        JSONObject source = download();
        // Flag 2 is Base64.NO_WRAP, matching the unwrapped data that readChunk returns for bytes 1
        // to 3.
        assertEquals(Base64.encodeToString(new byte[] {PNG[1], PNG[2], PNG[3]}, 2), call("readChunk", handle(source) + ",\"offset\":1,\"length\":3").getString("data"));
        // Offset 68 plus length 2 reaches past the 69 bytes, so the read is refused.
        assertEquals("unavailable", code("readChunk", handle(source) + ",\"offset\":68,\"length\":2"));
        // Writing at offset 69, the end of the source, returns a new handle of 71 bytes with a
        // generic media type, and the source is left unchanged.
        JSONObject copy = call("writeChunk", handle(source) + ",\"offset\":69,\"data\":\"eHk=\"");
        assertEquals("71 application/octet-stream", copy.getInt("byteLength") + " " + copy.getString("mediaType"));
        assertEquals("eHk=", call("readChunk", handle(copy) + ",\"offset\":69,\"length\":2").getString("data"));
        // Offset 70 leaves a gap after the end, so the write is refused.
        assertEquals("unavailable", code("writeChunk", handle(source) + ",\"offset\":70,\"data\":\"eHk=\""));
        call("release", handle(source));
        assertEquals("stale-handle", code("readChunk", handle(source) + ",\"length\":0"));
    }

    @Test
    public void publishedFilesAreStatedHeldAndRemoved() throws Exception {
        String fileId = "\"fileId\":\"" + UUID.randomUUID() + "\"";
        assertEquals(null, call("publishFile", handle(download()) + "," + fileId));
        // Publishing a second download under a fileId already published is expected to give
        // stale-handle.
        assertEquals("stale-handle", code("publishFile", handle(download()) + "," + fileId));
        JSONObject info = call("statFile", fileId).getJSONObject("info");
        assertEquals("69 image/png", info.getInt("byteLength") + " " + info.getString("mediaType"));
        JSONObject holder = call("acquireStoredFile", fileId + ",\"published\":" + info);
        // A display of the stored file is served from it, without a demand.
        JSONObject cached = call("registerDisplay", "\"cachedFile\":{" + fileId + ",\"mediaType\":\"image/png\"}");
        InputStream read = fetch(cached.getString("url"), "GET").getData();
        assertArrayEquals(PNG, read.readAllBytes());
        // Removal is refused while a served stream is open, and stays refused while the holder
        // handle from acquireStoredFile is alive.
        assertEquals("unavailable", code("removeStoredFile", fileId));
        read.close();
        call("unregisterDisplay", "\"token\":\"" + cached.getString("token") + "\"");
        assertEquals("unavailable", code("removeStoredFile", fileId));
        call("release", handle(holder));
        call("removeStoredFile", fileId);
        assertTrue(call("statFile", fileId).isNull("info"));
    }

    @Test
    public void legacyFilesAreImportedWhenTheirHashMatches() throws Exception {
        File legacy = new File(page.activity.getFilesDir(), "downloads/t/1.png");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), PNG);
        int hash = 0x811c9dc5;
        // An FNV-1a style hash over the unsigned bytes; int overflow wraps, and %08x prints the
        // result as eight hex digits even when it is negative.
        for (byte value : PNG) hash = (hash ^ (value & 255)) * 16777619;
        JSONObject handle = call("importLegacyFile", "\"path\":\"downloads/t/1.png\",\"legacyHash\":\"" + String.format("%08x", hash) + "\"");
        assertEquals("image/png", call("inspectFile", handle(handle)).getString("mediaType"));
        assertEquals("invalid-image", code("importLegacyFile", "\"path\":\"downloads/t/1.png\",\"legacyHash\":\"00000000\""));
        // A path with ".." is refused even when it resolves inside downloads.
        assertEquals("forbidden", code("importLegacyFile", "\"path\":\"downloads/../downloads/t/1.png\""));
    }
}
