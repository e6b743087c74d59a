package com.sytenix.janussdk.plugin;

import static org.junit.Assert.assertTrue;

import com.sytenix.janussdk.bean.LoginResultBean;
import com.sytenix.janussdk.bean.TiPhoneLoginInfoBean;
import com.sytenix.janussdk.utils.TiPhoneSpObjectUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import support.Harness;

/**
 * What the SDK answers a test, as text: login results "code message", operation results "ok" or
 * "code desc", events "event msg", errors "error msg".
 */
public class Answers extends TOperationCallback implements TiPhoneManagerCallBacks, OnEventListener {
    public final List<String> got = new CopyOnWriteArrayList<>();

    @Override public void onNext(LoginResultBean b) { got.add(b.getCode() + " " + b.getMessage()); }
    @Override public void onError(String error) { got.add("error " + error); }
    @Override public void onSuccess() { got.add("ok"); }
    @Override public void onError(int code, String desc) { got.add(code + " " + desc); }
    @Override public void onEventChange(String event, String msg) { got.add(event + " " + msg); }
    @Override public void onDestroy() { got.add("destroy"); }

    /** The n-th answer (from 1), once it has come. */
    public String get(int n) throws Exception {
        assertTrue("no answer " + n + " in " + got, Harness.await(() -> got.size() >= n, 30000));
        return got.get(n - 1);
    }

    /** Waits for an answer starting with prefix. */
    public void await(String prefix) throws Exception {
        assertTrue(prefix + " not in " + got, Harness.await(() -> got.stream().anyMatch(s -> s.startsWith(prefix)), 30000));
    }

    /** The first answer to what op starts with a fresh Answers. */
    public static String of(Consumer<Answers> op) throws Exception {
        Answers answers = new Answers();
        op.accept(answers);
        return answers.get(1);
    }

    /** loginTiPhone by crmId and password (8 arguments) against the platform replacement. */
    public static String login(String enterpriseId, String crmId, String password, String bindTel) throws Exception {
        return of(a -> TiPhone.getInstance().loginTiPhone(Harness.platform.url(), enterpriseId, crmId, password,
                bindTel, "座席", false, a));
    }

    /** loginTiPhone by cno and token (10 arguments, no crmId), as TiPhonePlugin logs in. */
    public static String loginByCno(String enterpriseId, String cno, String token, String bindTel) throws Exception {
        return of(a -> TiPhone.getInstance().loginTiPhone(Harness.platform.url(), enterpriseId, "", "", cno, token,
                bindTel, "座席", false, a));
    }

    /** The login record in SharedPreferences, as TiPhone reads it. */
    public static TiPhoneLoginInfoBean stored() {
        return new TiPhoneSpObjectUtils(RuntimeEnvironment.getApplication())
                .getObject("TiPhoneSpParams", TiPhoneLoginInfoBean.class);
    }

    /** Changes the stored login record, as a platform that moved or a token that changed would. */
    public static void changeStored(Consumer<TiPhoneLoginInfoBean> change) {
        TiPhoneLoginInfoBean record = stored();
        change.accept(record);
        new TiPhoneSpObjectUtils(RuntimeEnvironment.getApplication()).setObject("TiPhoneSpParams", record);
    }
}
