/*
 * Tests casting against two local JDK HTTP servers: one from Playlists.serve() holding a playlist
 * named Home, and a renderer that serves a UPnP device description with an AVTransport service and
 * answers its SOAP control calls. The renderer records each action name in actions and, for
 * SetAVTransportURI, keeps the sent CurrentURI in playing, so a test can check what the app sent
 * and in which order. serve runs before each test and stop shuts both servers down after it. One
 * test takes a guide channel into PlayerActivity and casts it; the other fails a Google Cast
 * session start and checks the DLNA fallback row.
 */
package com.weltalix.television;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Casting a playing channel to a DLNA TV, here a renderer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    HttpServer server, renderer;
    /**
     * Adds happen on the renderer's handler threads, under a lock on the list itself.
     */
    final List<String> actions = new ArrayList<>();
    /**
     * Volatile because a handler thread writes it while the test thread reads it.
     */
    volatile String playing = "";

    @Before public void serve() throws Exception {
        server = Playlists.serve();
        Playlists.add(server, "Home");
        // Port 0 lets the system pick a free port; loungeTv reads the real one back from
        // getAddress.
        renderer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        renderer.createContext("/description.xml", exchange -> Playlists.reply(exchange,
                "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><friendlyName>Lounge TV</friendlyName>"
                        + "<UDN>uuid:lounge</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:"
                        + "AVTransport:1</serviceType><controlURL>/control</controlURL></service></serviceList></device></root>"));
        renderer.createContext("/control", exchange -> {
            // A header such as "urn:schemas-upnp-org:service:AVTransport:1#Play", quotes included,
            // loses everything up to # and every quote, leaving Play.
            String action = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*#|\"", "");
            String body;
            try (InputStream in = exchange.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            synchronized (actions) { actions.add(action); }
            if (action.equals("SetAVTransportURI"))
                playing = body.replaceAll("(?s).*<CurrentURI>(.*?)</CurrentURI>.*", "$1").replace("&amp;", "&");
            // Every action gets an empty matching Response envelope; only GetTransportInfo carries
            // a state, PLAYING.
            Playlists.reply(exchange, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                    + (action.equals("GetTransportInfo") ? "<CurrentTransportState>PLAYING</CurrentTransportState>" : "")
                    + "</u:" + action + "Response></s:Body></s:Envelope>");
        });
        renderer.start();
    }

    @After public void stop() {
        server.stop(0);
        renderer.stop(0);
    }

    /** The renderer as DLNA discovery describes it. */
    DlnaClient.Device loungeTv() throws Exception {
        String description = "http://localhost:" + renderer.getAddress().getPort() + "/description.xml";
        // The device is built from the served XML, as discovery would build it, rather than by
        // hand.
        return DlnaClient.parseDescription(DlnaClient.read(description, null, null), new URI(description));
    }

    /** Choosing the TV while a channel plays sends its address there and stops the phone's player. */
    @Test public void playingChannelMovesToChosenTv() throws Exception {
        GuideActivity guide = ScreensTest.guide(2);
        guide.tuneChannel(guide.filtered.get(0));
        Intent next = ScreensTest.started(guide);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        // Waits until the player exists and is set to play, so casting starts from a playing
        // channel.
        ScreensTest.settle(() -> player.player != null && player.player.getPlayWhenReady());
        DlnaClient.Device tv = loungeTv();
        Casting casting = Casting.get(player);
        try {
            casting.select(tv);
            ScreensTest.settle(() -> Casting.remote(player));
            assertTrue(Casting.remote(player));
            assertEquals(next.getStringExtra("url"), playing);
            // Only the first three calls are checked, in this order; any later calls are not.
            assertEquals(List.of("SetAVTransportURI", "Play", "GetTransportInfo"), actions.subList(0, 3));
            assertEquals(androidx.media3.common.Player.STATE_IDLE, player.player.getPlaybackState());
        } finally {
            // Runs even when an assertion fails, so the Casting stays attached to no finished
            // activity.
            casting.disconnect(false);
            Casting.detach(player);
        }
    }

    /** When the chosen Google Cast TV fails to connect, the panel offers the same TV over DLNA. */
    @Test public void failedCastTvIsOfferedOverDlna() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DlnaClient.Device tv = loungeTv();
        Casting casting = Casting.get(main);
        try {
            casting.open(main);
            casting.devices.put(tv.id, tv);
            casting.castHost = tv.host;
            // Must equal the id given to the CastDevice below, so the failed session is taken for
            // this TV whose DLNA twin is already in devices at castHost.
            casting.expectedCastId = "lounge-cast";
            casting.sessionListener.onSessionStartFailed(new CastSession(
                    new CastDevice("lounge-cast", "Lounge TV", null, CastDevice.CAPABILITY_VIDEO_OUT), null), 0);
            casting.rebuildDevices();
            // After rebuilding, the device list must hold a row with this exact fallback label.
            assertNotNull(ScreensTest.labelled(casting.list, "Try Lounge TV using DLNA"));
        } finally {
            Casting.detach(main);
        }
    }
}
