/* Small stand-in for the Media3 data source library (androidx.media3.datasource), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. Data sources read
 * plainly through the platform (files, content, HTTP) so the app's code runs under Robolectric.
 * Only what the project calls. */
package androidx.media3.datasource;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads by the address's scheme: a file path or file:// from disk, content:// and
 * android.resource:// through the content resolver, and anything else (http, https) through the
 * base data source.
 */
public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource.Factory base;
    private DataSource network;
    private InputStream stream;
    private Uri uri;
    private long remaining;

    private DefaultDataSource(Context context, DataSource.Factory base) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.base = base;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        // Closes first, so a second open replaces the current data; Media3's DefaultDataSource
        // instead throws IllegalStateException when opened while already open.
        close();
        String scheme = dataSpec.uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = dataSpec.uri.getPath();
            if (path == null) throw new FileNotFoundException(String.valueOf(dataSpec.uri));
            FileInputStream file = new FileInputStream(path);
            return local(file, file.getChannel().size(), dataSpec);
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            InputStream in = context.getContentResolver().openInputStream(dataSpec.uri);
            if (in == null) throw new FileNotFoundException(String.valueOf(dataSpec.uri));
            return local(in, C.LENGTH_UNSET, dataSpec);
        }
        // Every scheme not matched above goes to the base HTTP factory here, including asset,
        // data, rtmp and udp, which Media3's DefaultDataSource reads with their own dedicated
        // sources.
        network = base.createDataSource();
        return network.open(dataSpec);
    }

    private long local(InputStream in, long size, DataSpec dataSpec) throws IOException {
        stream = in;
        uri = dataSpec.uri;
        long skip = dataSpec.position;
        while (skip > 0) {
            long skipped = in.skip(skip);
            if (skipped <= 0) break;
            skip -= skipped;
        }
        if (skip > 0) { close(); throw new IOException("Position past the end"); }
        long left = size < 0 ? C.LENGTH_UNSET : Math.max(0, size - dataSpec.position);
        remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : left;
        return remaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (network != null) return network.read(buffer, offset, length);
        if (length == 0) return 0;
        if (stream == null) throw new IOException("Not open");
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int want = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
        int read = stream.read(buffer, offset, want);
        if (read == -1) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        return read;
    }

    @Override public Uri getUri() { return network != null ? network.getUri() : uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return network != null ? network.getResponseHeaders()
                : Collections.<String, List<String>>emptyMap();
    }

    @Override public void close() throws IOException {
        DataSource open = network;
        InputStream in = stream;
        network = null;
        stream = null;
        uri = null;
        try {
            if (in != null) in.close();
        } finally {
            if (open != null) open.close();
        }
    }

    /** Makes DefaultDataSources; the base factory serves network addresses. */
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory base;

        public Factory(Context context) { this(context, new DefaultHttpDataSource.Factory()); }

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            if (context == null || baseDataSourceFactory == null) throw new NullPointerException();
            this.context = context;
            this.base = baseDataSourceFactory;
        }

        @Override public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, base);
        }
    }
}
