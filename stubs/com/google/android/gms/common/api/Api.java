// Stand-in for Play services' Api descriptor, added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
}
