/*
 * Stores objects in a private SharedPreferences file by writing them with Java serialization,
 * encoding the bytes as Base64 text and saving that under a key. getObject reverses the steps. A
 * failure in serializing or reading is logged, and the caller sees false or null.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 把 Serializable 对象以 Base64 文本存入 SharedPreferences
 */
public class TiPhoneSpObjectUtils {

    private static final String SP_NAME = "TiPhoneSp";
    private final SharedPreferences sp;

    public TiPhoneSpObjectUtils(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 是否保存成功
     */
    public boolean setObject(String key, Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An object that does not implement Serializable throws NotSerializableException, an
        // IOException, so setObject returns false and stores nothing.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
        String text = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        // commit writes synchronously and returns whether the write succeeded, which becomes this
        // method's result.
        return sp.edit().putString(key, text).commit();
    }

    /**
     * @return 保存的对象，没有或读取失败时 null
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String text = sp.getString(key, null);
        // A key that was never saved gives null without attempting to decode anything.
        if (text == null) {
            return null;
        }
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // If the stored object is of another class, cast throws ClassCastException, which this
            // catch does not handle.
            return clazz.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            LogUtils.e(e);
            return null;
        }
    }
}
