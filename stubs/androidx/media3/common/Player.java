/* Small stand-in for the Media3 library (androidx.media3.common), kept under stubs/ and written
 * for this project. Only what the project calls. */
package androidx.media3.common;

/** A player of one media item: its play request, state, position, volume and listeners. */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    int DISCONTINUITY_REASON_SEEK = 1;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Replaces the media and moves the position to its start. */
    void setMediaItem(MediaItem mediaItem);

    MediaItem getCurrentMediaItem();

    /** Leaves STATE_IDLE and starts loading the media. */
    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** True while READY with play requested and nothing suppressing it. */
    boolean isPlaying();

    int getPlaybackState();

    int getPlaybackSuppressionReason();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getBufferedPosition();

    /** Duration in milliseconds, or C.TIME_UNSET when unknown. */
    long getDuration();

    void setVolume(float volume);

    float getVolume();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    /** Back to STATE_IDLE; the media item and position stay. */
    void stop();

    void release();

    /** Told about player changes, on the player's looper. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) { }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }

        default void onIsPlayingChanged(boolean isPlaying) { }

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition,
                int reason) { }

        default void onPlayerError(PlaybackException error) { }
    }

    /** Where playback stood: the item, its index and the position in milliseconds. */
    final class PositionInfo {
        public final MediaItem mediaItem;
        public final int mediaItemIndex;
        public final long positionMs;

        public PositionInfo(MediaItem mediaItem, int mediaItemIndex, long positionMs) {
            this.mediaItem = mediaItem;
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }
}
