/*
 * Shows a plain recovery page with a message and four full-width buttons. The buttons open exit
 * diagnostics, open a settings drawer, continue to MainActivity in fullscreen after acknowledging
 * the exit record, or close the activity.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A lightweight screen shown after the app stopped unexpectedly. It does not
 * construct player, encoder or EPG surfaces.
 */
public class RecoveryActivity extends Activity {
    /**
     * Holds the last opened drawer so onDestroy can dismiss its panel.
     */
    SettingsDrawer settings;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The padding values are raw pixels, not dp.
        ScrollView page = new ScrollView(this); LinearLayout root = new LinearLayout(this); root.setPadding(28,20,28,20); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(MobileColors.tone(0xff12294b)); page.addView(root); setContentView(page);
        TextView message = new TextView(this); message.setText("The app stopped unexpectedly\n\nError details are saved on this device. You can check Settings before starting playback again."); message.setTextColor(Color.WHITE); message.setTextSize(20); root.addView(message);
        button(root, "Last app exit / diagnostics", () -> ExitDiagnostics.show(this));
        // Each press creates a new drawer with an empty callback and replaces the stored
        // reference.
        button(root, "Settings", () -> { settings = new SettingsDrawer(this, () -> {}); settings.show(); });
        // The exit record is acknowledged before MainActivity starts, and finish removes this page
        // from the back stack.
        button(root, "Continue to Live TV", () -> { ExitDiagnostics.acknowledge(this); startActivity(new Intent(this, MainActivity.class).putExtra("start_fullscreen", true)); finish(); });
        button(root, "Close app", this::finish);
    }
    void button(LinearLayout root, String label, Runnable action) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(16); b.setOnClickListener(v -> action.run()); root.addView(b, new LinearLayout.LayoutParams(-1,-2)); }
    /**
     * Dismisses the drawer's panel before the activity goes away. The null check covers the case
     * where Settings was never pressed.
     */
    @Override protected void onDestroy() { if (settings != null) settings.panel.dismiss(); super.onDestroy(); }
}
