/* Small stand-in for the Google Play services Cast library (com.google.android.gms.cast), written
 * for this project. Only what the project calls; no Cast device is ever found. */
package com.google.android.gms.cast;

/** Describes one media item: content id (the URL), content type, stream type and metadata. */
public class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private String contentType;
    private int streamType = STREAM_TYPE_NONE;
    private MediaMetadata metadata;

    MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public String getContentType() { return contentType; }

    public int getStreamType() { return streamType; }

    public MediaMetadata getMetadata() { return metadata; }

    /** Collects the fields of a MediaInfo. */
    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() { return info; }
    }
}
