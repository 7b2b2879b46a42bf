/*
 * Warms each enabled playlist's movie and series indexes in the background on one
 * background-priority scheduled thread. It gives way whenever the app is hidden, playback is
 * buffering or recently advanced, a recording runs, or the network is metered. resume, request and
 * pause drive a self-rescheduling task through the shared next future. A run that finds the
 * network unmetered and nothing blocking calls step, which picks at most one missing or stale
 * index, refreshes its category list through loadGroups and saveGroups, and then lets fetch stream
 * the item list into the index file. retry holds per-file backoff, versions holds the last
 * revision seen per source, and active keeps two builds of the same file apart, while revisions
 * from UpdatePolicy.vodVersion tie every write to the catalogue state it started from.
 */
package com.weltalix.television;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * Keeps every enabled playlist's Movie and Series catalogue warmed while
 * WeltaLix is resumed. Active playback outranks catalogue downloads.
 */
final class TvVodWarm {
    /**
     * Six hours in milliseconds, 21,600,000; fresh treats a file whose age has reached this as
     * stale.
     */
    static final long LIFETIME = 6L * 60L * 60L * 1000L;
    /**
     * step walks these in this order for each source, so a source's movies are tried before its
     * series; itemsAction and groupsAction map "series" specially and anything else to the movie
     * actions.
     */
    static final String[] SECTIONS = {"vod", "series"};

    /**
     * The pending warm task, read and replaced only under the class lock (resume, pause, request
     * and the task's finally block); null means nothing is scheduled.
     */
    private static ScheduledFuture<?> next;
    /**
     * Volatile because the worker thread reads these in blocked and check without taking the class
     * lock; visible is set only by resume and cleared by pause, buffering comes from playback.
     */
    private static volatile boolean visible, buffering;
    /**
     * elapsedRealtime deadline before which blocked stays true; zero means no quiet window, which
     * pause restores.
     */
    private static volatile long quietUntil;
    // One low-priority worker thread for all background catalogue work.
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(() -> {
                // Set inside the wrapping runnable so the priority applies to the worker thread
                // itself once it starts, before any scheduled task runs.
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "WeltaLix catalogue"));
    /**
     * Source vodKey to the revision step last saw; a change clears the retry backoff of that
     * source's files so the new revision is attempted at once.
     */
    private static final Map<String, Integer> versions = new HashMap<>();
    /**
     * Index file name to the wall-clock time before which step skips that file.
     */
    private static final Map<String, Long> retry = new HashMap<>();
    /**
     * File path to the count of foreground callers waiting on that build; a present key means a
     * build is running, and the map's monitor also carries wait and notifyAll.
     */
    private static final Map<String, AtomicInteger> active = new HashMap<>();
    /**
     * Serialises the revision check and the category write in saveGroups.
     */
    private static final Object groupLock = new Object();

    /** True only when the active network is not metered. */
    private static boolean unmetered(Context app) {
        ConnectivityManager cm =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as metered, so no bulk work starts.
        return cm != null && !cm.isActiveNetworkMetered();
    }

    /**
     * The first call schedules a run 12 seconds out; an already pending run is left as is, and the
     * task keeps the application context rather than the passed one.
     */
    static synchronized void resume(Context app) {
        // On a metered network, stop any already queued bulk request.
        if (!unmetered(app)) { pause(); return; }
        visible = true;
        if (next == null || next.isDone()) schedule(app.getApplicationContext(), 12000);
    }

    /**
     * cancel(false) lets a run already in progress finish; its finally block then sees visible
     * false and schedules nothing further.
     */
    static synchronized void pause() {
        visible = buffering = false;
        quietUntil = 0;
        if (next != null) next.cancel(false);
        next = null;
    }

    /** Player activity owns the connection while buffering or frames advance. */
    static void playback(int state) {
        // 2 = buffering, 3 = ready
        buffering = state == 2;
        // Each buffering or ready report pushes the window 5 s ahead, e.g. a report at 100,000 ms
        // elapsed blocks until 105,000; any other state clears buffering but lets the existing
        // window run out.
        if (buffering || state == 3) quietUntil =
                SystemClock.elapsedRealtime() + 5000;
    }

    static boolean blocked() {
        return !visible || buffering || DvrLiveStream.recording()
                || SystemClock.elapsedRealtime() < quietUntil;
    }

    /** Brings the next warm step forward to one second from now. */
    static synchronized void request(Context app) {
        if (!visible) return;
        // A run due more than a second away is cancelled and replaced; if cancel fails because
        // that run is executing, next stays non-null and not done, so no second run is added and
        // the running task's finally block reschedules.
        if (next != null && next.getDelay(TimeUnit.MILLISECONDS) > 1000L
                && next.cancel(false)) next = null;
        if (next == null || next.isDone()) schedule(app.getApplicationContext(), 1000);
    }

    /**
     * Callers must hold the class lock, as resume, request and the finally block all do, because
     * next is replaced here.
     */
    private static void schedule(Context app, long delayMs) {
        next = worker.schedule(() -> {
            // 30 s when nothing was due or an exception escaped, 3 s while blocked, 900 ms after a
            // step that attempted a file.
            long followUp = 30000;
            try {
                // Bulk catch-up runs only on unmetered networks.
                if (!unmetered(app)) pause();
                else if (blocked()) followUp = 3000;
                else if (step(app, MultiVodActivity.enabledSources(app))) followUp = 900;
            } catch (Exception swallowPassiveRefresh) {
                // Swallowed so the finally block alone decides the follow-up.
            } finally {
                synchronized (TvVodWarm.class) {
                    // Reschedules only when this run is still the current one (its delay is at or
                    // below zero) or next is null; a newer run already queued by request keeps its
                    // own time, and after pause visible is false so the chain stops.
                    if (visible && (next == null
                            || next.getDelay(TimeUnit.MILLISECONDS) <= 0))
                        schedule(app, followUp);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    static void check() throws InterruptedIOException {
        // A pending interrupt wins over every wait below.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        // Waits up to 10 × 50 = 500 ms for the app to become visible again, then up to 80 × 100 =
        // 8 s while visible and blocked, so a 5 s playback quiet window can be waited out before
        // giving up.
        for (int i = 0; !visible && i < 10; i++) sleep(50);
        // This is also the cancellation point for provider category requests.
        for (int i = 0; visible && blocked() && i < 80; i++) sleep(100);
        // Still blocked after the waits, the caller's request is abandoned as cancelled rather
        // than failed.
        if (blocked()) throw new InterruptedIOException();
    }

    private static void sleep(long ms) throws InterruptedIOException {
        try { Thread.sleep(ms); }
        catch (InterruptedException interrupted) {
            // Restores the interrupt flag so later isInterrupted checks, here and in fetch, still
            // see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    static String itemsAction(String section) {
        return "series".equals(section) ? "get_series" : "get_vod_streams";
    }

    static String groupsAction(String section) {
        return "series".equals(section) ? "get_series_categories" : "get_vod_categories";
    }

    /** Build at most one due index; valid current state periodically refreshes. */
    static boolean step(Context app, List<LivePlaylists.Source> enabled) throws Exception {
        // Index files of sources no longer enabled are pruned before choosing work.
        TvVodIndex.prune(app, enabled);
        List<LivePlaylists.Source> sources = new ArrayList<>();
        // Sources for which Portal.other is true are never warmed here.
        for (LivePlaylists.Source source : enabled)
            if (!Portal.other(source)) sources.add(source);
        String preferred = LivePlaylists.preferredSource(app, sources);
        // Moves the preferred source to the front so it is warmed first; index 0 needs no move,
        // hence the loop starts at 1.
        for (int i = 1; i < sources.size(); i++) {
            if (preferred.equals(sources.get(i).id)) {
                sources.add(0, sources.remove(i));
                break;
            }
        }
        Map<String, Integer> versionBySource = new HashMap<>();
        for (LivePlaylists.Source source : sources) {
            int version = UpdatePolicy.vodVersion(app, source);
            versionBySource.put(source.vodKey, version);
            Integer previous = versions.put(source.vodKey, version);
            // A source seen for the first time (previous null) or with an unchanged revision keeps
            // its backoff.
            if (previous == null || previous == version) continue;
            for (String section : SECTIONS)
                retry.remove(TvVodIndex.file(app, source, section).getName());
        }
        // Only when the count of remembered sources differs are entries for sources that are gone
        // dropped from versions, along with retry keys for files no current source owns.
        if (versions.size() != versionBySource.size()) {
            versions.keySet().retainAll(versionBySource.keySet());
            Set<String> live = new HashSet<>();
            for (LivePlaylists.Source source : sources) {
                live.add(TvVodIndex.file(app, source, "vod").getName());
                live.add(TvVodIndex.file(app, source, "series").getName());
            }
            retry.keySet().retainAll(live);
        }
        // Wall-clock time, used for both backoff deadlines and index freshness.
        long now = System.currentTimeMillis();
        // First pass builds missing files, second pass refreshes stale ones.
        for (int refresh = 0; refresh < 2; refresh++) {
            for (LivePlaylists.Source source : sources) {
                for (String section : SECTIONS) {
                    int version = versionBySource.get(source.vodKey);
                    File file = TvVodIndex.file(app, source, section);
                    String key = file.getName();
                    // Pass 0 only considers files that do not exist yet, pass 1 only existing
                    // ones.
                    if (file.exists() != (refresh == 1)) continue;
                    if (retry.containsKey(key) && retry.get(key) > now) continue;
                    // Existing indexes still current for this revision are skipped.
                    if (refresh == 1 && TvVodIndex.current(file, version, now)) continue;
                    // Returns true so the next run comes soon and then waits on the blocked delay.
                    if (blocked()) return true;
                    try {
                        // Every non-cancelled failure, including missing credentials, gets the
                        // same backoff: e.g. failing at time T skips this file until T + 900,000
                        // ms.
                        if (source.secret(app).isEmpty())
                            throw new IOException("Missing credentials");
                        loadGroups(app, source, section, version);
                        check();
                        fetch(app, source, section, version, true);
                        retry.remove(key);
                    } catch (InterruptedIOException cancelled) {
                        // User focus/playback won; do not count it as a failure.
                        retry.put(key, now + (blocked() ? 10000 : 120000L));
                    } catch (Exception requestFailed) {
                        // Backoff; swallowing it prevents a hot timer.
                        retry.put(key, now + 15 * 60000L);
                    }
                    // At most one file is attempted per step, whatever its outcome; false is
                    // returned only when no file was due.
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the file exists and was written within LIFETIME. */
    static boolean fresh(File file, long now) {
        // A future timestamp is invalid: otherwise clock rollback could make an
        // old file appear current forever.
        return file.isFile() && now >= file.lastModified()
                && now - file.lastModified() < LIFETIME;
    }

    static boolean groupsFresh(Context app, String file, int version) {
        // The file must be fresh and its recorded revision must equal version; a file never saved
        // reads as -1.
        return fresh(new File(app.getFilesDir(), file), System.currentTimeMillis())
                && UpdatePolicy.prefs(app).getInt("vod_groups_revision:" + file, -1) == version;
    }

    private static void loadGroups(Context app, LivePlaylists.Source source,
            String section, int version) throws InterruptedIOException {
        String file = TvGroupCatalog.categoryFile(source, section);
        // The old nonempty cache is kept until a replacement response has
        // arrived, parsed, and passed the empty guard.
        if (groupsFresh(app, file, version)) return;
        try {
            JSONArray fresh = MultiVodActivity.download(
                    source.api(groupsAction(section)));
            // Checks again after the download so nothing is saved while foreground work needs
            // attention.
            check();
            saveGroups(app, source, file, fresh, LivePlaylists.read(app, file), version);
        } catch (InterruptedIOException cancel) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so a timeout while
            // not blocked is swallowed here and step goes on to fetch items.
            if (blocked()) throw cancel;
        } catch (Exception refreshFailed) {
            // The last successful category list remains usable.
        }
    }

    static JSONArray saveGroups(Context app, LivePlaylists.Source source, String file,
            JSONArray fresh, JSONArray previous, int version) throws IOException {
        JSONArray labels = CategoryNames.merge(fresh, previous, false);
        // An empty merge never replaces a non-empty previous list; previous is returned with no
        // write and no revision update.
        if (labels.length() == 0 && previous.length() > 0) return previous;
        synchronized (groupLock) {
            // The revision check and the write share one lock, so nothing is
            // published after the source's revision changed.
            if (UpdatePolicy.vodVersion(app, source) == version) {
                LivePlaylists.write(app, file, labels);
                UpdatePolicy.prefs(app).edit().putInt("vod_groups_revision:" + file, version).apply();
            }
            // labels is returned even when the revision moved and nothing was written.
            return labels;
        }
    }

    /**
     * Download one provider response into a complete, versioned index. Only
     * one caller builds a given file at a time.
     */
    static void fetch(Context app, LivePlaylists.Source source, String section, int version,
            boolean background) throws Exception {
        File file = TvVodIndex.file(app, source, section);
        // The full path, unlike step's retry key, identifies the build.
        String key = file.getPath();
        // Shared with the reading filter below: a non-zero count means a foreground caller is
        // waiting, and pacing is then skipped.
        AtomicInteger waiting = new AtomicInteger();
        synchronized (active) {
            // Foreground callers wait in 300 ms slices, counted in the running build's waiters,
            // and recheck until no build of this file is registered.
            while (active.containsKey(key)) {
                // Background callers never wait for another build of this file.
                if (background) return;
                AtomicInteger waiters = active.get(key);
                waiters.incrementAndGet();
                try {
                    active.wait(300);
                } finally {
                    waiters.decrementAndGet();
                }
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            }
            // A peer may have finished while this caller waited.
            if (file.isFile()) {
                TvVodIndex existing = TvVodIndex.open(file);
                if (existing != null && existing.fresh(version, System.currentTimeMillis()))
                    return;
            }
            // From here on every exit passes through the outer finally, which unregisters the key
            // and wakes waiters.
            active.put(key, waiting);
        }
        try {
            if (source.secret(app).isEmpty()) throw new IOException("Missing credentials");
            // Require room for both the temporary and the final file.
            if (app.getFilesDir().getUsableSpace() < 128L * 1024L * 1024L)
                throw new TvVodIndex.NoRoom();
            if (Portal.other(source)) return;

            String action = itemsAction(section);
            String url = source.api(action);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect gives up after 10 s and each read after 15 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "WeltaLixTeleVision/1.4.104");
            // Aborts when the thread is interrupted or the source's revision moved past the one
            // this build is for; background builds also yield through check, which may wait about
            // 8.5 s.
            TvVodIndex.Check checker = () -> {
                if (Thread.currentThread().isInterrupted()
                        || UpdatePolicy.vodVersion(app, source) != version)
                    throw new InterruptedIOException();
                if (background) check();
            };
            try {
                InputStream raw = connection.getInputStream();
                try (InputStream rate = new FilterInputStream(raw) {
                    // Paces background reads and stops when foreground work
                    // needs the connection.
                    private int chunk;
                    private long total, window = SystemClock.elapsedRealtime();

                    // End-of-stream (-1) and zero-length reads are ignored.
                    private void consumed(int n) throws IOException {
                        if (n <= 0) return;
                        total += n;
                        // 192 MiB, 201,326,592 bytes, caps the whole response.
                        if (total > 192L * 1024L * 1024L) {
                            throw new IOException("Input too large");
                        }
                        chunk += n;
                        // Work runs once per 64 KiB; one large read can overshoot, and the counter
                        // is then reset to zero rather than carried over.
                        if (chunk >= 65536) {
                            checker.run();
                            // The network may have become metered after the
                            // download began.
                            if (background && !unmetered(app)) {
                                throw new InterruptedIOException();
                            }
                            if (background && waiting.get() == 0) {
                                // Each 64 KiB chunk gets 125 ms: a chunk arriving in 40 ms sleeps
                                // 85 ms, which holds background reads to about 512 KiB per second.
                                long allowed = 125L
                                        - (SystemClock.elapsedRealtime() - window);
                                if (allowed > 0) sleep(allowed);
                                window = SystemClock.elapsedRealtime();
                            }
                            chunk = 0;
                        }
                    }

                    @Override public int read(byte[] bytes, int offset, int length)
                            throws IOException {
                        // in is the wrapped connection stream held by FilterInputStream.
                        int read = in.read(bytes, offset, length);
                        consumed(read);
                        return read;
                    }

                    @Override public int read() throws IOException {
                        int one = in.read();
                        if (one >= 0) consumed(1);
                        return one;
                    }
                }) {
                    // The index builder pulls the paced stream and receives checker to call, and
                    // the number of items written is stored as the section's count.
                    int written = TvVodIndex.buildCount(file, section, version, rate, checker, false);
                    Portal.setCount(app, source, section, written);
                }
            } finally {
                connection.disconnect();
            }
        } finally {
            synchronized (active) {
                active.remove(key);
                // Wakes foreground callers waiting in their 300 ms slices so they recheck at once.
                active.notifyAll();
            }
        }
    }

}
