/*
 * Runs the app's MainActivity under Robolectric against the test harness servers and drives the
 * TiPhonePlugin Cordova plugin as the web page would. setUp points the plugin at the harness
 * platform, then reaches the WebView's CordovaBridge to obtain the secret needed to read queued
 * messages. exec sends a plugin action and polls the bridge for the answer the page would receive,
 * so each test can check the status code and the payload.
 */
package com.ixmetro.salestob.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.ixmetro.salestob.app.tiPhone.BaseApp;
import com.ixmetro.salestob.app.tiPhone.CallPhoneActivity;
import com.ixmetro.tiphone.TiPhonePlugin;
import com.sytenix.janussdk.plugin.OnEventListener;
import com.sytenix.janussdk.plugin.TiPhone;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import support.Harness;

/** Jobs 1-3: the app starts, and the page's loginMethod and callMethod through Cordova. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity main;
    private CordovaWebView webView;
    private CordovaBridge bridge;
    private int secret;

    @Before
    public void setUp() throws Exception {
        // Harness servers must run before MainActivity is built, so that the login and call
        // requests made later reach them.
        Harness.startServers();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
        // Sets the preference the plugin reads for the platform address, directing its logins to
        // the harness instead of a configured server.
        webView.getPreferences().set("TiPhonePlatformUrl", Harness.platform.url());
        // SystemWebViewEngine keeps its CordovaBridge in a private field, so reflection is the
        // only way the test can reach it.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(webView.getEngine());
        // The "gap_init:" prompt returns the bridge secret as a decimal string, and
        // jsRetrieveJsMessages then accepts only this number.
        secret = Integer.parseInt(bridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:0"));
    }

    /** Runs the page's cordova.exec and returns the answer queued for the page ("S01 id json" / "F09 id json"). */
    private String exec(String action, JSONObject arg) throws Exception {
        // The callback id is always "cb", and the action receives a one-element array holding arg,
        // as cordova.exec sends it.
        webView.getPluginManager().exec("TiPhonePlugin", action, "cb", new JSONArray().put(arg).toString());
        String[] answer = new String[1];
        // Polls for up to 30 s, because the plugin answers after its HTTP round trip to the
        // platform.
        Harness.await(() -> (answer[0] = bridge.jsRetrieveJsMessages(secret, false)) != null && !answer[0].isEmpty(), 30000);
        // The text before the first space is the message length and is dropped. For "S01 cb {…}",
        // the "S01 cb " prefix is 7 characters, so substring(7) gives the JSON the tests parse.
        return answer[0].substring(answer[0].indexOf(' ') + 1);
    }

    @Test
    public void appStartsWithTiPhoneAndCordovaKnowsThePlugin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApp);
        // The SDK reads its stored login and its strings through the context BaseApp gave it.
        String[] error = new String[1];
        TiPhone.getInstance().setOnEventListener(new OnEventListener() {
            @Override
            public void onEventChange(String event, String msg) {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
            }
        });
        // An empty call with no completed login should reach onError with the SDK's
        // login-parameter error string.
        TiPhone.getInstance().call("13912345678", "", "", null);
        assertEquals(main.getString(com.sytenix.janussdk.R.string.init_login_params_error), error[0]);
        assertTrue(webView.getPluginManager().getPlugin("TiPhonePlugin") instanceof TiPhonePlugin);
    }

    @Test
    public void loginMethodAnswers1001OnSuccessAnd1000OnARefusal() throws Exception {
        String ok = exec("loginMethod", new JSONObject().put("cno", "2001").put("bindTel", "13800000000"));
        assertTrue(ok, ok.startsWith("S01 cb "));
        // The test expects the harness to accept 2001 and to record that enterprise and agent as
        // logged in.
        assertEquals("1001", new JSONObject(ok.substring(7)).getString("status"));
        assertTrue(Harness.platform.isLoggedIn("YOUR_ENTERPRISE_ID", "2001"));

        // The test expects the harness to refuse agent 2999, and the refusal comes back as a
        // Cordova failure with status 1000 and a msg field.
        String refused = exec("loginMethod", new JSONObject().put("cno", "2999").put("bindTel", "13800000000"));
        assertTrue(refused, refused.startsWith("F09 cb "));
        JSONObject answer = new JSONObject(refused.substring(7));
        assertEquals("1000", answer.getString("status"));
        assertTrue(answer.has("msg"));
    }

    @Test
    public void callMethodOpensTheCallScreenAndRefusesAnEmptyTel() throws Exception {
        // callMethod is expected to start CallPhoneActivity for a result with request code 1000,
        // with the number as phone_number and empty ob_clid and request_id extras.
        webView.getPluginManager().exec("TiPhonePlugin", "callMethod", "cb", "[{\"tel\":\"13912345678\"}]");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(CallPhoneActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("13912345678", started.intent.getStringExtra("phone_number"));
        assertEquals("", started.intent.getStringExtra("ob_clid"));
        assertEquals("", started.intent.getStringExtra("request_id"));
        // Clears the queue so the final assertNull looks only at what the empty-number call
        // starts.
        shadowOf(main).clearNextStartedActivities();

        // An empty tel fails with a string payload, marked by the leading "s", and no activity is
        // started.
        assertEquals("F09 cb sExpected one non-empty string argument.", exec("callMethod", new JSONObject().put("tel", "")));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
