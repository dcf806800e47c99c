// Stand-in for the Zebra Link-OS SDK (not served; a printer is a device).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
