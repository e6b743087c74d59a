/*
 * Runs one outgoing voice call screen. It reads the number and two ids from the launching intent,
 * shows the number and registers a TiPhone event listener, then on each resume checks the
 * record-audio permission and places the call at most once. TiPhone events drive the status text.
 * The accepted event starts a one-second Timer whose task posts message 100 to a main-thread
 * handler, which advances and shows an mm:ss clock. The hangup button, a server disconnect or the
 * SDK's destroy callback lead to release, which stops the timer, copies the last clock text and
 * call id into TiPhoneKeys and closes the screen.
 */
package com.ixmetro.salestob.app.tiPhone;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.ixmetro.salestob.app.R;
import com.ixmetro.salestob.app.statusBar.StatusBarColor;
import com.sytenix.janussdk.plugin.OnEventListener;
import com.sytenix.janussdk.plugin.TiPhone;
import com.sytenix.janussdk.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;

import pub.devrel.easypermissions.EasyPermissions;

public class CallPhoneActivity extends CordovaActivity implements EasyPermissions.PermissionCallbacks{

    private Context mContext;


    /**
     * Holds every DTMF digit sent so far; sendDTMF shows its whole contents in place of the
     * number.
     */
    private StringBuffer dtmfInputStr = new StringBuffer();

    /**
     * Milliseconds of talk time, read by the handler before each 1000 ms step; it is not reset on
     * hangup, so a later accept counts on from the old value.
     */
    private long conversationTime = 0;

    /**
     * Created with the activity; release cancels and nulls the timer, and from then on the null
     * checks make ACCEPTED and HANGUP skip their timer work.
     */
    private Timer conversationTimer = new Timer();
    private TimerTask conversationTimerTask = new ConversationTimerTask();

    private class ConversationTimerTask extends TimerTask {
        @Override
        public void run() {
            // cancel does not stop a run already under way, and release nulls the handler.
            Handler handler = conversationHandler;
            if (handler != null) {
                handler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * Built on the thread that creates the activity, so handleMessage updates the view on the UI
     * thread even though the Timer fires on its own thread.
     */
    private Handler conversationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                // Formats before adding, so the first tick shows 00:00 and the 66th shows 01:05
                // (65000 ms); the pattern has no hour field, so 3600000 ms reads 00:00 again.
                Date date = new Date(conversationTime);
                conversationTime = conversationTime + 1000;
                SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                // UTC keeps the local offset out of a value that is a duration rather than a time
                // of day.
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String mTime = formatter.format(date);
                tvContent.setText(mTime);
                // Kept so release can hand the last shown time to TiPhoneKeys; it stays null if no
                // tick ever ran.
                TimeLong=mTime;
            }
        }
    };

    /**
     * Guards ACCEPTED so a repeated event doesn't schedule the same task twice, which Timer
     * rejects with IllegalStateException; HANGUP clears it.
     */
    private boolean isAccepted = false;

    /**
     * Filled from the intent in initData; showPhoneNumber is used for display only when it is not
     * empty.
     */
    private String phoneNumber = "";
    private String showPhoneNumber = "";
    private String obClid = "";
    private  String requestId = "";

    // 以下视图由 CallPhoneActivity$$ViewBinder 绑定
    TextView tvPhoneNum;
    TextView tvContent;
    CheckBox checkboxMute;
    CheckBox checkboxSpeaker;
    LinearLayout llCallBtn;
    ImageView hangup;

    /**
     * The last shown clock text and the call id reported by the SDK, both copied out in release.
     */
    String TimeLong;
    String UniqueId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sipgate_way);
        // Binding has to come before initView, which sets listeners on the bound check boxes.
        ButterKnife.bind(this);
        initView();
        // initData may finish the activity when no number was passed; finish called from onCreate
        // skips onStart and onResume, so no permission check or call follows.
        initData();
    }



    /**
     * Each resume ends one of three ways: with the permission, the call is placed once (isCalled);
     * without it, a request is made the first time (isChecked); on any later resume, a dialog
     * offers the app settings screen or closes the activity.
     */
    private void  handlePermission(){
        String[] needPermissions = {
                Manifest.permission.RECORD_AUDIO,
        };
        if (EasyPermissions.hasPermissions(this,needPermissions)){
            //已经获取到了权限
            LogUtils.d("permission","已经有权限");
            if (!isCalled) {
                isCalled = true;
                callPhone();
            }
        }else  {
            //是否是刚进入界面还是用户关闭了权限，
            LogUtils.d("permission","某个没有权限");
            if (!isChecked){
                //证明刚进入界面权限需要申请
                isChecked = true;
                //开始申请
                LogUtils.d("permission","刚进入界面，权限需要申请，开始申请权限");
                EasyPermissions.requestPermissions(this,"获取录音权限",AUDIO,needPermissions);

            }else {
                LogUtils.d("permission","已经申请过权限，但是用户没有给予权限，此时需要弹窗提示用户手动去设置中开启权限");
                //如果用户关闭了之后，再次回到页面，此时不再去申请权限，再次提起用户设置中开启权限
                //弹窗用户点击确定，跳转到设置中，点击退出，则退出
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("请开启录音权限")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getAppDetailSettingIntent();
                            }
                        }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                dialog.show();

            }

        }
    }

    /**
     * 进入设置中
     */

    private void getAppDetailSettingIntent() {
        Intent intent = new Intent();
        // NEW_TASK opens the settings page as its own task; on return, onResume runs
        // handlePermission again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Request code passed to EasyPermissions for the audio request.
     */
    private static final int AUDIO = 100;
    /**
     * isChecked records that a request was already made; isCalled records that the call was
     * placed, so later resumes don't dial again.
     */
    private boolean isChecked = false ;
    private boolean isCalled = false;

    //1,是否有权限
    //2,如果没有，是否刚进程或者权限没死光，是的话就申请权限
    //3,权限是否死光，只有存在死光才会走该接口
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denial that EasyPermissions reports ends the screen without placing a call.
        finish();

    }

    /**
     * Nothing is done here, because the call is placed from handlePermission on the next onResume.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }


    @Override
    protected void onResume() {
        // Runs on every resume, including the return from the settings screen, so a permission
        // granted there leads straight to a call; the call is placed only once.
        super.onResume();
        //先申请录音权限，然后再拨打电话
        handlePermission();
    }




    private void callPhone() {
        // Uses the intent values; obClid and requestId are null when their extras were not set,
        // and the last argument is passed as null.
        TiPhone.getInstance().call(phoneNumber, obClid, requestId, null);
    }


    public void initView() {
        StatusBarColor.translucentStatusBar(this, true);
        mContext = this;


        // The box state goes straight to the SDK: checked mutes the microphone and unchecked
        // passes false.
        checkboxMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TiPhone.getInstance().setMicrophoneMute(isChecked);
            }
        });
        // Checked routes audio to the loudspeaker and unchecked passes false.
        checkboxSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TiPhone.getInstance().setEnableSpeakerphone(isChecked);
            }
        });

    }

    protected void initData() {
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        obClid = intent.getStringExtra("ob_clid");
        requestId = intent.getStringExtra("request_id");

        // An empty or missing number ends the screen at once, before any listener is registered.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(BaseApp.getInstance(), "电话号码异常", Toast.LENGTH_LONG).show();
            finish();
        }else {

            if (TextUtils.isEmpty(showPhoneNumber)) {
                tvPhoneNum.setText(phoneNumber);
            } else {
                tvPhoneNum.setText(showPhoneNumber);
            }
            // The selected state marks that no DTMF digit has been typed yet; sendDTMF clears it
            // on the first digit.
            tvPhoneNum.setSelected(true);
            // The listener is registered here in onCreate, before onResume places the call.
            initTiPhone();
        }
    }

    private void initTiPhone() {
        // Event names are declared as constants on the listener itself and matched by string in
        // onEventChange.
        TiPhone.getInstance().setOnEventListener(new OnEventListener() {
            /**
             * TiPhone
             * 注册成功
             */

            public static final String REGISTERED = "registered";

            /**
             * TiPhone
             * 注册失败
             */

            public static final String REGISTRATION_FAILED = "registration_failed";

            /**
             * TiPhone
             * 呼叫中
             */

            public static final String CALLING = "calling";

            /**
             * TiPhone
             * 挂断
             */

            public static final String HANGUP = "hangup";

            /**
             * TiPhone
             * 断开服务器
             */

            public static final String NET_IO_FAILED = "netIOFailed";
            /**
             * TiPhone
             * 断开服务器
             */

            public static final String NET_PEER_CLOSED = "netPeerClosed";


            public static final String KEEP_ALIVE_TIME = "keepAliveTime";



            /**
             * TiPhone
             * 自定义参数中Key不合法
             */
            public static final String PARAMS_KEY_INCORRECT = "paramsKeyIncorrect";

            /**
             * TiPhone
             * 自定义参数中Value不合法
             */
            public static final String PARAMS_VALUE_INCORRECT = "paramsValueIncorrect";

            /**
             * TiPhone
             * 自定义参数个数超过最大值(5个)
             */
            public static final String PARAMS_MOUNT_INCORRECT = "paramsMountIncorrect";

            /**
             * TiPhone
             * 参数已经被使用
             */
            public static final String  PARAMS_KEY_USED = "paramsKeyUsed";

            /**
             * TiPhone
             * 通话的唯一标识
             */
            public static final String PARAMS_REQUEST_UNIQUE_ID = "paramRequestUniqueId";


            /**
             * TiPhone
             * 重复拨打
             */
            public static final String  REPEAT_CALL = "repeatCall";

            /**
             * TiPhone
             * 已接通
             */
            public static final String  ACCEPTED = "accepted";

            @Override
            public void onEventChange(String event, String msg) {
                // REGISTERED and any name without a case, such as KEEP_ALIVE_TIME, leave the
                // screen unchanged.
                switch (event) {
                    case REGISTERED:
                        break;
                    case REGISTRATION_FAILED:
                        tvContent.setText("注册失败");
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                        break;
                    case NET_IO_FAILED:
                    case NET_PEER_CLOSED:
                        Toast.makeText(mContext, "已断开服务器", Toast.LENGTH_SHORT).show();
                        // A lost server connection ends the call screen through release, which
                        // also saves the time and id.
                        release();
                        break;
                    case CALLING:
                        tvContent.setText("呼叫中...");
                        break;
                    case ACCEPTED:
                        // A released screen has no timer left to start.
                        if (!isAccepted && conversationTimer != null) {
                            isAccepted = true;
                            tvContent.setText("通话中...");
                            conversationTimer.schedule(conversationTimerTask, 0, 1000);
                        }
                        break;
                    case HANGUP:
                        // The timer stops, so 已挂断 stays; the screen stays open until release.
                        // A cancelled task can't be scheduled again, so ACCEPTED gets a new one.
                        isAccepted = false;
                        if (conversationTimer != null) {
                            conversationTimerTask.cancel();
                            conversationHandler.removeMessages(100);
                            conversationTimerTask = new ConversationTimerTask();
                        }
                        tvContent.setText("已挂断");
                        Toast.makeText(mContext, "对方挂断", Toast.LENGTH_SHORT).show();
                        break;


                    case PARAMS_KEY_INCORRECT:
                        tvContent.setText("自定义参数中Key不合法");
                        Toast.makeText(mContext, "自定义参数中Key不合法", Toast.LENGTH_SHORT).show();

                        break;
                    case PARAMS_VALUE_INCORRECT:
                        tvContent.setText("自定义参数中Value不合法");
                        Toast.makeText(mContext, "自定义参数中Value不合法", Toast.LENGTH_SHORT).show();

                        break;
                    case PARAMS_MOUNT_INCORRECT:
                        tvContent.setText("自定义参数个数超过最大值(5个)");
                        Toast.makeText(mContext, "自定义参数个数超过最大值(5个)", Toast.LENGTH_SHORT).show();
                        break;

                    case PARAMS_KEY_USED:
                        tvContent.setText("参数已经被使用，请换一个名字");
                        Toast.makeText(mContext, "参数已经被使用，请换一个名字", Toast.LENGTH_SHORT).show();
                        break;
                    case PARAMS_REQUEST_UNIQUE_ID:
                        // The call id arrives as the message text and is kept until release copies
                        // it out.
                        UniqueId = msg;
                        break;
                    case REPEAT_CALL:
                        tvContent.setText("拨打未结束，不能再次拨打");
                        Toast.makeText(mContext, "拨打未结束，不能再次拨打", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onDestroy() {
                LogUtils.e("onDestroy");
                // The SDK's destroy callback also goes through release, so the timer stops and the
                // results are saved.
                release();
            }

            @Override
            public void onError(String msg) {
                LogUtils.e(msg);
                Log.i(CordovaActivity.TAG, "onError: "+msg);
            }
        });
    }

    /**
     * A second call finds the timer already null, so it only copies the results again and calls
     * finish again.
     */
    private void release() {
        if (conversationTimer != null) {
            conversationTimer.cancel();
            conversationTimer = null;
        }
        conversationTimerTask = null;
        conversationHandler = null;
        // TimeLong is the last text shown, e.g. 01:05, or null if the call never connected; both
        // values stay in TiPhoneKeys until the next release overwrites them.
        TiPhoneKeys.timeLong=TimeLong;
        TiPhoneKeys.uniqueId=UniqueId;
        finish();
    }

    @Override
    public void onDestroy() {
        // release does not run on every way out, and the timer's thread lives until cancelled.
        if (conversationTimer != null) {
            conversationTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Back does nothing, so the screen closes only through the hangup button, release, or a failed
     * number or permission check.
     */
    @Override
    public void onBackPressed() {
    }

    public void onViewClicked(View view) {
        // Ends the call in the SDK first, then closes the screen through release, which saves the
        // time and id.
        TiPhone.getInstance().hangup();
        release();
    }

    /**
     * Each digit is sent, sounded and appended; for example, 1 then 2 shows 12 in the number
     * field.
     */
    public void sendDTMF(String code) {
        TiPhone.getInstance().sendDTMF(code, 1000, 50);
        SoundPoolUtil.getInstance(mContext).phoneBtnPressMusic();
        dtmfInputStr.append(code);
        if (tvPhoneNum.isSelected()) {
            tvPhoneNum.setSelected(false);
            // From the first digit on, text is cut at the start so the newest digits stay visible.
            tvPhoneNum.setEllipsize(TextUtils.TruncateAt.START);
        }
        tvPhoneNum.setText(dtmfInputStr.toString());
    }


}
