/*
 * Plays the keypad tone for DTMF input from one lazily built SoundPool that holds a single loaded
 * sound, scaling the tone's volume to the current media volume.
 */
package com.ixmetro.salestob.app.tiPhone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixmetro.salestob.app.R;

public class SoundPoolUtil {
    private SoundPool soundPool;
    private final AudioManager am;
    private int music1;

    //音量比例
    private float volumnRatio = 1.0f;

    private  static  SoundPoolUtil soundPoolUtil ;

    /**
     * The first context must be an Activity because of the cast below, and getInstance ignores any
     * context passed after the first.
     */
    private SoundPoolUtil(Context mContext)
    {

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_SYSTEM).build();
        // 最多支持 3 个同时播放的音频流
        soundPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build();
        music1 = soundPool.load(mContext, R.raw.music1, 1);
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    /**
     * 单例模式创建实例
     * */
    public static SoundPoolUtil getInstance(Context context){
        if (null == soundPoolUtil){
            soundPoolUtil = new SoundPoolUtil(context);
        }
        return soundPoolUtil;
    }



    /**
     * 播放电话界面拨号按钮声音
     *
     */
    public void phoneBtnPressMusic()
    {
        // 获取声音的最大值
        float maxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 获取当前音量
        float currentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 计算 SoundPool 播放音频的音量
        volumnRatio = currentVolumn / maxVolumn;
        soundPool.play(music1, volumnRatio, volumnRatio,
                0, 0, 1.0f);
    }

    /**
     * 播放音频
     *
     */
    public void play(int music){
        // Uses the ratio from the last key tone, or 1.0 if no key tone has played yet.
        soundPool.play(music, volumnRatio, volumnRatio,
                0, 0, 1.0f);
    }


}
