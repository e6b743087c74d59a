/*
 * Sends GET, form POST and JSON POST requests through AndroidAsync's shared default client, and
 * the JSON reply goes to the given callback. Parameter values are turned into text with
 * String.valueOf, so a null value is sent as "null". The methods return before the reply arrives.
 */
package com.sytenix.janussdk.utils;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import java.util.Map;

/**
 * 平台 HTTP 请求，回调在 AndroidAsync 的线程
 */
public class HttpUtil {

    /**
     * GET，参数 URL 编码后放在查询串里
     */
    public static void get(String url, Map<String, Object> params, AsyncHttpClient.JSONObjectCallback callback) {
        // A base of .../login with {cno: 2001} becomes .../login?cno=2001, and
        // appendQueryParameter percent-encodes each key and value.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // An empty map leaves the URL unchanged.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(builder.build()), callback);
    }

    /**
     * POST，参数作为 application/x-www-form-urlencoded 表单
     */
    public static void post(String url, Map<String, Object> params, AsyncHttpClient.JSONObjectCallback callback) {
        Multimap form = new Multimap();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each map key is added once, so every form field appears once in the body.
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        AsyncHttpPost request = new AsyncHttpPost(url);
        request.setBody(new UrlEncodedFormBody(form));
        // The request is sent with no extra headers beyond what the form body sets.
        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, callback);
    }

    /**
     * POST，JSON 文本作为 application/json 请求体
     */
    public static void postSdkLog(String url, String json, AsyncHttpClient.JSONObjectCallback callback) {
        AsyncHttpPost request = new AsyncHttpPost(url);
        // The header is set explicitly; the body is the JSON text exactly as passed, not
        // re-serialized.
        request.setHeader("Content-Type", "application/json");
        request.setBody(new StringBody(json));
        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, callback);
    }
}
