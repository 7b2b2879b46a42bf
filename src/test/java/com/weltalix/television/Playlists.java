package com.weltalix.television;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Serves an M3U playlist from this machine and imports it as the user's setup would. */
final class Playlists {
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",News One\nhttp://localhost/one.ts\n"
            + "#EXTINF:-1 tvg-id=\"two\" group-title=\"Sport\",Sport Two\nhttp://localhost/two.ts\n";

    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Imports the served playlist and saves it under the given name; returns its id. */
    static String add(HttpServer server, String name) throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + "/list.m3u";
        JSONObject profile = new JSONObject().put("portal_type", "m3u").put("include_tv", true)
                .put("include_vod", false).put("server", "http://localhost").put("username", "m3u-" + name);
        JSONObject secret = new JSONObject().put("key", Portal.key()).put("url", url);
        try (PlaylistImport setup = new PlaylistImport(RuntimeEnvironment.getApplication(), profile,
                secret.toString(), message -> { })) {
            setup.run();
            return setup.save(name);
        }
    }
}
