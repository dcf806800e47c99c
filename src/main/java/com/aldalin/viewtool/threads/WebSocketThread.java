/*
 * Opens a WebSocket for an account and stores it, with its connected state, in public fields on
 * the given activity. The query token is the Base64 of a JSON object holding account_id and
 * deviceType. The connection opens asynchronously on the shared OkHttpClient. On failure the
 * listener cancels the socket and calls webSocket() again, so reconnection repeats for as long as
 * failures continue.
 */
package com.aldalin.viewtool.threads;

import com.aldalin.viewtool.BuildConfig;
import com.aldalin.viewtool.js.AppCompatActivityPublicJsMethod;
import com.aldalin.viewtool.util.JsonUtils;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketThread extends Thread{

    private AppCompatActivityPublicJsMethod activity;
    /**
     * The OkHttpClient comes from the caller; this class never shuts it down.
     */
    private OkHttpClient mClient;
    private Integer accountId;

    public WebSocketThread(AppCompatActivityPublicJsMethod activity, Integer accountId,OkHttpClient mClient) {
        this.activity = activity;
        this.accountId = accountId;
        this.mClient = mClient;
    }

    @Override
    public void run() {
        webSocket();
    }

    /**
     * Can run more than once: run() calls it first, and every onFailure calls it again.
     */
    public void webSocket(){
        //WebSocket
        // 需要携带的参数
        Map<String, Object> param = new HashMap<>();
        param.put("account_id", accountId);
        // The body is {"account_id": accountId, "deviceType": 3}.
        param.put("deviceType", 3);
        String json = null;
        try {
            json = JsonUtils.obj2json(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 生成验证
        byte[] result = Base64.getEncoder().encode(json.getBytes());
        // 3、请求的Ws地址
        String url = BuildConfig.WEBSOCKET_URL + "/ws?token="+new String(result);
        Request request = new Request.Builder().get().url(url).build();
        // 获取连接对象
        activity.websocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                System.out.println("onOpen");
                // websocketStatus becomes true only after the handshake succeeds.
                activity.websocketStatus = true;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Incoming text frames get only the default handling.
                super.onMessage(webSocket, text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Incoming binary frames get only the default handling.
                super.onMessage(webSocket, bytes);
            }


            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A normal close neither clears websocketStatus nor reconnects; only onFailure
                // does.
                super.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                System.out.println("onFailure");
                // websocketStatus is cleared before the reconnect attempt.
                activity.websocketStatus = false;
                //重试连接
                activity.websocket.cancel();
                // Reconnects immediately, with no delay or attempt limit, from OkHttp's callback
                // thread. The new socket replaces activity.websocket.
                webSocket();
            }
        });

    }

}
