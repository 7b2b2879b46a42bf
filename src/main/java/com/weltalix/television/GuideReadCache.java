/*
 * Caches per-lane program lists and loads missing or stale lanes on one background thread, sending
 * results back through the Handler. get returns whatever list is cached now, which may be stale or
 * empty, and queues a load when the entry is missing or was stored under an older generation. The
 * Handler thread stores the loaded list, trims the cache and runs the caller's Runnable. refresh
 * bumps the generation so entries go stale and in-flight loads are dropped, invalidate also
 * empties the cache, and close additionally stops the worker.
 */
package com.weltalix.television;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded cache of lane reads, loaded on a single background worker. */
final class GuideReadCache {
    interface Loader {
        List<GuideStore.Program> load() throws Exception;
    }

    private static final int CACHED_LANES = 32;
    private static final int MAX_LANES = 96;
    private static final int MAX_PENDING = 48;
    private final Handler ui;
    final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Access-ordered, so each get or put moves a lane to the end and trim removes the least
     * recently used lane first; CACHED_LANES is only the initial capacity.
     */
    private final LinkedHashMap<String, List<GuideStore.Program>> ready =
            new LinkedHashMap<>(CACHED_LANES, 0.75f, true);
    private final Set<String> pending = new HashSet<>();
    private final Map<String, Integer> revisions = new HashMap<>();
    private volatile boolean closed;
    private volatile int generation;

    GuideReadCache(Handler ui) { this.ui = ui; }

    List<GuideStore.Program> get(String laneId, Loader loader, Runnable changed) {
        List<GuideStore.Program> values = ready.get(laneId);
        // A cached list is fresh only when it was stored under the current generation; seeded
        // lanes carry -1, so get treats them as stale and tries to reload them while still
        // returning the seeded list.
        if (values != null && Objects.equals(revisions.get(laneId), generation)) return values;
        if (closed || pending.contains(laneId)
                || pending.size() >= MAX_PENDING || worker.getQueue().size() >= MAX_PENDING)
            return values != null ? values : java.util.Collections.emptyList();
        pending.add(laneId);
        int token = generation;
        worker.execute(() -> {
            // The token captured when the load was queued is checked again because refresh may run
            // while the load waits or executes; a mismatch means the result is dropped.
            if (closed || token != generation) return;
            List<GuideStore.Program> loaded;
            try { loaded = loader.load(); }
            catch (Exception ignored) { ui.post(() -> { if (!closed && token == generation) pending.remove(laneId); }); return; }
            List<GuideStore.Program> immutable = Collections.unmodifiableList(new ArrayList<>(loaded));
            ui.post(() -> {
                if (closed || token != generation) return;
                pending.remove(laneId);
                ready.put(laneId, immutable);
                revisions.put(laneId, token);
                trim();
                changed.run();
            });
        });
        return values != null ? values : java.util.Collections.emptyList();
    }

    void trim() {
        while (ready.size() > MAX_LANES) {
            String eldest = ready.keySet().iterator().next();
            ready.remove(eldest);
            revisions.remove(eldest);
        }
    }

    void seed(String laneId, List<GuideStore.Program> values) {
        if (ready.containsKey(laneId)) return;
        ready.put(laneId, Collections.unmodifiableList(new ArrayList<>(values)));
        revisions.put(laneId, -1);
        trim();
    }

    boolean known(String laneId) { return ready.containsKey(laneId); }
    void refresh() { generation++; pending.clear(); worker.getQueue().clear(); }
    void invalidate() { refresh(); ready.clear(); revisions.clear(); }
    void close() { closed = true; invalidate(); worker.shutdownNow(); }
}
