/*
 * Records one live TV channel at a time into a file, as a foreground service. start and stop send
 * START or STOP intents. onStartCommand goes into the foreground, and accept claims a queued
 * recording as a Job, arms its deadline and wake lock, and hands it to the single worker thread.
 * record then captures the stream, picks the final status and posts finished back to the main
 * thread. finished releases the Job, starts any pending recording and stops the service when idle.
 * recover marks recordings left in "recording" state but not owned by this process as partial or
 * failed.
 */
package com.weltalix.television;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DvrRecordingService extends Service {
    private static final String START = "com.weltalix.television.START_DVR";
    private static final String STOP = "com.weltalix.television.STOP_DVR";
    private static final String EXTRA_ID = "recording";
    private static final String CHANNEL = "live_recording";
    private static final int NOTIFICATION = 7452;
    /**
     * Holds the IDs of recordings that a Job in this process has claimed, so recover never closes
     * a recording that is still running. Synchronizing on this set also guards recovering.
     */
    private static final Set<String> owned = new HashSet<>();
    /**
     * Set while a recover pass runs, so overlapping calls return at once instead of processing the
     * same records twice.
     */
    private static boolean recovering;
    private static final ExecutorService recovery = Executors.newSingleThreadExecutor();

    /**
     * The volatile flags are set on the main thread by the deadline, a STOP or onDestroy. The
     * worker reads them in record's finally block to choose the error text.
     */
    private static final class Job {
        final DvrStore.Recording record;
        final DvrCapture capture = new DvrCapture();
        volatile boolean reachedEnd;
        volatile boolean stopRequested;
        volatile boolean interrupted;
        /**
         * True only after DvrLiveStream.begin succeeded, so releasePreview calls end at most once
         * per Job.
         */
        boolean preview;
        PowerManager.WakeLock lock;
        /**
         * reachedEnd is set before cancel so that record treats the early return from capture as
         * the scheduled stop, not as the broadcast ending.
         */
        final Runnable deadline = () -> {
            reachedEnd = true;
            capture.cancel();
        };

        Job(DvrStore.Recording value) { record = value; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * IDs that arrived while the current Job was past its end or being stopped. finished starts
     * them in arrival order.
     */
    private final ArrayList<String> pending = new ArrayList<>();
    private DvrStore store;
    private Job job;
    /**
     * stopIdle passes this to stopSelfResult, so the service stays alive if a newer command
     * arrived after this one.
     */
    private int lastStartId;
    private boolean destroyed;

    /**
     * On API 26 and later startForegroundService requires a prompt startForeground, which
     * onStartCommand makes first for every START.
     */
    static void start(Context context, String id) {
        Intent intent = command(context, START, id);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context, String id) {
        context.startService(command(context, STOP, id));
    }

    private static Intent command(Context context, String action, String id) {
        return new Intent(context, DvrRecordingService.class)
            .setAction(action).putExtra(EXTRA_ID, id);
    }

    /**
     * Uses the application context because the work outlives the caller. Example: a record with a
     * URI and size 0 has its file deleted and ends as failed with an empty URI; a size of 5 ends
     * as partial and keeps the URI.
     */
    static void recover(Context context) {
        Context app = context.getApplicationContext();
        synchronized (owned) {
            if (recovering) return;
            recovering = true;
        }
        recovery.execute(() -> {
            try {
                DvrStore store = new DvrStore(app);
                for (DvrStore.Recording record : store.active()) {
                    if (!"recording".equals(record.status)) continue;
                    synchronized (owned) { if (owned.contains(record.id)) continue; }
                    long size = DvrFiles.size(app, record.uri);
                    boolean playable = !record.uri.isEmpty() && size != 0;
                    if (!playable && !record.uri.isEmpty()) DvrFiles.delete(app, record.uri);
                    store.finish(record.id, playable ? "partial" : "failed",
                        playable ? record.uri : "", Math.max(size, 0),
                        "Recording was interrupted when the device or app stopped.");
                }
            } finally { synchronized (owned) { recovering = false; } }
        });
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new DvrStore(this);
        // The deadline is a wall-clock end time, but postDelayed counts uptime, so a clock change
        // must re-arm it.
        registerReceiver(clockChanged, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Live TV recordings", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command replaces this, so only the latest start ID can stop the service.
        lastStartId = startId;
        String id = intent == null ? null : intent.getStringExtra(EXTRA_ID);
        if (intent != null && START.equals(intent.getAction())) {
            // If Android refuses the foreground start, a still-queued recording is marked failed
            // rather than left waiting, and the service stops when no Job runs.
            try { startForeground(NOTIFICATION, notice(job == null ? null : job.record)); }
            catch (RuntimeException error) {
                DvrStore.Recording queued = id == null ? null : store.recording(id);
                if (queued != null && "queued".equals(queued.status))
                    store.finish(id, "failed", "", 0,
                        "Android did not allow the recording service to start.");
                if (job == null) stopIdle();
                return START_NOT_STICKY;
            }
            if (id != null) accept(id);
        } else if (intent != null && STOP.equals(intent.getAction()) && id != null) {
            // stopRequested is set before cancel so record does not report that the broadcast
            // ended early. Other IDs are dropped from pending and failed if still queued.
            if (job != null && id.equals(job.record.id)) {
                job.stopRequested = true;
                job.capture.cancel();
            } else {
                pending.remove(id);
                DvrStore.Recording queued = store.recording(id);
                if (queued != null && "queued".equals(queued.status))
                    store.finish(id, "failed", "", 0,
                        "Stopped before any video was recorded.");
            }
        }
        // Also covers a START that accept rejected, such as a missed recording.
        if (job == null) stopIdle();
        return START_NOT_STICKY;
    }

    private Notification notice(DvrStore.Recording record) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        Intent open = new Intent(this, DvrActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(record == null ? "Preparing recording" : "Recording live TV")
            .setContentText(record == null ? AppVariant.name()
                : record.channelName + " · " + record.title)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (record != null) {
            // A per-recording data URI keeps the stop PendingIntents of different recordings
            // apart, since intents that differ only in extras would match and FLAG_UPDATE_CURRENT
            // would replace them.
            Intent stop = command(this, STOP, record.id)
                .setData(new Uri.Builder().scheme("weltalix-recording")
                    .authority("stop").appendPath(record.id).build());
            builder.addAction(android.R.drawable.ic_media_pause, "Stop recording",
                PendingIntent.getService(this, 0, stop,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Handles only queued recordings. If the end has passed, the recording is missed. If a Job
     * already runs and is past its end or stopping, the ID waits in pending and that Job is
     * cancelled to free the recorder sooner. If the Job is still live, the new recording is
     * missed.
     */
    private void accept(String id) {
        DvrStore.Recording record = store.recording(id);
        if (record == null || !"queued".equals(record.status)) return;
        long now = System.currentTimeMillis();
        if (record.end <= now) {
            store.finish(id, "missed", "", 0,
                "This recording had already ended when the device became available.");
            return;
        }
        if (job != null) {
            if (job.record.end <= now || job.stopRequested) {
                if (!pending.contains(id)) pending.add(id);
                job.capture.cancel();
            } else store.finish(id, "missed", "", 0,
                "Another recording was using the recorder on this device.");
            return;
        }
        synchronized (owned) {
            // The claim and the owned entry change together under the lock, so recover cannot
            // close the recording between them.
            if (!store.claim(id)) return;
            owned.add(id);
        }
        Job started = new Job(record);
        job = started;
        try {
            started.lock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeltaLix:recording");
            // Without reference counting, re-arming on a clock change does not stack holds, and
            // one release frees the lock.
            started.lock.setReferenceCounted(false);
            armDeadline(started);
            startForeground(NOTIFICATION, notice(record));
            DvrLiveStream.begin(this, record.playlistId, record.channelId);
            started.preview = true;
            worker.execute(() -> record(started));
        } catch (RuntimeException error) {
            store.finish(id, "failed", "", 0, "The device could not start the recording service.");
            finished(started);
        }
    }

    /**
     * The wake lock lasts one minute past the end so saving can finish. Example: with 30 minutes
     * left, the lock is held for 31 minutes and the deadline fires at 30. With no time left,
     * capture is cancelled at once.
     */
    private void armDeadline(Job job) {
        main.removeCallbacks(job.deadline);
        long remaining = job.record.end - System.currentTimeMillis();
        if (remaining <= 0) job.deadline.run();
        else {
            job.lock.acquire(remaining + 60_000);
            main.postDelayed(job.deadline, remaining);
        }
    }

    /**
     * Returns either "direct:" plus a portal media URL, or the playlist's stream base with the
     * encoded channel ID. record picks the capture method by that prefix.
     */
    String channelBase(DvrStore.Recording record) throws IOException {
        PlaylistStore playlists = new PlaylistStore(this);
        JSONObject playlist = playlists.get(record.playlistId);
        if (playlist == null || !playlist.optBoolean("include_tv", true))
            throw new IOException("This playlist was removed or Live TV was turned off.");
        LivePlaylists.Source source = new LivePlaylists.Source(playlist, "");
        if (source.secret(this).isEmpty())
            throw new IOException("The playlist login is unavailable. Open the playlist and sign in again.");
        if (Portal.other(source)) {
            try { return "direct:" + Portal.media(this, source, "live", record.channelId); }
            catch (Exception error) {
                throw new IOException("The playlist could not open this channel for recording.");
            }
        }
        return source.streamBase() + android.net.Uri.encode(record.channelId);
    }

    private void record(Job job) {
        DvrStore.Recording record = job.record;
        Uri target = null;
        String error = "";
        try {
            // The stream source is resolved before the file is created, so a bad playlist leaves
            // no file and target stays null.
            String base = channelBase(record);
            target = DvrFiles.create(this, record.title, record.start);
            // The URI is stored before any bytes are written, so recover can find a partial file
            // after a crash.
            store.setOutput(record.id, target.toString());
            // Only the file stream is closed here; the tee stream is left to DvrLiveStream.
            try (OutputStream file = DvrFiles.open(this, target)) {
                OutputStream output = DvrLiveStream.tee(record.playlistId,
                    record.channelId, file, true);
                if (base.startsWith("direct:"))
                    job.capture.record(base.substring("direct:".length()), output);
                else job.capture.recordChannel(base, output);
            } catch (DvrCapture.Failure failure) {
                // A capture failure keeps its own message instead of the general save message
                // below.
                throw failure;
            } catch (IOException | RuntimeException write) {
                throw new IOException("The recording could not be saved completely. Check the drive and its free space.");
            }
        } catch (IOException caught) {
            error = caught.getMessage();
        } catch (RuntimeException caught) {
            error = "The device could not finish the recording.";
        } finally {
            // Checks run in order, and the first message set wins. Example: bytes above 0, no
            // stop, no deadline and 5 s still scheduled gives partial "broadcast ended". First
            // media more than 60 s after start gives partial "started late". 0 bytes always gives
            // failed.
            long bytes = job.capture.bytesWritten();
            if (job.interrupted && error.isEmpty())
                error = "The recording service was interrupted.";
            if (bytes == 0 && error.isEmpty())
                error = "The recording ended before any video arrived.";
            if (error.isEmpty() && !job.stopRequested && !job.reachedEnd
                && record.end - System.currentTimeMillis() > 2_000)
                error = "The broadcast ended before the scheduled stop time.";
            if (error.isEmpty() && job.capture.firstMediaAt() - record.start > 60_000)
                error = "Recording started late. The beginning of the scheduled programme is missing.";
            String status = bytes == 0 ? "failed" : error.isEmpty() ? "saved" : "partial";
            String uri = target == null || bytes <= 0 ? "" : target.toString();
            try {
                // An empty file is removed. finish sits in try so finished is still posted if the
                // store throws.
                if (target != null && bytes == 0) DvrFiles.delete(this, target.toString());
                store.finish(record.id, status, uri, bytes, error);
            } finally { main.post(() -> finished(job)); }
        }
    }

    private void releasePreview(Job job) {
        if (job.preview) {
            job.preview = false;
            DvrLiveStream.end(job.record.playlistId, job.record.channelId);
        }
    }

    /**
     * The identity check leaves a newer Job alone. The loop continues because accept can reject an
     * ID without starting a Job, for example as missed.
     */
    private void finished(Job job) {
        main.removeCallbacks(job.deadline);
        synchronized (owned) { owned.remove(job.record.id); }
        if (job.lock != null && job.lock.isHeld()) job.lock.release();
        releasePreview(job);
        if (this.job == job) this.job = null;
        if (!destroyed) {
            while (this.job == null && !pending.isEmpty()) accept(pending.remove(0));
            if (this.job == null) stopIdle();
        }
    }

    private void stopIdle() {
        // true also removes the recording notification.
        stopForeground(true);
        stopSelfResult(lastStartId);
    }

    private final BroadcastReceiver clockChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (job != null && !job.reachedEnd && !job.stopRequested) armDeadline(job);
        }
    };

    @Override
    public void onDestroy() {
        // Prevents finished, posted later by the worker, from starting pending recordings on a
        // dead service.
        destroyed = true;
        unregisterReceiver(clockChanged);
        if (job != null) {
            main.removeCallbacks(job.deadline);
            // Set before cancel so record saves the interrupted message. shutdown lets the running
            // record task complete its finally block.
            job.interrupted = true;
            job.capture.cancel();
            releasePreview(job);
        }
        worker.shutdown();
        super.onDestroy();
    }
}
