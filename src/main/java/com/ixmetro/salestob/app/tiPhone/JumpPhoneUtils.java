/*
 * Opens the call screen with the number and two ids as extras, whose keys match the names read in
 * CallPhoneActivity.initData.
 */
package com.ixmetro.salestob.app.tiPhone;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class JumpPhoneUtils {
    //电话号码
    public static final String PHONE_NUMBER = "phone_number";

    //呼叫方
    public static final String OB_CLID = "ob_clid";
    //requestId
    public static final String REQUEST_ID = "request_id";


    //请求码
    public static final int REQUEST_CODE = 1000;


    /**
     * The result returns to the caller's onActivityResult with REQUEST_CODE 1000; if the class
     * lookup fails, only a log line is written and no screen opens.
     */
    public static void jumpDoPhonePage(Activity activity, String phoneNumber, String obClid,String requestId) {


        try {
            Class<?> activityClass = Class.forName("com.ixmetro.salestob.app.tiPhone.CallPhoneActivity");
            Intent intent = new Intent(activity, activityClass);
            intent.putExtra(PHONE_NUMBER, phoneNumber);
            intent.putExtra(OB_CLID, obClid);
            intent.putExtra(REQUEST_ID,requestId);
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ClassNotFoundException e) {
            Log.e(CordovaActivity.TAG, "jumpDoPhonePage: 找不到活动类");
        }

    }


}
