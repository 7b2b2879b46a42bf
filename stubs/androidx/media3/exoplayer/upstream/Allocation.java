/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.upstream), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.upstream;

/** One segment of buffer memory: an array and the offset where the segment starts. */
public final class Allocation {
    public final byte[] data;
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
