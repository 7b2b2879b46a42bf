/* Small stand-in for the Media3 UI library (androidx.media3.ui), kept under stubs/ and written for
 * this project; a renderer or output device is not rebuilt, so no video is drawn. PlayerView is a
 * FrameLayout holding the player, with its shutter, buffering spinner and controller state kept
 * plainly so the app's code runs under Robolectric. Only what the project calls. */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** A frame that fits video into its bounds by a resize mode; here it keeps the mode only. */
public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) { super(context); }

    public void setResizeMode(int resizeMode) {
        if (resizeMode == this.resizeMode) return;
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public int getResizeMode() { return resizeMode; }
}
