/*
 * Reads a text file from the app's assets as UTF-8, line by line, and returns its content.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class readFileUtils {

    /**
     * @return assets 中文件的文本，读取失败时为已读到的部分
     */
    public static String getJson(String fileName, Context context) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops each line ending, and a '\n' is appended after every line, so
                // "a\r\nb" comes back as "a\nb\n", with a trailing newline even when the file had
                // none.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // A missing file fails at open, before any line is read, so the result is the empty
            // string.
            LogUtils.e(e);
        }
        return sb.toString();
    }
}
