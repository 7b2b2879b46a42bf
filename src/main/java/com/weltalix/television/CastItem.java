/*
 * Builds a normalised Cast handoff and derives its MIME type from the URL path suffix. The
 * constructor fills in defaults, at rebuilds through it so the same rules hold, and network checks
 * whether the URL is a plain HTTP(S) source.
 */
package com.weltalix.television;

import java.net.URI;
import java.util.Locale;

/**
 * The immutable media handoff sent to the Cast receiver: the URL, a label, the live/on-demand
 * mode and a millisecond position. Only HTTP(S) URLs without user info count as network sources.
 */
final class CastItem {
    final String url;
    final String title;
    final boolean live;
    final long position;
    final String mime;

    CastItem(String url, String title, boolean live, long ms) {
        this.url = url == null ? "" : url;
        this.title = title == null || title.trim().isEmpty() ? BuildConfig.APP_NAME : title;
        this.live = live;
        // Live items always start at 0, and negative positions clamp to 0, so ms of -500 gives 0.
        position = live ? 0 : Math.max(0L, ms);
        mime = mime(this.url);
    }

    static String mime(String value) {
        String path = "";
        // A URL that fails to parse, or has no path as in an opaque URI, lands in the catch with
        // an empty path and gets video/mp4.
        try { path = new URI(value).getPath().toLowerCase(Locale.ROOT); }
        catch (Exception ignored) { path = ""; }
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".avi")) return "video/x-msvideo";
        if (path.endsWith(".mov")) return "video/quicktime";
        if (path.endsWith(".flv")) return "video/x-flv";
        if (path.endsWith(".mpg") || path.endsWith(".mpeg")) return "video/mpeg";
        // Matching ignores case because the path is lowercased, and the query is not part of the
        // path, so "/a.m3u8?x=1" still matches.
        if (path.endsWith(".ts") || path.endsWith(".m2ts")) return "video/mp2t";
        if (path.endsWith(".webm")) return "video/webm";
        if (path.endsWith(".mkv")) return "video/x-matroska";
        return "video/mp4";
    }

    boolean network() {
        try {
            URI parsed = new URI(url);
            return ("http".equalsIgnoreCase(parsed.getScheme())
                            || "https".equalsIgnoreCase(parsed.getScheme()))
                    && parsed.getHost() != null
                    && parsed.getUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    /** Returns the same item with a new playback position. */
    CastItem at(long ms) {
        return new CastItem(url, title, live, ms);
    }

    @Override public String toString() { return "CastItem(" + mime + ", live=" + live + ")"; }
}
