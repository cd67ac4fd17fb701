/*
 * Two request verbs whose toString yields the exact method string passed to the connection.
 */
package com.calvanor.null_.utils;

public enum HttpMethod {
    GET("GET"),
    POST("POST");

    private final String value;
    HttpMethod(String value) {
        this.value = value;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
