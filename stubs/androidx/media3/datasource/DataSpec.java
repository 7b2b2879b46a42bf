/* Small stand-in for the Media3 data source library (androidx.media3.datasource), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. Data sources read
 * plainly through the platform (files, content, HTTP) so the app's code runs under Robolectric.
 * Only what the project calls. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

/** Names the data to read: its address, the byte offset and how many bytes (or LENGTH_UNSET). */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET); }

    public DataSpec(Uri uri, long position, long length) {
        if (uri == null) throw new NullPointerException("uri");
        if (position < 0) throw new IllegalArgumentException("position < 0");
        if (length <= 0 && length != C.LENGTH_UNSET) throw new IllegalArgumentException("length");
        this.uri = uri;
        this.position = position;
        this.length = length;
    }

    @Override public String toString() { return "DataSpec[" + uri + ", " + position + ", " + length + "]"; }
}
