/*
 * Checks that launching the app's own package starts IntroActivity under DisplayApplication, that
 * the intro shows a VideoView, and that the saved display mode setting matches AppVariant.mode().
 */
package com.weltalix.television;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The manifest's launcher entry opens the intro, which plays the bundled clip fullscreen. */
    @Test
    public void launcherOpensIntroClip() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DisplayApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        // The first child of android.R.id.content is the screen's own root view; the clip's
        // VideoView must be that root's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof VideoView);
        // After setup, the weltalix_settings preferences must already hold the variant's display
        // mode under display_mode; null means it was never written.
        assertEquals(AppVariant.mode(), app
                .getSharedPreferences("weltalix_settings", Context.MODE_PRIVATE).getString("display_mode", null));
    }
}
