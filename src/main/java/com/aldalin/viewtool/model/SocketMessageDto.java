package com.aldalin.viewtool.model;

// A print request from the page: what to print and how many times
public class SocketMessageDto {
    private Object content;
    /**
     * This is a primitive, so it reads 0 whenever it was never set.
     */
    private int count;

    public int getCount() {
        return count;
    }
}
