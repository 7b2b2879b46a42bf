/*
 * Signs in through the first-start setup form against a local HTTP server that answers
 * player_api.php as an Xtream-style panel. serve starts the server before each test and stop shuts
 * it after. The test fills the form's fields by view tag and submits a wrong password, which must
 * bring up a new dialog and save nothing. It then submits the right password, which must save one
 * manual playlist and start GuideActivity, whose filtered list must end up holding only the
 * server's one channel.
 */
package com.weltalix.television;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A first start without playlists: the setup form signs in to an Xtream-style server. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    HttpServer server;

    /** Answers player_api.php for the login demo/secret with one news channel and no titles. */
    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port; the test reads it back through
        // getAddress().getPort() to build the server address it types.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/player_api.php", exchange -> {
            String query = exchange.getRequestURI().getQuery(), body;
            // The credential check comes first, so with password=wrong every request, the login
            // and each action alike, gets auth 0; a query with no action= is the login call
            // itself.
            if (!query.contains("username=demo&password=secret")) body = "{\"user_info\":{\"auth\":0}}";
            else if (!query.contains("action=")) body = "{\"user_info\":{\"auth\":1,\"status\":\"Active\","
                    + "\"max_connections\":\"1\"},\"server_info\":{\"timezone\":\"UTC\"}}";
            else if (query.endsWith("action=get_live_categories")) body = "[{\"category_id\":\"3\",\"category_name\":\"News\"}]";
            else if (query.endsWith("action=get_live_streams"))
                body = "[{\"stream_id\":7,\"name\":\"World News\",\"category_id\":\"3\",\"epg_channel_id\":\"world\"}]";
            else body = "[]";
            Playlists.reply(exchange, body);
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    /**
     * Finds the field by its view tag anywhere in the dialog's view tree; a missing tag or a view
     * that is not an EditText makes the test fail with an exception.
     */
    static void type(AlertDialog form, String tag, String text) {
        ((EditText) form.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    /** A wrong password keeps the form open; the right one saves the playlist and opens its guide. */
    @Test public void formSignsInAndOpensGuide() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, "playlist_form_server", "http://localhost:" + server.getAddress().getPort());
        type(form, "playlist_form_username", "demo");
        type(form, "playlist_form_password", "wrong");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wrong password must replace the form with another dialog instance, so the condition
        // compares identity with the first form.
        ScreensTest.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != form);
        // A length of 0 shows the rejected login stored no playlist.
        assertEquals(0, new PlaylistStore(main).manual().length());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        type(again, "playlist_form_password", "secret");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = ScreensTest.started(main);
        assertEquals(1, new PlaylistStore(main).manual().length());
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent so the guide gets the same extras the app sent.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        ScreensTest.settle(() -> guide.filtered.size() == 1);
        assertEquals("World News", guide.filtered.get(0).optString("name"));
    }
}
