/*
 * Pauses QR recognition on a ZXingView for two seconds and then restarts it. It runs on its own
 * thread, so the sleep never blocks the caller.
 */
package com.aldalin.viewtool.threads;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

public class QrCodeThread extends Thread{
    private ZXingView mZXingView;

    public QrCodeThread(ZXingView mZXingView) {
        this.mZXingView = mZXingView;
    }

    public void run() {
        mZXingView.stopSpot();
        try {
            // The pause lasts 2000 ms; if the thread is interrupted, recognition restarts early.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mZXingView.startSpot();
    }
}
