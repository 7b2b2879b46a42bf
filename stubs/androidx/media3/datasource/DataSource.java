/* Small stand-in for the Media3 data source library (androidx.media3.datasource), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. Data sources read
 * plainly through the platform (files, content, HTTP) so the app's code runs under Robolectric.
 * Only what the project calls. */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Reads the bytes a DataSpec names: open, read until C.RESULT_END_OF_INPUT, then close. */
public interface DataSource {
    /**
     * Opens the data; returns how many bytes can be read, or C.LENGTH_UNSET when unknown.
     */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes into buffer; C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** Where the open data actually comes from (after redirects), or null when closed. */
    Uri getUri();

    /** Closes the data; safe to call when open failed or was never called. */
    void close() throws IOException;

    /** Adds a listener told about transfers; sources that report nothing may ignore it. */
    default void addTransferListener(TransferListener transferListener) { }

    /** Response headers of the open data; empty when the source has none. */
    default Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }
}
