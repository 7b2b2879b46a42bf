/* Small stand-in for the Media3 data source library (androidx.media3.datasource), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. Data sources read
 * plainly through the platform (files, content, HTTP) so the app's code runs under Robolectric.
 * Only what the project calls. */
package androidx.media3.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A data source that reads over HTTP. */
public interface HttpDataSource extends DataSource {
    /** Makes HTTP data sources. */
    interface Factory extends DataSource.Factory {
        @Override HttpDataSource createDataSource();
    }

    /** An HTTP transfer failed; the DataSpec says which. */
    class HttpDataSourceException extends IOException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }

    /** The server answered with a status outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final String responseMessage;
        public final Map<String, List<String>> headerFields;
        public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, String responseMessage,
                IOException cause, Map<String, List<String>> headerFields, DataSpec dataSpec,
                byte[] responseBody) {
            super("Response code: " + responseCode, cause, dataSpec);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields == null
                    ? Collections.<String, List<String>>emptyMap() : headerFields;
            this.responseBody = responseBody == null ? new byte[0] : responseBody;
        }
    }
}
