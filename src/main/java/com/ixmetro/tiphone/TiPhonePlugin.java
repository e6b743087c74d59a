/*
 * Cordova bridge that lets the web layer place a phone call or log in to the TiPhone calling
 * service. execute reads the first argument as a JSON object and routes by action name.
 * "callMethod" opens the dial page for the "tel" value. "loginMethod" passes "cno" and "bindTel"
 * to the TiPhone singleton, whose asynchronous callbacks later complete the same CallbackContext.
 */
package com.ixmetro.tiphone;

import android.util.Log;

import com.ixmetro.salestob.app.tiPhone.JumpPhoneUtils;
import com.sytenix.janussdk.bean.LoginResultBean;
import com.sytenix.janussdk.enums.ResultCode;
import com.sytenix.janussdk.plugin.TiPhone;
import com.sytenix.janussdk.plugin.TiPhoneManagerCallBacks;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class TiPhonePlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // The object at index 0 is read before the action is checked, so even an unrecognised
        // action throws JSONException if that argument is missing or is not an object.
        JSONObject jsonObject = args.getJSONObject(0);
        Log.i(CordovaActivity.TAG, "execute: " + jsonObject.toString());
        if (action.equals("callMethod")) {
            this.callMethod(jsonObject, callbackContext);
            return true;
        } else if (action.equals("loginMethod")) {
            this.loginMethod(jsonObject, callbackContext);
            return true;
        }
        // Any other action returns false, leaving the call unhandled for Cordova.
        return false;
    }


    private void callMethod(JSONObject data, CallbackContext callbackContext) throws JSONException {
        Log.i(CordovaActivity.TAG, "callMethod: " + data.getString("tel"));
        // getString throws JSONException when "tel" is absent, and that exception propagates out
        // of execute; an empty value such as "" takes the error branch instead.
        String tel = data.getString("tel");
        // Only the empty case completes the callback; a successful dial reports nothing back to
        // the web layer.
        if (tel != null && tel.length() > 0) {
            //拨打电话
            JumpPhoneUtils.jumpDoPhonePage(cordova.getActivity(), tel, "", "");
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void loginMethod(JSONObject data, CallbackContext callbackContext) throws JSONException {
        login(data, callbackContext);
    }

    private void login(JSONObject data, final CallbackContext callbackContext) throws JSONException {
        Log.i(CordovaActivity.TAG, "callMethod: " + data);
        Log.i(CordovaActivity.TAG, "callMethod: " + data.getString("cno"));
        // Both "cno" and "bindTel" are required, and a missing key throws before any login request
        // is made.
        String cno = data.getString("cno");
        String bindTel = data.getString("bindTel");
        String enterpriseId = "YOUR_ENTERPRISE_ID";
        Log.i(CordovaActivity.TAG, "callMethod: " + enterpriseId);
        // The platform address comes from the Cordova preference "TiPhonePlatformUrl", with a
        // built-in fallback. The result arrives later through the callbacks, so this method
        // returns before login completes.
        TiPhone.getInstance().loginTiPhone(preferences.getString("TiPhonePlatformUrl", "https://api-6.cticloud.cn"), enterpriseId, "", "", cno, "YOUR_SECRET", bindTel, "", true, new TiPhoneManagerCallBacks() {
            @Override
            public void onError(String error) {
                // Transport-level failure: the error is a plain string, unlike the JSON object
                // sent for a rejected login.
                callbackContext.error(error);
            }

            @Override
            public void onNext(LoginResultBean loginResultBean) {
                JSONObject retData = new JSONObject();
                // A reply whose code is not SUCCESS goes to error with status "1000"; a successful
                // one goes to success with status "1001". Both carry the server message in "msg".
                if (loginResultBean.getCode() != ResultCode.SUCCESS.getCode()) {
                    try {
                        retData.put("status", "1000");
                        retData.put("msg", loginResultBean.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.error(retData);
                } else {
                    try {
                        retData.put("status", "1001");
                        retData.put("msg", loginResultBean.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.success(retData);
                    Log.d(CordovaActivity.TAG, "onNext: 666666666666666666666" + loginResultBean.getMessage() + "--" + loginResultBean.getCode());
                }
            }
        });
    }
}
