/*
 * Runs one database export at a time for the web layer. startExport opens a system folder picker,
 * onFolder checks the chosen tree and queues DatabaseExportWorker.save on a one-thread executor,
 * and the worker's result becomes the final state. All state is static and is read or changed
 * under LOCK, so it survives plugin instances being recreated. Each change bumps revision and
 * emits exportStateChanged to the current instance. getExportState and resume let listeners read
 * any state whose event they missed.
 */
package su.elneto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "DatabaseExport")
public class DatabaseExportPlugin extends Plugin {
    private static final Object LOCK = new Object();
    /**
     * Incremented by every change, so a state with a higher revision is newer than one with a
     * lower revision.
     */
    private static long revision;
    /**
     * Stays null until the first startExport that gets past the busy check; each accepted start
     * gets a fresh UUID.
     */
    private static String operationId;
    private static String status = "idle";
    private static String errorCode;
    private static boolean initialized;
    /**
     * The most recently loaded instance, held weakly so a destroyed plugin is not kept reachable.
     * Events go only to this instance.
     */
    private static WeakReference<DatabaseExportPlugin> current = new WeakReference<>(null);
    /**
     * A single thread, so startup cleanup and saves run in submission order and never overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        synchronized (LOCK) {
            current = new WeakReference<>(this);
            // Stale-snapshot cleanup is queued once per process, on the first load, and its
            // failures are ignored.
            if (!initialized) {
                initialized = true;
                final Context application = getContext().getApplicationContext();
                WORKER.execute(() -> {
                    try {
                        DatabaseExportWorker.cleanStaleSnapshots(application);
                    } catch (Exception ignored) {
                    }
                });
            }
        }
    }

    @PluginMethod
    public void startExport(PluginCall call) {
        synchronized (LOCK) {
            // A second start while a picker or copy is pending changes nothing and just returns
            // the current state.
            if ("choosing".equals(status) || "exporting".equals(status)) {
                call.resolve(state());
                return;
            }
            // The id is replaced before the database check, so even the unavailable outcome
            // carries a new id.
            operationId = UUID.randomUUID().toString();
            if (!getContext().getDatabasePath("elnetoSQLite.db").isFile()) {
                change("unavailable", "DB_UNAVAILABLE");
                call.resolve(state());
                return;
            }
            change("choosing", null);
            final Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Keep-alive keeps the call saved after the early resolve in the UI task, so onFolder
            // can still receive it; finishCall turns it off.
            call.setKeepAlive(true);
            // The picker is launched on the UI thread. This block's lock is released first and is
            // taken again inside the task.
            getActivity().runOnUiThread(() -> {
                synchronized (LOCK) {
                    try {
                        startActivityForResult(call, picker, "onFolder");
                    } catch (RuntimeException unavailable) {
                        change("failed", "SAVE_FAILED");
                        call.setKeepAlive(false);
                    }
                    // Resolves at once with choosing, or with failed when the picker could not
                    // start.
                    call.resolve(state());
                }
            });
        }
    }

    @PluginMethod
    public void getExportState(PluginCall call) {
        synchronized (LOCK) {
            call.resolve(state());
        }
    }

    @ActivityCallback
    private void onFolder(PluginCall call, ActivityResult result) {
        synchronized (LOCK) {
            // A result that arrives when no pick is pending only closes the call and leaves the
            // state untouched.
            if (!"choosing".equals(status)) {
                finishCall(call);
                return;
            }
            if (result.getResultCode() != Activity.RESULT_OK) {
                change("cancelled", null);
                finishCall(call);
                return;
            }
            final Uri tree = result.getData() == null ? null : result.getData().getData();
            // Only a content-scheme document tree URI is accepted; anything else fails with
            // SAVE_FAILED.
            if (tree == null || !"content".equals(tree.getScheme()) || !DocumentsContract.isTreeUri(tree)) {
                change("failed", "SAVE_FAILED");
                finishCall(call);
                return;
            }
            final Context application = getContext().getApplicationContext();
            final File database = application.getDatabasePath("elnetoSQLite.db");
            // Locale.ROOT keeps the name ASCII, in the form elneto-db-yyyy-MM-dd-HH-mm-ss.sqlite.
            final String fileName = "elneto-db-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ROOT)
                    .format(new Date()) + ".sqlite";
            // Set before queuing, so startExport refuses a second export while the copy runs.
            change("exporting", null);
            WORKER.execute(() -> {
                final DatabaseExportWorker.Result completed =
                        DatabaseExportWorker.save(application, database, tree, fileName);
                synchronized (LOCK) {
                    // Runs on the worker thread; the lock orders this update against the plugin
                    // methods.
                    change(completed.status, completed.errorCode);
                }
            });
            // The call ends with exporting, and the outcome reaches JS only through the event or
            // getExportState.
            finishCall(call);
        }
    }

    private static void finishCall(PluginCall call) {
        if (call != null) {
            call.setKeepAlive(false);
            call.resolve(state());
        }
    }

    private static JSObject state() {
        final JSObject result = new JSObject();
        // Nulls are stored as JSONObject.NULL so the keys stay present with a null value instead
        // of being dropped.
        result.put("operationId", operationId == null ? JSONObject.NULL : operationId);
        result.put("revision", revision);
        result.put("status", status);
        result.put("errorCode", errorCode == null ? JSONObject.NULL : errorCode);
        return result;
    }

    private static void change(String nextStatus, String nextErrorCode) {
        // Callers hold LOCK. When no instance is alive, the state still changes and can be read
        // later through getExportState.
        status = nextStatus;
        errorCode = nextErrorCode;
        ++revision;
        final DatabaseExportPlugin active = current.get();
        if (active != null) active.notifyListeners("exportStateChanged", state());
    }

    @Override
    protected void handleOnResume() {
        synchronized (LOCK) {
            // Re-sends the current state so listeners catch up on changes whose events they did
            // not get, such as those made while no instance was current.
            notifyListeners("exportStateChanged", state());
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (LOCK) {
            // Cleared only if this is still current, so a newer instance that loaded first keeps
            // receiving events.
            if (current.get() == this) current.clear();
        }
    }
}
