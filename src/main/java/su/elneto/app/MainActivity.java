/*
 * Hosts the Capacitor bridge. It registers the four plugins before super.onCreate builds the
 * bridge, installs AsyncCookieManager as the process-wide CookieHandler, lets ReaderResourcePlugin
 * answer each WebView request first, and tracks whether the activity is resumed.
 */
package su.elneto.app;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.CookieHandler;

public class MainActivity extends BridgeActivity {
    /**
     * Volatile so that a read on any thread sees the latest write from onResume or onPause.
     */
    private static volatile boolean foreground;

    /**
     * True while MainActivity is resumed, between onResume and onPause.
     */
    static boolean isForeground() {
        return foreground;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AuthWebViewPlugin.class);
        registerPlugin(ReaderResourcePlugin.class);
        registerPlugin(DatabaseExportPlugin.class);
        registerPlugin(ReadDownloadCleanupPlugin.class);
        super.onCreate(savedInstanceState);
        CookieHandler.setDefault(new AsyncCookieManager(getBridge()));
        getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Looked up on every request; the cast requires the registered ReaderResource
                // plugin to be a ReaderResourcePlugin.
                final ReaderResourcePlugin plugin = (ReaderResourcePlugin)
                    MainActivity.this.getBridge().getPlugin("ReaderResource").getInstance();
                final WebResourceResponse response = plugin.intercept(request);
                // A null answer means the plugin did not handle the request, so the bridge's
                // default handling runs.
                return response == null ? super.shouldInterceptRequest(view, request) : response;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }
}
