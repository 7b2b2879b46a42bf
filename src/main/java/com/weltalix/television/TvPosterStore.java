/*
 * Keeps poster bytes as files under the app cache directory, named by a digest of the URL, within
 * a 64 MiB, 1,200-file budget and a seven-day age limit. An access-ordered map mirrors the
 * directory with each file's length, and scan fills it from disk on the first save. reserve evicts
 * from the least recently used end. All map and size changes happen under the instance lock.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/** Bounded on-disk cache of poster images, evicting the least recently used files first. */
final class TvPosterStore {
    static final long BUDGET = 64L << 20;
    static final int LIMIT = 1_200;
    static final long MAX_AGE = 7L * 24 * 60 * 60 * 1_000;
    private static TvPosterStore instance;
    private final File directory;
    private final long budget;
    /**
     * Access order puts the least recently used file first in iteration; size is the sum of the
     * stored lengths.
     */
    private final LinkedHashMap<File, Long> files =
            new LinkedHashMap<>(32, 0.75f, true);
    private long size;
    private boolean scanned;

    TvPosterStore(File directory, long budget) {
        this.directory = directory;
        this.budget = budget;
    }

    static synchronized TvPosterStore get(Context context) {
        File location = new File(context.getCacheDir(), "tv-posters");
        // A different cache location replaces the instance, which starts with an empty, unscanned
        // map.
        if (instance == null || !instance.directory.equals(location)) {
            instance = new TvPosterStore(location, BUDGET);
        }
        return instance;
    }

    File file(String url) {
        return new File(directory, LivePlaylists.digest(url) + ".img");
    }

    private boolean expired(File file, long now) {
        long age = now - file.lastModified();
        return age < 0 || age >= MAX_AGE;
    }

    private void remove(File file) {
        Long known = files.remove(file);
        if (known != null) size -= known;
    }

    private void observe(File file, long length) {
        remove(file);
        files.put(file, length);
        size += length;
    }

    private void scan() {
        if (scanned) return;
        File[] children = directory.listFiles();
        // A missing or unreadable directory leaves scanned false, so the next save tries again or
        // gives up.
        if (children == null) return;
        long now = System.currentTimeMillis();
        for (File file : children) {
            if (!file.getName().endsWith(".img")
                    || expired(file, now) || file.length() > 5000000L) {
                // Files that cannot be deleted stay counted, so size matches the disk.
                if (!file.delete()) observe(file, file.length());
            } else {
                observe(file, file.length());
            }
        }
        scanned = true;
        reserve(0);
    }

    private boolean reserve(int incoming) {
        while (size + incoming > budget
                || files.size() + (incoming > 0 ? 1 : 0) > LIMIT) {
            if (files.isEmpty()) return false;
            File eldest = files.keySet().iterator().next();
            // Fails only when a file survives deletion; one already gone is just forgotten.
            if (!eldest.delete() && eldest.exists()) return false;
            remove(eldest);
        }
        return true;
    }

    Bitmap read(String url) {
        File file;
        InputStream input;
        int length;
        synchronized (this) {
            file = file(url);
            if (!file.isFile()) {
                remove(file);
                return null;
            }
            if (expired(file, System.currentTimeMillis())
                    || file.length() > 5000000L) {
                if (file.delete()) remove(file);
                return null;
            }
            length = (int) file.length();
            FileInputStream opened;
            try {
                opened = new FileInputStream(file);
            } catch (IOException ignored) {
                return null;
            }
            // Before the first scan the map does not mirror the directory, so reads move files to
            // the recent end only after it.
            if (scanned) observe(file, length);
            input = opened;
        }
        // Decoding runs outside the lock, so slow images do not block other reads and saves.
        try (InputStream snapshotInput = input) {
            return PosterLoader.readPoster(snapshotInput, length);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    synchronized void save(String url, byte[] encoded, int length) {
        if (length <= 0 || length > 5000000 || length > budget) return;
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        // Leave free space on the device beyond the poster itself.
        if (directory.getUsableSpace() < length + 134217728) return;
        scan();
        if (!scanned) return;
        File file = file(url);
        if (!reserve(length)) return;
        File temporary = null;
        try {
            // Bytes go to a temporary file in the same directory and are then renamed into place,
            // so a reader never opens a half-written poster. The finally block removes the
            // temporary file if the rename did not happen.
            temporary = File.createTempFile("cover", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(encoded, 0, length);
            }
            if (temporary.renameTo(file)) observe(file, length);
        } catch (IOException ignored) {
        } finally {
            if (temporary != null) temporary.delete();
        }
    }
}
