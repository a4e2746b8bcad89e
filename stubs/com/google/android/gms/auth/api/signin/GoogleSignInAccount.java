// Stand-in for Google Sign-In's GoogleSignInAccount: the profile fields the app reads. The sign-in
// stand-in never produces one.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public abstract class GoogleSignInAccount {

    public abstract String getDisplayName();

    public abstract String getGivenName();

    public abstract String getFamilyName();

    public abstract String getEmail();

    public abstract String getId();

    public abstract Uri getPhotoUrl();
}
