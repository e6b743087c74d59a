/*
 * Checks TiPhone's login, voice-code verification and logout against the replacement platform, on
 * both the crmId and password path and the cno and token path. Answers come back as "code message"
 * strings through the Answers helpers. Each test checks both the platform's view (isLoggedIn) and
 * the stored login record, whose status the tests show as 1 when logged in, 0 while a verification
 * code is awaited and -1 after logout. The last test shows that calls take their credentials from
 * that stored record, not from the fields of the latest login attempt.
 */
package com.sytenix.janussdk.plugin;

import static com.sytenix.janussdk.plugin.Answers.login;
import static com.sytenix.janussdk.plugin.Answers.loginByCno;
import static com.sytenix.janussdk.plugin.Answers.of;
import static com.sytenix.janussdk.plugin.Answers.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.sytenix.janussdk.bean.TiPhoneLoginInfoBean;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Harness;

/** Jobs 7, 8, 9: login on both paths, the verification step, logout; their answers and the stored login record. */
@RunWith(RobolectricTestRunner.class)
public class TiPhoneLoginTest {
    private static final String E = "7000001";
    private static final String Y = "YOUR_ENTERPRISE_ID";
    /**
     * previewOutcall and changePwd answer with this exact text, while a call reports the same
     * message without the code through the listener's error event.
     */
    private static final String NOT_LOGGED_IN = "7001 未登录或登录参数错误，请先登录";
    private TiPhone tiPhone;

    @Before
    public void setUp() throws Exception {
        Harness.startServers();
        tiPhone = TiPhone.getInstance();
    }

    @Test
    public void loginByCrmIdAndPassword() throws Exception {
        assertEquals("200 登录成功", login(E, "agent01", "Passw0rd01", "13900000001"));
        assertTrue(Harness.platform.isLoggedIn(E, "2001"));
        assertEquals(1, stored().getStatus());
        assertEquals("agent01", stored().getCrmId());
        // The stored record's text form must not contain the agent's password.
        assertFalse(stored().toString().contains("Passw0rd01"));
    }

    @Test
    public void loginWithPhoneVerification() throws Exception {
        // The answers to confirmVerificationCode go to the login's callbacks.
        Answers answers = new Answers();
        // agent02 needs voice verification; its answers arrive in order on this one Answers,
        // including those that follow confirmVerificationCode.
        tiPhone.loginTiPhone(Harness.platform.url(), E, "agent02", "Passw0rd02", "13900000002", "座席", false, answers);
        assertEquals("6003 请输入语音验证码", answers.get(1));
        // Status 0: the record is kept for the confirmation, but it is no login.
        assertEquals(0, stored().getStatus());
        assertFalse(Harness.platform.isLoggedIn(E, "2002"));
        // Status 0 counts as not logged in for a preview call.
        assertEquals(NOT_LOGGED_IN, of(a -> tiPhone.previewOutcall("13912345678", "", a)));
        String code = Harness.platform.verificationCode("13900000002");
        // Appending a digit always yields a code different from the real one, so this is sure to
        // be refused.
        tiPhone.confirmVerificationCode(code + "9");
        assertEquals("6004 验证码错误", answers.get(2));
        tiPhone.confirmVerificationCode(code);
        assertEquals("200 登录成功", answers.get(3));
        assertTrue(Harness.platform.isLoggedIn(E, "2002"));
        assertEquals(1, stored().getStatus());
    }

    @Test
    public void loginByCnoAndToken() throws Exception {
        assertEquals("200 登录成功", loginByCno(Y, "2001", "YOUR_SECRET", "13800000000"));
        assertTrue(Harness.platform.isLoggedIn(Y, "2001"));
        TiPhoneLoginInfoBean record = stored();
        assertEquals(1, record.getStatus());
        assertEquals("2001", record.getCno());
        assertEquals("YOUR_SECRET", record.getToken());
    }

    @Test
    public void logoutOnBothPaths() throws Exception {
        login(E, "agent01", "Passw0rd01", "13900000001");
        assertEquals("200 操作成功", of(tiPhone::loginOutTiPhone));
        assertFalse(Harness.platform.isLoggedIn(E, "2001"));
        assertEquals(-1, stored().getStatus());
        // The record stays: a second logout reaches the platform, which refuses it.
        assertEquals("7002 座席未登录", of(tiPhone::loginOutTiPhone));

        loginByCno(Y, "2001", "YOUR_SECRET", "13800000000");
        // The agent token request fails: the logout answers so, and a later one gets through
        Answers.changeStored(record -> record.setStrPlatformUrl("http://127.0.0.1:1"));
        assertTrue(of(tiPhone::loginOutTiPhone).startsWith("6000 java.net.ConnectException"));
        Answers.changeStored(record -> record.setStrPlatformUrl(Harness.platform.url()));
        assertEquals("200 操作成功", of(tiPhone::loginOutTiPhone));
        assertFalse(Harness.platform.isLoggedIn(Y, "2001"));
        assertEquals(-1, stored().getStatus());
    }

    @Test
    public void loginRefusalsAnswerWithTheirCodes() throws Exception {
        // An empty cno and token are refused with 5000.
        assertEquals("5000 crmId or cno is empty", loginByCno(Y, "", "", "13800000000"));
        assertEquals("6000 参数异常", login(E, "agent01", "", "13900000001"));
        assertEquals("6000 签名验证失败", login(E, "agent01", "wrong", "13900000001"));
        assertEquals("6000 签名验证失败", loginByCno(Y, "2001", "wrong", "13800000000"));
        assertEquals("6001 没有分配分机号", login(E, "agent03", "Passw0rd03", "13900000003"));
        // None of them stored a record.
        assertNull(stored());
        // A platform that can't be reached, or whose answer lacks data, still gets an answer.
        assertTrue(of(a -> tiPhone.loginTiPhone("http://127.0.0.1:1", Y, "", "", "2001", "YOUR_SECRET",
                "13800000000", "座席", false, a)).startsWith("6000 java.net.ConnectException"));
        // A bare HTTP server whose only answer is a result without data, to show the JSONException
        // text coming back after code 6000.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "{\"result\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        assertEquals("6000 org.json.JSONException: No value for data", of(a -> tiPhone.loginTiPhone(
                "http://127.0.0.1:" + bare.getAddress().getPort(), E, "agent01", "Passw0rd01", "13900000001", "座席", false, a)));
        // Stopped at once, with no delay for open exchanges.
        bare.stop(0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("4000 网络异常", login(E, "agent01", "Passw0rd01", "13900000001"));
        assertEquals("4000 网络异常", loginByCno(Y, "2001", "YOUR_SECRET", "13800000000"));
    }

    /** call, previewOutcall and changePwd are each refused as not logged in. */
    private void refusedAsNotLoggedIn() throws Exception {
        Answers listener = new Answers();
        tiPhone.setOnEventListener(listener);
        // With nothing stored, or a record at status -1, the call is refused through the
        // listener's error event instead of being sent.
        tiPhone.call("13912345678", "", "", null);
        assertTrue(listener.got.contains("error 未登录或登录参数错误，请先登录"));
        assertEquals(NOT_LOGGED_IN, of(a -> tiPhone.previewOutcall("13912345678", "", a)));
        assertEquals(NOT_LOGGED_IN, of(a -> tiPhone.changePwd("Passw0rd01", "x", a)));
    }

    @Test
    public void onlyStatusOneLetsCallsThrough() throws Exception {
        // Refused before any login in this test, and again after logout at status -1.
        refusedAsNotLoggedIn();
        login(E, "agent01", "Passw0rd01", "13900000001");
        of(tiPhone::loginOutTiPhone);
        assertEquals(-1, stored().getStatus());
        refusedAsNotLoggedIn();
    }

    @Test
    public void callsUseTheStoredLoginNotTheLastLoginsFields() throws Exception {
        login(E, "agent01", "Passw0rd01", "13900000001");
        // A refused login leaves agent03's crmId and password in TiPhone's fields and stores nothing.
        // The preview call is still agent01's: it takes every field from the stored record, which
        // is all a restarted process would have (from the fields it would be agent03's: not logged in, 8011).
        assertEquals("6001 没有分配分机号", login(E, "agent03", "Passw0rd03", "13900000003"));
        assertEquals("ok", of(a -> tiPhone.previewOutcall("13912340001", "", a)));
        // The newest preview call recorded must carry enterprise E, agent01's cno 2001 and the tel
        // just passed.
        JSONObject call = Harness.platform.previewCalls().get(Harness.platform.previewCalls().size() - 1);
        assertEquals(E + " 2001 13912340001", call.getString("enterpriseId") + " " + call.getString("cno") + " " + call.getString("tel"));
    }
}
