package com.weltalix.television;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each screen opened through the app's own intents on a playlist imported from an M3U file. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    HttpServer server;

    @Before public void playlist() throws Exception {
        server = Playlists.serve();
        Playlists.add(server, "Home");
    }

    @After public void stop() { server.stop(0); }

    static void settle(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The next screen that from starts, waiting for work in the background to start it. */
    static Intent started(android.app.Activity from) throws Exception {
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the screen that from just started, once it shows name (or after waiting). */
    static String shownText(Class<? extends android.app.Activity> type, android.app.Activity from, String name)
            throws Exception {
        android.app.Activity screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        settle(() -> texts(screen.getWindow().getDecorView()).contains(name));
        return texts(screen.getWindow().getDecorView());
    }

    /** The combined guide as the main screen opens it, once it lists the given number of channels. */
    static GuideActivity guide(int channels) throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("combined", true)
                .putExtra("load_playlists", true).putExtra("account", LivePlaylists.ACCOUNT)).setup().get();
        settle(() -> guide.filtered.size() == channels);
        return guide;
    }

    /** Tuning a channel in the guide opens the player on the address the M3U gives it. */
    @Test public void guideTunesChannelInPlayer() throws Exception {
        GuideActivity guide = guide(2);
        org.json.JSONObject channel = guide.filtered.get(0);
        guide.tuneChannel(channel);
        Intent next = started(guide);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("url");
        assertTrue(url, Playlists.m3u(server).contains(channel.optString("name") + "\n" + url + "\n"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        settle(() -> player.player != null && player.player.getCurrentMediaItem() != null);
        assertEquals(url, player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** The main screen's live entry opens the guide, which lists the playlist's channels. */
    @Test public void mainScreenOpensGuideWithChannels() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start_fullscreen", false)
                        .putExtra("open_live_categories", true)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        settle(() -> guide.filtered.size() >= 2);
        assertEquals(2, guide.filtered.size());
        assertTrue(guide.findChannel(LivePlaylists.channelKey(guide.filtered.get(0))) != null);
    }

    /** Search from the main menu finds a channel of the playlist by part of its name. */
    @Test public void searchFindsChannelByName() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.choose("Search");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TvSearchActivity.class.getName(), next.getComponent().getClassName());
        TvSearchActivity search = Robolectric.buildActivity(TvSearchActivity.class, next).setup().get();
        search.submit("sport");
        settle(() -> !search.inFlight);
        TvSearch.Batch channels = search.shelves[2].active;
        assertNotNull(channels);
        assertEquals(1, channels.hits.size());
        assertEquals("Sport Two", channels.hits.get(0).name);
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Recording a channel now captures its stream until the end, and Recordings lists it saved. */
    @Test public void recordingNowSavesChannelListedInRecordings() throws Exception {
        org.json.JSONObject channel = guide(2).filtered.get(0);
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        String id = DvrScheduler.recordNow(app, new DvrStore.Rule(null, channel.optString("_playlist_id"),
                channel.optString("stream_id"), channel.optString("name"), "Evening News", now, now + 2_000, "once", 0L));
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(DvrRecordingService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(DvrRecordingService.class, command).create().startCommand(0, 1);
        DvrStore store = new DvrStore(app);
        settle(() -> !DvrActivity.running(store.recording(id)));
        DvrStore.Recording done = store.recording(id);
        assertEquals(done.message, "saved", done.status);
        assertTrue(DvrFiles.size(app, done.uri) > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.choose("Recordings");
        assertTrue(shownText(DvrActivity.class, main, "Evening News").contains("Saved"));
    }

    /** The guide fetches the playlist's XMLTV and shows each channel's programme, by id or name. */
    @Test public void guideShowsProgrammesFromPlaylistGuide() throws Exception {
        GuideActivity guide = guide(2);
        long now = System.currentTimeMillis();
        settle(() -> guide.programsFor(guide.filtered.get(1), now).size() == 1);
        for (org.json.JSONObject channel : guide.filtered) {
            List<GuideStore.Program> programmes = guide.programsFor(channel, now);
            assertEquals(channel.optString("name"), 1, programmes.size());
            assertEquals(channel.optString("name").startsWith("News") ? "Morning Show" : "Cup Final",
                    programmes.get(0).title);
        }
    }

    /** The first text view showing exactly text, or, when part is set, containing it. */
    static View labelled(View view, String text, boolean... part) {
        if (view instanceof TextView && (part.length > 0 ? ((TextView) view).getText().toString().contains(text)
                : text.contentEquals(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), text, part);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens entry (Movies or Series) from the main menu, its all-titles list and the one title there. */
    static MainActivity titleDetails(String entry, String all, String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.choose(entry);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiVodActivity.class.getName(), next.getComponent().getClassName());
        MultiVodActivity titles = Robolectric.buildActivity(MultiVodActivity.class, next).setup().get();
        labelled(titles.getWindow().getDecorView(), all).performClick();
        settle(() -> titles.visible.size() == 1);
        assertEquals(name, titles.visible.get(0).optString("name"));
        titles.grid.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(titles).getNextStartedActivity()).setup().get();
    }

    /** Opens Movies from the main menu and the playlist's film in its details screen. */
    static MainActivity filmDetails() throws Exception {
        MainActivity details = titleDetails("Movies", "All movies", "Big Film");
        settle(() -> labelled(details.getWindow().getDecorView(), "Play") != null);
        return details;
    }

    /** Plays the second episode that a show's details list; returns the player's intent. */
    static Intent playSecondEpisode(MainActivity details) throws Exception {
        settle(() -> labelled(details.getWindow().getDecorView(), "Episode 2", true) != null);
        labelled(details.getWindow().getDecorView(), "Episode 2", true).performClick();
        return started(details);
    }

    /** A film chosen under Movies plays from the address the playlist gives it. */
    @Test public void moviePlaysFromDetails() throws Exception {
        MainActivity details = filmDetails();
        labelled(details.getWindow().getDecorView(), "Play").performClick();
        Intent next = started(details);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Playlists.m3u(server).contains("Big Film\n" + next.getStringExtra("url") + "\n"));
    }

    /** A film downloaded from its details is saved whole and Downloads lists it. */
    @Test public void movieDownloadsAndDownloadsListsIt() throws Exception {
        MainActivity details = filmDetails();
        labelled(details.getWindow().getDecorView(), "Download").performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = RuntimeEnvironment.getApplication();
        settle(() -> DownloadStore.list(app).optJSONObject(0) != null
                && DownloadStore.list(app).optJSONObject(0).optString("state").matches("ready|failed"));
        org.json.JSONObject entry = DownloadStore.list(app).getJSONObject(0);
        assertEquals(entry.optString("message"), "ready", entry.optString("state"));
        assertEquals(188 * 64, DownloadStore.file(app, entry).length());
        details.choose("Downloads");
        assertTrue(shownText(DownloadsActivity.class, details, "Big Film").contains("Big Film"));
    }

    /** After a crash the launcher opens the recovery screen, which goes on to the main screen. */
    @Test public void crashLeadsToRecoveryThenMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the app's uncaught-exception handler records (it is installed once per process).
        ExitDiagnostics.record(app, Thread.currentThread(), new IllegalStateException("Stopped"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(RecoveryActivity.class.getName(), next.getComponent().getClassName());
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class, next).setup().get();
        labelled(recovery.getWindow().getDecorView(), "Continue to Live TV").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(recovery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!ExitDiagnostics.pending(app));
    }

    /** A show under Series lists its episodes, and the chosen episode plays from its own address. */
    @Test public void seriesEpisodePlaysFromEpisodeList() throws Exception {
        Intent next = playSecondEpisode(titleDetails("Series", "All shows", "Harbour"));
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url"), next.getStringExtra("url").endsWith("/series/h2.mp4"));
    }

    /** Starting into live TV, as the intro does, plays the playlist's first channel at once. */
    @Test public void fullScreenStartPlaysStartupChannel() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("start_fullscreen", true)).setup().get();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent next = started(guide);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Playlists.m3u(server).contains("News One\n" + next.getStringExtra("url") + "\n"));
    }

    static void pick(SettingsDrawer settings, String title) {
        for (int i = 0; i < settings.rows.size(); i++)
            if (settings.rows.get(i).title.equals(title)) { settings.list.performItemClick(null, i, i); return; }
        throw new AssertionError("No setting " + title);
    }

    /** Settings, EPG: updating reports each playlist's guide; clearing removes the listings. */
    @Test public void settingsUpdateAndClearGuide() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.choose("Settings");
        SettingsDrawer settings = main.settings;
        pick(settings, "EPG");
        pick(settings, "Update EPG");
        settle(() -> !settings.busy);
        Application app = RuntimeEnvironment.getApplication();
        LivePlaylists.Source home = LivePlaylists.sources(app).get(0);
        assertTrue(settings.rows.get(settings.rows.size() - 1).detail.endsWith("Updated"));
        java.io.File listings = app.getDatabasePath("guide_" + LivePlaylists.digest(home.scope) + ".db");
        assertTrue(listings.isFile());
        pick(settings, "Clear EPG");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        settle(() -> !settings.busy);
        assertTrue(!listings.exists());
    }

    /** A channel added to Favorites from its menu is what the guide's Favorites category lists. */
    @Test public void favoriteChannelListedUnderFavorites() throws Exception {
        GuideActivity guide = guide(2);
        org.json.JSONObject sport = guide.filtered.get(1);
        labelled(guide.grid, sport.optString("name"), true).performLongClick();
        org.robolectric.shadows.ShadowAlertDialog menu = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(0);
        guide.categoryButton.performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(guide.categoryIds.indexOf("@favorites"));
        assertEquals(1, guide.filtered.size());
        assertEquals(sport.optString("name"), guide.filtered.get(0).optString("name"));
    }

    /** The guide's channel panel lists the channels with their programme, and a pick plays it. */
    @Test public void channelPanelListsAndTunes() throws Exception {
        GuideActivity guide = guide(2);
        guide.preview.performClick();
        LiveOverlay panel = guide.liveOverlay;
        assertEquals(2, panel.channelItems.size());
        panel.channels.performItemClick(null, 1, 1);
        Intent next = started(guide);
        assertTrue(Playlists.m3u(server).contains(panel.channelItems.get(1).optString("name") + "\n" + next.getStringExtra("url")));
        assertEquals(null, guide.liveOverlay);
    }

    /** A channel played is what the guide's Recently watched category lists next time. */
    @Test public void playedChannelListedAsRecentlyWatched() throws Exception {
        GuideActivity guide = guide(2);
        org.json.JSONObject sport = guide.filtered.get(1);
        guide.tuneChannel(sport);
        Intent next = started(guide);
        Robolectric.buildActivity(PlayerActivity.class, next).setup();
        Application app = RuntimeEnvironment.getApplication();
        settle(() -> LiveRecents.list(app).length() > 0);
        GuideActivity again = guide(2);
        again.categoryButton.performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(again.categoryIds.indexOf("@history"));
        assertEquals(1, again.filtered.size());
        assertEquals(sport.optString("name"), again.filtered.get(0).optString("name"));
    }
}
