/*
 * Tests CallPhoneActivity against the harness platform and gateway after a real login through
 * TiPhone. Each test opens the screen with the intent JumpPhoneUtils builds, the one that
 * callMethod produces. A TextWatcher on tv_content records every status text in order, and the
 * tests wait on that record with Harness.await. Calls are placed by granting the microphone and
 * cycling the screen through pause and resume, then steered from the gateway side: answering,
 * far-end hangup, session expiry or a malformed message. tearDown hangs up and waits for the
 * screen to close, so no call outlives its test.
 */
package com.ixmetro.salestob.app.tiPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixmetro.salestob.app.MainActivity;
import com.ixmetro.salestob.app.R;
import com.sytenix.janussdk.JanusNotificationService;
import com.sytenix.janussdk.bean.LoginResultBean;
import com.sytenix.janussdk.plugin.TiPhone;
import com.sytenix.janussdk.plugin.TiPhoneManagerCallBacks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.Harness;

/** Jobs 4 and 5: the call screen opened as callMethod opens it, after a login through TiPhone. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private Application app;
    private ActivityController<CallPhoneActivity> controller;
    private CallPhoneActivity screen;
    private TextView number;
    private TextView state;
    /** Every text tv_content showed, in order. */
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Harness.startServers();
        app = RuntimeEnvironment.getApplication();
        // Zero means no answer yet, -1 means onError fired, and any other value is the login
        // result code, which must be 200.
        int[] code = {0};
        // Logs in against the harness platform URL so that TiPhone holds a session before any
        // screen calls.
        TiPhone.getInstance().loginTiPhone(Harness.platform.url(), "YOUR_ENTERPRISE_ID", "", "", "2001", "YOUR_SECRET",
                "13800000000", "", false, new TiPhoneManagerCallBacks() {
                    @Override
                    public void onError(String error) {
                        code[0] = -1;
                    }

                    @Override
                    public void onNext(LoginResultBean bean) {
                        code[0] = bean.getCode();
                    }
                });
        // Login completes asynchronously, so the test waits up to 30 s for either callback to
        // fire.
        Harness.await(() -> code[0] != 0, 30000);
        assertEquals(200, code[0]);
        open("13912345678");
    }

    @After
    public void tearDown() throws Exception {
        TiPhone.getInstance().hangup();
        // Runs what the hangup posts (and ButterKnife's click re-enable, a static) before the next test.
        Harness.await(() -> screen.isFinishing(), 2000);
    }

    /** The screen for the intent callMethod makes (JumpPhoneUtils). */
    private void open(String tel) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the same intent-building path as callMethod, then builds CallPhoneActivity from the
        // intent MainActivity started.
        JumpPhoneUtils.jumpDoPhonePage(main, tel, "", "");
        controller = Robolectric.buildActivity(CallPhoneActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        number = screen.findViewById(R.id.tv_phone_num);
        state = screen.findViewById(R.id.tv_content);
        // The watcher is attached after setup, so texts the screen shows while starting are not
        // recorded; the list starts empty for each screen.
        shown.clear();
        state.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** The user allows the microphone; the screen resumes and places the call. */
    private void grantAndCall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The screen acts on the granted permission when it resumes, so pause then resume is what
        // places the call.
        controller.pause().resume();
        assertTrue(Harness.await(() -> shown.contains("呼叫中..."), 30000));
    }

    private static void idle() {
        // Runs tasks queued on the main Looper, such as dialog click handlers and posted
        // Runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean awaitShown(String text) throws Exception {
        return Harness.await(() -> shown.contains(text), 30000);
    }

    @Test
    public void microphoneRefusedOffersSettingsOrExitAndBackIsIgnored() throws Exception {
        // The screen asks for RECORD_AUDIO as soon as it opens.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // While the request is pending, Back must leave the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // The refusal, then the screen resumes: the dialog, whose 确定 opens the app's settings.
        screen.onRequestPermissionsResult(100, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请开启录音权限", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        shadowOf(screen).clearNextStartedActivities();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Positive opens the app-details settings page for this app's own package, and the screen
        // stays open.
        assertEquals("package:com.ixmetro.salestob.app", settings.getDataString());
        assertFalse(screen.isFinishing());
        // Returning from settings without the permission shows the dialog again, and its negative
        // button closes the screen.
        controller.pause().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // An empty "create" list shows that no call session was started without the microphone.
        assertTrue(Harness.gateway.received("create").isEmpty());

        open("13912345678");
        // The second path: the permission-denied callback alone closes a freshly opened screen.
        screen.onPermissionsDenied(100, Collections.singletonList(Manifest.permission.RECORD_AUDIO));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callShowsItsStatesAndTimerReachesAudioAndDtmfAndTheHangupButtonEndsIt() throws Exception {
        // Turning off auto-answer keeps the call ringing until answerCalls, so "呼叫中..." and the
        // switch to "通话中..." can be observed in turn.
        Harness.gateway.setAutoAnswer(false);
        grantAndCall();
        assertEquals("13912345678", number.getText().toString());
        Harness.gateway.answerCalls();
        // Waits for more than two texts, the latest ending in ":01". That makes shown[0] "呼叫中...",
        // shown[1] "通话中..." and shown[2] the first timer tick, such as "00:00".
        assertTrue(Harness.await(() -> shown.size() > 2 && shown.get(shown.size() - 1).endsWith(":01"), 30000));
        assertEquals("通话中...", shown.get(1));
        assertTrue(shown.get(2), shown.get(2).matches("\\d\\d:00"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.checkbox_mute).performClick();
        // Each checkbox click should change the system AudioManager state.
        assertTrue(audio.isMicrophoneMute());
        screen.findViewById(R.id.checkbox_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // Reaches the SoundPool inside SoundPoolUtil by reflection, so the test can see which key
        // tones were played.
        Field pool = SoundPoolUtil.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(SoundPoolUtil.getInstance(screen));
        shadowOf(sounds).clearPlayed();
        screen.sendDTMF("1");
        screen.sendDTMF("2");
        idle();
        // DTMF digits replace the shown number with the digits sent, "1" then "2" giving "12".
        assertEquals("12", number.getText().toString());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.music1));

        screen.findViewById(R.id.hangup).performClick();
        assertTrue(screen.isFinishing());
        // The hangup button should close the screen and keep the last state text as
        // TiPhoneKeys.timeLong.
        assertEquals(state.getText().toString(), TiPhoneKeys.timeLong);
        // The call's uniqueId should be 32 lowercase hex digits.
        assertTrue(TiPhoneKeys.uniqueId, TiPhoneKeys.uniqueId.matches("[0-9a-f]{32}"));
        assertNotNull(Harness.gateway.awaitReceived("hangup", 5000));
    }

    @Test
    public void farEndHangupShowsHungUpAndTheScreenStays() throws Exception {
        grantAndCall();
        assertTrue(awaitShown("通话中..."));
        // The far end hangs up without any user action.
        Harness.gateway.hangupFarEnd();
        assertTrue(awaitShown("已挂断"));
        // Checks for 1.5 s that the text never leaves "已挂断"; await returning false means it held,
        // and the screen stays open.
        assertFalse(Harness.await(() -> !state.getText().toString().equals("已挂断"), 1500));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aReturnToTheScreenDoesNotDialAgain() throws Exception {
        grantAndCall();
        assertTrue(awaitShown("通话中..."));
        // This resume comes mid-call, and the one after the hangup comes once the call has ended.
        controller.pause().resume();
        Harness.gateway.hangupFarEnd();
        assertTrue(awaitShown("已挂断"));
        controller.pause().resume();
        // Neither resume may send a second "call" or show the repeat-call message during 1.5 s.
        assertFalse(Harness.await(() -> Harness.gateway.received("call").size() > 1 || shown.contains("拨打未结束，不能再次拨打"), 1500));
    }

    @Test
    public void aHangupAsTheFarEndAnswersClosesTheScreen() throws Exception {
        Harness.gateway.setAutoAnswer(false);
        grantAndCall();
        Harness.gateway.answerCalls();
        // Gives the answer time to reach the phone, so the hangup lands as the call connects.
        Thread.sleep(500);
        screen.findViewById(R.id.hangup).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lostServerToastsAndCloses() throws Exception {
        // A janus timeout: TiPhone hangs up itself, its socket closes (netPeerClosed).
        grantAndCall();
        // Expiring the sessions makes the server time them out.
        Harness.gateway.expireSessions(true);
        assertTrue(Harness.await(() -> screen.isFinishing(), 30000));
        assertEquals("已断开服务器", ShadowToast.getTextOfLatestToast());
        // A message that is not JSON (netIOFailed); the microphone is allowed now, so the screen calls at once.
        open("13912345678");
        assertTrue(awaitShown("呼叫中..."));
        // Clears the first toast so the second assertion can be met only by the new one.
        ShadowToast.reset();
        Harness.gateway.sendToAll("not JSON");
        assertTrue(Harness.await(() -> screen.isFinishing(), 30000));
        assertEquals("已断开服务器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCallAndParameterErrorsShowInTheStateLine() throws Exception {
        grantAndCall();
        // A second call while one is active should be refused with the repeat-call text.
        TiPhone.getInstance().call("13912345678", "", "", null);
        assertTrue(awaitShown("拨打未结束，不能再次拨打"));
        TiPhone.getInstance().hangup();
        // A custom-parameter key of 21 characters should be rejected with the key error text.
        TiPhone.getInstance().call("13912345678", "", "r1", Collections.singletonMap("k23456789012345678901", "v"));
        assertTrue(awaitShown("自定义参数中Key不合法"));
    }

    @Test
    public void emptyNumberToastsAndCloses() {
        // An empty number shows a toast and closes the screen before any permission request.
        open("");
        assertEquals("电话号码异常", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationShowsWhileTheCallRuns() throws Exception {
        grantAndCall();
        // Placing the call should start JanusNotificationService, and the test builds that service
        // from the same intent to inspect it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JanusNotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<JanusNotificationService> service = Robolectric.buildService(JanusNotificationService.class, started).create();
        Notification shownNotification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(com.sytenix.janussdk.R.string.notification_live_start),
                shownNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted while the service runs, and destroying it removes
        // that notification.
        assertEquals(1, shadowOf(manager).size());
        service.destroy();
        assertEquals(0, shadowOf(manager).size());

        screen.findViewById(R.id.hangup).performClick();
        assertTrue(screen.isFinishing());
        // Hanging up should stop the same service component that the call started.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }
}
