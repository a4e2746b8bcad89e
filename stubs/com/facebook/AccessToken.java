// Stand-in for the Facebook SDK's AccessToken (the login stand-in never makes one).
package com.facebook;

public class AccessToken {

    public boolean isExpired() {
        // Always reports expired, unlike the SDK, which compares its expiry time with the current
        // time.
        return true;
    }
}
