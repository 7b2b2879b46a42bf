/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.upstream), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.upstream;

import java.util.ArrayDeque;

/**
 * Hands out fixed-size buffer segments and counts the bytes in use. Released segments are kept for
 * reuse; reset drops the kept ones when the allocator trims on reset.
 */
public final class DefaultAllocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final ArrayDeque<Allocation> free = new ArrayDeque<>();
    private int allocated;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        if (individualAllocationSize <= 0) throw new IllegalArgumentException("size");
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized Allocation allocate() {
        allocated++;
        Allocation reused = free.pollFirst();
        return reused != null ? reused : new Allocation(new byte[individualAllocationSize], 0);
    }

    public synchronized void release(Allocation allocation) {
        if (allocated == 0) throw new IllegalStateException("Nothing is allocated");
        allocated--;
        free.addFirst(allocation);
    }

    public synchronized void reset() { if (trimOnReset) free.clear(); }

    public synchronized int getTotalBytesAllocated() {
        return allocated * individualAllocationSize;
    }

    public int getIndividualAllocationLength() { return individualAllocationSize; }
}
