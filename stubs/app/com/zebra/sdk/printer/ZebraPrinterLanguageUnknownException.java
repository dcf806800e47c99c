// Stand-in for the Zebra Link-OS SDK (not served; a printer is a device).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
