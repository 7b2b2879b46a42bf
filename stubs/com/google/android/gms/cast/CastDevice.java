/* Small stand-in for the Google Play services Cast library (com.google.android.gms.cast), written
 * for this project. Only what the project calls; no Cast device is ever found. */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A Cast receiver as described by a media route's extras: id, name, address and capability bits.
 */
public class CastDevice {
    public static final int CAPABILITY_VIDEO_OUT = 1;
    public static final int CAPABILITY_AUDIO_OUT = 4;

    static final String KEY_ID = "com.google.android.gms.cast.DEVICE_ID";
    static final String KEY_NAME = "com.google.android.gms.cast.DEVICE_NAME";
    static final String KEY_ADDRESS = "com.google.android.gms.cast.DEVICE_ADDRESS";
    static final String KEY_CAPABILITIES = "com.google.android.gms.cast.DEVICE_CAPABILITIES";

    private final String id;
    private final String name;
    private final InetAddress address;
    private final int capabilities;

    public CastDevice(String id, String name, InetAddress address, int capabilities) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.capabilities = capabilities;
    }

    /** Reads a device from route extras, or returns null when the extras describe none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(KEY_ID) == null) return null;
        InetAddress address = null;
        String host = extras.getString(KEY_ADDRESS);
        try {
            if (host != null) address = InetAddress.getByName(host);
        } catch (UnknownHostException ignored) { }
        return new CastDevice(extras.getString(KEY_ID), extras.getString(KEY_NAME, ""), address,
                extras.getInt(KEY_CAPABILITIES));
    }

    public String getDeviceId() { return id; }

    public String getFriendlyName() { return name; }

    public InetAddress getInetAddress() { return address; }

    public boolean hasCapability(int capability) { return (capabilities & capability) == capability; }
}
