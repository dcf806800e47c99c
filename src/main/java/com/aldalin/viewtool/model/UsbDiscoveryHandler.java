/*
 * Collects the USB printers that a discovery run reports. It adds each printer to a public list as
 * it is found and sets a public completion flag when discovery ends, either normally or with an
 * error.
 */
package com.aldalin.viewtool.model;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.LinkedList;
import java.util.List;

public class UsbDiscoveryHandler implements DiscoveryHandler {

    public boolean discoveryComplete = false;
    public List<DiscoveredPrinterUsb> printers = new LinkedList<>();

    @Override
    public void foundPrinter(DiscoveredPrinter discoveredPrinter) {
        // The cast only succeeds for USB results; any other DiscoveredPrinter subtype throws
        // ClassCastException here.
        DiscoveredPrinterUsb discoveredPrinterUsb = (DiscoveredPrinterUsb) discoveredPrinter;
        printers.add(discoveredPrinterUsb);
    }

    @Override
    public void discoveryFinished() {
        discoveryComplete = true;
    }

    @Override
    public void discoveryError(String s) {
        // An error ends discovery exactly as a normal finish does. The message is dropped, so the
        // flag alone cannot tell the two outcomes apart.
        discoveryComplete = true;
    }
}
