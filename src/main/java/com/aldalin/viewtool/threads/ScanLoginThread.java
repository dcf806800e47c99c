/*
 * Completes a login with a token the caller already holds, in one HTTP step. It GETs loginUrl with
 * the token in a Bearer Authorization header. When the body's status is 200, it passes the reply's
 * data as JSON plus the same token to LoginActivity.LoginSuccess. Every other outcome cancels the
 * loading dialog and calls LoginError.
 */
package com.aldalin.viewtool.threads;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.aldalin.viewtool.ui.LoginActivity;
import com.aldalin.viewtool.util.JsonUtils;
import com.zyao89.view.zloading.ZLoadingDialog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ScanLoginThread extends Thread{
    private AppCompatActivity appCompatActivity;
    private String loginUrl;
    private ZLoadingDialog zLoadingDialog;
    private String token;

    public ScanLoginThread(AppCompatActivity appCompatActivity, String loginUrl,String token,ZLoadingDialog zLoadingDialog) {
        this.appCompatActivity = appCompatActivity;
        this.loginUrl = loginUrl;
        this.zLoadingDialog = zLoadingDialog;
        this.token = token;
    }

    /**
     * As in the password login, a Looper is prepared first and looped at the end. Activity
     * callbacks made from this thread then have a Looper, and the thread stays alive afterwards
     * until its looper quits.
     */
    public void run() {
        //1.获取网络连接新对象
        Looper.prepare();
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        //3.传输参数
        Request request = new Request.Builder().addHeader("Authorization", "Bearer " + token).get().url(loginUrl).build();
        LoginActivity loginActivity = null;

        try {
            // appCompatActivity must be a LoginActivity; LoginSuccess and LoginError are called on
            // this background thread.
            loginActivity = (LoginActivity) appCompatActivity;
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                // Only exactly HTTP 200 continues. Other 2xx codes report the HTTP reason phrase.
                if(response.code() == 200){
                    //请求成功
                    String responseBody = response.body().string();
                    //json解析对应json转换为map
                    Map map = JsonUtils.json2map(responseBody);
                    // The body's status field must equal Integer 200; a missing status field
                    // throws and ends in the "network error" branch.
                    if(map.get("status").equals(200)){
                        // The token sent in the header is handed back unchanged alongside the
                        // returned data.
                        loginActivity.LoginSuccess(JsonUtils.obj2json(map.get("data")),token);
                    }else{
                        zLoadingDialog.cancel();
                        loginActivity.LoginError(map.get("message").toString());
                    }
                }else{
                    zLoadingDialog.cancel();
                    loginActivity.LoginError(response.message());
                }
            }else{
                // The response is closed before its code and message are read; those fields remain
                // available after close().
                response.close();
                zLoadingDialog.cancel();
                loginActivity.LoginError("Login failure"+"response code:"+response.code()+response.message());
            }
        }catch (Exception e){
            // Any exception, including a malformed body, is reported as "network error".
            zLoadingDialog.cancel();
            loginActivity.LoginError("network error");
        }

        Looper.loop();
    }
}
