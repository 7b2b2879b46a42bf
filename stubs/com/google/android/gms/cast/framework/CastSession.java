/* Small stand-in for the Google Play services Cast framework library
 * (com.google.android.gms.cast.framework), written for this project. Only what the project calls;
 * no Cast device is ever found, so no session ever starts. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

/** A session with one Cast device and its media client; never connected here. */
public class CastSession {
    private final CastDevice device;
    private final RemoteMediaClient client;

    public CastSession(CastDevice device, RemoteMediaClient client) {
        this.device = device;
        this.client = client;
    }

    public CastDevice getCastDevice() { return device; }

    public RemoteMediaClient getRemoteMediaClient() { return client; }

    public boolean isConnected() { return false; }

    /** Fails: there is no connected device whose volume could be set. */
    public void setVolume(double volume) throws IOException {
        throw new IOException("No Cast device is connected");
    }
}
