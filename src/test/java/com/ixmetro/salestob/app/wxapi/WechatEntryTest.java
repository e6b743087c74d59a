/*
 * Launches each WeChat entry activity under Robolectric and checks what it does with and without a
 * saved app id. setUp clears the plugin's static state and installs a callback that appends every
 * PluginResult to answers, so a test sees only the results of its own launches. With no app id, an
 * entry starts an intent for the app's own package in a new task, stays open and sends nothing.
 * With an id saved, an auth response passed as intent extras reaches the saved callback as an OK
 * result carrying its code, and the entry finishes.
 */
package com.ixmetro.salestob.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xu.li.cordova.wechat.Wechat;

/** Job 6: WeChat starts the two entry activities with its answer. */
@RunWith(RobolectricTestRunner.class)
public class WechatEntryTest {
    /**
     * Both tests run every assertion once per entry, in this order.
     */
    private static final List<Class<? extends Activity>> ENTRIES = Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class);

    /** Wechat keeps its API, app id and the page's callback in static fields, which a subclass reaches. */
    static class WechatState extends Wechat {
        /**
         * These are static fields, so without this reset one test's API, id and callback would
         * carry into the next.
         */
        static void reset(CallbackContext callback) {
            wxAPI = null;
            appId = null;
            currentCallbackContext = callback;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PluginResult> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Results are collected in answers instead of being sent anywhere.
        WechatState.reset(new CallbackContext("Wechat1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result);
            }
        });
    }

    @Test
    public void withNoAppIdSavedTheEntriesOpenTheApp() {
        for (Class<? extends Activity> entry : ENTRIES) {
            Activity activity = Robolectric.buildActivity(entry).setup().get();
            // Each call returns the next recorded start, so every loop pass checks the intent its
            // own entry started.
            Intent launch = shadowOf(app).getNextStartedActivity();
            assertEquals(app.getPackageName(), launch.getPackage());
            // The mask passes whenever the new-task bit is set, whatever other flags are also set.
            assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertFalse(activity.isFinishing());
        }
        assertTrue(answers.isEmpty());
    }

    @Test
    public void wechatsAnswerReachesTheSavedCallbackAndTheEntryCloses() throws Exception {
        // The id is saved before the loop, so both entries find it.
        Wechat.saveAppId(app, "wx0123456789abcdef");
        for (Class<? extends Activity> entry : ENTRIES) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "code-" + entry.getSimpleName();
            resp.state = "wechat";
            Bundle extras = new Bundle();
            // toBundle writes the response fields, and the message keys below are added next to
            // them.
            resp.toBundle(extras);
            String content = "weixin://sendresp";
            extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
            extras.putString("_mmessage_content", content);
            extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
            extras.putString("_mmessage_appPackage", "com.tencent.mm");
            // The checksum takes the same content, SDK version and package that are put in the
            // extras, so all three must stay in step with the strings above.
            extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
            extras.putInt("_wxapi_command_type", 1);

            Activity activity = Robolectric.buildActivity(entry, new Intent().putExtras(extras)).setup().get();
            assertTrue(activity.isFinishing());
            // Taking the oldest answer consumes one result per entry; if the entry sent nothing,
            // the empty list throws IndexOutOfBoundsException.
            PluginResult answer = answers.remove(0);
            assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
            // The message is JSON text, and its code is the one set for this entry, for example
            // "code-WXEntryActivity".
            assertEquals(resp.code, new JSONObject(answer.getMessage()).getString("code"));
        }
    }
}
