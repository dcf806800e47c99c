/*
 * Tests the main screen's USB printer calls against a Robolectric USB manager that holds one
 * printer device built in the test. A shadow of UsbManager records each connection the app opens.
 * The test then reads the bytes written to that connection from its outgoing stream. Each test
 * builds the device with or without permission. It then checks the device list JSON, the bytes
 * sent in order, or the toast shown when permission or the printer is missing.
 */
package com.aldalin.viewtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.aldalin.viewtool.ui.MainFragmentActivity;
import com.aldalin.viewtool.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrintTest.OpenedUsbManager.class)
public class UsbPrintTest {
    /** Keeps the connections that the app opens, to read what it sends. */
    @Implements(UsbManager.class)
    public static class OpenedUsbManager extends ShadowUsbManager {
        /**
         * The list is static, so a test that reads it must clear it first. The copy-on-write list
         * lets the test thread read it while the app may add to it from another thread.
         */
        static final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Keeps the normal shadow behaviour and only records the connection it returns.
            UsbDeviceConnection connection = super.openDevice(device);
            opened.add(connection);
            return connection;
        }
    }

    private MainFragmentActivity withPrinter(boolean permission) throws Exception {
        MainFragmentActivity main = App.loggedIn();
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Gives one printer-class interface a single bulk endpoint. Address 0x01 has bit 7 clear,
        // so the endpoint's direction is OUT, which is the direction the USB connection picks for
        // writing.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // Vendor 0x0A5F equals the id that the UsbDiscoverer stub accepts. "ZD420" is the product
        // name that findDevice is expected to report as deviceName.
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0A5F, 0x0181, 0, 0, 0, "Zebra", "ZD420", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether the manager reports access to this device, which
        // selects either the printing path or the permission-request path.
        shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, permission);
        return main;
    }

    @Test
    public void findDeviceListsAttachedPrinters() throws Exception {
        // With no device added, the list is the empty JSON array.
        assertEquals("[]", App.loggedIn().findDevice());
        MainFragmentActivity main = withPrinter(true);
        String found = main.findDevice();
        // The single printer is expected with deviceId 0 and its product name, not its /dev path.
        assertEquals(List.of(Map.of("deviceId", 0, "deviceName", "ZD420")), JsonUtils.json2list(found, Map.class));
        assertTrue(main.logView.getText().toString().contains("findDevice:" + found));
    }

    @Test
    public void devicePrintSendsEachLabelInOrder() throws Exception {
        // The list is static and shared by every test in the JVM, so connections left from earlier
        // tests are dropped first.
        OpenedUsbManager.opened.clear();
        withPrinter(true).devicePrint("[\"^XA^FDone^XZ\",\"^XA^FDtwo^XZ\"]", 0);
        // Printing completes asynchronously, so the test waits until a connection has been opened
        // before reading from it.
        App.waitFor(() -> !OpenedUsbManager.opened.isEmpty());
        // Sized for both labels at 12 bytes each. readFully blocks until all 24 bytes arrive, so
        // the labels must be written back to back in array order for the comparison to hold.
        byte[] sent = new byte["^XA^FDone^XZ^XA^FDtwo^XZ".length()];
        new DataInputStream(shadowOf(OpenedUsbManager.opened.get(0)).getOutgoingDataStream()).readFully(sent);
        assertEquals("^XA^FDone^XZ^XA^FDtwo^XZ", new String(sent));
    }

    @Test
    public void devicePrintWithoutPermissionAsksForIt() throws Exception {
        withPrinter(false).devicePrint("[\"^XA^XZ\"]", 0);
        App.waitFor(() -> "Getting permission. ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void devicePrintWithoutPrinterTellsTheUser() throws Exception {
        App.loggedIn().devicePrint("[\"^XA^XZ\"]", 0);
        App.waitFor(() -> "Printer not connected.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
