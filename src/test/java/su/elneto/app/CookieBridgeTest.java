/*
 * Checks the bridge between java.net and the WebView cookie store in two ways. A local HTTP server
 * receives the WebView's cookie on a ReaderResource download, and the cookie it sets lands back in
 * that store. Separately, DeferredCookieFlush is driven with a task list as its executor, to show
 * that flush requests wait for the executor and that a burst of them is coalesced.
 */
package su.elneto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieBridgeTest {
    @Test
    public void javaNetRequestsShareTheWebViewCookies() throws Exception {
        Page page = new Page();
        page.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "fresh=2; Path=/");
            // A one-byte body (the single byte 7) is why requestFile reports a byteLength of 1.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(7);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            CookieManager.getInstance().setCookie(url, "sid=1");
            page.call("ReaderResource", "configureEndpoint", "{\"endpointId\":\"e\",\"url\":\"" + url + "\"}");
            assertEquals(1, page.call("ReaderResource", "requestFile", "{\"endpointId\":\"e\",\"operationId\":\"o\",\"path\":\"a\"}").getInt("byteLength"));
            // Exactly one request arrived, carrying the cookie that was set through the WebView's
            // CookieManager.
            assertEquals("[sid=1]", received.toString());
            assertTrue(CookieManager.getInstance().getCookie(url).contains("fresh=2"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void flushesAreDeferredAndCoalesced() {
        List<Runnable> tasks = new ArrayList<>();
        AtomicInteger persisted = new AtomicInteger();
        DeferredCookieFlush[] flush = new DeferredCookieFlush[1];
        // Two requests made during the first persist cause exactly one more.
        flush[0] = new DeferredCookieFlush(tasks::add, () -> {
            if (persisted.incrementAndGet() == 1) {
                flush[0].request();
                flush[0].request();
            }
        });
        flush[0].request();
        flush[0].request();
        // Two requests with nothing run yet: no persist has happened and only one task is queued.
        assertEquals(0, persisted.get());
        assertEquals(1, tasks.size());
        tasks.get(0).run();
        // Running that single task persists twice, because the two requests made during the first
        // persist are served inside the same task.
        assertEquals(2, persisted.get());
        flush[0].request();
        // Once the task has drained, a new request queues a new task.
        assertEquals(2, tasks.size());
    }
}
