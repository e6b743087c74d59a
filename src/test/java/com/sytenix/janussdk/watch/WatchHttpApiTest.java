package com.sytenix.janussdk.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytenix.janussdk.plugin.Answers;
import com.sytenix.janussdk.plugin.PhoneMessageHandle;

import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Harness;

/** Job 20: the two tphone reports, which nothing calls yet. */
@RunWith(RobolectricTestRunner.class)
public class WatchHttpApiTest {

    @Test
    public void logReportAndActionReportReachThePlatform() throws Exception {
        Harness.startServers();
        // WatchHttpApi's base URL is TiPhone's platform URL when the class loads: a login sets it first.
        assertEquals("200 登录成功", Answers.login("7000001", "agent01", "Passw0rd01", "13900000001"));
        // What a call's PhoneMessageHandle sets: enterprise id and extension.
        PhoneMessageHandle.account_user_id = "7000001" + "8001";
        int before = Harness.platform.tphoneReports().size();
        WatchHttpApi.logReport();
        WatchHttpApi.actionReport();
        assertTrue(Harness.await(() -> Harness.platform.tphoneReports().size() == before + 2, 30000));
        TreeSet<String> seen = new TreeSet<>();
        List<JSONObject> reports = Harness.platform.tphoneReports();
        for (JSONObject r : reports.subList(before, reports.size())) {
            seen.add(r.getString("report") + " " + r.getString("enterpriseId"));
        }
        assertEquals("[actionReport 7000001, logReport 7000001]", seen.toString());
    }
}
