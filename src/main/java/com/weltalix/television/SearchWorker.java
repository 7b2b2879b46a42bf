/*
 * Runs one search query at a time across the playlist sources on background pools and reports to a
 * Listener on the main looper. search starts a title task for each enabled kind 0 or 1 and one
 * live task for kinds 2 and 3, and counts them in pending. Each finished task calls done, and the
 * count reaching zero triggers finished. All tasks of a query share one CancellationSignal, and
 * post drops the work of any older query. When a title index is missing, fill downloads it once
 * per key, then searches again without allowing another download.
 */
package com.weltalix.television;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

final class SearchWorker implements AutoCloseable {
  interface Listener {
    void result(TvSearch.Batch batch);
    void finished(boolean incomplete);
  }

  private final Context app;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ThreadPoolExecutor local = pool(2);
  private final ThreadPoolExecutor downloads = pool(2);
  /**
   * Nothing here is locked; outside search, this state is changed only in callbacks posted to the
   * main looper.
   */
  private final Map<String, Future<?>> loading = new HashMap<>();
  /**
   * A key whose download failed stays here for the worker's lifetime, so later queries report that
   * source as incomplete without trying again.
   */
  private final Set<String> failed = new HashSet<>();
  private final List<Future<?>> tasks = new ArrayList<>();
  private final Map<String, Runnable> waiting = new HashMap<>();
  private final List<LivePlaylists.Source> sources;

  private CancellationSignal signal;
  private Listener listener;
  private String needle;
  /**
   * Counts tasks not yet reported through done; finished fires when it drops to zero.
   */
  private int pending;
  private boolean partial;
  private boolean closed;

  SearchWorker(Context context, List<LivePlaylists.Source> owners) {
    app = context.getApplicationContext();
    sources = owners;
  }

  /**
   * The cast gives access to purge. Each pool thread runs at background priority.
   */
  private static ThreadPoolExecutor pool(int n) {
    return (ThreadPoolExecutor) Executors.newFixedThreadPool(n, job ->
        new Thread(() -> {
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          job.run();
        }, "WeltaLix search"));
  }

  /** Cancels both queued and in-flight work associated with the old query. */
  void cancel() {
    if (signal != null) signal.cancel();
    signal = null;
    // signal and listener are always cleared together, so a callback that passes post's check has
    // a non-null listener.
    listener = null;
    for (Future<?> job : tasks) job.cancel(true);
    tasks.clear();
    // Interrupted or cancelled futures stay in the queue until purge removes them. Downloads are
    // left running, and their waiters ignore a stale token.
    local.purge();
  }

  /** Every task of this query shares one cancellation signal. */
  void search(String query, boolean[] enabled, Listener output) {
    cancel();
    if (closed) return;
    signal = new CancellationSignal();
    listener = output;
    needle = query.trim().toLowerCase(Locale.ROOT);
    partial = false;
    pending = 0;
    // Capturing these locals binds each task to this query even after a later search replaces the
    // fields.
    CancellationSignal token = signal;
    String term = needle;
    for (LivePlaylists.Source source : sources) {
      // A missing include_vod or include_tv flag counts as true.
      if (source.profile.optBoolean("include_vod", true)) {
        for (int kind = 0; kind <= 1; kind++) {
          if (enabled[kind]) queueTitles(source, kind, true);
        }
      }
      if (source.profile.optBoolean("include_tv", true)
          && (enabled[2] || enabled[3])) {
        pending++;
        tasks.add(local.submit(() -> {
          try {
            LivePlaylists.Catalogue loaded = StartupCatalogue.reuse(app, sources);
            JSONArray cache = loaded == null ? null : loaded.channels;
            TvSearch.Live found = TvSearch.live(app, source, cache, term,
                System.currentTimeMillis(), enabled[2],
                enabled[3], token);
            post(token, () -> {
              if (!found.channels.hits.isEmpty())
                listener.result(new TvSearch.Batch(source, 2, found.channels.hits));
              if (!found.programs.isEmpty())
                listener.result(new TvSearch.Batch(source, 3, found.programs));
              done(false);
            });
          } catch (Exception ignored) { post(token, () -> done(true)); }
        }));
      }
    }
    // With no sources or no enabled kinds, finished(false) is called at once, before search
    // returns.
    if (pending == 0) output.finished(false);
  }

  private void done(boolean errored) {
    partial |= errored;
    // partial stays set if any task of the query failed, so finished reports incomplete results.
    if (--pending == 0) listener.finished(partial);
  }

  private void post(CancellationSignal token, Runnable action) {
    if (!token.isCanceled()) main.post(() -> {
      // The check runs again on the main thread because the query may have been cancelled or
      // replaced while the message was queued.
      if (!closed && token == signal && !token.isCanceled()) action.run();
    });
  }

  private void queueTitles(LivePlaylists.Source source, int kind, boolean mayDownload) {
    CancellationSignal token = signal;
    String term = needle;
    String section = TvSearch.KEYS[kind];
    pending++;
    tasks.add(local.submit(() -> {
      try {
        File cache = TvVodIndex.file(app, source, section);
        TvVodIndex index = TvVodIndex.open(cache);
        List<TvSearch.Hit> found = TvSearch.titles(app, source, kind, term, index, token);
        TvSearch.check(token);
        // A stale but present index is still used for this query; TvVodWarm.request is called in
        // addition.
        if (index != null && !index.fresh(UpdatePolicy.vodVersion(app, source), System.currentTimeMillis()))
          TvVodWarm.request(app);
        post(token, () -> {
          if (!found.isEmpty()) listener.result(new TvSearch.Batch(source, kind, found));
          // After a retry with mayDownload false, a still-missing index counts as an error.
          // Without done, pending carries over to fill, which settles it.
          if (index != null || !mayDownload) done(index == null);
          else fill(source, kind, cache.getName(), token);
        });
      } catch (Exception ignored) { post(token, () -> done(true)); }
    }));
  }

  // The active Future prevents duplicate downloads of a key; the waiter
  // registered for the key runs once the shared fetch returns.
  private void fill(LivePlaylists.Source source, int kind, String key, CancellationSignal token) {
    // A failed key or a true DvrLiveStream.recording() ends the task as incomplete without
    // downloading.
    if (failed.contains(key) || DvrLiveStream.recording()) { done(true); return; }
    // Each key keeps one waiter, so a newer query for the same key replaces the older one. The
    // waiter queues a retry before calling done, so pending goes 1 to 2 to 1 and never reaches
    // zero early.
    waiting.put(key, () -> {
      if (signal != token || closed) return;
      if (failed.contains(key)) done(true);
      else { queueTitles(source, kind, false); done(false); }
    });
    // A download already in flight for this key is shared instead of starting a second one.
    if (loading.containsKey(key)) return;
    loading.put(key, downloads.submit(() -> {
      boolean ok = false;
      try {
        TvVodWarm.fetch(app, source, TvSearch.KEYS[kind],
            UpdatePolicy.vodVersion(app, source), false);
        ok = true;
      } catch (Exception ignored) {}
      boolean downloaded = ok;
      main.post(() -> {
        if (closed) return;
        loading.remove(key);
        if (!downloaded) failed.add(key);
        Runnable next = waiting.remove(key);
        if (next != null) next.run();
      });
    }));
  }

  @Override public void close() {
    closed = true;
    cancel();
    // shutdownNow interrupts running work. The closed flag and the callback removal stop any
    // result from reaching the listener afterwards.
    downloads.shutdownNow();
    local.shutdownNow();
    main.removeCallbacksAndMessages(null);
    waiting.clear();
    loading.clear();
  }
}
