package com.weltalix.television;

/**
 * Tracks the state of a Cast transfer. A transfer starts as pending and only becomes confirmed
 * or failed through a callback carrying the generation it was started with.
 */
final class CastTransfer {
    /** Incremented whenever a transfer begins or is reset, invalidating older callbacks. */
    long generation;
    String device = "";
    CastItem item;
    boolean pending;
    boolean confirmed;
    String state = "Not connected";

    long begin(String name, CastItem next) {
        generation++;
        device = name;
        item = next;
        pending = true;
        confirmed = false;
        state = "Starting on TV…";
        return generation;
    }

    /**
     * Only a pending transfer can be confirmed. A stale generation or a repeat confirm returns
     * false.
     */
    boolean confirm(long transferGeneration) {
        if (transferGeneration != generation || !pending) return false;
        pending = false;
        confirmed = true;
        state = "Playing on TV";
        return true;
    }

    boolean fail(long transferGeneration) {
        // Fail also applies after confirmation, so a confirmed transfer can still be marked
        // failed.
        if (transferGeneration != generation || (!pending && !confirmed)) return false;
        pending = false;
        confirmed = false;
        state = "TV could not play this stream. Phone playback is available.";
        return true;
    }

    void reset() {
        // Bumping the generation makes older callbacks stale. For example, begin returns 3, reset
        // makes it 4, and confirm(3) then fails.
        generation++;
        pending = false;
        confirmed = false;
        item = null;
        device = "";
        state = "Not connected";
    }
}
