/*
 * Exposes two web-callable methods that schedule the read-download cleanup job from stored state,
 * differing only in whether already queued work is replaced. Work runs on one shared background
 * thread, so requests run one at a time in arrival order, and each call is resolved or rejected
 * only after scheduling ends.
 */
package su.elneto.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ReadDownloadCleanup")
public class ReadDownloadCleanupPlugin extends Plugin {
    /**
     * Static, so every plugin instance shares this single thread and database opens never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void ensure(PluginCall call) {
        // Keeps any cleanup already queued.
        schedule(call, false);
    }

    @PluginMethod
    public void replace(PluginCall call) {
        // Discards any queued cleanup and enqueues a fresh one.
        schedule(call, true);
    }

    private void schedule(PluginCall call, boolean replace) {
        EXECUTOR.execute(() -> {
            try {
                ReadDownloadCleanupScheduler.fromDatabase(getContext(), replace);
                call.resolve();
            } catch (Exception e) {
                // Any failure, such as a database or JSON error, rejects with this fixed code.
                call.reject("cleanup-schedule-failed", e);
            }
        });
    }
}
