// Stand-in for the Zebra Link-OS SDK (not served; a printer is a device):
// reports each attached USB device with Zebra's vendor id.
package com.zebra.sdk.printer.discovery;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDiscoverer {
    private static final int ZEBRA_VENDOR_ID = 0x0A5F;

    public static void findPrinters(Context context, DiscoveryHandler handler) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == ZEBRA_VENDOR_ID) {
                handler.foundPrinter(new DiscoveredPrinterUsb(usbManager, device));
            }
        }
        handler.discoveryFinished();
    }
}
