/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer;

/** Counts a decoder's work; written by the decoder, read by anyone after ensureUpdated. */
public final class DecoderCounters {
    /** Output buffers that were rendered, i.e. frames shown. */
    public int renderedOutputBufferCount;

    /** Makes counts written on the decoder's thread visible to the calling thread. */
    public synchronized void ensureUpdated() { }
}
