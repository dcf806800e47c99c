package com.aldalin.viewtool;

public final class BuildConfig {
    public static final int QR_CODE = 1001;
    // Server addresses, each read once from a system property, with the company servers as default
    public static final String API_URL = System.getProperty("viewtool.api.url", "https://app.company.example");
    public static final String WEBSOCKET_URL = System.getProperty("viewtool.websocket.url", "wss://websocket.company.example");
    public static final String PRINT_URL = System.getProperty("viewtool.print.url", "https://websocket.viewtool.example");
}
