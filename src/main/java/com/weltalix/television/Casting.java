/*
 * Sends the title playing on the phone to a TV, over either a Google Cast session or a DLNA device
 * through DlnaClient, and hands playback back to the phone when the user stops casting or a load
 * fails. One shared instance holds the connection: select and attach keep at most one of session
 * or target set, and transfer carries the item, a generation number and whether the TV has
 * confirmed playback. load starts a send stamped with a generation. Cast status callbacks, DLNA
 * replies and a timeout then call confirmed or failed, and these drop results from older
 * generations. open builds a panel dialog that lists discovered TVs, polls DLNA status every two
 * seconds and mirrors the state through updateUi and rebuildDevices.
 */
package com.weltalix.television;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Casting {
    /**
     * Records who asked to play what: the activity, its phone player, the item with its start
     * position, and the callback that resumes on the phone. usable compares a Source by identity
     * with the current source, so a Source replaced by a newer route call is never resumed.
     */
    static final class Source {
        final Activity owner;
        final ExoPlayer player;
        final CastItem item;
        final Local local;

        Source(Activity owner, ExoPlayer player, CastItem item, Local local) {
            this.owner = owner;
            this.player = player;
            this.item = item;
            this.local = local;
        }
    }

    /**
     * Resumes playback on the phone at a position in milliseconds, the same unit ExoPlayer and the
     * Cast client report.
     */
    interface Local { void play(long position); }

    /**
     * Created lazily by get from the application context, so it outlives single activities; detach
     * drops references to an activity that is going away.
     */
    static Casting instance;

    final Handler ui = new Handler(Looper.getMainLooper());
    final Context app;
    /**
     * Background executor handed to CastContext.getSharedInstance for its start-up work.
     */
    final ExecutorService init = Executors.newSingleThreadExecutor();
    /**
     * Either injected through the constructor or created bound to the ui handler.
     */
    final DlnaClient dlna;
    CastContext context;
    MediaRouter router;
    MediaRouteSelector selector;
    /**
     * The active Cast session. It is null while a DLNA target is in use, because attach clears
     * target and select(Device) disconnects first.
     */
    CastSession session;
    DlnaClient.Device target;
    /**
     * disconnect expects reset to leave the generation one higher than before, and stale callbacks
     * compare against this generation.
     */
    final CastTransfer transfer = new CastTransfer();
    /**
     * DLNA devices from the current scan, keyed by id so a repeated report replaces the earlier
     * entry; insertion order is kept for the stable preferred-first sort.
     */
    final Map<String, DlnaClient.Device> devices = new LinkedHashMap<>();
    Activity panelOwner;
    Source source;
    /**
     * Source waiting for the TV to confirm; confirmed stops its player and failed may resume it.
     */
    Source loadingSource;
    boolean fallbackOnFailure;
    /**
     * Generation of the load still waiting for confirmation, or -1 when none is pending; the
     * 45-second timeout in load fails only while this still matches.
     */
    long loadingToken = -1;
    boolean initializing;
    boolean scanning;
    boolean polling;
    boolean paused;
    boolean dragging;
    /**
     * Lets an already connected or resumed Cast session be adopted without a user choice; select
     * and disconnect turn it off so an old session is not picked up again.
     */
    boolean allowRestore = true;
    /**
     * Last known TV position and duration in milliseconds. Cast values are read fresh, while DLNA
     * relies on the panel poll.
     */
    long remotePosition;
    long remoteDuration;
    String googleMessage = "";
    /**
     * Device id of the Cast route the user picked, or empty. Session events from any other device
     * are ignored or ended.
     */
    String expectedCastId = "";

    final SessionManagerListener<CastSession> sessionListener =
            new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarting(CastSession session) { }

        // Only the session for the device the user picked is adopted, with autoplay. Any other
        // session that became current is ended so it cannot replace the chosen connection.
        @Override public void onSessionStarted(CastSession session, String sessionId) {
            if (!expectedCastId.isEmpty()
                    && expectedCastId.equals(session.getCastDevice().getDeviceId())) {
                attach(session, true);
            } else if (context != null && context.getSessionManager()
                    .getCurrentCastSession() == session) {
                context.getSessionManager().endCurrentSession(true);
            }
        }

        // Failures for devices other than the expected one are ignored. For the expected one, the
        // pending state is cleared so choosing the TV again retries.
        @Override public void onSessionStartFailed(CastSession session, int error) {
            if (session.getCastDevice() == null
                    || !expectedCastId.equals(session.getCastDevice().getDeviceId())) return;
            Casting.this.session = null;
            expectedCastId = "";
            transfer.state = "Could not connect to Google Cast. Select the TV to retry.";
            updateUi();
        }

        @Override public void onSessionEnding(CastSession session) { }

        // The Source and position are captured before reset clears them. If a load was still
        // waiting and fallback was requested, the phone resumes at the item's position, or at the
        // last remote position when no item was set.
        @Override public void onSessionEnded(CastSession session, int error) {
            if (Casting.this.session != session) return;
            Source local = loadingSource;
            boolean recover = loadingToken >= 0 && fallbackOnFailure;
            long position = transfer.item == null
                    ? remotePosition : transfer.item.position;
            Casting.this.session = null;
            loadingToken = -1;
            loadingSource = null;
            expectedCastId = "";
            transfer.reset();
            if (recover && usable(local)) local.local.play(position);
            updateUi();
        }

        @Override public void onSessionResuming(CastSession session, String sessionId) { }

        // Adopted when it is already the current session, matches the picked device, or restoring
        // is allowed and no DLNA TV is in use. autoplay is false, so whatever the receiver already
        // plays is mirrored instead of reloaded.
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
            if (Casting.this.session == session
                    || expectedCastId.equals(session.getCastDevice().getDeviceId())
                    || allowRestore && target == null) attach(session, false);
        }

        // Only the current session matters; the user has to pick the TV again.
        @Override public void onSessionResumeFailed(CastSession session, int error) {
            if (Casting.this.session != session) return;
            Casting.this.session = null;
            expectedCastId = "";
            transfer.state = "Could not reconnect. Select the TV again.";
            updateUi();
        }

        // The session is kept, and the status only reports that the TV is reconnecting.
        @Override public void onSessionSuspended(CastSession session, int reason) {
            if (Casting.this.session != session) return;
            transfer.state = "TV disconnected. Reconnecting…";
            updateUi();
        }
    };

    final RemoteMediaClient.Callback media = new RemoteMediaClient.Callback() {
        // While a load is pending, it counts as confirmed once the receiver's content id equals
        // the sent URL and the receiver is playing; an idle-with-error state fails it. After
        // confirmation, an error fails the current generation and a finished state hands off to
        // the player's end-of-episode handling.
        @Override public void onStatusUpdated() {
            if (session == null || session.getRemoteMediaClient() == null) return;
            RemoteMediaClient client = session.getRemoteMediaClient();
            MediaInfo remote = client.getMediaInfo();
            // Captured before confirmed or failed run, because both reset loadingToken.
            long expected = loadingToken;
            if (expected >= 0 && transfer.item != null && remote != null
                    && transfer.item.url.equals(remote.getContentId())) {
                if (client.isPlaying()) {
                    loadingToken = -1;
                    confirmed(expected);
                } else if (client.getMediaStatus() != null
                        && client.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
                    failed(expected);
                }
            }
            // Kept from the receiver's state so the pause button label matches the TV.
            paused = client.isPaused();
            if (transfer.confirmed && client.getMediaStatus() != null
                    && client.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
                failed(transfer.generation);
                return;
            }
            if (transfer.confirmed && client.isPaused()) transfer.state = "Paused on TV";
            else if (transfer.confirmed && client.isPlaying()) transfer.state = "Playing on TV";
            if (transfer.confirmed && client.getMediaStatus() != null
                    && client.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                finishedEpisode();
            }
            updateUi();
        }
    };

    /**
     * Any route change redraws the list; rebuildDevices does nothing while the panel is closed.
     */
    final MediaRouter.Callback routes = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            rebuildDevices();
        }

        @Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            rebuildDevices();
        }

        @Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            rebuildDevices();
        }
    };

    /**
     * Runs every 2000 ms while the panel is open and stops rescheduling once dialog is null;
     * clearPanel also removes it. For DLNA, polling allows one status request at a time, and a
     * reply is dropped if the generation or target changed or the request failed.
     */
    final Runnable panelTick = new Runnable() {
        @Override public void run() {
            if (dialog == null) return;
            updateUi();
            if (target != null && transfer.confirmed && !polling) {
                polling = true;
                DlnaClient.Device device = target;
                long generation = transfer.generation;
                dlna.status(device, (ok, playback, duration, mediaPaused) -> {
                    polling = false;
                    if (generation != transfer.generation || device != target || !ok) return;
                    // The end is detected from the previous poll's values, because remotePosition
                    // is updated afterwards. Example: duration 1,800,000 ms and last position
                    // 1,796,000 ms; 1,796,000 ≥ 1,795,000, so with transport STOPPED
                    // finishedEpisode runs.
                    if ("STOPPED".equals(dlna.lastTransportState)
                            && remoteDuration > 0 && remotePosition >= remoteDuration - 5000) {
                        finishedEpisode();
                    }
                    remotePosition = playback;
                    remoteDuration = duration;
                    // A stopped transport is shown as paused, so the button offers Play.
                    paused = mediaPaused || "STOPPED".equals(dlna.lastTransportState);
                    transfer.state = paused ? "Paused on TV" : "Playing on TV";
                    updateUi();
                });
            }
            ui.postDelayed(this, 2000);
        }
    };

    TextView status;
    LinearLayout list;
    SeekBar seek;
    SeekBar volume;
    Button pauseButton;
    TextView title;
    TextView scanText;
    AlertDialog dialog;

    Casting(Context app) { this(app, null); }

    Casting(Context app, DlnaClient dlna) {
        this.app = app;
        this.dlna = dlna == null ? new DlnaClient(app, ui) : dlna;
    }

    /**
     * Every entry point goes through here, so all activities share one connection state.
     */
    static Casting get(Activity activity) {
        if (instance == null) instance = new Casting(activity.getApplicationContext());
        return instance;
    }

    /**
     * Starts Cast set-up early, adds the rail entry, replaces its icon placeholder with CastIcon
     * and moves the button to the first position in its parent. This depends on rail.entry
     * creating a view tagged "navigation:Cast to TV" that contains a child tagged
     * "navigation:icon".
     */
    static void entry(NavigationRail rail) {
        get((Activity) rail.getContext()).initialize();
        rail.entry("", "Cast to TV", () -> show((Activity) rail.getContext()));
        View button = rail.findViewWithTag("navigation:Cast to TV");
        android.widget.TextView placeholder = (android.widget.TextView)
                button.findViewWithTag("navigation:icon");
        placeholder.setDuplicateParentStateEnabled(true);
        placeholder.setBackground(new CastIcon());
        ViewGroup parent = (ViewGroup) button.getParent();
        parent.removeView(button);
        parent.addView(button, 0);
    }

    static void prepare(Activity activity) { get(activity).initialize(); }

    /**
     * Returns true when the TV now handles this title and the caller should not play it on the
     * phone, and false when the phone should play it. It always replaces source. A title that is
     * not a network stream disconnects any TV. If the same URL is already confirmed on the TV,
     * only the phone player is stopped. Otherwise a load starts that falls back to the phone on
     * failure.
     */
    static boolean route(Activity activity, ExoPlayer player, String url, String title,
            boolean live, long position, Local local) {
        Casting manager = get(activity);
        manager.source = new Source(activity, player,
                new CastItem(url, title, live, position), local);
        if (!manager.source.item.network()) {
            if (manager.connected()) manager.disconnect(false);
            manager.transfer.state =
                    "Downloaded files play on this phone. Choose an online title to cast.";
            manager.updateUi();
            return false;
        }
        if (!manager.connected()) return false;
        if (manager.transfer.confirmed && manager.transfer.item != null
                && manager.transfer.item.url.equals(url)) {
            player.stop();
            manager.updateUi();
            return true;
        }
        manager.load(manager.source.item, manager.source, true);
        return true;
    }

    static void show(Activity activity) { get(activity).open(activity); }

    /**
     * Call when an activity is going away. It closes a panel that activity owns and drops its
     * Source references so the shared instance no longer holds it.
     */
    static void detach(Activity activity) {
        if (instance == null) return;
        if (instance.panelOwner == activity && instance.dialog != null) instance.closePanel();
        if (instance.source != null && instance.source.owner == activity) instance.source = null;
        if (instance.loadingSource != null && instance.loadingSource.owner == activity) {
            instance.loadingSource = null;
        }
    }

    /**
     * Also true while a Cast connection to a picked device is still pending.
     */
    static boolean selected() {
        return instance != null && (instance.connected()
                || !instance.expectedCastId.isEmpty());
    }

    /**
     * True only when this activity's current title is the exact URL confirmed on the TV.
     */
    static boolean remote(Activity activity) {
        return instance != null && instance.source != null
                && instance.source.owner == activity && instance.connected()
                && instance.transfer.confirmed && instance.transfer.item != null
                && instance.source.item.url.equals(instance.transfer.item.url);
    }

    static long position(Activity activity, long fallback) {
        if (!remote(activity)) return fallback;
        return instance.position();
    }

    /**
     * Reads the Cast stream duration directly; for DLNA it returns the value from the last poll.
     */
    static long duration(Activity activity, long fallback) {
        if (!remote(activity)) return fallback;
        return instance.session != null && instance.session.getRemoteMediaClient() != null
                ? instance.session.getRemoteMediaClient().getStreamDuration()
                : instance.remoteDuration;
    }

    /**
     * Refreshes the cached value from the Cast client's approximate position; a DLNA target only
     * updates it through polls, load and seek replies.
     */
    long position() {
        if (session != null && session.getRemoteMediaClient() != null) {
            remotePosition = session.getRemoteMediaClient().getApproximateStreamPosition();
        }
        return remotePosition;
    }

    /**
     * A DLNA target counts as connected as soon as it is chosen, a Cast session only once it
     * reports connected.
     */
    boolean connected() {
        return target != null || session != null && session.isConnected();
    }

    /**
     * Converts dp to pixels by rounding. Example: 44 dp at density 2.625 is 115.5, which rounds to
     * 116 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Identity with the current source makes a Source replaced by a later route call, or cleared
     * by detach, unusable, together with one whose activity is finishing or destroyed.
     */
    boolean usable(Source requested) {
        return requested != null && source == requested && !requested.owner.isFinishing()
                && !requested.owner.isDestroyed() && requested.player != null;
    }

    /**
     * Safe to call repeatedly: it returns once a context exists or set-up is running. Without Play
     * services only DLNA is offered. On success it builds the selector for the default receiver,
     * registers the session listener, adopts a connected session if restoring is allowed, starts
     * discovery if the panel is open and redraws.
     */
    void initialize() {
        if (context != null || initializing) return;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app)
                != ConnectionResult.SUCCESS) {
            googleMessage = "Google Cast needs Google Play services. DLNA discovery is still available.";
            updateUi();
            return;
        }
        initializing = true;
        try {
            CastContext.getSharedInstance(app, init).addOnSuccessListener(loaded -> {
                initializing = false;
                context = loaded;
                router = MediaRouter.getInstance(app);
                selector = new MediaRouteSelector.Builder().addControlCategory(
                        CastMediaControlIntent.categoryForCast(
                                CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build();
                loaded.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
                CastSession current = loaded.getSessionManager().getCurrentCastSession();
                if (current != null && current.isConnected() && target == null && allowRestore) attach(current, false);
                if (dialog != null) watchRoutes();
                updateUi();
                rebuildDevices();
            }).addOnFailureListener(error -> {
                initializing = false;
                googleMessage = "Google Cast is unavailable right now. DLNA discovery is still available.";
                updateUi();
            });
        } catch (Exception ignored) {
            initializing = false;
            googleMessage = "Google Cast could not start. DLNA discovery is still available.";
            updateUi();
        }
    }

    /**
     * Moves the media callback from the old session to the new one and drops any DLNA target. With
     * autoplay, the current source is sent from its phone position, or from 0 when live. Without
     * it, the receiver's current media is mirrored and confirmed at once, and the phone player
     * stops if it plays the same URL.
     */
    void attach(CastSession newSession, boolean autoplay) {
        if (session != null && session.getRemoteMediaClient() != null) {
            session.getRemoteMediaClient().unregisterCallback(media);
        }
        session = newSession;
        target = null;
        RemoteMediaClient client = newSession.getRemoteMediaClient();
        if (client != null) client.registerCallback(media);
        if (autoplay && source != null) {
            load(source.item.at(source.item.live ? 0 : source.player.getCurrentPosition()),
                    source, false);
        } else if (autoplay) {
            transfer.state = "Connected. Choose a channel, movie or episode.";
            transfer.device = newSession.getCastDevice().getFriendlyName();
        } else if (client != null && client.getMediaInfo() != null) {
            CastItem existing = new CastItem(client.getMediaInfo().getContentId(),
                    client.getMediaInfo().getMetadata() == null
                            ? "WeltaLixMoBile"
                            : client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE),
                    client.getMediaInfo().getStreamType()
                            == MediaInfo.STREAM_TYPE_LIVE,
                    client.getApproximateStreamPosition());
            transfer.begin(newSession.getCastDevice().getFriendlyName(), existing);
            transfer.confirm(transfer.generation);
            if (source != null && existing.url.equals(source.item.url)) source.player.stop();
        }
        updateUi();
    }

    /**
     * Removing first keeps repeated calls from registering the callback twice; REQUEST_DISCOVERY
     * asks for active scanning while the panel is open.
     */
    void watchRoutes() {
        router.removeCallback(routes);
        router.addCallback(selector, routes, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Returns the Cast device's IP address as text, or empty; rebuildDevices uses it to hide DLNA
     * entries for the same TV.
     */
    String host(MediaRouter.RouteInfo route) {
        try {
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            return castDevice == null || castDevice.getInetAddress() == null
                    ? "" : castDevice.getInetAddress().getHostAddress();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * If the picked device is the one already connected, only the current source is loaded, when
     * it is not already confirmed there. Otherwise the current connection is torn down, the device
     * id is recorded as expected and the route is selected; the session listener finishes the
     * connection. After 30 s with no session and an unchanged generation, the status reports a
     * failed connection.
     */
    void select(MediaRouter.RouteInfo route) {
        CastDevice device = CastDevice.getFromBundle(route.getExtras());
        if (device == null) {
            transfer.state = "This TV is no longer available. Search again.";
            updateUi();
            return;
        }
        if (session != null && session.isConnected()
                && session.getCastDevice().getDeviceId().equals(device.getDeviceId())) {
            if (source != null && (!transfer.confirmed || transfer.item == null
                    || !transfer.item.url.equals(source.item.url))) {
                load(source.item.at(source.item.live ? 0 : source.player.getCurrentPosition()),
                        source, false);
            } else updateUi();
            return;
        }
        // The Cast branch clears state without ending the session; allowRestore is off so a
        // resumed old session is not adopted.
        if (target != null) disconnect(false);
        else {
            allowRestore = false;
            dlna.cancelLoad();
            loadingToken = -1;
            loadingSource = null;
            transfer.reset();
            if (session != null && session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().unregisterCallback(media);
            }
            session = null;
        }
        // Set before route.select so the session callbacks can recognise this device.
        expectedCastId = device.getDeviceId();
        castHost = host(route);
        transfer.device = route.getName();
        transfer.state = "Connecting to TV…";
        remember("cast:" + route.getId());
        try {
            route.select();
        } catch (Exception ignored) {
            expectedCastId = "";
            transfer.state = "This TV is unavailable. Search again.";
        }
        updateUi();
        // Captured after the reset; any later begin or reset changes the generation and silences
        // this timeout.
        long generation = transfer.generation;
        ui.postDelayed(() -> {
            if (generation == transfer.generation && session == null) {
                transfer.state = "Could not connect. Check the TV and Wi-Fi, then try again.";
                updateUi();
            }
        }, 30000);
    }

    /**
     * Replaces any connection with this DLNA device and remembers it as preferred. The current
     * source is loaded at once without phone fallback.
     */
    void select(DlnaClient.Device device) {
        disconnect(false);
        target = device;
        remember("dlna:" + device.id);
        if (source != null) {
            load(source.item.at(source.item.live ? 0 : source.player.getCurrentPosition()),
                    source, false);
        } else {
            transfer.device = device.name;
            transfer.state = "TV selected. Choose a channel, movie or episode.";
            updateUi();
        }
    }

    /**
     * The "cast:" or "dlna:" prefix matches the keys rebuildDevices uses to list this device
     * first.
     */
    void remember(String id) {
        app.getSharedPreferences("casting", Activity.MODE_PRIVATE)
                .edit().putString("preferred_device", id).apply();
    }

    /**
     * Host of the last picked Cast route, cleared by disconnect; used to offer the same TV over
     * DLNA after a failure.
     */
    String castHost = "";

    /**
     * Starts a new generation and sends the item over DLNA or Cast; every reply checks that
     * generation, so results from a replaced load are dropped. resumeLocallyOnFailure decides
     * whether failed resumes the phone. A 45-second timeout fails the load if it is still
     * unconfirmed.
     */
    void load(CastItem item, Source owner, boolean resumeLocallyOnFailure) {
        if (!item.network()) {
            transfer.state =
                    "Downloaded files cannot be cast in this version. Choose an online title.";
            if (resumeLocallyOnFailure && usable(owner)) owner.local.play(item.position);
            updateUi();
            return;
        }
        String deviceName = target != null ? target.name
                : session != null ? session.getCastDevice().getFriendlyName() : "TV";
        long generation = transfer.begin(deviceName, item);
        loadingSource = owner;
        fallbackOnFailure = resumeLocallyOnFailure;
        loadingToken = generation;
        // Seeded with the start position so the seek bar and the phone fallback have a value
        // before the TV reports.
        remotePosition = item.position;
        remoteDuration = 0;
        if (app.getSharedPreferences("casting", Activity.MODE_PRIVATE)
                .getBoolean("pause_before_cast", false) && usable(owner)) {
            // Accounts limited to one stream need the phone to release it before the TV loads.
            // If the TV fails, playback falls back to the phone.
            fallbackOnFailure = true;
            owner.player.stop();
        }
        if (target != null) {
            DlnaClient.Device device = target;
            dlna.load(device, item, (ok, position, duration, paused) -> {
                // Also dropped when the user switched to another DLNA device meanwhile.
                if (generation != transfer.generation || target != device) return;
                remotePosition = position;
                if (ok) confirmed(generation); else failed(generation);
            });
        } else if (session != null && session.getRemoteMediaClient() != null) {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, item.title);
            // The URL becomes the content id. Live items use the live stream type, and loading
            // autoplays from item.position in milliseconds.
            MediaInfo info = new MediaInfo.Builder(item.url).setContentType(item.mime)
                    .setStreamType(item.live ? MediaInfo.STREAM_TYPE_LIVE
                            : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata).build();
            try {
                session.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                        .setMediaInfo(info).setAutoplay(true).setCurrentTime(item.position)
                        .build()).setResultCallback(result -> {
                    if (generation != transfer.generation) return;
                    if (!result.getStatus().isSuccess()) failed(generation);
                    else {
                        // The load result can arrive before the first receiver status,
                        // so check the current status and ask for a fresh one.
                        media.onStatusUpdated();
                        if (session != null && session.getRemoteMediaClient() != null) {
                            session.getRemoteMediaClient().requestStatus();
                        }
                    }
                });
            } catch (Exception ignored) {
                failed(generation);
            }
        } else {
            // With neither a DLNA target nor a Cast client the load fails at once, which may
            // resume the phone.
            failed(generation);
        }
        ui.postDelayed(() -> {
            if (generation == transfer.generation && loadingToken == generation) {
                failed(generation);
            }
        }, 45000);
        updateUi();
    }

    /**
     * transfer.confirm returns false for a stale generation. The phone player is stopped only now,
     * after the TV confirms, so the phone keeps playing while connecting unless pause_before_cast
     * stopped it earlier. The owning activity is then told to record history.
     */
    void confirmed(long generation) {
        if (!transfer.confirm(generation)) return;
        loadingToken = -1;
        paused = false;
        if (usable(loadingSource)) {
            loadingSource.player.stop();
            if (loadingSource.owner instanceof GuideActivity) {
                ((GuideActivity) loadingSource.owner).queueLiveHistory();
            }
            if (loadingSource.owner instanceof PlayerActivity) {
                ((PlayerActivity) loadingSource.owner).historyReady = true;
            }
        }
        loadingSource = null;
        updateUi();
    }

    /**
     * transfer.fail returns false for a stale generation. It stops the media on the TV and, if
     * fallback was requested, resumes the phone at the transferred item's position. The device
     * list is redrawn so a DLNA alternative can appear.
     */
    void failed(long generation) {
        if (!transfer.fail(generation)) return;
        loadingToken = -1;
        Source local = loadingSource;
        loadingSource = null;
        if (target != null) dlna.command(target, "Stop", "", (ok, position, duration, paused) -> {});
        else if (session != null && session.getRemoteMediaClient() != null) {
            session.getRemoteMediaClient().stop();
        }
        if (fallbackOnFailure && usable(local)) {
            CastItem item = transfer.item == null ? local.item : transfer.item;
            local.local.play(item.position);
        }
        rebuildDevices();
        updateUi();
    }

    /**
     * The position is read before session is cleared, because position() depends on it. With a
     * DLNA TV, the phone resumes only after the TV confirms Stop, so both do not play at once;
     * otherwise it resumes at once. Live items resume at 0.
     */
    void disconnect(boolean resumeLocal) {
        Source local = source;
        long position = position();
        // Expected value after transfer.reset; the Stop reply acts only if nothing has started
        // since.
        long generation = transfer.generation + 1;
        DlnaClient.Device oldTarget = target;
        CastSession oldSession = session;
        allowRestore = false;
        dlna.cancelLoad();
        target = null;
        session = null;
        loadingToken = -1;
        loadingSource = null;
        transfer.reset();
        paused = false;
        castHost = "";
        expectedCastId = "";
        if (oldSession != null) {
            if (oldSession.getRemoteMediaClient() != null) {
                oldSession.getRemoteMediaClient().unregisterCallback(media);
            }
            if (context != null) context.getSessionManager().endCurrentSession(true);
        }
        if (oldTarget != null) dlna.command(oldTarget, "Stop", "", (ok, pos, duration, paused) -> {
            if (!resumeLocal || generation != transfer.generation || !usable(local)) return;
            if (ok) local.local.play(local.item.live ? 0 : position);
            else {
                transfer.state = "TV did not confirm Stop. Try again before playing on the phone.";
                updateUi();
            }
        });
        else {
            if (resumeLocal && usable(local)) {
                local.local.play(local.item.live ? 0 : position);
            }
        }
        updateUi();
    }

    /**
     * Skips a player that already ended, so Cast and DLNA reports of the same finish run
     * finishEpisode only once.
     */
    void finishedEpisode() {
        // Let the player activity run its own end-of-episode handling.
        if (source == null || !(source.owner instanceof PlayerActivity)) return;
        PlayerActivity player = (PlayerActivity) source.owner;
        if (player.ended || player.isFinishing() || player.isDestroyed()) return;
        player.finishEpisode();
    }

    /**
     * For DLNA, the cached paused flag picks Pause or Play, with Speed 1 sent as the Play
     * argument; the flag changes only when the TV accepts the command. For Cast, the choice
     * follows the receiver's own state and the status callback updates paused.
     */
    void toggle() {
        if (!transfer.confirmed || !connected()) return;
        if (target != null) {
            DlnaClient.Device device = target;
            long generation = transfer.generation;
            boolean requestedPause = !paused;
            dlna.command(device, requestedPause ? "Pause" : "Play",
                    requestedPause ? "" : "<Speed>1</Speed>",
                    (ok, position, duration, mediaPaused) -> {
                if (generation == transfer.generation) {
                    if (ok) paused = requestedPause;
                    else transfer.state = "This TV could not change playback. Try its remote.";
                    updateUi();
                }
            });
        } else if (session != null && session.getRemoteMediaClient() != null) {
            if (session.getRemoteMediaClient().isPaused()) session.getRemoteMediaClient().play();
            else session.getRemoteMediaClient().pause();
        }
    }

    /**
     * Ignored for live items or before confirmation. For DLNA, the target is sent as REL_TIME
     * formatted by DlnaClient.clock, and remotePosition is set only when the TV accepts it.
     */
    void seek(long position) {
        if (transfer.item == null || transfer.item.live || !transfer.confirmed
                || !connected()) return;
        if (target != null) {
            long generation = transfer.generation;
            dlna.command(target, "Seek", "<Unit>REL_TIME</Unit><Target>"
                    + DlnaClient.clock(position) + "</Target>", (ok, ignored, duration, paused) -> {
                if (generation == transfer.generation) {
                    if (ok) remotePosition = position;
                    else {
                        transfer.state = "Seeking is not supported by this TV or stream.";
                    }
                    updateUi();
                }
            });
        } else if (session != null && session.getRemoteMediaClient() != null) {
            session.getRemoteMediaClient().seek(new MediaSeekOptions.Builder()
                    .setPosition(position).build());
        }
    }

    /**
     * Adds a white text line with 8 dp side and 4 dp vertical padding to parent.
     */
    TextView text(Activity activity, LinearLayout parent, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4));
        parent.addView(view);
        return view;
    }

    /**
     * The "cast:" + label tag makes the button findable by tag; -2 is WRAP_CONTENT width, with a
     * 44 dp height.
     */
    Button action(Activity activity, LinearLayout parent, String label,
            Runnable click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTag("cast:" + label);
        parent.addView(button,
                new LinearLayout.LayoutParams(-2, dp(activity, 44)));
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Acts only for the dialog that is current, so a late dismiss of an older dialog does not tear
     * down a newer panel. It stops the DLNA scan, route discovery and the poll.
     */
    void clearPanel(AlertDialog closing) {
        if (dialog != closing) return;
        dlna.stopScan();
        if (router != null) router.removeCallback(routes);
        ui.removeCallbacks(panelTick);
        dialog = null;
        panelOwner = null;
        status = null;
        list = null;
        scanning = false;
    }

    /**
     * Clearing first means the dismiss listener then finds dialog != closing and returns.
     */
    void closePanel() {
        AlertDialog closing = dialog;
        if (closing == null) return;
        clearPanel(closing);
        closing.dismiss();
    }

    /**
     * Keeps one panel: reopening from the same activity does nothing, and another activity's panel
     * is closed first. The view fields set here are what updateUi and rebuildDevices write to.
     */
    void open(Activity activity) {
        if (dialog != null) {
            if (panelOwner == activity) return;
            closePanel();
        }
        panelOwner = activity;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(MobileColors.tone(0xff12294b));
        scroll.addView(root);
        status = text(activity, root, "", 14);
        status.setTag("cast:status");
        title = text(activity, root, "", 12);
        text(activity, root, "Connect your phone and TV to the same Wi-Fi. Choose a compatible TV below.", 12);
        scanText = text(activity, root, "Searching for TVs…", 12);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setTag("cast:devices");
        root.addView(list);
        action(activity, root, "Search again", this::scan);
        LinearLayout buttons = new LinearLayout(activity);
        root.addView(buttons);
        pauseButton = action(activity, buttons, "Pause / Play", this::toggle);
        action(activity, buttons, "Stop casting", () -> disconnect(false));
        action(activity, buttons, "Play on phone", () -> disconnect(true));
        seek = new SeekBar(activity);
        seek.setMax(1000);
        seek.setContentDescription("TV playback position");
        root.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { }
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // The 0–1000 bar scales to the duration. Example: progress 250 with a 3,600,000 ms
                // duration seeks to 900,000 ms.
                seek(remoteDuration * bar.getProgress() / 1000);
            }
        });
        text(activity, root, "TV volume", 12);
        volume = new SeekBar(activity);
        volume.setMax(100);
        // Starts at 30 without reading the TV's volume.
        volume.setProgress(30);
        volume.setContentDescription("TV volume");
        root.addView(volume);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // DLNA takes the 0–100 value as is, while Cast takes 0.0–1.0, so 30 becomes 0.3.
                if (target != null) dlna.volume(target, bar.getProgress(), (ok, ignored, duration, paused) -> {
                    if (!ok) {
                        transfer.state = "TV volume is unavailable. Use the TV remote.";
                        updateUi();
                    }
                });
                else if (session != null) {
                    try { session.setVolume(bar.getProgress() / 100d); } catch (Exception ignored) { }
                }
            }
        });
        CheckBox pauseLocal = new CheckBox(activity);
        pauseLocal.setText("Pause phone while connecting (one-stream accounts)");
        pauseLocal.setTextSize(12);
        pauseLocal.setTextColor(Color.WHITE);
        // Stores the choice that load reads to stop the phone before the TV loads.
        pauseLocal.setChecked(app.getSharedPreferences("casting", Activity.MODE_PRIVATE)
                .getBoolean("pause_before_cast", false));
        pauseLocal.setOnCheckedChangeListener((button, checked) ->
                app.getSharedPreferences("casting", Activity.MODE_PRIVATE)
                        .edit().putBoolean("pause_before_cast", checked).apply());
        root.addView(pauseLocal);
        text(activity, root, "Google Cast and compatible DLNA video receivers. Fire TV and Roku need separate support. Some stream formats cannot play on every TV.", 11);
        TextView dialogTitle = new TextView(activity);
        dialogTitle.setText("Cast to TV");
        dialogTitle.setTextSize(18);
        dialogTitle.setTextColor(Color.WHITE);
        dialogTitle.setPadding(dp(activity, 16), dp(activity, 6), dp(activity, 16), dp(activity, 6));
        dialogTitle.setBackgroundColor(MobileColors.tone(0xff12294b));
        AlertDialog candidate = new BrandTypography.DialogBuilder(activity)
                .setCustomTitle(dialogTitle)
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create();
        dialog = candidate;
        // Bound to this dialog instance so clearPanel can ignore dismissals of replaced dialogs.
        candidate.setOnDismissListener(closed -> clearPanel(candidate));
        dialog.show();
        // Width is min(680, screenWidthDp − 24) dp and height max(180, screenHeightDp − 24) dp.
        // Example: a 411 dp wide screen gives 387 dp.
        dialog.getWindow().setLayout(
                dp(activity, Math.min(680, activity.getResources().getConfiguration()
                        .screenWidthDp - 24)),
                dp(activity, Math.max(180, activity.getResources().getConfiguration()
                        .screenHeightDp - 24)));
        BrandTypography.watch(dialog.getWindow().getDecorView());
        // Notification permission is requested only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1755);
        }
        // Runs after the views exist, since each of these writes into the panel.
        initialize();
        scan();
        ui.post(panelTick);
        updateUi();
    }

    /**
     * Clears the DLNA list and restarts Cast discovery when set up. Devices are added as they
     * answer, and done marks the scan finished.
     */
    void scan() {
        scanning = true;
        devices.clear();
        if (context != null) watchRoutes();
        rebuildDevices();
        dlna.scan(new DlnaClient.Found() {
            @Override public void device(DlnaClient.Device device) {
                devices.put(device.id, device);
                rebuildDevices();
            }

            @Override public void done() {
                scanning = false;
                rebuildDevices();
            }
        });
    }

    /**
     * Lists Cast routes that are enabled, not the default route, match the selector and report
     * video output, then DLNA devices whose host is not already shown as a Cast TV.
     * Boolean.compare puts false before true, so the remembered device, whose "not preferred" key
     * is false, comes first. panelOwner is set whenever dialog is, so the buttons have an
     * activity.
     */
    void rebuildDevices() {
        if (dialog == null || list == null) return;
        list.removeAllViews();
        java.util.Set<String> googleHosts = new java.util.HashSet<>();
        java.util.List<MediaRouter.RouteInfo> googleRoutes = new java.util.ArrayList<>();
        if (router != null && selector != null) {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.isEnabled() && !route.isDefault() && route.matchesSelector(selector)) {
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    if (device != null && device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
                        googleRoutes.add(route);
                    }
                }
            }
        }
        SharedPreferences prefs = app.getSharedPreferences("casting", Activity.MODE_PRIVATE);
        String preferred = prefs.getString("preferred_device", "");
        // The remembered device is listed first.
        java.util.Collections.sort(googleRoutes, (a, b) -> Boolean.compare(
                !("cast:" + a.getId()).equals(preferred),
                !("cast:" + b.getId()).equals(preferred)));
        for (MediaRouter.RouteInfo route : googleRoutes) {
            String host = host(route);
            if (!host.isEmpty()) googleHosts.add(host);
            action(panelOwner, list, route.getName() + " · Google Cast", () -> select(route));
        }
        java.util.List<DlnaClient.Device> others = new java.util.ArrayList<>(devices.values());
        java.util.Collections.sort(others, (a, b) -> Boolean.compare(
                !("dlna:" + a.id).equals(preferred),
                !("dlna:" + b.id).equals(preferred)));
        for (DlnaClient.Device device : others) {
            if (!googleHosts.contains(device.host)) {
                action(panelOwner, list, device.name + " · DLNA", () -> select(device));
            }
        }
        // After a Cast failure, a DLNA device on the same host as the failed Cast TV is offered as
        // another way to reach it.
        if (transfer.state.startsWith("Could not") && !castHost.isEmpty()) {
            for (DlnaClient.Device device : others) {
                if (device.host.equals(castHost)) {
                    // The Google Cast TV that failed also answers over DLNA; offer that instead.
                    action(panelOwner, list, "Try " + device.name + " using DLNA",
                            () -> select(device));
                }
            }
        }
        // The no-TV note appears only when no button was added.
        scanText.setText((scanning ? "Searching for TVs…" : "Search complete.")
                + (list.getChildCount() == 0
                ? " No compatible TV found. Check Wi-Fi and the TV's casting settings." : "")
                + (googleMessage.isEmpty() ? "" : "\n" + googleMessage));
    }

    /**
     * Does nothing without a panel. The title falls back to the phone's source item. Progress is
     * position × 1000 / duration, capped at 1000. Example: 900,000 of 3,600,000 ms gives 250. DLNA
     * volume is enabled only when the device lists a render control.
     */
    void updateUi() {
        if (dialog == null || status == null) return;
        status.setText(transfer.state + (transfer.device.isEmpty() ? "" : " · " + transfer.device));
        CastItem current = transfer.item != null ? transfer.item
                : source == null ? null : source.item;
        title.setText(current == null ? "Choose a channel, movie or episode to send to your TV." : current.title);
        pauseButton.setEnabled(transfer.confirmed);
        pauseButton.setText(paused ? "Play on TV" : "Pause TV");
        if (session != null && session.getRemoteMediaClient() != null)
            remoteDuration = session.getRemoteMediaClient().getStreamDuration();
        seek.setVisibility(current == null || current.live ? View.GONE : View.VISIBLE);
        seek.setEnabled(transfer.confirmed && remoteDuration > 0);
        if (!dragging) seek.setProgress(remoteDuration <= 0 ? 0
                : (int) Math.min(1000, position() * 1000 / remoteDuration));
        volume.setEnabled(connected() && (target == null || !target.renderControl.isEmpty()));
    }
}
