package com.weltalix.television;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Pins every Activity to sensor landscape and repeats the display mode check as Activities move
 * through their lifecycle.
 */
public final class DisplayApplication extends Application implements Application.ActivityLifecycleCallbacks {
    @Override public void onCreate() {
        super.onCreate();
        // Diagnostics are installed first, so the mark and the remaining startup steps come after
        // it.
        ExitDiagnostics.install(this);
        ExitDiagnostics.mark(this, "Starting app");
        AppVariant.enforceMode(this);
        AppUpdates.schedule(this);
        DownloadStore.recover(this);
        registerActivityLifecycleCallbacks(this);
    }

    /** Releases retained catalogue data when memory runs low or the app is in the background. */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // RUNNING_MODERATE and UI_HIDDEN keep the catalogue. RUNNING_LOW, RUNNING_CRITICAL and
        // every level from BACKGROUND up, such as COMPLETE, clear it.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            StartupCatalogue.clearRetained();
        }
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        StartupCatalogue.clearRetained();
    }

    private void apply(Activity activity) {
        // Repeat the preference check for every Activity, not only at startup.
        AppVariant.enforceMode(this);
        // Finishing or destroyed Activities are skipped, and the orientation is only written when
        // it differs.
        if (!activity.isFinishing() && !activity.isDestroyed()
                && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    @Override public void onActivityCreated(Activity activity, Bundle state) {
        apply(activity);
        // Watch the decor view so the brand typography reaches every widget of the screen.
        BrandTypography.watch(activity.getWindow().getDecorView());
    }
    /**
     * apply runs on create, start and resume, so the orientation and mode are reasserted each
     * time.
     */
    @Override public void onActivityStarted(Activity activity) { apply(activity); }
    @Override public void onActivityResumed(Activity activity) {
        // Resume sets the foreground flag and pause clears it, so the flag follows the resumed
        // Activity.
        ExitDiagnostics.foreground(true);
        apply(activity);
    }
    @Override public void onActivityPaused(Activity activity) { ExitDiagnostics.foreground(false); }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
