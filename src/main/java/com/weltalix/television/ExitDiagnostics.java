/*
 * Records why the app last stopped and turns that record into a readable report. Uncaught Java
 * exceptions are written to a private JSON file on the crashing thread, and a background observer
 * samples the main thread's stack into a second file when the UI stops answering. The report
 * combines both files and, on API 30 and later, the system's own last exit record. failureTime,
 * pending and acknowledge use the same sources to decide whether a failure is newer than the last
 * one the user dismissed. install must run first, and foreground tells the observer when stall
 * checks apply.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExitDiagnostics {

    /**
     * Stage label that is copied into each crash and stall record. It is volatile because the
     * crash handler and observer threads read it.
     */
    static volatile String phase = "Starting app";
    static boolean installed;
    /**
     * Single daemon thread that builds reports off the main thread, so queued jobs run one at a
     * time and never keep the process alive.
     */
    static final ExecutorService reports = Executors.newSingleThreadExecutor(job -> {
        Thread result = new Thread(job, "Exit report");
        result.setDaemon(true);
        return result;
    });
    /**
     * Shared by the observer thread and the main thread. heartbeat is the last uptime at which the
     * main looper ran a posted task, and sampled stops a single stall from being recorded more
     * than once.
     */
    static volatile long heartbeat; static volatile boolean foreground, sampled;
    /**
     * Resetting heartbeat and sampled here means time spent in the background is not later counted
     * as a stall.
     */
    static void foreground(boolean active) { foreground = active; heartbeat = SystemClock.uptimeMillis(); sampled = false; }

    /**
     * Every second, the observer posts a task that refreshes heartbeat once the main looper runs
     * it. If the main thread is blocked, heartbeat goes stale. For example, with the main thread
     * stuck from t=0, the tick near t=4s finds a gap of at least 4,000 ms and saves one stack
     * sample.
     */
    static void watch(Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        heartbeat = SystemClock.uptimeMillis();
        ScheduledExecutorService observer = Executors.newSingleThreadScheduledExecutor(job -> {
            Thread thread = new Thread(job, "UI freeze observer");
            thread.setDaemon(true);
            return thread;
        });
        // Keeps at most one heartbeat task waiting on the main queue, so a blocked looper does not
        // collect one new task per second.
        java.util.concurrent.atomic.AtomicBoolean queued = new java.util.concurrent.atomic.AtomicBoolean();
        observer.scheduleWithFixedDelay(() -> {
            if (!foreground) return;
            // The debugger check stops breakpoints from being recorded as UI stalls.
            if (SystemClock.uptimeMillis() - heartbeat >= 4_000 && !sampled && !Debug.isDebuggerConnected()) {
                sampled = true;
                recordStall(context, Looper.getMainLooper().getThread());
            }
            if (queued.compareAndSet(false, true)) main.post(() -> {
                heartbeat = SystemClock.uptimeMillis();
                sampled = false;
                queued.set(false);
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Takes at most 32 frames of the given thread's current stack. AtomicFile replaces the
     * previous sample only when finishWrite succeeds, and failWrite discards a partial write.
     * Every error is swallowed so that sampling never disturbs the observer.
     */
    static void recordStall(Context context, Thread mainThread) {
        try {
            JSONObject stall = new JSONObject().put("time", System.currentTimeMillis())
                    .put("version", "1.4.103").put("phase", phase);
            JSONArray stack = new JSONArray();
            int count = 0;
            for (StackTraceElement frame : mainThread.getStackTrace()) {
                if (count++ >= 32) break;
                stack.put(frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber());
            }
            stall.put("frames", stack);
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "last_ui_stall.json"));
            FileOutputStream output = file.startWrite();
            try { output.write(stall.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
            catch (Exception ignored) { file.failWrite(output); }
        } catch (Throwable ignored) {}
    }

    static void appendStall(Context context, StringBuilder text) {
        try (InputStream input = context.openFileInput("last_ui_stall.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // Reading stops once 32,000 bytes are buffered, so a large file adds at most one more
            // 2,048-byte chunk. A missing or unparsable file throws into the catch and adds
            // nothing to the text.
            byte[] temp = new byte[2048]; int read;
            while ((read = input.read(temp)) != -1 && buffer.size() < 32_000) buffer.write(temp, 0, read);
            JSONObject stall = new JSONObject(buffer.toString("UTF-8"));
            text.append("\nLast UI delay sample: ").append(new Date(stall.optLong("time")))
                    .append("\nVersion: ").append(stall.optString("version"))
                    .append("\nStage: ").append(stall.optString("phase")).append("\n");
            JSONArray stack = stall.optJSONArray("frames");
            if (stack != null) for (int i = 0; i < stack.length(); i++) text.append(stack.optString(i)).append('\n');
        } catch (Exception ignored) {}
    }

    /**
     * The installed flag, checked under the class lock, keeps repeated calls from wrapping the
     * handler again or starting a second observer.
     */
    static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        final Context app = context.getApplicationContext();
        // The earlier handler is called after the record is written, so the platform's usual crash
        // handling still takes place.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            record(app, thread, error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
        watch(app);
    }

    /**
     * The stage is kept both in memory and in preferences. apply() writes the preferences
     * asynchronously.
     */
    static void mark(Context context, String value) {
        phase = value;
        context.getSharedPreferences("exit_diagnostics", Context.MODE_PRIVATE).edit()
                .putString("phase", value).putString("version", "1.4.103").apply();
    }

    static void record(Context context, Thread thread, Throwable error) {
        // Written synchronously on the crashing thread.
        try {
            // heap_used is the allocated heap minus its free part, measured at the moment of the
            // crash.
            JSONObject crash = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("version", "1.4.103")
                    .put("phase", phase)
                    .put("thread", thread.getName())
                    .put("type", error.getClass().getName())
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("api", Build.VERSION.SDK_INT)
                    .put("heap_max", Runtime.getRuntime().maxMemory())
                    .put("heap_used", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            JSONArray stack = new JSONArray();
            Throwable current = error;
            // Follows at most 3 throwables along the cause chain. Each one adds its class name and
            // then up to 16 of its frames to the same flat array.
            for (int cause = 0; current != null && cause < 3; cause++, current = current.getCause()) {
                stack.put(current.getClass().getName());
                int line = 0;
                for (StackTraceElement frame : current.getStackTrace()) {
                    if (line++ >= 16) break;
                    stack.put(frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber());
                }
            }
            crash.put("frames", stack);
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "last_app_exit.json"));
            FileOutputStream output = file.startWrite();
            try { output.write(crash.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
            catch (Exception ignored) { file.failWrite(output); }
        } catch (Throwable ignored) {}
    }

    /**
     * Crash fields are read with opt getters, so missing keys show as empty text or 0 instead of
     * failing. Heap values are divided by 1,048,576 to give MB, so 268,435,456 bytes shows as 256.
     */
    static String report(Context context) {
        StringBuilder text = new StringBuilder();
        text.append("App ").append("1.4.103").append(" • Android API ").append(Build.VERSION.SDK_INT)
                .append("\n").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        boolean found = false;
        try (InputStream input = context.openFileInput("last_app_exit.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] temp = new byte[2048]; int read;
            while ((read = input.read(temp)) != -1 && buffer.size() < 32_000) buffer.write(temp, 0, read);
            JSONObject crash = new JSONObject(buffer.toString("UTF-8"));
            text.append("\nLast recorded crash: ").append(new Date(crash.optLong("time")))
                    .append("\nVersion: ").append(crash.optString("version"))
                    .append("\nStage: ").append(crash.optString("phase"))
                    .append("\nError: ").append(crash.optString("type"))
                    .append("\nHeap: ").append(crash.optLong("heap_used") / 1_048_576L)
                    .append(" / ").append(crash.optLong("heap_max") / 1_048_576L).append(" MB\n");
            JSONArray stack = crash.optJSONArray("frames");
            if (stack != null) for (int i = 0; i < stack.length(); i++) text.append(stack.optString(i)).append('\n');
            found = true;
        } catch (Exception ignored) {}
        if (!found) text.append("\nNo Java crash has been recorded yet.\n");
        appendStall(context, text);
        // ApplicationExitInfo is only available from API 30.
        if (Build.VERSION.SDK_INT >= 30) systemExit(context, text);
        return text.toString();
    }

    static void systemExit(Context context, StringBuilder text) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Null package and pid 0 ask for this app's own exits, and a limit of 1 returns only
            // the most recent one.
            List<ApplicationExitInfo> list = manager.getHistoricalProcessExitReasons(null, 0, 1);
            if (list.isEmpty()) return;
            ApplicationExitInfo info = list.get(0);
            text.append("\nLast system exit: ").append(new Date(info.getTimestamp()))
                    .append("\nReason: ").append(reason(info.getReason()))
                    .append("\nPSS: ").append(info.getPss() / 1024L).append(" MB\n")
                    .append("Exit status: ").append(info.getStatus()).append("\n");
            String description = info.getDescription();
            if (description != null && !description.isEmpty()) {
                // The system description is cut to at most 1,000 characters.
                text.append("System details: ").append(description.substring(0, Math.min(1000,description.length()))).append("\n");
            }
            // Only ANR exits carry a thread dump. A failure to read it is noted in the text, and
            // the rest of the report is kept.
            if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                text.append("\nSystem freeze trace:\n");
                try { text.append(FreezeTrace.read(info.getTraceInputStream())); }
                catch (Exception ignored) { text.append("System freeze trace unavailable.\n"); }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Codes without a case here are shown as numbers, such as "System code 10".
     */
    static String reason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "App not responding";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Low memory";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "User or system requested stop";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native crash (component unknown)";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            default: return "System code " + reason;
        }
    }

    /**
     * Returns the newest timestamp among the saved Java crash and the system's last exit, counting
     * that exit only when it was a Java crash, a native crash or an ANR. It returns 0 when neither
     * source is available.
     */
    static long failureTime(Context context) {
        long latest = 0;
        try (InputStream input = context.openFileInput("last_app_exit.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] temp = new byte[2048]; int read;
            while ((read = input.read(temp)) != -1 && buffer.size() < 32_000) buffer.write(temp, 0, read);
            latest = new JSONObject(buffer.toString("UTF-8")).optLong("time");
        } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                java.util.List<ApplicationExitInfo> list = manager.getHistoricalProcessExitReasons(null, 0, 1);
                if (!list.isEmpty()) {
                    ApplicationExitInfo info = list.get(0);
                    if (info.getReason() == ApplicationExitInfo.REASON_CRASH
                            || info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || info.getReason() == ApplicationExitInfo.REASON_ANR) {
                        latest = Math.max(latest, info.getTimestamp());
                    }
                }
            } catch (Exception ignored) {}
        }
        return latest;
    }

    static boolean pending(Context context) {
        // The acknowledged value defaults to 0, so any recorded failure counts as pending until
        // acknowledge runs.
        return failureTime(context) > context.getSharedPreferences("exit_diagnostics", Context.MODE_PRIVATE).getLong("acknowledged", 0);
    }

    /**
     * Stores the later of the current time and the newest failure time, so pending stays false
     * until a failure with a later timestamp appears. commit() writes synchronously before the
     * method returns.
     */
    static void acknowledge(Context context) {
        context.getSharedPreferences("exit_diagnostics", Context.MODE_PRIVATE).edit()
                .putLong("acknowledged", Math.max(System.currentTimeMillis(), failureTime(context))).commit();
    }

    /**
     * The dialog first shows a placeholder and keeps Copy disabled until the worker has set the
     * report, so copying never picks up the placeholder text.
     */
    static void show(final Activity activity) {
        // Never build the crash report on the main thread.
        final java.util.concurrent.atomic.AtomicReference<String> details = new java.util.concurrent.atomic.AtomicReference<>("Reading saved exit details…");
        final android.app.AlertDialog dialog = new BrandTypography.DialogBuilder(activity)
                .setTitle("Last app exit / diagnostics")
                .setMessage(details.get())
                .setPositiveButton("Copy details", (ignored, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("WeltaLix app exit", details.get()));
                    Toast.makeText(activity, "Details copied", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Close", null)
                .show();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        final Context applicationContext = activity.getApplicationContext();
        reports.execute(() -> {
            final String report = report(applicationContext);
            activity.runOnUiThread(() -> {
                // By the time the report is ready, the activity or dialog may be gone. In that
                // case the result is dropped rather than touching a dead window.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                details.set(report);
                dialog.setMessage(report);
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            });
        });
    }
}
