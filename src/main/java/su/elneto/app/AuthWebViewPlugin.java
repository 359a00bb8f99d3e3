/*
 * Exposes login and cookie operations to the web layer as the AuthWebView plugin. open forwards
 * its options as extras to AuthWebViewActivity and waits for its result in onAuthResult, which
 * either resolves with finalUrl and authToken or rejects. The three cookie methods act directly on
 * the process-wide CookieManager singleton, so they read and change the same cookie store the
 * app's WebViews use.
 */
package su.elneto.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Мост Capacitor к Android-вебвью для входа.
 * Сеанс общий с основным слоем через CookieManager.
 */
@CapacitorPlugin(name = "AuthWebView")
public class AuthWebViewPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String loginUrl = call.getString("loginUrl");
        String successUrlPattern = call.getString("successUrlPattern");
        // Both keys are required. completeUrl, tokenKey and tokenField are optional and are put as
        // extras only when present.
        if (loginUrl == null || successUrlPattern == null) {
            call.reject("loginUrl и successUrlPattern обязательны");
            return;
        }

        Intent intent = new Intent(getContext(), AuthWebViewActivity.class);
        intent.putExtra("loginUrl", loginUrl);
        intent.putExtra("successUrlPattern", successUrlPattern);
        String completeUrl = call.getString("completeUrl");
        if (completeUrl != null) intent.putExtra("completeUrl", completeUrl);
        String tokenKey = call.getString("tokenKey");
        if (tokenKey != null) intent.putExtra("tokenKey", tokenKey);
        String tokenField = call.getString("tokenField");
        if (tokenField != null) intent.putExtra("tokenField", tokenField);
        // The callback is named by string and must match the @ActivityCallback method onAuthResult
        // exactly; Capacitor keeps the call saved until the activity returns.
        startActivityForResult(call, intent, "onAuthResult");
    }

    @ActivityCallback
    private void onAuthResult(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        // Any result other than RESULT_OK, or one with no data Intent, rejects with code
        // "cancelled", whatever the activity's reason was.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("Вход отменён пользователем", "cancelled");
            return;
        }
        JSObject payload = new JSObject();
        // Extras missing from the returned Intent come back as null from getStringExtra.
        payload.put("finalUrl", data.getStringExtra("finalUrl"));
        payload.put("authToken", data.getStringExtra("authToken"));
        call.resolve(payload);
    }

    @PluginMethod
    public void getCookies(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("url обязателен");
            return;
        }
        String cookies = CookieManager.getInstance().getCookie(url);
        JSObject result = new JSObject();
        // getCookie returns null when no cookie matches the URL; that is mapped to an empty
        // string, so callers always get a string.
        result.put("cookies", cookies != null ? cookies : "");
        call.resolve(result);
    }

    @PluginMethod
    public void setCookie(PluginCall call) {
        String url = call.getString("url");
        String cookie = call.getString("cookie");
        if (url == null || cookie == null) {
            call.reject("url и cookie обязательны");
            return;
        }
        CookieManager.getInstance().setCookie(url, cookie);
        // flush writes the in-memory cookies to persistent storage, so the new cookie outlives the
        // process.
        CookieManager.getInstance().flush();
        call.resolve();
    }

    @PluginMethod
    public void clearCookies(PluginCall call) {
        // A null callback means the asynchronous removal is not awaited, so the call resolves
        // right away.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        call.resolve();
    }
}
