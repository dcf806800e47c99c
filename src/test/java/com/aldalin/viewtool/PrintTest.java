/*
 * Checks the main screen's printing through a WebSocket relay. A print client on the test side
 * connects and learns its fd from the relay's first message. That fd is then either stored as the
 * resourceId in the "run_info" preferences or scanned as a QR code. Messages the relay passes to
 * the print client go into a queue, which the test thread reads with a timeout. Results on the
 * screen side are read from the WebView's last loaded javascript: URL, or from the drawable
 * resource behind the print icon.
 */
package com.aldalin.viewtool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.aldalin.viewtool.ui.MainFragmentActivity;
import com.aldalin.viewtool.ui.SingleCaptureActivity;
import com.aldalin.viewtool.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * OkHttp's listener thread fills this queue and the test thread drains it, so a blocking queue
     * hands over each message in arrival order.
     */
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private WebSocket printClient;

    /** Connects a print client to the relay and answers the code it would show: its fd. */
    private String connectPrintClient() throws Exception {
        App.backend();
        // The token goes in the query string. The socket opens asynchronously, so the fd is known
        // only once the first message arrives.
        printClient = new OkHttpClient().newWebSocket(new Request.Builder().url(BuildConfig.WEBSOCKET_URL + "/ws?token=print").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        printed.add(text);
                    }
                });
        // The fd comes back as a Number. intValue turns a parsed 3.0 into 3, so the code is "3"
        // and not "3.0".
        return String.valueOf(((Number) received().get("fd")).intValue());
    }

    private Map<String, Object> received() throws Exception {
        // Waits at most ten seconds for the next relayed message instead of blocking forever.
        return JsonUtils.json2map(printed.poll(10, TimeUnit.SECONDS));
    }

    private MainFragmentActivity connectedMainScreen(String resourceId) throws Exception {
        // commit() writes synchronously, so the resourceId is stored before the screen starts. A
        // null value removes the key instead of storing one.
        RuntimeEnvironment.getApplication().getSharedPreferences("run_info", Context.MODE_PRIVATE).edit().putString("resourceId", resourceId).commit();
        MainFragmentActivity main = App.loggedIn();
        // Returns only after the screen reports its socket connected, so callers can send at once.
        App.waitFor(() -> main.getWebSocketStatus().equals("true"));
        return main;
    }

    private static int icon(MainFragmentActivity main) {
        // Gives the drawable resource id that the icon's background was created from, so waits can
        // compare it with R.drawable constants.
        return shadowOf(main.headerPrintImg.getBackground()).getCreatedFromResId();
    }

    private static String sent(MainFragmentActivity main, String json, String callback) {
        main.sendSocket(json, callback);
        // Runs the work queued on the main looper, so the javascript: callback for this send has
        // been loaded before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.web).getLastLoadedUrl();
    }

    @Test
    public void webSocketIsLiveAndReconnectsAfterFailure() throws Exception {
        MainFragmentActivity main = connectedMainScreen(null);
        WebSocket first = main.websocket;
        // cancel() drops the connection at once. The wait passes only when a different WebSocket
        // object is in place and reports connected.
        first.cancel();
        App.waitFor(() -> main.websocket != first && main.getWebSocketStatus().equals("true"));
    }

    @Test
    public void scannedPrinterIsBoundAndItsStatusShown() throws Exception {
        String fd = connectPrintClient();
        MainFragmentActivity main = App.loggedIn();
        // No printer is bound yet, even though a print client is already connected.
        assertEquals("false", main.bindPrint());
        main.headerPrintImg.performClick();
        SingleCaptureActivity capture = App.next(main, SingleCaptureActivity.class);
        App.showQr(capture, fd);
        App.waitFor(capture::isFinishing);
        // Robolectric does not deliver activity results by itself, so the capture screen's result
        // code and intent are passed to the main screen by hand.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("true", main.bindPrint());
        App.waitFor(() -> icon(main) == R.drawable.online);
        // A normal close (code 1000) from the print client should turn the icon from online to
        // bind.
        printClient.close(1000, null);
        App.waitFor(() -> icon(main) == R.drawable.bind);
    }

    @Test
    public void noPrinterBoundShowsOffline() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        // Clearing the background first means an icon set before this point cannot satisfy the
        // wait. Only a freshly set offline drawable passes it.
        main.headerPrintImg.setBackground(null);
        App.waitFor(() -> main.headerPrintImg.getBackground() != null && icon(main) == R.drawable.offline);
    }

    @Test
    public void sendSocketReachesBoundPrintClientCountTimes() throws Exception {
        String fd = connectPrintClient();
        MainFragmentActivity main = connectedMainScreen(fd);
        // With count 2, the page is expected to be answered at once with 'request sent', and then
        // two relayed messages should follow.
        assertEquals("javascript:done('request sent')", sent(main, "{\"content\":\"^XA^FDhi^XZ\",\"count\":2}", "done"));
        // Each relayed copy is addressed to the print client's fd and carries the page's JSON as
        // its message.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> print = received();
            assertEquals(fd, print.get("resourceId"));
            assertEquals("print", print.get("action"));
            assertEquals(Map.of("content", "^XA^FDhi^XZ", "count", 2), print.get("message"));
        }
    }

    @Test
    public void sendSocketErrors() throws Exception {
        MainFragmentActivity main = connectedMainScreen(null);
        assertEquals("javascript:bad('send message error')", sent(main, "not json", "bad"));
        // With no resourceId stored, valid JSON still gets the scan prompt.
        assertEquals("javascript:none('Please scan the printer')", sent(main, "{\"count\":1}", "none"));
        RuntimeEnvironment.getApplication().getSharedPreferences("run_info", Context.MODE_PRIVATE).edit().putString("resourceId", "9999").commit();
        // The screen connected with no resourceId. Storing one afterwards still leaves the page
        // told to scan the printer.
        assertEquals("javascript:gone('Please scan the printer')", sent(main, "{\"count\":1}", "gone"));
    }
}
