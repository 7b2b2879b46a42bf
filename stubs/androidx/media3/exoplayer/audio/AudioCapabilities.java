/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.audio), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.TreeSet;

/** Audio encodings an output accepts and its largest channel count. */
public final class AudioCapabilities {
    /** Plain 16-bit PCM in stereo, which every output takes. */
    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES =
            new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);

    private final int[] encodings;
    private final int maxChannelCount;

    public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        encodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
        Arrays.sort(encodings);
        this.maxChannelCount = maxChannelCount;
    }

    /**
     * What the connected HDMI outputs report, or DEFAULT_AUDIO_CAPABILITIES when none reports
     * anything beyond the default.
     */
    public static AudioCapabilities getCapabilities(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return DEFAULT_AUDIO_CAPABILITIES;
        TreeSet<Integer> found = new TreeSet<>();
        found.add(AudioFormat.ENCODING_PCM_16BIT);
        int channels = 2;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type != AudioDeviceInfo.TYPE_HDMI && type != AudioDeviceInfo.TYPE_HDMI_ARC
                    && type != AudioDeviceInfo.TYPE_HDMI_EARC) continue;
            for (int encoding : device.getEncodings()) found.add(encoding);
            for (int count : device.getChannelCounts()) channels = Math.max(channels, count);
        }
        if (found.size() == 1 && channels == 2) return DEFAULT_AUDIO_CAPABILITIES;
        int[] list = new int[found.size()];
        int i = 0;
        for (int encoding : found) list[i++] = encoding;
        return new AudioCapabilities(list, channels);
    }

    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(encodings, encoding) >= 0;
    }

    public int getMaxChannelCount() { return maxChannelCount; }

    @Override public boolean equals(Object other) {
        return other instanceof AudioCapabilities
                && Arrays.equals(encodings, ((AudioCapabilities) other).encodings)
                && maxChannelCount == ((AudioCapabilities) other).maxChannelCount;
    }

    @Override public int hashCode() { return maxChannelCount + 31 * Arrays.hashCode(encodings); }
}
