/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. The player state
 * machine is kept plainly (setMediaItem/prepare/play/pause/seek/position, listeners told of each
 * change) so the app's code runs under Robolectric. Only what the project calls. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/** A Player built from parts: track selector, renderers, load control and media sources. */
public interface ExoPlayer extends Player {
    /** Format of the video being shown, or null while there is none. */
    Format getVideoFormat();

    /** Counters of the video decoder, or null while no video decoder is in use. */
    DecoderCounters getVideoDecoderCounters();

    /** Collects the player's parts; build may be called once. */
    final class Builder {
        final Context context;
        DefaultTrackSelector trackSelector;
        DefaultRenderersFactory renderersFactory;
        LoadControl loadControl;
        DefaultMediaSourceFactory mediaSourceFactory;
        private boolean built;

        public Builder(Context context) {
            if (context == null) throw new NullPointerException("context");
            this.context = context;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            check();
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setRenderersFactory(DefaultRenderersFactory renderersFactory) {
            check();
            this.renderersFactory = renderersFactory;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            check();
            this.loadControl = loadControl;
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            check();
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /** Makes the player; it reports on the calling thread's looper, or the main one. */
        public ExoPlayer build() {
            check();
            built = true;
            if (trackSelector == null) trackSelector = new DefaultTrackSelector(context);
            if (renderersFactory == null) renderersFactory = new DefaultRenderersFactory(context);
            if (loadControl == null) loadControl = new DefaultLoadControl.Builder().build();
            if (mediaSourceFactory == null) {
                mediaSourceFactory = new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(context));
            }
            Looper looper = Looper.myLooper();
            return new StandInPlayer(this, looper != null ? looper : Looper.getMainLooper());
        }

        private void check() { if (built) throw new IllegalStateException("Already built"); }
    }
}
