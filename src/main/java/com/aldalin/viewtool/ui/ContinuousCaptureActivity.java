/*
 * Keeps a web page loaded beside a live QR scanner: each decoded text is handed to the page by
 * calling the JavaScript function named in the callBack extra, then a QrCodeThread is started with
 * the scanner view. The page comes from the url extra, and a camera error closes the screen.
 */
package com.aldalin.viewtool.ui;

import android.os.Bundle;

import com.aldalin.viewtool.R;
import com.aldalin.viewtool.js.AppCompatActivityPublicJsMethod;
import com.aldalin.viewtool.threads.QrCodeThread;
import com.aldalin.viewtool.util.DestroyActivityUtil;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

public class ContinuousCaptureActivity extends AppCompatActivityPublicJsMethod implements QRCodeView.Delegate {
    private ZXingView mZXingView;
    private String callBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continuous_capture);
        DestroyActivityUtil.addActivity(this);
        mZXingView = findViewById(R.id.zxingview);
        mZXingView.setDelegate(this);
        web = findViewById(R.id.web);
        scrollView = findViewById(R.id.scrollView);
        logView = findViewById(R.id.logView);
        settingWebView(this);
        callBack = getIntent().getStringExtra("callBack");
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera is opened in onStart and released in onStop, so it is held only while the
        // screen is visible.
        mZXingView.startCamera();
        mZXingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // With callBack onScan and result A1 this loads javascript:onScan('A1'), running the page
        // function with the text as a string argument.
        web.loadUrl("javascript:" + callBack + "('" + result + "')");
        new QrCodeThread(mZXingView).start();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        finish();
    }
}
