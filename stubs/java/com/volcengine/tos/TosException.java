/*
 * Stand-in for the object storage SDK's exception: unchecked, with the HTTP-like status of the failure
 * (404 for a missing object, 500 when the local store fails, -1 for a failure on the client side).
 */
package com.volcengine.tos;

public class TosException extends RuntimeException {
    private final int statusCode;

    public TosException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public TosException(int statusCode, String message, Throwable cause) {
        super(statusCode + " " + message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
