/*
 * Shares the provider connection between the recorder and the players. While a recording runs,
 * begin marks its playlist and channel as taken and opens a ring buffer; tee copies the recorded
 * bytes into that buffer, and factory gives players a DataSource that reads it, so the channel
 * being recorded can still be watched without a second connection. route tells a player where
 * to play from, and listeners hear about every change on the main thread. rememberLimit keeps
 * each playlist's connection limit from its sign-in answer; a playlist without a known limit
 * counts as one connection.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class DvrLiveStream {
    private DvrLiveStream() {}

    /**
     * PROVIDER plays from the provider as usual, RECORDING plays the running recording through
     * factory and uri, and OCCUPIED means the playlist's only connection is recording.
     */
    enum Route { PROVIDER, RECORDING, OCCUPIED }

    private static final String PREFS = "weltalix_dvr_connections";
    private static final Uri URI = Uri.parse("weltalix-recording://live/recording.ts");
    /** 16 MiB, about a minute of HD MPEG-TS, so a reader can fall a little behind. */
    private static final int CAPACITY = 16 * 1024 * 1024;
    /** A new reader starts this far behind the newest byte, so playback starts promptly. */
    private static final int BACKLOG = 2 * 1024 * 1024;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final Object lock = new Object();
    private static String playlist, channel;
    private static Buffer buffer;

    /** True while any recording holds a connection. */
    static boolean recording() {
        synchronized (lock) { return playlist != null; }
    }

    static void listen(Runnable listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    static void unlisten(Runnable listener) { listeners.remove(listener); }

    private static void changed() {
        for (Runnable listener : listeners) main.post(() -> {
            // A listener removed before the post ran is not called.
            if (listeners.contains(listener)) listener.run();
        });
    }

    /**
     * Stores user_info.max_connections under the playlist id; a missing or non-positive value
     * forgets the limit.
     */
    static void rememberLimit(Context context, JSONObject profile, JSONObject user) {
        if (context == null || profile == null || user == null) return;
        String id = profile.optString("id", "");
        if (id.isEmpty()) return;
        int limit;
        try { limit = Integer.parseInt(user.optString("max_connections", "").trim()); }
        catch (NumberFormatException unknown) { limit = 0; }
        SharedPreferences.Editor edit = prefs(context).edit();
        if (limit > 0) edit.putInt("limit:" + id, limit); else edit.remove("limit:" + id);
        edit.apply();
    }

    static int limit(Context context, String playlistId) {
        return Math.max(1, prefs(context).getInt("limit:" + playlistId, 1));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Example: while channel 7 of playlist A records on a one-connection login, channel 7 of A
     * gives RECORDING, channel 8 of A or a VOD title of A gives OCCUPIED, and anything of playlist
     * B gives PROVIDER.
     */
    static Route route(Context context, String playlistId, String channelId) {
        String takenPlaylist, takenChannel;
        synchronized (lock) { takenPlaylist = playlist; takenChannel = channel; }
        if (takenPlaylist == null || playlistId == null || !takenPlaylist.equals(playlistId))
            return Route.PROVIDER;
        if (channelId != null && !channelId.isEmpty() && channelId.equals(takenChannel))
            return Route.RECORDING;
        return limit(context, playlistId) <= 1 ? Route.OCCUPIED : Route.PROVIDER;
    }

    /**
     * True when a player is on screen (it listens here between onStart and onStop) and a new
     * recording on this playlist would take its one connection or switch it to the recording.
     */
    static boolean willInterruptViewing(Context context, String playlistId, String channelId) {
        if (listeners.isEmpty() || playlistId == null) return false;
        synchronized (lock) {
            // Only one recording runs at a time, so a running one means nothing new starts.
            if (playlist != null) return false;
        }
        return limit(context, playlistId) <= 1;
    }

    /** Called on the main thread by the recording service once its job starts. */
    static void begin(Context context, String playlistId, String channelId) {
        synchronized (lock) {
            if (buffer != null) buffer.close();
            playlist = playlistId == null ? "" : playlistId;
            channel = channelId == null ? "" : channelId;
            buffer = new Buffer();
        }
        changed();
    }

    /** Ends the share started by begin for the same playlist and channel; readers reach the end. */
    static void end(String playlistId, String channelId) {
        synchronized (lock) {
            if (playlist == null || !playlist.equals(playlistId == null ? "" : playlistId)
                    || !channel.equals(channelId == null ? "" : channelId)) return;
            if (buffer != null) buffer.close();
            buffer = null;
            playlist = null;
            channel = null;
        }
        changed();
    }

    /**
     * Wraps the file stream so that, when share is set and this channel is the one begun, every
     * written byte also reaches the players. Closing the wrapper only flushes the file; the
     * caller closes the file itself.
     */
    static OutputStream tee(String playlistId, String channelId, OutputStream file, boolean share) {
        final Buffer shared;
        synchronized (lock) {
            shared = share && playlist != null && playlist.equals(playlistId)
                    && channel.equals(channelId) ? buffer : null;
        }
        if (shared == null) return file;
        return new OutputStream() {
            @Override public void write(int value) throws IOException {
                write(new byte[]{(byte) value}, 0, 1);
            }
            @Override public void write(byte[] data, int offset, int length) throws IOException {
                file.write(data, offset, length);
                shared.write(data, offset, length);
            }
            @Override public void flush() throws IOException { file.flush(); }
            @Override public void close() throws IOException { file.flush(); }
        };
    }

    static Uri uri() { return URI; }

    static DataSource.Factory factory() { return Reader::new; }

    /** Single writer, many readers; positions count every byte ever written. */
    private static final class Buffer {
        private final byte[] data = new byte[CAPACITY];
        private long written;
        private boolean closed;

        synchronized void write(byte[] source, int offset, int length) {
            if (closed) return;
            while (length > 0) {
                int at = (int) (written % CAPACITY);
                int part = Math.min(length, CAPACITY - at);
                System.arraycopy(source, offset, data, at, part);
                written += part; offset += part; length -= part;
            }
            notifyAll();
        }

        synchronized void close() { closed = true; notifyAll(); }

        synchronized long start() { return Math.max(0, written - BACKLOG); }

        /**
         * Waits for bytes after position; returns -1 at the end. A reader overtaken by the
         * writer skips to the oldest byte still held, which the caller sees through skipped.
         */
        synchronized int read(long[] position, byte[] target, int offset, int length)
                throws IOException {
            long deadline = System.currentTimeMillis() + 30_000;
            while (position[0] >= written && !closed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new IOException("The recording stopped sending video.");
                try { wait(Math.min(left, 500)); }
                catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (position[0] >= written) return -1;
            if (written - position[0] > CAPACITY) position[0] = written - CAPACITY;
            int at = (int) (position[0] % CAPACITY);
            int part = (int) Math.min(Math.min(length, written - position[0]), CAPACITY - at);
            System.arraycopy(data, at, target, offset, part);
            position[0] += part;
            return part;
        }
    }

    /** Plays the running recording; seeking is not offered, so every open starts near live. */
    private static final class Reader implements DataSource {
        private Buffer source;
        private final long[] position = new long[1];
        private Uri opened;

        @Override public long open(DataSpec spec) throws IOException {
            synchronized (lock) { source = buffer; }
            if (source == null) throw new IOException("No recording is running.");
            position[0] = source.start();
            opened = spec.uri;
            return C.LENGTH_UNSET;
        }

        @Override public int read(byte[] target, int offset, int length) throws IOException {
            if (length == 0) return 0;
            Buffer current = source;
            if (current == null) return C.RESULT_END_OF_INPUT;
            int read = current.read(position, target, offset, length);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override public Uri getUri() { return opened; }

        @Override public void close() { source = null; opened = null; }
    }
}
