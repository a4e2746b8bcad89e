// Stand-in for the Facebook SDK's LoginResult (the login stand-in never makes one).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    public AccessToken getAccessToken() {
        // Always null, unlike the SDK's, which gives the token the login granted.
        return null;
    }
}
