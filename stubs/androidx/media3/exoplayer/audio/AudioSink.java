/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.audio), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.audio;

/** Where decoded or passed-through audio goes. */
public interface AudioSink {
    /** Output gain from 0 (silent) to 1 (unchanged). */
    void setVolume(float volume);

    float getVolume();
}
