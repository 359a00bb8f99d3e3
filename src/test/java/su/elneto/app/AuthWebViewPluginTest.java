/*
 * Tests the AuthWebView plugin under Robolectric, end to end. Each call is posted through Page the
 * way the web layer posts it. The started sign-in activity is built from the captured intent and
 * driven by calling its WebViewClient's onPageFinished directly. Its result is then handed back to
 * the main activity, so the plugin's answer can be read with Page.await. The cases cover sign-in
 * with completeUrl and a stored token, a match with neither, a back press, and the three cookie
 * methods.
 */
package su.elneto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AuthWebViewPluginTest {
    /**
     * Page's constructor clears the shared script log and starts a fresh MainActivity, so each
     * test reads only its own answers.
     */
    private final Page page = new Page();

    /**
     * Posts open, plays the sign-in screen up to the given pages finishing, and returns the answer.
     */
    private JSONObject signIn(String options, boolean back, String... finished) throws Exception {
        String id = page.post("AuthWebView", "open", options);
        // The start-for-result can appear only after some idling, so the loop idles the main
        // looper and sleeps until it shows up. It gives up after 2000 rounds of about 5 ms;
        // started is then still null and the next line throws.
        IntentForResult started = null;
        for (int i = 0; i < 2000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(page.activity).getNextStartedActivityForResult();
            Thread.sleep(5);
        }
        // setup() runs onCreate, which already asks the WebView to load loginUrl, so the assertion
        // below can check that first load.
        AuthWebViewActivity auth = Robolectric.buildActivity(AuthWebViewActivity.class, started.intent).setup().get();
        // The activity's content view is its WebView, found as the only child of
        // android.R.id.content.
        WebView view = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://id.test/login", shadowOf(view).getLastLoadedUrl());
        // The shadow WebView loads nothing by itself, so each URL is reported as finished, in the
        // given order.
        for (String url : finished) shadowOf(view).getWebViewClient().onPageFinished(view, url);
        if (back) auth.getOnBackPressedDispatcher().onBackPressed();
        // A last load ending in complete means a match with completeUrl caused a second load. The
        // screen must stay open until that page finishes, and then its localStorage script is
        // answered by hand.
        if (shadowOf(view).getLastLoadedUrl().endsWith("complete")) {
            assertFalse(auth.isFinishing());
            shadowOf(view).getWebViewClient().onPageFinished(view, "https://id.test/complete");
            // The callback gets a JSON string literal holding {"access":"t-1"}; with tokenField
            // access, token() unwraps it to t-1.
            Page.lastCallback.onReceiveValue("\"{\\\"access\\\":\\\"t-1\\\"}\"");
        }
        // Feeds the sign-in screen's code and intent back to the main activity; after a back press
        // no result was set, so this is RESULT_CANCELED with no intent.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return page.await(id, 1);
    }

    @Test
    public void signInResolvesTheFinalUrlAndTheTokenFromCompleteUrl() throws Exception {
        JSONObject data = signIn("{\"loginUrl\":\"https://id.test/login\",\"successUrlPattern\":\"/done\\\\?\","
            + "\"completeUrl\":\"https://id.test/complete\",\"tokenKey\":\"auth\",\"tokenField\":\"access\"}",
            false, "https://id.test/login", "https://id.test/done?code=1").getJSONObject("data");
        // finalUrl is the completeUrl page, not the page that matched.
        assertEquals("https://id.test/complete", data.getString("finalUrl"));
        assertEquals("t-1", data.getString("authToken"));
        assertTrue(Page.scripts.contains("window.localStorage.getItem(\"auth\")"));
    }

    @Test
    public void signInEndsOnTheMatchingPageWithoutCompleteUrlOrToken() throws Exception {
        // Without completeUrl the matching page itself completes. Without tokenKey no script runs
        // and authToken stays null, which leaves the key out of the answer.
        JSONObject data = signIn("{\"loginUrl\":\"https://id.test/login\",\"successUrlPattern\":\"done\"}",
            false, "https://id.test/done").getJSONObject("data");
        assertEquals("https://id.test/done", data.getString("finalUrl"));
        assertFalse(data.has("authToken"));
    }

    @Test
    public void backCancelsAndMissingArgumentsReject() throws Exception {
        // No page finishes, so the back press is the only way this sign-in ends.
        JSONObject answer = signIn("{\"loginUrl\":\"https://id.test/login\",\"successUrlPattern\":\"done\"}", true);
        assertEquals("cancelled", answer.getJSONObject("error").getString("code"));
        // Without successUrlPattern the call is rejected at once, with the plugin's message, and
        // no screen is started.
        assertEquals("loginUrl и successUrlPattern обязательны",
            page.call("AuthWebView", "open", "{\"loginUrl\":\"https://id.test/login\"}").getString("message"));
    }

    @Test
    public void cookiesAreWrittenReadAndCleared() throws Exception {
        // The object is left unclosed, so each call can append more fields or close it.
        String url = "{\"url\":\"https://id.test/\"";
        page.call("AuthWebView", "setCookie", url + ",\"cookie\":\"sid=1\"}");
        assertEquals("sid=1", page.call("AuthWebView", "getCookies", url + "}").getString("cookies"));
        page.call("AuthWebView", "clearCookies", "{}");
        assertEquals("", page.call("AuthWebView", "getCookies", url + "}").getString("cookies"));
        // A setCookie without cookie is rejected.
        assertEquals("url и cookie обязательны", page.call("AuthWebView", "setCookie", url + "}").getString("message"));
    }
}
