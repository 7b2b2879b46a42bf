/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.analytics), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.analytics;

/** Names one player to the components it uses, such as its load control. */
public final class PlayerId {
    public static final PlayerId UNSET = new PlayerId("");

    public final String name;

    public PlayerId(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
