/*
 * Reads playback preferences and builds ExoPlayer instances configured from them. Reads repair
 * values stored with the wrong type by parsing them and writing back a correctly typed value. The
 * buffer duration comes from preferences and the byte budget from the device's memory. Both feed
 * the load control, while surround and passthrough flags shape track selection and the audio sink.
 * The builder is returned unbuilt so callers can add more before building.
 */
package com.weltalix.television;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/** Playback settings and ExoPlayer construction. */
final class PlaybackOptions {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("weltalix_settings", Context.MODE_PRIVATE);
    }
    /** Reads the buffer duration; a value stored with the wrong type is parsed,
     * clamped and written back once. The result is always clamped. */
    static int bufferMs(Context c) {
        // The default is 50000 ms. A stored value that cannot be parsed also leaves 50000.
        SharedPreferences p = prefs(c); int ms = 50000;
        try { ms = p.getInt("play_buffer_ms", ms); }
        catch (ClassCastException typeDrift) {
            // A value stored as another type, such as the string "200000", is parsed from its
            // text, clamped to 120000 and saved as an int so later reads succeed directly.
            try { ms = Integer.parseInt(String.valueOf(p.getAll().get("play_buffer_ms")).trim()); }
            catch (NumberFormatException notNumeric) { }
            ms = Math.max(15000, Math.min(120000, ms));
            p.edit().putInt("play_buffer_ms", ms).apply();
        }
        // Correctly typed values are clamped too, but not rewritten. The 15000 floor keeps the
        // maximum buffer at least the load control's 15000 ms minimum.
        return Math.max(15000, Math.min(120000, ms));
    }
    static boolean flag(Context c, String key, boolean fallback) {
        SharedPreferences p = prefs(c);
        try { return p.getBoolean(key, fallback); }
        catch (ClassCastException typeDrift) {
            String value = String.valueOf(p.getAll().get(key)).trim();
            boolean inferred = "true".equalsIgnoreCase(value) || "1".equals(value);
            boolean negative = "false".equalsIgnoreCase(value) || "0".equals(value);
            // "true"/"1" give true and "false"/"0" give false. Anything else keeps the fallback,
            // e.g. "yes" with fallback true stays true. The repaired boolean is saved.
            boolean fixed = inferred || (!negative && fallback);
            p.edit().putBoolean(key, fixed).apply(); return fixed;
        }
    }
    static boolean external(Context c) { return flag(c, "play_external", false); }
    /** Tunneling is always disabled. */
    static boolean tunneling(Context c) { return false; }
    /** Summary of the settings that are built into the player. */
    static String fingerprint(Context c) {
        // With defaults this yields "50000:false:true:false". Any change in these settings changes
        // the string.
        return bufferMs(c) + ":" + flag(c, "play_surround", false) + ":" +
                flag(c, "play_passthrough", true) + ":" + tunneling(c);
    }
    static ExoPlayer.Builder builder(Context c) { return builder(c, false); }
    static ExoPlayer.Builder liveBuilder(Context c) { return builder(c, true); }

    /** Buffer byte budget, tiered by the device's memory class. */
    static int bufferBytes(Context c) {
        ActivityManager activities = (ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        // The usable budget is the smaller of the VM heap limit and the reported memory class,
        // when that class is positive.
        int memoryMb = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
        if (activities != null && activities.getMemoryClass() > 0) {
            memoryMb = Math.min(memoryMb, activities.getMemoryClass());
        }
        boolean constrained = activities != null && activities.isLowRamDevice()
                || memoryMb <= 128;
        // Low-RAM devices or at most 128 MB get 8 MB; at most 256 MB gets 16 MB; otherwise 32 MB.
        // For example, a 192 MB class gives 16 MB, or 16777216 bytes.
        int mb = constrained ? 8 : memoryMb <= 256 ? 16 : 32;
        return mb * 1024 * 1024;
    }

    /** Live playback uses TvLiveLoadControl; everything else the fixed control. */
    static DefaultLoadControl loadControl(Context c, boolean live) {
        // Live playback passes the same clamped duration and byte budget to TvLiveLoadControl.
        return live ? new TvLiveLoadControl(bufferMs(c), bufferBytes(c))
                : fixed(c, false);
    }

    static DefaultLoadControl fixed(Context c, boolean live) {
        int buffer = bufferMs(c);
        // The arguments are minimum buffer, maximum buffer, buffer needed to start, and buffer
        // needed after a rebuffer. The live variant starts sooner, at 750 and 2500 ms instead of
        // 2500 and 5000 ms.
        return new DefaultLoadControl.Builder().setBufferDurationsMs(
                15000,
                buffer,
                live ? 750 : 2500,
                live ? 2500 : 5000
        ).setTargetBufferBytes(bufferBytes(c))
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();
    }

    private static ExoPlayer.Builder builder(Context c, boolean live) {
        DefaultTrackSelector selector = new DefaultTrackSelector(c);
        selector.setParameters(selector.buildUponParameters()
                .setMaxAudioChannelCount(flag(c, "play_surround", false) ?
                        Integer.MAX_VALUE : 2)
                .setTunnelingEnabled(tunneling(c)));
        DefaultRenderersFactory factory = new DefaultRenderersFactory(c) {
            @Override
            protected AudioSink buildAudioSink(
                    Context context, boolean floatOut,
                    boolean playbackParams) {
                DefaultAudioSink.Builder sink = new DefaultAudioSink.Builder(context);
                // With passthrough off, the sink is given default capabilities instead of what the
                // device reports, so compressed audio is decoded rather than passed through.
                if (!flag(context, "play_passthrough", true)) {
                    sink.setAudioCapabilities(
                            AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES);
                }
                return sink.build();
            }
        };
        // If a decoder fails to initialise, the next matching decoder is tried.
        factory.setEnableDecoderFallback(true);
        return new ExoPlayer.Builder(c)
                .setTrackSelector(selector)
                .setRenderersFactory(factory)
                .setLoadControl(loadControl(c, live));
    }
}
