package com.aldalin.viewtool.model;

// What the relay passes on to the bound print client
public class SocketPrintModelDto {
    private String resourceId;
    private String action;
    private SocketMessageDto message;

    /**
     * Each setter overwrites its field outright. A null argument is stored as null.
     */
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMessage(SocketMessageDto message) {
        this.message = message;
    }
}
