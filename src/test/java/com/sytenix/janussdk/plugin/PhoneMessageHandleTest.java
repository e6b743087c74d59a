/*
 * Drives one PhoneMessageHandle directly, built with the arguments TiPhone passes for agent01,
 * against the gateway and platform that Harness starts. Every callback action goes into events,
 * and await polls that list for up to 30 seconds while Harness runs the main looper. Each test
 * calls build with its own extension password and API secret, starts a call, then checks either
 * what the gateway recorded or which events came. tearDown hangs the handle up and waits for
 * netPeerClosed, so a test that never calls build fails in tearDown on a null handle.
 */
package com.sytenix.janussdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import support.Harness;

/**
 * One call's handle built as TiPhone.createHandle builds it for agent01: the IVR variant of the
 * call request (no caller in TiPhone) and the gateway's refusals of a wrong password or secret.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMessageHandleTest {
    private static final String TEL = "13912345678";

    /**
     * Callbacks add to this list and the await conditions read it; errors are stored as "onError
     * <action>" so they can be told apart from plain events.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PhoneMessageHandle handle;

    @Before
    public void setUp() throws Exception {
        Harness.startServers();
    }

    @After
    public void tearDown() throws Exception {
        handle.hangup();
        // Waiting for netPeerClosed lets this connection end before the next test runs against the
        // same servers.
        assertTrue(Harness.await(() -> events.contains("netPeerClosed"), 30000));
    }

    /** As TiPhone passes them: url, userId (enterprise + exten), exten password, name, secret, platform, agent password. */
    private void build(String extenPassword, String apiSecret) {
        // The userId 70000018001 is enterprise 7000001 followed by extension 8001; the IVR test
        // expects the gateway to receive its first 7 characters, 7000001, as enterprise_id.
        handle = new PhoneMessageHandle(new TiPhoneCallBacks() {
            @Override
            public void onEventMessage(String action) {
                events.add(action);
            }

            @Override
            public void onParamsMessage(String action, String arg0) {
                events.add(action);
            }

            @Override
            public void onError(String action) {
                events.add("onError " + action);
            }

            @Override
            public void onDestroy() {
            }
        }, RuntimeEnvironment.getApplication(), Harness.gateway.url(), "70000018001", extenPassword, "agent01",
                apiSecret, Harness.platform.url(), "Passw0rd01", null);
    }

    private void await(String event) throws Exception {
        assertTrue(event + " in " + events, Harness.await(() -> events.contains(event), 30000));
    }

    @Test
    public void ivrCallGoesToTheTrunkWithTheCustomerNumberAndOnlyThatKeyReserved() throws Exception {
        build("ext8001pw", "sk7000001f9e8d7");
        // Customer-Number is a key the SDK fills in itself, so passing it is refused with
        // paramsKeyUsed; startServers cleared the gateway log, so an empty log means no message at
        // all went out, not even a session create.
        handle.callIVR(TEL, "95000", "uid-ivr", Collections.singletonMap("Customer-Number", "x"));
        await("paramsKeyUsed");
        assertTrue(Harness.gateway.received().isEmpty());

        // A key that is not reserved goes through, and the gateway's auto-answer turns the call
        // into accepted.
        handle.callIVR(TEL, "95000", "uid-ivr", Collections.singletonMap("Bind-CNO", "c1"));
        await("accepted");
        JSONObject call = Harness.gateway.received("call").get(0);
        JSONObject body = call.getJSONObject("body");
        // The IVR number 95000 goes into the SIP URI after a fixed prefix, while the customer
        // number travels as a header rather than as the callee.
        assertEquals("sip:AAA95000@127.0.0.1:5060", body.getString("uri"));
        JSONObject headers = body.getJSONObject("headers");
        assertEquals(TEL, headers.getString("P-Sytenix-Customer-Number"));
        assertEquals("uid-ivr", headers.getString("P-Sytenix-Request-Unique-Id"));
        assertEquals("c1", headers.getString("P-Sytenix-Bind-CNO"));
        // Pass-Header names each P-Sytenix header the call carries, comma-separated and, as
        // expected here, in alphabetical order.
        assertEquals("P-Sytenix-Bind-CNO,P-Sytenix-Customer-Number,P-Sytenix-Request-Unique-Id",
                headers.getString("P-Sytenix-Pass-Header"));
        assertEquals("sk7000001f9e8d7", call.getString("apisecret"));
        assertEquals("7000001", call.getString("enterprise_id"));
    }

    @Test
    public void wrongExtensionPasswordFailsTheRegistrationAndNoCallIsSent() throws Exception {
        // The gateway registers an extension only when the secret matches its extenPassword, so
        // registration fails and the handle never sends a call.
        build("wrong", "sk7000001f9e8d7");
        handle.call("2001", "", TEL, "uid-1", null);
        await("registration_failed");
        assertFalse(events.contains("registered"));
        assertTrue(Harness.gateway.received("call").isEmpty());
    }

    @Test
    public void callWithAWrongSecretIsRefusedWith403AndTheSdkIgnoresIt() throws Exception {
        build("ext8001pw", "wrong");
        handle.call("2001", "", TEL, "uid-1", null);
        // The extension password is right, so registration succeeds and the call request reaches
        // the gateway, which refuses it with error 403 because apisecret does not match the
        // enterprise's secretKey.
        await("registered");
        assertTrue(Harness.await(() -> !Harness.gateway.received("call").isEmpty(), 30000));
        assertTrue(Harness.await(() -> {
            // The refusal is visible only in the JanusSDK log, as a received websocket line
            // carrying code 403.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JanusSDK")) {
                if (item.msg.startsWith("wss recv") && item.msg.contains("\"code\":403")) {
                    return true;
                }
            }
            return false;
        }, 30000));
        // Nothing follows the refusal: no event, no error; the call stays short of "calling"
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.equals("calling") || e.startsWith("onError")));
    }
}
