/*
 * Runs the app against a local imitation of a Stalker portal at /portal.php. Before each test the
 * server is started and one portal playlist is added whose secret points at /c/ on the server's
 * port with a MAC and Portal.key(). Every reply is wrapped as {"js":...}; handshake hands out
 * token T1, and any other action without "Bearer T1" in Authorization gets false. The tests check
 * the live channel, its programme and its create_link address, and a series whose seasons and
 * episodes come from get_ordered_list requests. The seasons field is read by the server thread and
 * may be replaced by a test before it asks for anything.
 */
package com.weltalix.television;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Stalker portal on this machine: one news channel, its guide and its stream link. */
@RunWith(RobolectricTestRunner.class)
public class StalkerTest {
    /**
     * Only compared with the url extra of the started intent; each reaches the app with an "ffrt "
     * prefix, so a match shows the prefix was stripped.
     */
    static final String STREAM = "http://127.0.0.1:9/live/news.ts?token=7", EPISODE = "http://127.0.0.1:9/vod/harbour.mp4?episode=";
    HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while a test thread may overwrite it.
     */
    volatile String seasons = "{\"total_items\":1,\"data\":[{\"id\":\"44:1\",\"name\":\"Season 1\",\"series\":[1,2],\"cmd\":\"ffrt http://localhost/s/44\"}]}";

    @Before public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/portal.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The greedy leading .* picks the last action= in the query; with no match replaceAll
            // returns the whole query, which equals no action below and so ends in
            // {"total_items":0}.
            String action = query.replaceAll(".*action=([a-z_]+).*", "$1"), type = query.replaceAll(".*type=([a-z]+).*", "$1");
            // A missing movie_id counts as "0", which selects the list of shows; with an id,
            // season_id=0& selects the seasons and any other query the episodes.
            String movie = query.contains("movie_id=") ? query.replaceAll(".*movie_id=([0-9]+).*", "$1") : "0";
            // Seconds, as the portal sends timestamps; the programme runs from ten minutes ago to
            // thirty minutes ahead, so it covers the moment the test checks.
            long now = System.currentTimeMillis() / 1000;
            String js;
            // JSONObject.put declares the checked JSONException, which the handler lambda cannot
            // throw, so it is wrapped.
            try {
                // Order matters: the vod create_link must be tested before the general one, and
                // the show list before the season and episode lists. For example, a vod
                // create_link with series=2 answers "ffrt " + EPISODE + "2".
                js = action.equals("handshake") ? "{\"token\":\"T1\"}"
                        : !"Bearer T1".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? "false"
                        : action.equals("get_profile") ? "{\"id\":1,\"status\":0}"
                        : action.equals("get_genres") ? "[{\"id\":\"2\",\"title\":\"News\"}]"
                        : action.equals("get_all_channels") ? "{\"data\":[{\"id\":\"9\",\"name\":\"Portal News\","
                                + "\"cmd\":\"ffrt http://localhost/ch/9\",\"tv_genre_id\":\"2\"}]}"
                        : action.equals("create_link") && type.equals("vod") ? new JSONObject().put("cmd", "ffrt " + EPISODE
                                + query.replaceAll(".*series=([0-9]+).*", "$1")).toString()
                        : action.equals("create_link") ? new JSONObject().put("cmd", "ffrt " + STREAM).toString()
                        : action.equals("get_categories") && type.equals("series") ? "[{\"id\":\"5\",\"title\":\"Drama\"}]"
                        : action.equals("get_ordered_list") && type.equals("series") && movie.equals("0")
                                ? "{\"total_items\":1,\"data\":[{\"id\":\"44\",\"name\":\"Harbour\",\"is_series\":1,\"category_id\":\"5\"}]}"
                        : action.equals("get_ordered_list") && type.equals("series") && query.contains("season_id=0&") ? seasons
                        : action.equals("get_ordered_list") && type.equals("series")
                                ? "{\"total_items\":2,\"data\":[{\"id\":\"1\",\"episode_number\":1},{\"id\":\"2\",\"episode_number\":2}]}"
                        : action.equals("get_epg_info") ? "{\"data\":{\"9\":[{\"name\":\"Portal Bulletin\","
                                + "\"start_timestamp\":" + (now - 600) + ",\"stop_timestamp\":" + (now + 1800) + "}]}}"
                        : "{\"total_items\":0}";
            } catch (Exception e) { throw new RuntimeException(e); }
            Playlists.reply(exchange, "{\"js\":" + js + "}");
        });
        server.start();
        JSONObject profile = new JSONObject().put("portal_type", "stalker").put("include_tv", true)
                .put("include_vod", true).put("server", "http://localhost").put("username", "stalker");
        JSONObject secret = new JSONObject().put("key", Portal.key()).put("mac", "00:1A:79:00:00:09")
                .put("url", "http://localhost:" + server.getAddress().getPort() + "/c/");
        Playlists.add(profile, secret, "Portal");
    }

    @After public void stop() { server.stop(0); }

    /** The guide lists the portal's channel with its programme, and tuning plays create_link's address. */
    @Test public void portalChannelShowsGuideAndPlays() throws Exception {
        GuideActivity guide = ScreensTest.guide(1);
        JSONObject channel = guide.filtered.get(0);
        assertEquals("Portal News", channel.optString("name"));
        // Milliseconds here, while the server works in seconds; programsFor is given the
        // millisecond value.
        long now = System.currentTimeMillis();
        // The condition must hold before the programme title is read.
        ScreensTest.settle(() -> !guide.programsFor(channel, now).isEmpty());
        assertEquals("Portal Bulletin", guide.programsFor(channel, now).get(0).title);
        guide.tuneChannel(channel);
        Intent next = ScreensTest.started(guide);
        assertEquals(STREAM, next.getStringExtra("url"));
    }

    /** A show whose episodes the portal lists only on request plays the chosen episode's link. */
    @Test public void portalShowListsEpisodesOnRequestAndPlays() throws Exception {
        // The expected address ends in 2, so the app must send series=2, the second episode's
        // number, in its vod create_link.
        Intent next = ScreensTest.playSecondEpisode(ScreensTest.titleDetails("Series", "All shows", "Harbour"));
        assertEquals(EPISODE + "2", next.getStringExtra("url"));
    }

    /** A season sent flagged with an empty episode list gets its episodes from a second request. */
    @Test public void portalSeasonFetchesItsEpisodesAgain() throws Exception {
        // Set before the show is opened; is_season 1 with an empty series list means the episodes
        // must come from the later get_ordered_list request, which returns two.
        seasons = "{\"total_items\":1,\"data\":[{\"id\":\"44:1\",\"name\":\"Season 1\",\"is_season\":1,"
                + "\"series\":[],\"cmd\":\"ffrt http://localhost/s/44\"}]}";
        Intent next = ScreensTest.playSecondEpisode(ScreensTest.titleDetails("Series", "All shows", "Harbour"));
        assertEquals(EPISODE + "2", next.getStringExtra("url"));
    }
}
