// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (the stand-in never finds a link).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    public Uri getLink() {
        return null;
    }
}
