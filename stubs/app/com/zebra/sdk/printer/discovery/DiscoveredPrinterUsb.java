// Stand-in for the Zebra Link-OS SDK (not served; a printer is a device):
// the connection claims interface 0 and sends bytes to its bulk OUT endpoint.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class DiscoveredPrinterUsb extends DiscoveredPrinter {
    public UsbDevice device;
    private final UsbManager usbManager;

    public DiscoveredPrinterUsb(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public Connection getConnection() {
        return new Connection() {
            private UsbDeviceConnection connection;
            private UsbEndpoint out;

            @Override
            public void open() throws ConnectionException {
                connection = usbManager.openDevice(device);
                if (connection == null || device.getInterfaceCount() == 0) {
                    throw new ConnectionException("Cannot open USB device " + device.getDeviceName());
                }
                UsbInterface usbInterface = device.getInterface(0);
                connection.claimInterface(usbInterface, true);
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = usbInterface.getEndpoint(i);
                    }
                }
            }

            @Override
            public boolean isConnected() {
                return connection != null;
            }

            @Override
            public void write(byte[] data) throws ConnectionException {
                if (connection == null || connection.bulkTransfer(out, data, data.length, 5000) < 0) {
                    throw new ConnectionException("USB write failed");
                }
            }

            @Override
            public void close() {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            }
        };
    }
}
