package su.elneto.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The sign-in screen that AuthWebViewPlugin.open starts for a result. Its WebView shares the app's
 * CookieManager, so the session reaches the main layer. The first loaded page whose URL matches
 * successUrlPattern ends the sign-in: with completeUrl that page is loaded first. Back or close
 * leaves RESULT_CANCELED.
 */
public class AuthWebViewActivity extends AppCompatActivity {
    private WebView webView;
    private boolean matched;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Pattern success = Pattern.compile(getIntent().getStringExtra("successUrlPattern"));
        final String completeUrl = getIntent().getStringExtra("completeUrl");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (done) return;
                // After a match with completeUrl, the next finished page is completeUrl's.
                if (matched) {
                    complete(url);
                } else if (success.matcher(url).find()) {
                    matched = true;
                    if (completeUrl != null) view.loadUrl(completeUrl);
                    else complete(url);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("loginUrl"));
    }

    private void complete(String finalUrl) {
        done = true;
        final String tokenKey = getIntent().getStringExtra("tokenKey");
        if (tokenKey == null) {
            deliver(finalUrl, null);
            return;
        }
        webView.evaluateJavascript("window.localStorage.getItem(" + JSONObject.quote(tokenKey) + ")",
            value -> deliver(finalUrl, token(value)));
    }

    /**
     * The script's result comes as JSON: the stored entry as a string, or null. With tokenField the
     * entry is itself JSON and the token is that field.
     */
    private String token(String value) {
        try {
            final Object entry = new JSONTokener(value).nextValue();
            if (!(entry instanceof String)) return null;
            final String tokenField = getIntent().getStringExtra("tokenField");
            if (tokenField == null) return (String) entry;
            return new JSONObject((String) entry).optString(tokenField, null);
        } catch (JSONException invalid) {
            return null;
        }
    }

    private void deliver(String finalUrl, String authToken) {
        CookieManager.getInstance().flush();
        setResult(RESULT_OK, new Intent().putExtra("finalUrl", finalUrl).putExtra("authToken", authToken));
        finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
