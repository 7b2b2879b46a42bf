/* Small stand-in for the Media3 library (androidx.media3.common), kept under stubs/ and written
 * for this project. Only what the project calls. */
package androidx.media3.common;

/** Shared constants. */
public final class C {
    /** A time or duration that is not known, in any unit. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;
    /** Returned by a read at the end of the data. */
    public static final int RESULT_END_OF_INPUT = -1;
    /** Size in bytes of one allocation handed out by the buffer allocator. */
    public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    private C() { }
}
