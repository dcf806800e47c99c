/*
 * Reports a recordModel value to the server by POSTing it as JSON with a bearer token to the
 * addRecordLog endpoint. The thread reports nothing back to its creator. A 200 reply is parsed and
 * printed to standard output, and every failure only prints a stack trace.
 */
package com.aldalin.viewtool.threads;

import com.aldalin.viewtool.BuildConfig;
import com.aldalin.viewtool.util.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhoneModelThread extends Thread {

    private String token;
    private String recordModel;
    public PhoneModelThread(String token,String recordModel) {
        this.token = token;
        this.recordModel = recordModel;
    }

    public void run() {
        //1.获取网络连接新对象
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // The request body is the single-key JSON object {"recordModel": <value>}.
        Map<String,Object> param = new HashMap<>();
        param.put("recordModel",recordModel);
        RequestBody jsonBody = null;
        try {
            jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtils.obj2json(param));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //3.传输参数
        Request request = new Request.Builder().header("Authorization", "Bearer " + token).post(jsonBody).url(BuildConfig.API_URL + "/api/auth/orders/v3/addRecordLog").build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx or non-200 reply is ignored silently; there is no retry and no callback.
            if (response.isSuccessful()) {
                //4.判断状态码
                if (response.code() == 200) {
                    //请求成功
                    Map<String, Object> map = JsonUtils.json2map(response.body().string());
                    System.out.println(map);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
