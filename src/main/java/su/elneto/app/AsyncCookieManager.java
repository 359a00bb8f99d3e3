package su.elneto.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.plugin.CapacitorCookieManager;

import java.util.concurrent.Executors;

/**
 * The default java.net CookieHandler: java.net requests send the WebView's cookies and store the
 * cookies they are answered with there. The WebView store's flush, which runs after every cookie
 * set, is handed to a DeferredCookieFlush, so a burst is flushed once, later, on a background
 * thread.
 */
final class AsyncCookieManager extends CapacitorCookieManager {
    private final DeferredCookieFlush deferredFlush = new DeferredCookieFlush(
        Executors.newSingleThreadExecutor(), () -> android.webkit.CookieManager.getInstance().flush());

    AsyncCookieManager(Bridge bridge) {
        super(bridge);
    }

    @Override
    public void flush() {
        deferredFlush.request();
    }
}
