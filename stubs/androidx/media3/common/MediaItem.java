/* Small stand-in for the Media3 library (androidx.media3.common), kept under stubs/ and written
 * for this project. Only what the project calls. */
package androidx.media3.common;

import android.net.Uri;

import java.util.Objects;

/** One piece of media to play: its address and, when given, its MIME type. */
public final class MediaItem {
    /** Where the media is; null for an item built without an address. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(uri).build(); }

    public static MediaItem fromUri(Uri uri) { return new Builder().setUri(uri).build(); }

    @Override public boolean equals(Object other) {
        return other instanceof MediaItem
                && Objects.equals(localConfiguration, ((MediaItem) other).localConfiguration);
    }

    @Override public int hashCode() { return Objects.hashCode(localConfiguration); }

    /** Address and MIME type of an item. */
    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof LocalConfiguration)) return false;
            LocalConfiguration that = (LocalConfiguration) other;
            return uri.equals(that.uri) && Objects.equals(mimeType, that.mimeType);
        }

        @Override public int hashCode() { return Objects.hash(uri, mimeType); }
    }

    /** Collects an item's address and MIME type. */
    public static final class Builder {
        private Uri uri;
        private String mimeType;

        public Builder setUri(String uri) { return setUri(uri == null ? null : Uri.parse(uri)); }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType));
        }
    }
}
