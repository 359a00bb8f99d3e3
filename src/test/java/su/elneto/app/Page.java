package su.elneto.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.system.ErrnoException;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: MainActivity started under Robolectric, and plugins called the way the page calls
 * them, through the bridge's "androidBridge" interface, with answers read from the scripts the
 * bridge evaluates. The shadows stand in for the device's WebView.
 */
public final class Page {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static volatile ValueCallback<String> lastCallback;
    private static final AtomicInteger ids = new AtomicInteger();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Page() {
        scripts.clear();
        // Each test is a new app process: the singletons a previous test left are dropped.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Android creates the manifest's providers at process start (the app's WorkManager
        // initialisation among them); Robolectric only on first use.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("su.elneto.app.androidx-startup").close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs statements on the app's database file, creating it; returns the rows SELECTs give.
     */
    String sql(String... statements) {
        File file = activity.getDatabasePath("elnetoSQLite.db");
        file.getParentFile().mkdirs();
        StringBuilder rows = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            for (String statement : statements) {
                if (!statement.startsWith("SELECT")) db.execSQL(statement);
                else try (Cursor cursor = db.rawQuery(statement, null)) {
                    while (cursor.moveToNext()) rows.append(cursor.getString(0)).append(' ');
                }
            }
        }
        return rows.toString().trim();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /**
     * Posts {callbackId, pluginId, methodName, options} and returns the callbackId.
     */
    String post(String plugin, String method, String options) {
        String id = "c" + ids.incrementAndGet();
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /**
     * Waits for the count-th answer the bridge sends back for a callbackId.
     */
    JSONObject await(String id, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> answers = new ArrayList<>();
            for (String script : scripts) {
                String body = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
                if (script.startsWith("window.Capacitor.fromNative(") && new JSONObject(body).getString("callbackId").equals(id)) {
                    answers.add(new JSONObject(body));
                }
            }
            if (answers.size() >= count) return answers.get(count - 1);
            Thread.sleep(10);
        }
        fail("no answer " + count + " for " + id);
        return null;
    }

    /**
     * The data of a resolved call, or the error {message, code} of a rejected one.
     */
    JSONObject call(String plugin, String method, String options) throws Exception {
        JSONObject answer = await(post(plugin, method, options), 1);
        return answer.getBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error");
    }

    static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    WebResourceResponse fetch(String url, String method) {
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request(url, method));
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            lastCallback = callback;
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class PlainServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /**
     * Robolectric's Linux opens every path as a RandomAccessFile, which a directory can't be; its
     * fsync and close do nothing, so a directory gets a plain descriptor.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class DirectoryLinux extends ShadowLinux {
        @Implementation
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
        }
    }
}
