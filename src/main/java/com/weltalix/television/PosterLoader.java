/*
 * Loads remote poster bitmaps into ImageViews off the main thread, backed by an in-memory LRU
 * cache sized in bytes, an optional on-disk TvPosterStore, and HTTP. load() answers from the cache
 * at once or queues a worker that calls download(). When an application context is present,
 * download() joins concurrent requests for one URL into a single FutureTask. fetch() then tries
 * the store before the network, and readPoster() buffers and downsamples the bytes. preview()
 * warms the cache for a list of URLs on its own single worker. The closed flag, set under the
 * cache lock by close(), blocks every later cache insertion and UI update.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PosterLoader {
    static final int MAX_ENCODED = 5000000;
    /**
     * Four fixed threads share a 64-slot queue. When the queue is full, the oldest waiting load is
     * dropped without running, so neither its image nor its missing callback arrives.
     */
    final ExecutorService workers = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Maps each URL to its in-flight download task. Only the thread that inserted an entry runs
     * that task and removes the entry.
     */
    private final ConcurrentMap<String, FutureTask<Bitmap>> active = new ConcurrentHashMap<>();
    private final Context app;

    PosterLoader(Context context) {
        // Only the application context is kept. A null context leaves app null, which turns off
        // both the shared downloads and the disk store.
        app = context == null ? null : context.getApplicationContext();
    }

    PosterLoader() {
        this(null);
    }

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Capacity is counted in bytes through sizeOf, so the cache holds about 16 MiB of decoded
     * pixels rather than a fixed number of bitmaps.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    private volatile boolean closed;

    void load(String url, ImageView view) {
        load(url, view, null);
    }

    void load(String url, ImageView view, Runnable missing) {
        // The tag records which URL the view currently wants. Later callbacks compare against it,
        // so a recycled view never shows a poster meant for an earlier URL.
        view.setTag(url);
        view.setImageDrawable(null);
        // Anything other than an http or https URL leaves the view blank and runs no missing
        // callback.
        if (closed || url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        workers.execute(() -> {
            try {
                if (closed) return;
                // Checked again because another load or a preview may have filled the cache while
                // this task waited in the queue.
                Bitmap result = cache.get(url);
                if (result == null) result = download(url);
                Bitmap bitmap = result;
                if (bitmap == null) {
                    missing(url, view, missing);
                    return;
                }
                // Testing closed while holding the cache lock keeps close() from evicting between
                // the test and the put.
                synchronized (cache) {
                    if (closed) return;
                    cache.put(url, bitmap);
                }
                ui.post(() -> {
                    if (!closed && url.equals(view.getTag())) view.setImageBitmap(bitmap);
                });
            } catch (IOException | RuntimeException ignored) {
                missing(url, view, missing);
            }
        });
    }

    private void missing(String url, ImageView view, Runnable missing) {
        if (missing == null || closed) return;
        ui.post(() -> {
            if (!closed && url.equals(view.getTag())) missing.run();
        });
    }

    private Bitmap download(String url) throws IOException {
        if (app == null) return fetch(url);
        // Main and preview loads asking for the same poster share one download.
        FutureTask<Bitmap> task = new FutureTask<>(() -> {
            Bitmap shared = cache.get(url);
            if (shared != null) return shared;
            Bitmap decoded = fetch(url);
            if (decoded != null) {
                // close() taking the cache lock prevents a late insertion.
                synchronized (cache) {
                    if (!closed) cache.put(url, decoded);
                }
            }
            return decoded;
        });
        // putIfAbsent picks one owner per URL. The first caller runs its task on its own thread,
        // and later callers block in get() on that same task and receive its bitmap or failure.
        FutureTask<Bitmap> owner = active.putIfAbsent(url, task);
        if (owner == null) {
            owner = task;
            task.run();
        }
        try {
            // A shared task that a cancelled preview cut short gives null; a caller that joined it
            // then fetches the poster itself.
            Bitmap shared = owner.get();
            return shared != null || owner == task ? shared : fetch(url);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException failed) {
            Throwable reason = failed.getCause();
            // Errors such as OutOfMemoryError pass through unchanged. Any other cause from the
            // task becomes an IOException for the caller.
            if (reason instanceof Error) throw (Error) reason;
            throw new IOException("Poster unavailable", reason);
        } finally {
            // Only the owner removes the entry, and only if it still maps to its own task. A later
            // request for the same URL then starts a new task instead of reusing a finished one.
            if (owner == task) active.remove(url, task);
        }
        return null;
    }

    private Bitmap fetch(String url) throws IOException {
        TvPosterStore store = app == null ? null : TvPosterStore.get(app);
        if (store != null) {
            Bitmap persisted = store.read(url);
            if (persisted != null) return persisted;
        }
        // Placed after the disk read, so a stored poster is still returned, but no new connection
        // is opened once closed or interrupted.
        if (closed || Thread.currentThread().isInterrupted()) return null;
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(8000);
        http.setReadTimeout(10000);
        try (InputStream stream = http.getInputStream()) {
            String cacheControl = http.getHeaderField("Cache-Control");
            boolean allowed = true;
            if (cacheControl != null) {
                String policy = cacheControl.toLowerCase(Locale.ROOT);
                // A response marked no-store, no-cache or max-age=0 is still decoded and shown but
                // is not written to the disk store.
                allowed = !policy.contains("no-store") && !policy.contains("no-cache") && !policy.contains("max-age=0");
            }
            return readPoster(stream, http.getContentLength(), allowed ? store : null, url);
        } finally {
            http.disconnect();
        }
    }

    private Future<?> lookingAhead;
    private ExecutorService previews;

    void cancelPreview() {
        if (lookingAhead != null) lookingAhead.cancel(true);
        lookingAhead = null;
    }

    // Warms posters on one lazily created background worker.
    void preview(Callable<List<String>> urls) {
        // Starting a preview cancels the previous one, interrupting its worker so its loop stops
        // at the next check.
        cancelPreview();
        if (closed) return;
        if (previews == null) previews = Executors.newSingleThreadExecutor();
        lookingAhead = previews.submit(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                for (String url : urls.call()) {
                    // The loop also stops, leaving the remaining URLs unloaded, once
                    // TvVodWarm.blocked() reports true.
                    if (closed || Thread.currentThread().isInterrupted() || TvVodWarm.blocked()) return;
                    if (url.isEmpty() || cache.get(url) != null) continue;
                    try {
                        Bitmap bitmap = download(url);
                        synchronized (cache) {
                            if (closed || Thread.currentThread().isInterrupted()) return;
                            if (bitmap != null && cache.get(url) == null) cache.put(url, bitmap);
                        }
                    } catch (IOException | RuntimeException ignored) {}
                    // The 90 ms pause spaces out requests. An interrupt during it ends the whole
                    // preview through the outer catch.
                    Thread.sleep(90);
                }
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {}
        });
    }

    static Bitmap readPoster(InputStream input, int advertised) throws IOException {
        return readPoster(input, advertised, null, null);
    }

    private static Bitmap readPoster(InputStream input, int advertised, TvPosterStore store, String url) throws IOException {
        // The buffer starts at the advertised Content-Length when it is positive and within
        // MAX_ENCODED, else at 8192 bytes. A wrong length only costs growth, since reading
        // continues until end of stream.
        int reserved = advertised > 0 && advertised <= MAX_ENCODED ? advertised : 8192;
        byte[] data = new byte[reserved];
        int used = 0;
        while (true) {
            if (used < data.length) {
                int n = input.read(data, used, data.length - used);
                if (n == -1) break;
                if (n > 0) {
                    used += n;
                    continue;
                }
            }
            // Reached when the buffer is full or a bulk read returned 0. One byte is read to learn
            // whether the stream has ended before any growth happens.
            int value = input.read();
            if (value == -1) break;
            // A stream longer than MAX_ENCODED bytes yields null. Exactly 5,000,000 bytes is
            // accepted, and one more byte rejects the poster.
            if (used == MAX_ENCODED) return null;
            if (used == data.length) {
                // Growth doubles up to the cap. For example, 8192 becomes 16384, while a
                // 4,000,000-byte buffer becomes 5,000,000 rather than 8,000,000.
                data = Arrays.copyOf(data, Math.min(MAX_ENCODED, used * 2));
            }
            data[used++] = (byte) value;
        }
        if (used == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, used, options);
        // Sampling aims for a longer side near 720 pixels. A 1080x1920 poster gives 1920/720 = 2,
        // and anything under 1440 on its longer side stays at 1. A failed bounds decode leaves the
        // sizes at -1, which also gives 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 720);
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, used, options);
        // Bytes reach the store only after a successful decode and only while the thread is not
        // interrupted.
        if (decoded != null && store != null && !Thread.currentThread().isInterrupted()) store.save(url, data, used);
        return decoded;
    }

    void close() {
        // Setting closed and evicting under the cache lock means any worker that takes the lock
        // afterwards sees closed and skips its put.
        synchronized (cache) {
            closed = true;
            cache.evictAll();
        }
        cancelPreview();
        if (previews != null) previews.shutdownNow();
        workers.shutdownNow();
        // Drops pending image and missing-callback posts so no view is touched after closing.
        ui.removeCallbacksAndMessages(null);
    }
}
