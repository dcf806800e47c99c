/*
 * Checks the server's app version once and, when it differs, posts an update notice to a Handler.
 * It GETs the myAppVersion endpoint and compares the returned version with a fixed string. When
 * they differ, it sends a Message with what = 2 whose obj is a map holding the download url and a
 * compulsion flag. Every error is only printed.
 */
package com.aldalin.viewtool.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aldalin.viewtool.BuildConfig;
import com.aldalin.viewtool.util.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VersionThread extends Thread {
    private Handler handler;

    public VersionThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * A Looper is prepared but loop() is never called, so run() returns after the single request.
     */
    public void run() {
        //去除报错
        Looper.prepare();
        //1.获取网络连接新对象
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().get().url(BuildConfig.API_URL + "/api/auth/myAppVersion").build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // A non-2xx reply is ignored and no message is sent.
            if (response.isSuccessful()) {
                // 获取返回的结果，是Json格式
                String json = response.body().string();
                // 转为map结构
                Map<String, Object> map = JsonUtils.json2map(json);
                // 版本号和现在的版本号不一致时，业务处理
                if (!"1.103".equals(map.get("version"))) {
                    // The check is plain inequality against "1.103", not an ordering. A server
                    // reply of "1.102" also sends the message, and a missing version field sends
                    // it too.
                    Message message = new Message();
                    message.what = 2;
                    Map obj = new HashMap();
                    // A missing url field throws a NullPointerException, which the catch below
                    // swallows, so no message is sent.
                    obj.put("url", map.get("url").toString());
                    // compulsion defaults to the string "0" when the server omits it; otherwise
                    // its value is passed on as a string.
                    obj.put("compulsion", map.get("compulsion")==null?"0":map.get("compulsion").toString());
                    message.obj = obj;
                    handler.sendMessage(message);
                }
            }
        } catch (IOException e) {
            // 异常内容输出
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the response on every path, including when the body was
            // never read.
            if (response != null) {
                response.close();
            }
        }
    }
}
