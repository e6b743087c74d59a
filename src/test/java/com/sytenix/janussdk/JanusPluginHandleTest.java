package com.sytenix.janussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.plugin.IPhoneMessageHandleCallbacks;
import com.sytenix.janussdk.plugin.TiPhoneCallBacks;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.EglBase;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import support.Harness;

/** The call quality grading of a handle's stats: loss, delay and jitter against their limits. */
@RunWith(RobolectricTestRunner.class)
public class JanusPluginHandleTest {
    private final List<String> grades = new CopyOnWriteArrayList<>();
    private JanusPluginHandle handle;

    /** The server and a SIP handle as PhoneMessageHandle and JanusServer make them; the socket is never opened. */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IPhoneMessageHandleCallbacks observer = (IPhoneMessageHandleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IPhoneMessageHandleCallbacks.class}, (p, m, a) -> null);
        JanusServer server = new JanusServer(observer, "ws://127.0.0.1:1", null, new TiPhoneCallBacks() {
            @Override
            public void onEventMessage(String action) {
            }

            @Override
            public void onParamsMessage(String action, String value) {
                grades.add(action);
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onDestroy() {
            }
        });
        EglBase eglBase = EglBase.create();
        server.initializeMediaContext(context, eglBase);
        IJanusPluginCallbacks plugin = (IJanusPluginCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IJanusPluginCallbacks.class}, (p, m, a) -> null);
        handle = new JanusPluginHandle(server, JanusSupportedPluginPackages.JANUS_SIP, BigInteger.ONE, plugin, context, eglBase);
    }

    /** The grade of one report with these cumulative counts, jitter (s) and, if given, the receiver's delay (s). */
    private String grade(long received, long lost, double jitter, Double delay) {
        Map<String, Object> inbound = new LinkedHashMap<>();
        inbound.put("packetsReceived", received);
        inbound.put("packetsLost", lost);
        inbound.put("jitter", jitter);
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        stats.put("in", new RTCStats(0, "inbound-rtp", "in", inbound));
        if (delay != null) {
            stats.put("track", new RTCStats(0, "track", "RTCMediaStreamTrack_receiver_1",
                    Collections.singletonMap("relativePacketArrivalDelay", delay)));
        }
        grades.clear();
        handle.onStatsDelivered(new RTCStatsReport(0, stats));
        shadowOf(Looper.getMainLooper()).idle();
        return grades.isEmpty() ? null : String.join(",", grades).replace("mediaStatQos", "");
    }

    @Test
    public void lossDelayAndJitterAreGradedAgainstTheirLimits() {
        assertEquals("Good", grade(0, 0, 0, 0.0)); // no packets: the loss 0/0 counts as 0
        assertEquals("Good", grade(1000, 4, 0, null)); // loss of the delta: 4/1000
        assertEquals("Common", grade(2000, 9, 0, null)); // 5/1000 = 0.5 %
        assertEquals("Common", grade(3000, 39, 0, null)); // 3 %
        assertEquals("Bad", grade(4000, 70, 0, null)); // 3.1 %
        assertEquals("Common", grade(5000, 70, 0, 0.15));
        assertEquals("Common", grade(6000, 70, 0, 0.2));
        assertEquals("Bad", grade(7000, 70, 0, 0.2005));
        assertEquals("Bad", grade(8000, 70, 0, null)); // a report without the track keeps the last delay
        assertEquals("Good", grade(9000, 70, 0.029, 0.149));
        assertEquals("Common", grade(10000, 70, 0.03, 0.0));
        assertEquals("Bad", grade(11000, 70, 0.031, 0.0));
    }

    /** Callbacks of an offer that tell what they get: the SDP's type or "error msg". */
    private static IPluginHandleWebRTCCallbacks telling(List<String> told) {
        return new IPluginHandleWebRTCCallbacks() {
            @Override public void onSuccess(JSONObject sdp) { told.add(sdp.optString("type")); }
            @Override public void onCallbackError(String code, String msg) { told.add("error " + msg); }
            @Override public JSONObject getJsep() { return null; }
            @Override public JanusMediaConstraints getMedia() { return new JanusMediaConstraints(); }
            @Override public Boolean getTrickle() { return true; }
        };
    }

    @Test
    public void eachOfferOnAConnectionIsSetAndSent() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        handle.createOffer(telling(told));
        assertTrue(Harness.await(() -> told.size() == 1 && ShadowLog.getLogsForTag("JanusSDK").stream()
                .anyMatch(item -> item.msg.contains("Ice Gathering COMPLETE")), 30000));
        // Once that negotiation is done, a second offer on the same connection is set and sent too
        handle.createOffer(telling(told));
        assertTrue(Harness.await(() -> told.size() == 2, 30000));
        assertEquals(Arrays.asList("offer", "offer"), told);
        // With no socket (before connect, or after disconnect) a message is dropped
        new JanusWebsocketMessenger("ws://127.0.0.1:1", null, null).sendMessage("{}");
    }

    @Test
    public void aBaselineOlderThanSixSecondsIsOnlyReplaced() throws Exception {
        assertEquals("Good", grade(1000, 0, 0, 0.0));
        Thread.sleep(6100); // the grading reads the wall clock
        assertNull(grade(2000, 1000, 0, null));
        assertEquals("Good", grade(3000, 1000, 0, null)); // against the new baseline, not the first
    }
}
