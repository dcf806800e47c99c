/*
 * Drives the main screen's scanning entry points and checks what the WebView is told afterwards. A
 * single scan opens a capture screen, and a QR code is shown to it. The capture screen's result is
 * then passed back to the main screen, which calls the named JavaScript function with the code. A
 * cancelled scan calls nothing. Continuous scanning runs its own WebView, which gets one call per
 * code, and a bridge that logs what the page reports back.
 */
package com.aldalin.viewtool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.aldalin.viewtool.js.AppCompatActivityPublicJsMethod;
import com.aldalin.viewtool.ui.ContinuousCaptureActivity;
import com.aldalin.viewtool.ui.MainFragmentActivity;
import com.aldalin.viewtool.ui.SingleCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void qrCodeCallsThePageWithTheCodeSeen() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        main.qrCode("onScan");
        SingleCaptureActivity capture = App.next(main, SingleCaptureActivity.class);
        App.showQr(capture, "ORDER-1");
        App.waitFor(capture::isFinishing);
        // Robolectric does not deliver results automatically, so the capture screen's outcome is
        // handed to the main screen here.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("javascript:onScan('ORDER-1')", shadowOf(main.web).getLastLoadedUrl());
    }

    @Test
    public void cancelledQrCodeCallsNothing() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        main.qrCode("onScan");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The URL is still the API root page, which shows that no javascript: call followed the
        // cancel.
        assertEquals(BuildConfig.API_URL + "/", shadowOf(main.web).getLastLoadedUrl());
    }

    @Test
    public void continuousScanCallsThePageForEachCodeAndLogsScanBack() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        main.qrContinuousCode(BuildConfig.API_URL + "/index.html", "onCode");
        ContinuousCaptureActivity capture = App.next(main, ContinuousCaptureActivity.class);
        // The capture screen loads the URL it was given into its own WebView.
        assertEquals(BuildConfig.API_URL + "/index.html", shadowOf(capture.web).getLastLoadedUrl());
        App.showQr(capture, "BOX-1");
        App.waitFor(() -> shadowOf(capture.web).getLastLoadedUrl().equals("javascript:onCode('BOX-1')"));
        // Waits until the scanner view's private mSpotAble field reads true before showing the
        // second code.
        App.waitFor(() -> ReflectionHelpers.getField(capture.findViewById(R.id.zxingview), "mSpotAble"));
        App.showQr(capture, "BOX-2");
        App.waitFor(() -> shadowOf(capture.web).getLastLoadedUrl().equals("javascript:onCode('BOX-2')"));
        ((AppCompatActivityPublicJsMethod) shadowOf(capture.web).getJavascriptInterface("AM")).scanBack("2 boxes");
        // The text the page passes to scanBack through the "AM" bridge should appear in the
        // capture screen's log view, prefixed with "scanBack:".
        App.waitFor(() -> capture.logView.getText().toString().contains("scanBack:2 boxes"));
    }
}
