/*
 * Drives TiPhone's outgoing call end to end against the platform and gateway replacements that
 * Harness starts. setUp starts the servers and installs a listener that appends each event name to
 * events in order and keeps the newest message of each event in values. Most tests log in, place a
 * call, wait for "accepted", and then check what the gateway received or what the platform logged.
 * tearDown hangs up and waits until netPeerClosed has been heard once for every gateway "create",
 * so no open socket reaches the next test.
 */
package com.sytenix.janussdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sytenix.janussdk.JanusNotificationService;
import com.sytenix.janussdk.bean.LoginResultBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;

import support.Harness;

/** The SDK's call (jobs 10, 14-16, 19) through TiPhone, logged in as agent01, against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Calls to this number are expected at the gateway as "sip:0" + TEL + URI_END.
     */
    private static final String TEL = "13912345678";
    private static final String URI_END = "@127.0.0.1:5060";

    /**
     * Duplicates and order are kept here so that count, indexOf and lastIndexOf work; values keeps
     * only the last message per event.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * getInstance returns one shared TiPhone, so its call handle and settings outlive a single
     * test; that is why tearDown and refused hang up.
     */
    private final TiPhone phone = TiPhone.getInstance();

    @Before
    public void setUp() throws Exception {
        Harness.startServers();
        phone.setOnEventListener(new OnEventListener() {
            @Override
            public void onEventChange(String event, String msg) {
                values.put(event, msg);
                events.add(event);
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onError(String msg) {
                // Errors go into the same list with an "onError " prefix, so their position can be
                // compared with other events.
                events.add("onError " + msg);
            }
        });
    }

    /** Every socket the test opened is closed again (netPeerClosed) before the next test starts. */
    @After
    public void tearDown() throws Exception {
        phone.hangup();
        // The number of sessions the gateway created sets how many closes to wait for; the
        // repeat-call test creates two and so waits for two.
        int opened = Harness.gateway.received("create").size();
        assertTrue(Harness.await(() -> count("netPeerClosed") >= opened, 30000));
    }

    private void login() throws Exception {
        // A one-element array lets the anonymous callback hand the bean back to this method.
        LoginResultBean[] result = new LoginResultBean[1];
        phone.loginTiPhone(Harness.platform.url(), "7000001", "agent01", "Passw0rd01", "13900000001", "agent01",
                false, new TiPhoneManagerCallBacks() {
                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onNext(LoginResultBean bean) {
                        result[0] = bean;
                    }
                });
        assertTrue(Harness.await(() -> result[0] != null, 30000));
        // Calls are made only after a login that reports code 200.
        assertEquals(200, result[0].getCode());
    }

    private int count(String event) {
        // Because frequency counts duplicates, await(event, 2) waits for the second occurrence.
        return Collections.frequency(events, event);
    }

    private void await(String event, int n) throws Exception {
        assertTrue(event + " #" + n + " in " + events, Harness.await(() -> count(event) >= n, 30000));
    }

    /**
     * Logs in, dials TEL with the given obClid, the fixed id "uid-1" and the given user fields,
     * and returns once the first "accepted" is heard.
     */
    private void callAccepted(String obClid, Map<String, String> userField) throws Exception {
        login();
        phone.call(TEL, obClid, "uid-1", userField);
        await("accepted", 1);
    }

    private static JSONObject headers(JSONObject call) throws Exception {
        return call.getJSONObject("body").getJSONObject("headers");
    }

    /**
     * Counts the matching JanusSDK log lines, so a caller can wait for a second occurrence such as
     * the second "SOCKET EX".
     */
    private static boolean logged(String text, int n) {
        int found = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JanusSDK")) {
            found += item.msg.contains(text) ? 1 : 0;
        }
        return found >= n;
    }

    /** The log of this test's session, once it reaches the platform. */
    private JSONObject awaitLog(Supplier<List<JSONObject>> logs) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // Keeps the last log whose sessionId equals the session announced by createdSession, and
        // skips logs from other sessions; that event must already have been heard.
        assertTrue(Harness.await(() -> {
            for (JSONObject log : logs.get()) {
                found[0] = values.get("createdSession").equals(log.optString("sessionId")) ? log : found[0];
            }
            return found[0] != null;
        }, 30000));
        return found[0];
    }

    @Test
    public void plainCallRegistersAndSendsObClidHeadersWithTheFieldsAtTheirLimits() throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        // A 20-character key with a 100-character value, plus f2 to f5, makes five fields at the
        // limits; userFieldsAreCheckedKeyByKeyBeforeTheirCount refuses 21 characters, 101
        // characters and six fields.
        fields.put("k2345678901234567890", String.join("", Collections.nCopies(100, "v")));
        for (String key : Arrays.asList("f2", "f3", "f4", "f5")) {
            fields.put(key, key);
        }
        callAccepted("02100000000", fields);
        // The call's service shows a notification whose tap brings the app back
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ShadowPendingIntent tap = shadowOf(shadowOf(Robolectric.buildService(JanusNotificationService.class, service)
                .create().get()).getLastForegroundNotification().contentIntent);
        assertEquals("com.ixmetro.salestob.app.MainActivity", tap.getSavedIntent().getComponent().getClassName());
        assertTrue(tap.isImmutable());

        List<String> flow = new ArrayList<>(events);
        // retainAll drops every other event, such as quality grades, so only the relative order of
        // these four milestones is checked.
        flow.retainAll(Arrays.asList("createdSession", "registered", "calling", "accepted"));
        assertEquals(Arrays.asList("createdSession", "registered", "calling", "accepted"), flow);
        JSONObject register = Harness.gateway.received("register").get(0).getJSONObject("body");
        assertEquals("70000018001", register.getString("authuser"));
        assertEquals("ext8001pw", register.getString("secret"));
        JSONObject call = Harness.gateway.received("call").get(0);
        assertEquals("sip:0" + TEL + URI_END, call.getJSONObject("body").getString("uri"));
        assertEquals("sk7000001f9e8d7", call.getString("apisecret"));
        assertEquals("7000001", call.getString("enterprise_id"));
        assertEquals("offer", call.getJSONObject("jsep").getString("type"));
        JSONObject headers = headers(call);
        assertEquals("2001", headers.getString("P-Sytenix-Bind-CNO"));
        assertEquals("02100000000", headers.getString("P-Sytenix-obClid"));
        assertEquals("uid-1", headers.getString("P-Sytenix-Request-Unique-Id"));
        assertEquals(fields.get("k2345678901234567890"), headers.getString("P-Sytenix-k2345678901234567890"));
        assertEquals("f5", headers.getString("P-Sytenix-f5"));
        // User fields come first, in the LinkedHashMap's insertion order, then Bind-CNO, obClid
        // and Request-Unique-Id.
        assertEquals("P-Sytenix-k2345678901234567890,P-Sytenix-f2,P-Sytenix-f3,P-Sytenix-f4,P-Sytenix-f5,"
                + "P-Sytenix-Bind-CNO,P-Sytenix-obClid,P-Sytenix-Request-Unique-Id", headers.getString("P-Sytenix-Pass-Header"));
    }

    @Test
    public void axbCallBindsAnXNumberFirstAndLeavesObClidToTheUser() throws Exception {
        login();
        // setTelExplicit(true) puts TiPhone on the AXB path and reports true when that is
        // accepted.
        assertTrue(phone.setTelExplicit(true));
        // obClid and the request id are null here; obClid arrives only as a user field.
        phone.call(TEL, null, null, Collections.singletonMap("obClid", "mine"));
        await("accepted", 1);

        JSONObject binding = null;
        // If several bindings match B = TEL and A = the login's bind number, the last one wins.
        for (JSONObject b : Harness.platform.xBindings()) {
            binding = b.getString("telB").equals(TEL) && b.getString("telA").equals("13900000001") ? b : binding;
        }
        assertNotNull(binding);
        JSONObject call = Harness.gateway.received("call").get(0);
        // On this path the gateway dials the bound X number instead of TEL.
        assertEquals("sip:0" + binding.getString("telX") + URI_END, call.getJSONObject("body").getString("uri"));
        JSONObject headers = headers(call);
        assertEquals("2001", headers.getString("P-Sytenix-Bind-CNO"));
        assertEquals(TEL, headers.getString("P-Sytenix-Tel-B"));
        assertEquals("13900000001", headers.getString("P-Sytenix-Tel-A"));
        // No id given: the SDK makes one and tells it
        assertEquals(32, values.get("paramRequestUniqueId").length());
        assertEquals(values.get("paramRequestUniqueId"), headers.getString("P-Sytenix-Request-Unique-Id"));
        assertEquals("mine", headers.getString("P-Sytenix-obClid"));
        // Here the user field comes first, then the SDK's own headers in this order.
        assertEquals("P-Sytenix-obClid,P-Sytenix-Bind-CNO,P-Sytenix-Tel-B,P-Sytenix-Tel-A,P-Sytenix-Request-Unique-Id",
                headers.getString("P-Sytenix-Pass-Header"));

        // On the cno path an agent token comes first: when its request fails, the call hears callGetAXBError
        phone.hangup();
        // The cno login is followed by pointing the stored platform URL at port 1 on loopback, so
        // the agent-token request cannot succeed.
        Answers.loginByCno("YOUR_ENTERPRISE_ID", "2001", "YOUR_SECRET", "13800000000");
        assertTrue(phone.setTelExplicit(true));
        Answers.changeStored(record -> record.setStrPlatformUrl("http://127.0.0.1:1"));
        phone.call(TEL, null, null, null);
        await("callGetAXBError", 1);
    }

    private void refused(Map<String, String> fields, String event) throws Exception {
        // Clearing first lets the next assert see only this call's events; "uid-1" is given, so no
        // id event joins them.
        events.clear();
        phone.call(TEL, "", "uid-1", fields);
        await(event, 1);
        assertEquals(Collections.singletonList(event), events);
        // A refused call still holds TiPhone's handle: only hangup lets the next one through
        phone.hangup();
    }

    @Test
    public void userFieldsAreCheckedKeyByKeyBeforeTheirCount() throws Exception {
        login();
        String value101 = String.join("", Collections.nCopies(101, "v"));
        // A 21-character key is one over the 20 accepted by the plain-call test.
        refused(Collections.singletonMap("k23456789012345678901", "v"), "paramsKeyIncorrect");
        refused(Collections.singletonMap("obClid", "v"), "paramsKeyUsed");
        refused(Collections.singletonMap("Bind-CNO", "v"), "paramsKeyUsed");
        // A 101-character value is one over the 100 accepted.
        refused(Collections.singletonMap("k", value101), "paramsValueIncorrect");
        Map<String, String> six = new LinkedHashMap<>();
        for (int i = 1; i <= 6; i++) {
            six.put("k" + i, "v");
        }
        // Six fields exceed the five accepted.
        refused(six, "paramsMountIncorrect");
        six.put("k23456789012345678901", "v");
        // Seven fields including a bad key give the key error, not the count error, so each key is
        // checked before the count.
        refused(six, "paramsKeyIncorrect");
        six.remove("k23456789012345678901");
        six.put("k7", value101);
        // Six fields again, with k7's value too long: the value check also comes before the count.
        refused(six, "paramsValueIncorrect");
        assertTrue(phone.setTelExplicit(true));
        // Tel-A and Tel-B are reserved once AXB is on.
        refused(Collections.singletonMap("Tel-A", "v"), "paramsKeyUsed");
        refused(Collections.singletonMap("Tel-B", "v"), "paramsKeyUsed");
        // Refused with no id given: the id is still made and told
        phone.call(TEL, "", "", Collections.singletonMap("Tel-B", "v"));
        await("paramRequestUniqueId", 1);
        // None of the refused calls reached the gateway.
        assertTrue(Harness.gateway.received().isEmpty());
    }

    @Test
    public void repeatCallIsRefusedAndHangupEndsTheCallSoTheNextOneIsPlaced() throws Exception {
        callAccepted("", null);
        // A second call while one is accepted only raises repeatCall; the gateway still holds a
        // single create.
        phone.call(TEL, "", "uid-2", null);
        assertEquals("拨打未结束，不能再次拨打", values.get("repeatCall"));
        assertEquals(1, Harness.gateway.received("create").size());

        phone.hangup();
        await("netPeerClosed", 1);
        // awaitReceived waits up to 5 s for the gateway's hangup and destroy.
        assertNotNull(Harness.gateway.awaitReceived("hangup", 5000));
        assertNotNull(Harness.gateway.awaitReceived("destroy", 5000));

        phone.call(TEL, "", "uid-2", null);
        await("accepted", 2);
        // Index 1 is the second call, which must carry its own id.
        assertEquals("uid-2", headers(Harness.gateway.received("call").get(1)).getString("P-Sytenix-Request-Unique-Id"));
        phone.hangup();
        await("netPeerClosed", 2);
        // These overloads wait for the second hangup and destroy.
        assertNotNull(Harness.gateway.awaitReceived("hangup", 2, 5000));
        assertNotNull(Harness.gateway.awaitReceived("destroy", 2, 5000));
    }

    @Test
    public void speakerMuteAndDtmfDuringACallThenTheOperationLogAtClose() throws Exception {
        callAccepted("", null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        phone.setEnableSpeakerphone(true);
        // The speaker setting is checked both on the AudioManager and through TiPhone's own
        // getter.
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(phone.isSpeakerphoneEnabled());
        phone.setEnableSpeakerphone(false);
        assertFalse(phone.isSpeakerphoneEnabled());
        phone.setMicrophoneMute(true);
        assertTrue(audio.isMicrophoneMute());

        // The tone string and its two numbers are logged together as "12#,100,70".
        phone.sendDTMF("12#", 100, 70);
        // Signalling DTMF goes to the gateway as a dtmf_info message carrying the digit.
        phone.sendDTMFSignaling("5");
        assertTrue(Harness.await(() -> logged("insertDtmf result：true", 1) && logged("12#,100,70", 1), 5000));
        assertTrue(Harness.await(() -> !Harness.gateway.received("dtmf_info").isEmpty(), 5000));
        assertEquals("5", Harness.gateway.received("dtmf_info").get(0).getJSONObject("body").getString("digit"));

        phone.hangup();
        await("netPeerClosed", 1);
        JSONObject log = awaitLog(() -> Harness.platform.operationLogs());
        JSONArray keys = log.getJSONArray("pressKeyRecord");
        List<String> pressed = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            pressed.add(keys.getJSONObject(i).getString("opType") + " " + keys.getJSONObject(i).getString("content"));
        }
        // Each pressKeyRecord entry reads "opType content": call with empty content, the speaker
        // and mute changes in order, then hangup peer; neither DTMF send appears here.
        assertEquals(Arrays.asList("call ", "speaker true", "speaker false", "mute true", "hangup peer"), pressed);
        assertTrue(log.getJSONArray("signalRecord").length() > 0);
        assertEquals(TEL, log.getString("customerNumber"));
        assertEquals("7000001", log.getString("enterpriseId"));
    }

    @Test
    public void qualitySessionAndKeepaliveEventsAndTheMediaReport() throws Exception {
        callAccepted("", null);
        // graded once ICE gathering completes, then on the 5 s poll while the call is accepted
        await("mediaStatQosGood", 2);
        // The last grade comes after accepted, so grading continued during the call.
        assertTrue(events.lastIndexOf("mediaStatQosGood") > events.indexOf("accepted"));
        String session = values.get("createdSession");
        assertEquals(session, Harness.gateway.received("attach").get(0).getString("session_id"));
        JSONObject media = awaitLog(() -> Harness.platform.mediaLogs());
        assertEquals("transport", new JSONObject(media.getString("mediaInfo")).getString("type"));
        // One socket was open during this call.
        assertEquals(1, media.getInt("openSocketCount"));
        assertEquals(TEL, media.getString("customerNumber"));

        // Moving the main looper's clock 25 s fires the keepalive timer without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        await("keepAliveTime", 1);
        assertTrue(values.get("keepAliveTime").matches("\\d+"));
        assertEquals(session, Harness.gateway.received("keepalive").get(0).getString("session_id"));
    }

    @Test
    public void lostSocketIsReconnectedAndClaimedAndANewNetworkRestartsIce() throws Exception {
        callAccepted("", null);
        // The original offer's ufrag, to tell whether ICE was restarted.
        String ufrag = iceUfrag(Harness.gateway.received("call").get(0));
        Harness.gateway.dropConnections();
        assertTrue(Harness.await(() -> logged("SOCKET EX", 1), 5000));
        // After the dropped socket is logged, reconnecting must end with the gateway hearing a
        // claim for the session.
        awaitReconnect("claim", 1);

        Harness.gateway.dropConnections();
        assertTrue(Harness.await(() -> logged("SOCKET EX", 2), 5000));
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A newly connected Wi-Fi network, together with the second reconnect, produces exactly
        // one update whose offer has a new ufrag.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        awaitReconnect("claim", 2);
        JSONObject update = Harness.gateway.awaitReceived("update", 5000);
        assertNotNull(update);
        assertFalse(ufrag.equals(iceUfrag(update)));
        assertEquals(1, Harness.gateway.received("update").size());

        phone.hangup();
        JSONObject log = awaitLog(() -> Harness.platform.operationLogs());
        // Each of the two dropped sockets is recorded once.
        assertEquals(2, log.getJSONArray("socketErrorRecord").length());
    }

    /** The reconnect poll runs on the main looper's clock: it moves a second at a time until the gateway hears the n-th of a kind. */
    private static void awaitReconnect(String kind, int n) throws Exception {
        assertTrue(Harness.await(() -> {
            // Every poll advances the clock one second before checking again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return Harness.gateway.received(kind).size() >= n;
        }, 30000));
    }

    private static String iceUfrag(JSONObject message) throws Exception {
        String sdp = message.getJSONObject("jsep").getString("sdp");
        // Takes the text from "a=ice-ufrag:" up to the next CRLF, for example "a=ice-ufrag:abcd";
        // an SDP without that line makes substring throw.
        return sdp.substring(sdp.indexOf("a=ice-ufrag:"), sdp.indexOf("\r\n", sdp.indexOf("a=ice-ufrag:")));
    }

    @Test
    public void gatewayTimeoutIsAnErrorAndTheSdkHangsUp() throws Exception {
        callAccepted("", null);
        // When the gateway expires sessions, the SDK must report the timeout before it closes the
        // peer.
        Harness.gateway.expireSessions(true);
        await("netPeerClosed", 1);
        assertTrue(events.indexOf("onError timeout") >= 0);
        assertTrue(events.indexOf("onError timeout") < events.indexOf("netPeerClosed"));
    }

    @Test
    public void messageThatIsNotJsonIsAnIoFailure() throws Exception {
        callAccepted("", null);
        // A frame that is not JSON is reported as netIOFailed.
        Harness.gateway.sendToAll("not json");
        await("netIOFailed", 1);
    }

    @Test
    public void farEndHangupIsHeard() throws Exception {
        callAccepted("", null);
        // hangupFarEnd must report at least one hangup sent before the SDK's hangup event is
        // awaited.
        assertTrue(Harness.gateway.hangupFarEnd() >= 1);
        await("hangup", 1);
    }
}
