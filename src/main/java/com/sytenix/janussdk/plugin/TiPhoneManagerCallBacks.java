package com.sytenix.janussdk.plugin;

import com.sytenix.janussdk.bean.LoginResultBean;

/**
 * Login results, delivered on the thread TiPhone's handler is bound to.
 */
public interface TiPhoneManagerCallBacks {

    void onError(String error);

    void onNext(LoginResultBean loginResultBean);
}
