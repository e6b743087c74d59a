/*
 * The start example (README): the app in its host, Robolectric, against the replacements in
 * stubs/. Android starts BaseApp and MainActivity; then this does the web page's part (the
 * PluginManager calls that cordova.exec makes) and the user's on the call screen.
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcno=2001 -DbindTel=13800000000 -Dtel=13912345678
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmetro.salestob.app.MainActivity;
import com.ixmetro.salestob.app.R;
import com.ixmetro.salestob.app.tiPhone.CallPhoneActivity;
import com.ixmetro.salestob.app.tiPhone.TiPhoneKeys;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.GatewayServer;
import replacement.PlatformServer;

/**
 * Runs under Robolectric, so Android classes, the main looper and started activities are simulated
 * inside this one JVM process.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // The gateway server starts first because the platform server is built with its URL; the
        // finally block stops both whatever happens.
        GatewayServer gateway = new GatewayServer();
        gateway.start();
        PlatformServer platform = new PlatformServer(gateway.url());
        platform.start();
        try {
            // setup() drives create, start and resume, so MainActivity has already loaded its
            // launch URL when the content view is read.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup content = main.findViewById(android.R.id.content);
            // The Cordova engine view is the first child of the content frame; the web view taken
            // from it supplies the preferences and plugin manager used below.
            CordovaWebView webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
            // TiPhonePlatformUrl is pointed at the local platform server before any plugin call is
            // made.
            webView.getPreferences().set("TiPhonePlatformUrl", platform.url());
            // What cordova.js does on load: the bridge start, which returns the bridge secret
            Field bridgeField = SystemWebViewEngine.class.getDeclaredField("bridge");
            // setAccessible lets reflection read the field whatever its access modifier.
            bridgeField.setAccessible(true);
            CordovaBridge bridge = (CordovaBridge) bridgeField.get(webView.getEngine());
            // The reply is the secret as a decimal string; answer() must pass this same value to
            // jsRetrieveJsMessages.
            int secret = Integer.parseInt(bridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:0"));

            JSONObject login = new JSONObject().put("cno", System.getProperty("cno", "2001"))
                    .put("bindTel", System.getProperty("bindTel", "13800000000"));
            // The arguments go as a JSON array string holding one object, as cordova.exec sends
            // them; the callback id TiPhonePlugin1 tags this call's answer.
            webView.getPluginManager().exec("TiPhonePlugin", "loginMethod", "TiPhonePlugin1", new JSONArray().put(login).toString());
            System.out.println("loginMethod " + login + " -> " + answer(bridge, secret));

            JSONObject call = new JSONObject().put("tel", System.getProperty("tel", "13912345678"));
            webView.getPluginManager().exec("TiPhonePlugin", "callMethod", "TiPhonePlugin2", new JSONArray().put(call).toString());
            // Robolectric records started activities instead of launching them: with no intent,
            // callMethod opened no call screen, so only its answer is printed and the run ends.
            Intent intent = shadowOf(main).getNextStartedActivity();
            if (intent == null) {
                System.out.println("callMethod " + call + " -> " + answer(bridge, secret));
                return;
            }
            // Building the activity from the recorded intent gives the call screen the extras
            // callMethod put on it.
            ActivityController<CallPhoneActivity> screen = Robolectric.buildActivity(CallPhoneActivity.class, intent).setup();
            TextView number = screen.get().findViewById(R.id.tv_phone_num);
            TextView state = screen.get().findViewById(R.id.tv_content);
            System.out.println("call screen: " + number.getText());
            // Each change of the state text is printed, so the call's progress shows in the
            // output.
            state.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    System.out.println("call screen: " + s);
                }
            });
            // The user allows the microphone in the permission dialog; the screen resumes.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            screen.pause().resume();
            // Polls for up to 20 s, idling the main looper every 20 ms so posted work runs, until
            // the state text reads "00:03".
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !state.getText().toString().equals("00:03"); Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The click goes through the hangup button's own listener; isFinishing then shows
            // whether that ended the screen.
            screen.get().findViewById(R.id.hangup).performClick();
            System.out.println("hangup pressed, screen finishing: " + screen.get().isFinishing());
            System.out.println("TiPhoneKeys.timeLong=" + TiPhoneKeys.timeLong + " TiPhoneKeys.uniqueId=" + TiPhoneKeys.uniqueId);
        } finally {
            // Stopped in the reverse order of starting.
            platform.stop();
            gateway.stop();
        }
    }

    /** The plugin's answers queued for the page, as cordova.js fetches them. */
    private static String answer(CordovaBridge bridge, int secret) throws Exception {
        // Polls every 20 ms for up to 10 s; idling the main looper first lets results posted there
        // reach the bridge's queue. On timeout it returns "(no answer)" instead of throwing, so
        // the run goes on.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String messages = bridge.jsRetrieveJsMessages(secret, false);
            if (messages != null && !messages.isEmpty()) {
                return messages;
            }
        }
        return "(no answer)";
    }
}
