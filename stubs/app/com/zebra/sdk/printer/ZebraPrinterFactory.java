// Stand-in for the Zebra Link-OS SDK (not served; a printer is a device):
// the printer is ready to print while its connection is open.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
    /**
     * Unlike the Zebra SDK, asks the printer nothing and never throws.
     */
    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        return new ZebraPrinter(connection);
    }

    public static class ZebraPrinter {
        private final Connection connection;

        ZebraPrinter(Connection connection) {
            this.connection = connection;
        }

        public PrinterStatus getCurrentStatus() throws ConnectionException {
            return new PrinterStatus(connection.isConnected());
        }
    }

    public static class PrinterStatus {
        public final boolean isReadyToPrint;

        PrinterStatus(boolean isReadyToPrint) {
            this.isReadyToPrint = isReadyToPrint;
        }
    }
}
