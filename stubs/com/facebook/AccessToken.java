// Stand-in for the Facebook SDK's AccessToken: its expiry time.
package com.facebook;

import java.util.Date;

public class AccessToken {
    private final Date expires;

    public AccessToken(Date expires) {
        this.expires = expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
