/*
 * Robolectric tests that start MainActivity and drive the ZalleNixNative plugin through the
 * bridge's androidBridge JavaScript interface, the same way the page does. Each call posts a JSON
 * message tagged with a fresh callback id. It then runs the loopers until the answer has been
 * evaluated back into the WebView, and parses that answer. Each test chains writes and reads on
 * one activity, so later calls check what earlier ones left behind, both in plugin answers and in
 * the fallback preferences file.
 */
package app.zallenix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Launches MainActivity as a device does and calls ZalleNixNative as the web side does.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Counts calls within one test instance, so the first callbackId is "1" and every later call
     * gets a new one.
     */
    private int calls;

    @Before public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        // Set before setupActivity, so the WebView package is already in place when the activity
        // builds its bridge.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Posts the call on the androidBridge interface and returns the answer sent back to the page. */
    private JSONObject call(String method, String options) throws Exception {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // Pre-increment so the id sent matches the one checked in the answer.
        String callbackId = String.valueOf(++calls);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(("{'type':'message','callbackId':'" + callbackId + "',"
                + "'pluginId':'ZalleNixNative','methodName':'" + method + "','options':" + options + "}").replace('\'', '"'));
        // Every looper is idled so plugin work queued off the main thread finishes. The main
        // looper is then idled again to run anything posted back to it during that pass.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = web.getLastEvaluatedJavascript();
        // The evaluated script wraps the answer in a call, so the JSON lies between the first '('
        // and the last character: "f({...})" gives "{...}".
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        // Guards against reading a stale answer left by an earlier call.
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }

    // Under Robolectric there is no Android Keystore: the plugin keeps its values in its plain fallback file.
    private SharedPreferences prefs() { return activity.getSharedPreferences("zallenix_native_plain", 0); }

    @Test public void launches() throws Exception {
        String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        JSONObject answer = call("getSession", "{}");
        System.out.println("loaded " + url + "\nZalleNixNative.getSession -> " + answer);
        assertEquals("https://localhost", url);
        assertTrue(answer.getBoolean("success"));
    }

    @Test public void session() throws Exception {
        call("setSession", "{'refreshToken':'rt1'}");
        // A missing refreshToken and an empty one are both rejected with the same message, and
        // neither overwrites "rt1".
        for (String rejected : new String[] {"{}", "{'refreshToken':''}"}) {
            assertEquals("refreshToken required", call("setSession", rejected).getJSONObject("error").getString("message"));
        }
        assertEquals("rt1", call("getSession", "{}").getJSONObject("data").getString("refreshToken"));
        call("clearSession", "{}");
        JSONObject data = call("getSession", "{}").getJSONObject("data");
        // After clearing, the key is still sent, holding JSON null rather than being absent.
        assertTrue(data.has("refreshToken") && data.isNull("refreshToken"));
    }

    @Test public void widgetToken() throws Exception {
        call("setWidgetToken", "{'value':'w1','serverUrl':'https://widgets.test'}");
        // This replaces the value without a serverUrl. The last assertion shows the URL from the
        // first call survives both this call and the clear.
        call("setWidgetToken", "{'value':'w2'}");
        assertEquals("value required", call("setWidgetToken", "{'value':''}").getJSONObject("error").getString("message"));
        assertEquals("w2", call("getWidgetToken", "{}").getJSONObject("data").getString("value"));
        call("clearWidgetToken", "{}");
        assertTrue(call("getWidgetToken", "{}").getJSONObject("data").isNull("value"));
        assertEquals("https://widgets.test", prefs().getString("widget-server-url", null));
    }

    @Test public void activeKid() throws Exception {
        call("setActiveKid", "{'kidId':'k1'}");
        assertEquals("k1", prefs().getString("active-kid-id", null));
        // An empty kidId removes the stored key rather than storing an empty string, and a missing
        // kidId does the same.
        call("setActiveKid", "{'kidId':''}");
        assertFalse(prefs().contains("active-kid-id"));
        call("setActiveKid", "{'kidId':'k2'}");
        call("setActiveKid", "{}");
        assertFalse(prefs().contains("active-kid-id"));
        assertTrue(call("reloadWidgets", "{}").getBoolean("success"));
    }

    @Test public void analyticsInfo() throws Exception {
        JSONObject info = call("getAnalyticsInfo", "{}").getJSONObject("data");
        String id = info.getString("installId");
        // Lowercase UUID shape, with groups of 8, 4, 4, 4 and 12 hex digits.
        assertTrue(id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertEquals("sideload", info.getString("channel"));
        assertEquals("1", info.getString("build"));
        // The id stays the same across calls until it is cleared.
        assertEquals(id, call("getAnalyticsInfo", "{}").getJSONObject("data").getString("installId"));
        call("clearAnalyticsInstall", "{}");
        assertNotEquals(id, call("getAnalyticsInfo", "{}").getJSONObject("data").getString("installId"));
        prefs().edit().putString("analytics-install-id", "").commit(); // an empty id counts as missing
        // Naming the Play Store as installer switches the channel from "sideload" to "play".
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        info = call("getAnalyticsInfo", "{}").getJSONObject("data");
        assertEquals("play", info.getString("channel"));
        assertFalse(info.getString("installId").isEmpty());
    }
}
