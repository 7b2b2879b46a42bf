/*
 * Appends a diagnostic snapshot to a JSON array file in the app's files directory: the event, its
 * reason, channel and playlist counts, uptime, wall-clock time and heap figures. Timing and memory
 * values are captured on the calling thread, while the file read, trim and rewrite run on one
 * shared background thread. The file keeps only the latest 24 entries and is replaced atomically,
 * so a failed write leaves the previous log intact.
 */
package com.weltalix.television;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveReturnTrace {
    /**
     * One thread with a queue of 16 tasks. When the queue is full, the oldest pending record is
     * dropped, so callers never block or get a rejection.
     */
    static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.DiscardOldestPolicy());

    static void record(Context context, String event, int channels, int playlists, String details) {
        // The background task holds only the application context, not whatever context the caller
        // passed in.
        Context app = context.getApplicationContext();
        long uptime = SystemClock.elapsedRealtime();
        long wall = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        // Heap the process can still use: room the heap can grow into (max minus total) plus
        // unused space inside the current heap.
        long heapFree = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        long heapMax = runtime.maxMemory();
        worker.execute(() -> {
            try {
                AtomicFile file = new AtomicFile(new File(app.getFilesDir(), "live_return_trace.json"));
                JSONArray history = new JSONArray();
                try {
                    try (InputStream in = file.openRead()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            // A file larger than 16384 bytes aborts the read, and `history` stays
                            // empty, so the log starts over with just the new entry.
                            if (out.size() + count > 16384) throw new IOException();
                            out.write(buffer, 0, count);
                        }
                        history = new JSONArray(out.toString("UTF-8"));
                    }
                } catch (Exception ignored) {
                }
                // Keep only the most recent entries plus the new one.
                JSONArray updated = new JSONArray();
                // With 30 stored entries, copying starts at index 7 and keeps 23, so the file
                // holds 24 once the new entry is added.
                for (int i = Math.max(0, history.length() - 23); i < history.length(); i++) updated.put(history.get(i));
                updated.put(new JSONObject()
                        .put("version", "1.4.104")
                        .put("pid", android.os.Process.myPid())
                        .put("event", event)
                        .put("reason", details)
                        .put("uptime_ms", uptime)
                        .put("time_ms", wall)
                        .put("channels", channels)
                        .put("playlists", playlists)
                        .put("heap_max", heapMax)
                        .put("heap_free", heapFree));
                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(updated.toString().getBytes(StandardCharsets.UTF_8));
                    file.finishWrite(output);
                } catch (IOException ignored) {
                    // Discards the partially written temporary file so the previous contents stay
                    // in place.
                    if (output != null) file.failWrite(output);
                }
            } catch (Exception ignored) {
            }
        });
    }

}
