/*
 * Smoke test of MainActivity's start. It checks that the bridge registers the four plugins and
 * that AsyncCookieManager becomes the default java.net CookieHandler. It also sends three requests
 * through the WebViewClient's shouldInterceptRequest: one to a foreign host, one for a bundled
 * asset and one under the resource route.
 */
package su.elneto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.net.CookieHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithThePluginsCookieHandlerAndRoutes() {
        Page page = new Page();
        Bridge bridge = page.activity.getBridge();
        // The id doubles as the assertion message, so a missing plugin is named when getPlugin
        // returns null.
        for (String id : new String[] {"AuthWebView", "ReaderResource", "DatabaseExport", "ReadDownloadCleanup"}) {
            assertNotNull(id, bridge.getPlugin(id));
            System.out.println("plugin registered: " + id);
        }
        // Only printed, not asserted.
        System.out.println("WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(CookieHandler.getDefault() instanceof AsyncCookieManager);
        // Outside the route the bridge answers: its own assets, and nothing for other hosts.
        assertNull(page.fetch("https://example.com/a.png", "GET"));
        assertEquals(200, page.fetch(bridge.getLocalUrl() + "/index.html", "GET").getStatusCode());
        // Under the route ReaderResource answers: an unknown token is a 404.
        assertEquals(404, page.fetch(bridge.getLocalUrl() + "/_elneto_resource/unknown", "GET").getStatusCode());
    }
}
