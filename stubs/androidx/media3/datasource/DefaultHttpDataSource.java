/* Small stand-in for the Media3 data source library (androidx.media3.datasource), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. Data sources read
 * plainly through the platform (files, content, HTTP) so the app's code runs under Robolectric.
 * Only what the project calls. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads http(s) addresses with HttpURLConnection: user agent, connect and read timeouts, a Range
 * header for a start offset, and up to 20 redirects followed by hand so http/https switches are
 * allowed when asked. A status outside 2xx throws InvalidResponseCodeException.
 */
public final class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long remaining;

    private DefaultHttpDataSource(Factory factory) {
        userAgent = factory.userAgent;
        connectTimeoutMs = factory.connectTimeoutMs;
        readTimeoutMs = factory.readTimeoutMs;
        allowCrossProtocolRedirects = factory.allowCrossProtocolRedirects;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        close();
        URL url = new URL(dataSpec.uri.toString());
        try {
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection c = connect(url, dataSpec);
                int code = c.getResponseCode();
                if (code >= 300 && code <= 308 && code != 304 && code != 305 && code != 306) {
                    String location = c.getHeaderField("Location");
                    c.disconnect();
                    if (location == null || redirects >= MAX_REDIRECTS) {
                        throw new HttpDataSourceException("Too many redirects or no Location",
                                null, dataSpec);
                    }
                    URL next = new URL(url, location);
                    String from = url.getProtocol();
                    String to = next.getProtocol();
                    if (!"http".equals(to) && !"https".equals(to)
                            || !allowCrossProtocolRedirects && !from.equals(to)) {
                        throw new HttpDataSourceException("Unsupported redirect to " + to,
                                null, dataSpec);
                    }
                    url = next;
                    continue;
                }
                connection = c;
                uri = Uri.parse(url.toString());
                // A 416 reply also throws here, whereas Media3 treats 416 as empty data when the
                // requested position equals the document size.
                if (code < 200 || code > 299) {
                    Map<String, List<String>> headers = c.getHeaderFields();
                    byte[] body = body(c.getErrorStream());
                    String message = c.getResponseMessage();
                    close();
                    throw new InvalidResponseCodeException(code, message, null, headers,
                            dataSpec, body);
                }
                stream = c.getInputStream();
                long length = c.getContentLengthLong();
                // A server that ignored the Range header sends from byte 0; skip to the offset.
                if (code == 200 && dataSpec.position > 0) {
                    long skip = dataSpec.position;
                    while (skip > 0) {
                        long skipped = stream.skip(skip);
                        if (skipped <= 0) break;
                        skip -= skipped;
                    }
                    if (length >= 0) length = Math.max(0, length - dataSpec.position);
                }
                if (dataSpec.length != C.LENGTH_UNSET) length = dataSpec.length;
                remaining = length >= 0 ? length : C.LENGTH_UNSET;
                return remaining;
            }
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException("Unable to connect", e, dataSpec);
        }
    }

    private HttpURLConnection connect(URL url, DataSpec dataSpec) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        c.setInstanceFollowRedirects(false);
        if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
        if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) range += dataSpec.position + dataSpec.length - 1;
            c.setRequestProperty("Range", range);
        }
        c.setRequestProperty("Accept-Encoding", "identity");
        c.connect();
        return c;
    }

    private static byte[] body(InputStream in) {
        if (in == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            for (int n; out.size() < 64 * 1024 && (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
        } catch (IOException ignored) {
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
        return out.toByteArray();
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (stream == null) throw new IOException("Not open");
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int want = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
        int read;
        try {
            read = stream.read(buffer, offset, want);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed", e, null);
        }
        if (read == -1) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.<String, List<String>>emptyMap()
                : connection.getHeaderFields();
    }

    @Override public void close() {
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) { }
            stream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        uri = null;
    }

    /** Collects the settings of the HTTP data sources it makes. */
    public static final class Factory implements HttpDataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            this.allowCrossProtocolRedirects = allow;
            return this;
        }

        @Override public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }
}
