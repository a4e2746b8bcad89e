// Stand-in for Play services' ConnectionResult (the client stand-in never reports one).
package com.google.android.gms.common;

public class ConnectionResult {

    public String getErrorMessage() {
        return null;
    }
}
