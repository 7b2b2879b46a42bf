package com.weltalix.television;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Serves an M3U playlist and its channels' streams from this machine, and imports the playlist
 * as the user's setup would.
 */
final class Playlists {
    static final String M3U = "#EXTM3U url-tvg=\"http://localhost/guide.xml\"\n"
            + "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",News One\nhttp://localhost/one.ts\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport Two\nhttp://localhost/two.ts\n"
            + "#EXTINF:-1 group-title=\"Movies\",Big Film\nhttp://localhost/movie/big.mp4\n"
            + "#EXTINF:-1 group-title=\"Shows\",Harbour S01E01\nhttp://localhost/series/h1.mp4\n"
            + "#EXTINF:-1 group-title=\"Shows\",Harbour S01E02\nhttp://localhost/series/h2.mp4\n";

    /** XMLTV of the hour around now: channel one by id, Sport Two only by a display name. */
    static String guide() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US);
        long now = System.currentTimeMillis();
        String from = format.format(now - 600_000), to = format.format(now + 3_000_000);
        return "<?xml version=\"1.0\"?><tv><channel id=\"one\"><display-name>News One</display-name></channel>"
                + "<channel id=\"sport.two\"><display-name>Sport Two HD</display-name></channel>"
                + "<programme channel=\"one\" start=\"" + from + "\" stop=\"" + to + "\"><title>Morning Show</title>"
                + "<desc>Headlines</desc></programme><programme channel=\"sport.two\" start=\"" + from
                + "\" stop=\"" + to + "\"><title>Cup Final</title></programme></tv>";
    }

    /** The playlist as served, its links pointing at the server. */
    static String m3u(HttpServer server) {
        return M3U.replace("localhost/", "localhost:" + server.getAddress().getPort() + "/");
    }

    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> reply(exchange, m3u(server)));
        server.createContext("/guide.xml", exchange -> reply(exchange, guide()));
        // Each channel sends a short run of MPEG-TS packets per connection.
        server.createContext("/", exchange -> {
            byte[] body = new byte[188 * 64];
            for (int at = 0; at < body.length; at += 188) body[at] = 0x47;
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            reply(exchange, body);
        });
        server.start();
        return server;
    }

    /** Imports the served playlist and saves it under the given name; returns its id. */
    static String add(HttpServer server, String name) throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + "/list.m3u";
        JSONObject profile = new JSONObject().put("portal_type", "m3u").put("include_tv", true)
                .put("include_vod", true).put("server", "http://localhost").put("username", "m3u-" + name);
        JSONObject secret = new JSONObject().put("key", Portal.key()).put("url", url);
        return add(profile, secret, name);
    }

    /** Imports a playlist as the setup screens do and saves it under name; returns its id. */
    static String add(JSONObject profile, JSONObject secret, String name) throws Exception {
        try (PlaylistImport setup = new PlaylistImport(RuntimeEnvironment.getApplication(), profile,
                secret.toString(), message -> { })) {
            setup.run();
            return setup.save(name);
        }
    }

    /** Answers with body, or with an empty 404 when body is null. */
    static void reply(HttpExchange exchange, String body) throws IOException {
        reply(exchange, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
