// Stand-in for Play services' Status: the code of a finished request (0 is success).
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS_CODE = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
