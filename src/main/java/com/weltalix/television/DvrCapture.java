/*
 * Copies one live stream into an OutputStream until cancel is called or the broadcast ends.
 * record reads a plain MPEG-TS stream over HttpURLConnection, or follows an HLS playlist segment
 * by segment. A dropped connection is reopened a few times; only the first media byte and the
 * byte count are kept for the caller. Network problems before any media arrived throw Failure
 * with a message for the user; errors from the output stream pass through unchanged.
 */
package com.weltalix.television;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DvrCapture {
    /** A capture problem whose message is shown to the user as it is. */
    static final class Failure extends IOException {
        Failure(String message) { super(message); }
    }

    /** Thrown by the output side, so a write error is never mistaken for a network one. */
    private static final class WriteError extends IOException {
        final IOException cause;
        WriteError(IOException cause) { super(cause); this.cause = cause; }
    }

    private static final String AGENT = "WeltaLixTeleVision/1.0";
    /** Reconnects allowed in a row without new media in between. */
    private static final int RETRIES = 3;

    private volatile boolean cancelled;
    private volatile HttpURLConnection open;
    private volatile long bytes, firstMedia;
    /** Media sequence of the last HLS segment copied, kept across reconnects. */
    private long done = -1;
    /** Set when an HLS list ended or stopped changing: the broadcast is over. */
    private volatile boolean over;

    /** Safe from any thread: disconnect unblocks a read in progress. */
    void cancel() {
        cancelled = true;
        HttpURLConnection connection = open;
        if (connection != null) {
            try { connection.disconnect(); } catch (RuntimeException ignored) { }
        }
    }

    boolean cancelled() { return cancelled; }

    long bytesWritten() { return bytes; }

    /** Wall-clock time of the first media byte, or 0 before any arrived. */
    long firstMediaAt() { return firstMedia; }

    /**
     * base is a stream address without extension. MPEG-TS is asked for first; if that is refused
     * before any media, the HLS address is tried.
     */
    void recordChannel(String base, OutputStream out) throws IOException {
        try { record(base + ".ts", out); }
        catch (Failure refused) {
            if (cancelled || bytes > 0) throw refused;
            record(base + ".m3u8", out);
        }
    }

    /**
     * Returns normally when cancelled, when an HLS broadcast ended, or when the stream ended after
     * media arrived. A refusal before any media throws at once; later drops are reopened until
     * RETRIES rounds in a row bring nothing new.
     */
    void record(String url, OutputStream out) throws IOException {
        int idle = 0;
        Failure last = null;
        while (!cancelled && !over) {
            long before = bytes;
            try {
                if (hls(url)) playlist(url, out);
                else stream(url, out);
            } catch (WriteError write) {
                throw write.cause;
            } catch (Failure refused) {
                if (cancelled) break;
                if (bytes == 0) throw refused;
                last = refused;
            } catch (IOException dropped) {
                if (cancelled) break;
                last = new Failure("The channel stopped sending video.");
            }
            idle = bytes == before ? idle + 1 : 0;
            if (cancelled || over || idle > RETRIES) break;
            pause(1_000L + 1_000L * idle);
        }
        if (!cancelled && bytes == 0)
            throw last != null ? last : new Failure("The channel sent no video to record.");
    }

    private static boolean hls(String url) {
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        return path.endsWith(".m3u8") || path.endsWith(".m3u");
    }

    private HttpURLConnection connect(String url) throws IOException {
        if (cancelled) throw new InterruptedIOException("cancelled");
        HttpURLConnection connection;
        try { connection = (HttpURLConnection) new URL(url).openConnection(); }
        catch (IllegalArgumentException | ClassCastException bad) { throw new Failure("The channel address is not valid."); }
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", AGENT);
        open = connection;
        // cancel may have run between the check above and open being set.
        if (cancelled) { connection.disconnect(); throw new InterruptedIOException("cancelled"); }
        int code;
        try { code = connection.getResponseCode(); }
        catch (IOException unreachable) {
            if (cancelled) throw unreachable;
            throw new Failure("The channel could not be reached for recording. Check the connection.");
        }
        // HttpURLConnection does not follow http↔https redirects by itself.
        if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
            String next = new URL(new URL(url), connection.getHeaderField("Location")).toString();
            connection.disconnect();
            return connect(next);
        }
        if (code != 200 && code != 206) {
            connection.disconnect();
            throw new Failure("The channel could not be opened for recording (HTTP " + code + ").");
        }
        return connection;
    }

    /** Copy loop for a continuous stream; an HLS body found behind a .ts address is followed. */
    private void stream(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = connect(url);
        try (InputStream in = connection.getInputStream()) {
            String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
            if (type.contains("mpegurl")) {
                String target = connection.getURL().toString();
                connection.disconnect();
                playlist(target, out);
                return;
            }
            copy(in, out);
        } finally { connection.disconnect(); open = null; }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while (!cancelled && (read = in.read(buffer)) != -1) {
            if (read == 0) continue;
            write(out, buffer, read);
        }
    }

    private void write(OutputStream out, byte[] buffer, int length) throws WriteError {
        if (firstMedia == 0) firstMedia = System.currentTimeMillis();
        try { out.write(buffer, 0, length); }
        catch (IOException failed) { throw new WriteError(failed); }
        bytes += length;
    }

    /**
     * Follows a live HLS playlist: a master playlist picks its highest bandwidth variant, then
     * each new segment is copied once, by media sequence, until the list ends or stops changing.
     */
    private void playlist(String url, OutputStream out) throws IOException {
        String address = url;
        int stale = 0;
        while (!cancelled) {
            List<String> lines = lines(address);
            if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U"))
                throw new Failure("The channel did not send a playable stream.");
            String variant = variant(address, lines);
            if (variant != null) { address = variant; continue; }
            long sequence = 0, target = 6;
            boolean ended = false, fresh = false;
            for (String line : lines) {
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = number(line, 0);
                else if (line.startsWith("#EXT-X-TARGETDURATION:")) target = Math.max(1, number(line, 6));
                else if (line.startsWith("#EXT-X-ENDLIST")) ended = true;
                else if (line.startsWith("#EXT-X-KEY:") && !line.contains("METHOD=NONE"))
                    throw new Failure("This channel is encrypted and cannot be recorded.");
            }
            long index = sequence;
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (index > done) {
                    if (cancelled) return;
                    segment(resolve(address, line), out);
                    done = index;
                    fresh = true;
                }
                index++;
            }
            if (ended) { over = true; return; }
            // A live list that stopped growing for several refreshes means the broadcast ended.
            stale = fresh ? 0 : stale + 1;
            if (stale > 6) { over = true; return; }
            pause(Math.max(1_000L, target * 500L));
        }
    }

    private void segment(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = connect(url);
        try (InputStream in = connection.getInputStream()) { copy(in, out); }
        finally { connection.disconnect(); open = null; }
    }

    private List<String> lines(String url) throws IOException {
        HttpURLConnection connection = connect(url);
        List<String> out = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && out.size() < 20_000) {
                line = line.trim();
                if (out.isEmpty() && line.startsWith("\uFEFF")) line = line.substring(1);
                if (!line.isEmpty()) out.add(line);
            }
        } finally { connection.disconnect(); open = null; }
        return out;
    }

    /** The highest BANDWIDTH entry of a master playlist, or null for a media playlist. */
    private static String variant(String base, List<String> lines) {
        String best = null;
        long most = -1;
        for (int i = 0; i < lines.size() - 1; i++) {
            String line = lines.get(i);
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
            String next = lines.get(i + 1);
            if (next.startsWith("#")) continue;
            int at = line.indexOf("BANDWIDTH=");
            long bandwidth = at < 0 ? 0 : digits(line, at + 10);
            if (bandwidth > most) { most = bandwidth; best = resolve(base, next); }
        }
        return best;
    }

    /** The whole number after the tag's colon, for example 6 in "#EXT-X-TARGETDURATION:6". */
    private static long number(String line, long fallback) {
        int start = line.indexOf(':') + 1;
        return start > 0 && start < line.length() && Character.isDigit(line.charAt(start))
                ? digits(line, start) : fallback;
    }

    private static long digits(String line, int start) {
        int end = start;
        while (end < line.length() && end - start < 18 && Character.isDigit(line.charAt(end))) end++;
        return end > start ? Long.parseLong(line.substring(start, end)) : 0;
    }

    private static String resolve(String base, String reference) {
        try { return new URL(new URL(base), reference).toString(); }
        catch (IOException bad) { return reference; }
    }

    private void pause(long millis) throws InterruptedIOException {
        long until = System.currentTimeMillis() + millis;
        while (!cancelled && System.currentTimeMillis() < until) {
            try { Thread.sleep(Math.min(250, Math.max(1, until - System.currentTimeMillis()))); }
            catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted");
            }
        }
    }
}
