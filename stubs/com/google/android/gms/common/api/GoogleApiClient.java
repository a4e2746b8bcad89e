// Stand-in for Play services' GoogleApiClient (legacy API): there are no Play services here, so the
// client never connects and connect() does nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public boolean isConnected() {
        return false;
    }

    public void connect() {
    }

    /**
     * The callbacks are dropped, so onConnected and onConnectionSuspended never run, unlike the
     * SDK, which calls them as the connection changes.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
