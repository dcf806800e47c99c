// Stand-in for the Zebra Link-OS SDK (not served; a printer is a device): a printer connection.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
