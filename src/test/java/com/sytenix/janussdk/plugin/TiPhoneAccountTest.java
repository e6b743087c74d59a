/*
 * Covers what a logged-in agent does with the TiPhone singleton besides calling, against the
 * platform and gateway that Harness starts: preview outcalls on the crmId and cno login paths,
 * password changes, the telExplicit flag, the app session id in the operation log, the debug
 * switch, the checks on a licence file, and how TiPhoneEventHandler rebuilds a long from a
 * Message. As used here, the Answers helpers log in and turn each callback answer into a "code
 * message" string or "ok", and stored() reads the saved login record. Because the singleton and
 * the servers outlive each test, tearDown turns logging back on and hangs up, and changePwd puts
 * back the password it changed.
 */
package com.sytenix.janussdk.plugin;

import static com.sytenix.janussdk.plugin.Answers.login;
import static com.sytenix.janussdk.plugin.Answers.loginByCno;
import static com.sytenix.janussdk.plugin.Answers.of;
import static com.sytenix.janussdk.plugin.Answers.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import replacement.PlatformServer;
import support.Harness;

/** Jobs 11, 12, 13, 17, 18 and the event handler: what a logged-in agent does besides calling. */
@RunWith(RobolectricTestRunner.class)
public class TiPhoneAccountTest {
    /**
     * E is used with crmId and password logins, Y with cno and token logins; previewed looks for
     * cno 2001 under either enterprise.
     */
    private static final String E = "7000001";
    private static final String Y = "YOUR_ENTERPRISE_ID";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TiPhone tiPhone;

    @Before
    public void setUp() throws Exception {
        Harness.startServers();
        tiPhone = TiPhone.getInstance();
    }

    @After
    public void tearDown() {
        // setDebugSwitchesTheSdkLog turns logging off, and tests that read the JanusSDK log need
        // it back on.
        tiPhone.setDebug(true);
        tiPhone.hangup();
    }

    /** Whether the platform saw a preview call to tel by agent cno 2001 of this enterprise. */
    private static boolean previewed(String enterpriseId, String tel) throws Exception {
        // Every preview call the platform has recorded is scanned, so a match could come from an
        // earlier test; each test here uses its own phone numbers to avoid that.
        for (JSONObject c : Harness.platform.previewCalls()) {
            if (c.getString("enterpriseId").equals(enterpriseId) && c.getString("cno").equals("2001")
                    && c.getString("tel").equals(tel)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void previewOutcallOnBothPaths() throws Exception {
        login(E, "agent01", "Passw0rd01", "13900000001");
        assertEquals("ok", of(a -> tiPhone.previewOutcall("13912341101", "13900000001", a)));
        assertTrue(previewed(E, "13912341101"));
        // The platform's refusal comes back as 8011 with its description.
        assertEquals("8011 缺少参数tel", of(a -> tiPhone.previewOutcall("", "13900000001", a)));

        loginByCno(Y, "2001", "YOUR_SECRET", "13800000000");
        assertEquals("ok", of(a -> tiPhone.previewOutcall("13912341102", "", a)));
        assertTrue(previewed(Y, "13912341102"));
        // A refused agent token, and on the crmId path no network, answer the preview call too
        Answers.changeStored(record -> record.setToken("wrong"));
        assertEquals("8011 签名验证失败", of(a -> tiPhone.previewOutcall("13912341103", "", a)));
        // A fresh crmId login stores a new record in place of the one whose token was spoiled.
        login(E, "agent01", "Passw0rd01", "13900000001");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's ConnectivityManager shadow then reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("4000 网络异常", of(a -> tiPhone.previewOutcall("13912341104", "13900000001", a)));
    }

    @Test
    public void changePwd() throws Exception {
        login(Y, "agent2001", "Passw0rd2001", "13800000000");
        assertEquals("8001 签名验证失败", of(a -> tiPhone.changePwd("wrong", "NewPass2001", a)));
        assertEquals("ok", of(a -> tiPhone.changePwd("Passw0rd2001", "NewPass2001", a)));
        // The platform keeps only an MD5 digest of the password, so digests are compared.
        assertEquals(PlatformServer.md5("NewPass2001"), Harness.platform.passwordMd5(Y, "agent2001"));
        // Status 2 put the new password into the record and kept it logged in: the preview call signs with it.
        assertEquals(1, stored().getStatus());
        assertEquals("ok", of(a -> tiPhone.previewOutcall("13912341201", "", a)));
        // The old password is now refused at login; it is changed back because the platform runs
        // for the whole JVM and later logins use Passw0rd2001.
        assertEquals("6000 签名验证失败", login(Y, "agent2001", "Passw0rd2001", "13800000000"));
        assertEquals("ok", of(a -> tiPhone.changePwd("NewPass2001", "Passw0rd2001", a)));
        assertEquals("200 登录成功", login(Y, "agent2001", "Passw0rd2001", "13800000000"));
        // A login by cno and token has no password to change.
        loginByCno(Y, "2001", "YOUR_SECRET", "13800000000");
        assertEquals("5000 参数验证失败", of(a -> tiPhone.changePwd("Passw0rd2001", "x", a)));
    }

    @Test
    public void setTelExplicit() throws Exception {
        // Expected false while no login has been made in this test.
        assertFalse(tiPhone.setTelExplicit(true));
        login(E, "agent01", "Passw0rd01", "13900000001");
        assertTrue(tiPhone.setTelExplicit(true));
        assertTrue(stored().isTelExplicit());
        assertEquals(1, stored().getStatus());
        // Logging out sets status -1 but keeps the flag in the record, and the flag can still be
        // changed afterwards.
        of(tiPhone::loginOutTiPhone);
        assertTrue(stored().isTelExplicit());
        assertTrue(tiPhone.setTelExplicit(false));
        assertFalse(stored().isTelExplicit());
        assertEquals(-1, stored().getStatus());
    }

    @Test
    public void setSessionIdGoesIntoTheOperationLog() throws Exception {
        login(E, "agent01", "Passw0rd01", "13900000001");
        // An Answers used as the event listener collects events so the call can be waited on until
        // accepted.
        Answers events = new Answers();
        tiPhone.setOnEventListener(events);
        tiPhone.call("13912341701", "", "uid-1701", null);
        events.await("accepted");
        // Set after the call has started; the test expects an entry with this session id in the
        // platform's operation log once the call is hung up.
        tiPhone.setSessionId("app-session-1701");
        tiPhone.hangup();
        assertTrue(Harness.await(() -> Harness.platform.operationLogs().stream()
                .anyMatch(l -> "app-session-1701".equals(l.optString("sessionId"))), 30000));
    }

    @Test
    public void setDebugSwitchesTheSdkLog() throws Exception {
        tiPhone.setDebug(false);
        // Clearing the shadow log leaves only entries written from here on, so a count of zero
        // shows that the login wrote nothing under JanusSDK.
        ShadowLog.clear();
        login(E, "agent01", "Passw0rd01", "13900000001");
        assertEquals(0, ShadowLog.getLogsForTag("JanusSDK").size());
        tiPhone.setDebug(true);
        of(tiPhone::loginOutTiPhone);
        assertFalse(ShadowLog.getLogsForTag("JanusSDK").isEmpty());
    }

    /** A context whose assets are these files (name, text, name, text...). */
    private Context withAssets(String... files) throws Exception {
        // A zip whose entries sit under assets/ is added as an asset path, which is enough for the
        // AssetManager to serve those files.
        File apk = folder.newFile("licences.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments come in name and text pairs; an odd count would read past the end of
            // files.
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden; everything else comes from the Robolectric application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private static void refused(String message, Runnable setLicence) {
        // setSDKLisence must throw a RuntimeException whose message is exactly the given text.
        assertEquals(message, assertThrows(RuntimeException.class, setLicence::run).getMessage());
    }

    @Test
    public void licenceFormatIsCheckedAndNoLicenceIsAccepted() throws Exception {
        Context c = withAssets("noAppId.json", "{\"encryptedLicense\":\"l\",\"signature\":\"s\"}",
                "noLicense.json", "{\"appId\":\"a\",\"signature\":\"s\"}",
                "noSignature.json", "{\"appId\":\"a\",\"encryptedLicense\":\"l\"}",
                "text.json", "appId=a", "good.json", "{\"appId\":\"a\",\"encryptedLicense\":\"l\",\"signature\":\"s\"}");
        refused("TiPhone设置证书需要Context", () -> tiPhone.setSDKLisence(null, "good.json", "k"));
        refused("TiPhone设置证书需要lisenceName和UserKey", () -> tiPhone.setSDKLisence(c, "", "k"));
        refused("TiPhone设置证书需要lisenceName和UserKey", () -> tiPhone.setSDKLisence(c, "good.json", ""));
        // A missing appId, encryptedLicense or signature, text that is not JSON, and a file that
        // does not exist all give the same format error.
        for (String name : new String[] {"noAppId.json", "noLicense.json", "noSignature.json", "text.json", "absent.json"}) {
            refused("TiPhone证书格式不正确", () -> tiPhone.setSDKLisence(c, name, "k"));
        }
        // The check itself is native code that this project does not hold.
        assertThrows(UnsatisfiedLinkError.class, () -> tiPhone.setSDKLisence(c, "good.json", "k"));
    }

    @Test
    public void eventHandlerRebuildsTheLongFromArg1AndArg2() throws Exception {
        Answers events = new Answers();
        tiPhone.setOnEventListener(events);
        // Worked example: arg1 becomes 5, and arg2 becomes 0x80000007, which as an int is
        // -2147483641. The event is expected as "9 23622320135" (5 * 2^32 + 2^31 + 7), so arg2 has
        // to be taken as unsigned; sign-extending it would give a different number.
        long value = 0x0000000580000007L;
        // As TiPhone.postStreamingEvent sends it: arg2, the low half, has bit 31 set.
        Message m = TiPhoneEventHandler.getInst().obtainMessage(9, tiPhone);
        m.arg1 = (int) (value >> 32);
        m.arg2 = (int) value;
        TiPhoneEventHandler.getInst().sendMessage(m);
        events.await("9 " + value);
    }
}
