/*
 * Delivers one log string to a Handler from a background thread, packed in a Message whose what
 * field is 3.
 */
package com.aldalin.viewtool.threads;

import android.os.Handler;
import android.os.Message;

public class LogThread extends Thread{

    private Handler handler;
    private String logMessage;

    public LogThread(Handler handler,String logMessage) {
        this.handler = handler;
        this.logMessage = logMessage;
    }

    @Override
    public void run() {
        // The Handler passed in dispatches the message on its own Looper's thread, not on this
        // one.
        Message message = new Message();
        message.what = 3;
        message.obj = logMessage;
        handler.sendMessage(message);

    }
}
