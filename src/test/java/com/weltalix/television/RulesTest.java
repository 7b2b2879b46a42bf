/*
 * Pins the rules under the playlist, guide and recording code: how guide times are parsed, how an
 * M3U import sorts its entries, how a playlist password is stored, which timers DvrStore refuses,
 * how DvrLiveStream routes a channel while a recording holds the connection, and how DvrCapture
 * records HLS. Tests that start a local HttpServer stop it in a finally block.
 */
package com.weltalix.television;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist, guide and recording jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3_600_000L;

    /** Guide times: XMLTV offsets, epoch seconds or milliseconds, provider wall clock, bad dates. */
    @Test public void guideTimesReadEachEncoding() {
        long noonUtc = 1_704_110_400_000L; // 2024-01-01 12:00 UTC
        // 13:00 at +0100 is 12:00 UTC.
        assertEquals(noonUtc, GuideTime.parse("20240101130000 +0100"));
        // A ten-digit number and the thirteen-digit one below give the same instant, so parse
        // reads the first as seconds and the second as milliseconds.
        assertEquals(noonUtc, GuideTime.parse("1704110400"));
        assertEquals(noonUtc, GuideTime.parse("1704110400000"));
        // Berlin is UTC+1 in January, so 13:00 local wall clock is noon UTC.
        assertEquals(noonUtc, GuideTime.parseProvider("2024-01-01 13:00:00", "Europe/Berlin"));
        // February 30 does not exist; parse returns 0 rather than rolling over into March.
        assertEquals(0, GuideTime.parse("20240230120000"));
        assertEquals(0, GuideTime.parse("soon"));
    }

    /** An M3U sorts its entries into channels, films and shows, and episodes join their show. */
    @Test public void m3uSortsLiveFilmsAndEpisodes() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://localhost/live/one.ts\n"
                + "#EXTINF:-1 group-title=\"Cinema\",Big Film\nhttp://localhost/big.mkv\n"
                + "#EXTINF:-1 group-title=\"Shows\",Harbour S01E01\nhttp://localhost/h1.mp4\n"
                + "#EXTINF:-1 group-title=\"Shows\",Harbour S01E02\nhttp://localhost/h2.mp4\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same body, so the /mixed.m3u name requested below only has to reach
        // this server.
        server.createContext("/", exchange -> Playlists.reply(exchange, m3u));
        server.start();
        JSONObject profile = new JSONObject().put("portal_type", "m3u").put("include_tv", true)
                .put("include_vod", true).put("server", "http://localhost").put("username", "mixed");
        JSONObject secret = new JSONObject().put("key", Portal.key())
                .put("url", "http://localhost:" + server.getAddress().getPort() + "/mixed.m3u");
        // The import closes through try-with-resources, and its listener ignores progress
        // messages.
        try (PlaylistImport setup = new PlaylistImport(RuntimeEnvironment.getApplication(), profile,
                secret.toString(), message -> { })) {
            setup.run();
            assertEquals(1, setup.count("live"));
            assertEquals(1, setup.count("vod"));
            // The two Harbour episodes count as one series, so the counts are 1, 1, 1 for four
            // entries.
            assertEquals(1, setup.count("series"));
        } finally {
            server.stop(0);
        }
    }

    /** A saved playlist keeps its password sealed: not in the settings file, yet read back whole. */
    @Test public void playlistPasswordIsSealed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlaylistStore store = new PlaylistStore(app);
        JSONObject profile = store.seal(new JSONObject().put("id", "p1").put("name", "Home")
                .put("server", "http://localhost").put("username", "demo"), "s3cret-pass");
        store.put(profile);
        // Nothing stored in the preferences contains the password in plain text.
        assertFalse(store.prefs.getAll().toString().contains("s3cret-pass"));
        // password() recovers it from the saved profile.
        assertEquals("s3cret-pass", store.password(store.get("p1")));
    }

    /** Timers: one channel records at a time, a repeat may not overlap itself, the past is refused. */
    @Test public void timersRefuseConflictsAndPast() {
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis(), start = now + HOUR;
        store.save(new DvrStore.Rule("a", "list1", "ch1", "One", "News", start, start + HOUR, DvrStore.ONCE, 0), now);
        // This starts half an hour into timer "a" on another channel, so the clash is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> store.save(new DvrStore.Rule("b", "list1", "ch2", "Two",
                "Match", start + HOUR / 2, start + 2 * HOUR, DvrStore.ONCE, 0), now));
        // A daily rule running 25 hours, from start + 3h to start + 28h, would overlap its own
        // next day, so it is refused as bad input.
        assertThrows(IllegalArgumentException.class, () -> store.save(new DvrStore.Rule("c", "list1", "ch2", "Two",
                "Marathon", start + 3 * HOUR, start + 28 * HOUR, DvrStore.DAILY, 0), now));
        // A rule that ended two hours before now is refused as well.
        assertThrows(IllegalArgumentException.class, () -> store.save(new DvrStore.Rule("d", "list1", "ch2", "Two",
                "Yesterday", now - 3 * HOUR, now - 2 * HOUR, DvrStore.ONCE, 0), now));
        // Only timer "a" remains, so the refused saves left nothing stored.
        assertEquals(1, store.upcoming().size());
    }

    /** While a one-connection login records, only the recorded channel plays, from the recording. */
    @Test public void recordingSharesTheOnlyConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // list1 allows one connection and list2 two; the limit is given as a string.
        DvrLiveStream.rememberLimit(app, new JSONObject().put("id", "list1"), new JSONObject().put("max_connections", "1"));
        DvrLiveStream.rememberLimit(app, new JSONObject().put("id", "list2"), new JSONObject().put("max_connections", "2"));
        DvrLiveStream.begin(app, "list1", "7");
        try {
            // With list1's only connection recording channel 7, channel 7 plays from the
            // recording, any other list1 channel is OCCUPIED, and list2 still goes to the
            // provider.
            assertEquals(DvrLiveStream.Route.RECORDING, DvrLiveStream.route(app, "list1", "7"));
            assertEquals(DvrLiveStream.Route.OCCUPIED, DvrLiveStream.route(app, "list1", "8"));
            assertEquals(DvrLiveStream.Route.PROVIDER, DvrLiveStream.route(app, "list2", "8"));
        } finally {
            // end takes no context, so the recording state is held outside the app object; ending
            // it in finally keeps it from leaking into later checks.
            DvrLiveStream.end("list1", "7");
        }
        DvrLiveStream.begin(app, "list2", "3");
        try {
            // list2 has a second connection, so another channel plays from the provider while
            // channel 3 records.
            assertEquals(DvrLiveStream.Route.PROVIDER, DvrLiveStream.route(app, "list2", "4"));
        } finally {
            DvrLiveStream.end("list2", "3");
        }
    }

    /**
     * Recording a channel whose MPEG-TS address is refused falls back to its HLS list, follows
     * the highest-bandwidth variant segment by segment, and refuses an encrypted list.
     */
    @Test public void recordingFollowsHlsVariantAndRefusesEncryption() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Channel 7's list names two variants; each variant list holds two segments named
            // after the variant, e.g. /high.m3u8 gives high5.ts and high6.ts, then ENDLIST.
            // Channel 8's list declares an AES-128 key. Segment paths answer with their own file
            // name, and every other path, including the channel's TS address, gets a 404.
            String path = exchange.getRequestURI().getPath(), body =
                    path.endsWith("/7.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n"
                            + "#EXT-X-STREAM-INF:BANDWIDTH=3000000\nhigh.m3u8\n"
                    : path.endsWith("/high.m3u8") || path.endsWith("/low.m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                            + "#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:2,\n" + path.replaceAll(".*/|\\.m3u8", "") + "5.ts\n"
                            + "#EXTINF:2,\n" + path.replaceAll(".*/|\\.m3u8", "") + "6.ts\n#EXT-X-ENDLIST\n"
                    : path.endsWith("/8.m3u8") ? "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:2,\ns.ts\n"
                    : path.matches(".*/(high|low)[56]\\.ts") ? path.substring(path.lastIndexOf('/') + 1) : null;
            Playlists.reply(exchange, body);
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/live/demo/secret/";
        try {
            DvrCapture capture = new DvrCapture();
            java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
            // recordChannel blocks until the stream ends or is cancelled, so it runs on its own
            // thread.
            Thread recorder = new Thread(() -> {
                try { capture.recordChannel(base + "7", file); } catch (java.io.IOException ignored) { }
            });
            recorder.start();
            recorder.join(10_000);
            // Noted before cancel, this shows whether recording stopped by itself at the variant's
            // ENDLIST.
            boolean stillRecording = recorder.isAlive();
            capture.cancel();
            recorder.join(10_000);
            // Only the 3,000,000-bandwidth variant is written, with its segments in order.
            assertEquals("high5.tshigh6.ts", file.toString("UTF-8"));
            assertFalse(stillRecording);
            // The encrypted list fails with a Failure whose message is meant for the user.
            DvrCapture.Failure refused = assertThrows(DvrCapture.Failure.class,
                    () -> new DvrCapture().recordChannel(base + "8", new java.io.ByteArrayOutputStream()));
            assertEquals("This channel is encrypted and cannot be recorded.", refused.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
