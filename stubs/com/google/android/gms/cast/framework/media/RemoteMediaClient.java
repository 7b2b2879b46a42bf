/* Small stand-in for the Google Play services Cast framework library
 * (com.google.android.gms.cast.framework), written for this project. Only what the project calls;
 * no Cast device is ever found, so no session ever starts. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Media control of a receiver. With no receiver attached it reports nothing loaded, keeps its
 * callbacks without calling them, ignores playback commands and fails every load.
 */
public class RemoteMediaClient {
    /** Told when the receiver's media status changes. */
    public abstract static class Callback {
        public void onStatusUpdated() { }
    }

    /** Result of a media command. */
    public interface MediaChannelResult extends Result { }

    private final List<Callback> callbacks = new ArrayList<>();

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

    /** Fails at once: there is no receiver to load on. */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        Status failed = new Status(Status.ERROR);
        return new PendingResult<MediaChannelResult>(() -> failed);
    }

    public MediaInfo getMediaInfo() { return null; }

    public MediaStatus getMediaStatus() { return null; }

    public boolean isPlaying() { return false; }

    public boolean isPaused() { return false; }

    public long getStreamDuration() { return 0; }

    public long getApproximateStreamPosition() { return 0; }

    public void play() { }

    public void pause() { }

    public void stop() { }

    public void seek(MediaSeekOptions options) { }

    public void requestStatus() { }
}
