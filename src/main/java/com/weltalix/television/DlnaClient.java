/*
 * Finds UPnP media renderers on the local network and drives playback on them. A scan sends an
 * SSDP multicast search, then fetches each reply's device description and parses it into a Device
 * that holds the control URLs it can use. Playback, status and volume are sent as SOAP POSTs to
 * those URLs. Discovery and commands each run on their own single-thread executor, and results
 * come back through the ui Handler. Two generation counters let a newer scan or load silence the
 * callbacks of an earlier one that is still in flight.
 */
package com.weltalix.television;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;

class DlnaClient {
    /**
     * Both callbacks run on the ui Handler and only while the scan that posted them is still the
     * current generation; done is posted once per scan, even after an error.
     */
    interface Found { void device(Device d); void done(); }
    /**
     * Position and duration are in milliseconds; load always reports duration 0 and paused false,
     * and only status fills in all four values.
     */
    interface Result { void done(boolean ok, long position, long duration, boolean paused); }

    /**
     * Each control field is an absolute URL on the description's host, or empty when the service
     * is missing or its URL was rejected; id is the UDN, or the host when none is given.
     */
    static final class Device {
        final String id, name, host, avType, control, renderType, renderControl, connectionType, connectionControl;
        Device(String i, String n, String h, String a, String c, String r, String rc, String ct, String cc) {
            id = i; name = n; host = h; avType = a; control = c; renderType = r; renderControl = rc; connectionType = ct; connectionControl = cc;
        }
        @Override public String toString() { return name; }
    }

    /**
     * The version number is left off so that any AVTransport version matches the prefix test.
     */
    static final String AV = "urn:schemas-upnp-org:service:AVTransport:";
    final Context app;
    final Handler ui;
    final ExecutorService discovery = Executors.newSingleThreadExecutor();
    final ExecutorService commands = Executors.newSingleThreadExecutor();
    final AtomicInteger scanGeneration = new AtomicInteger();
    final AtomicInteger loadGeneration = new AtomicInteger();
    /**
     * Volatile so that stopScan, called from another thread, can see and close the socket of a
     * running scan.
     */
    volatile DatagramSocket socket;
    volatile String lastTransportState = "";

    DlnaClient(Context c, Handler u) { app = c.getApplicationContext(); ui = u; }

    /**
     * Bumping the generation ends the receive loop at its next check, and closing the socket makes
     * a blocked receive throw at once, which jumps to the scan's finally block.
     */
    void stopScan() {
        scanGeneration.incrementAndGet();
        DatagramSocket s = socket;
        if (s != null) s.close();
    }

    /**
     * stopScan runs first, so the generation read right after it belongs to this scan alone and
     * any older scan's callbacks are dropped.
     */
    void scan(Found found) {
        stopScan();
        final int generation = scanGeneration.get();
        discovery.execute(() -> {
            WifiManager.MulticastLock lock = null;
            DatagramSocket s = null;
            try {
                WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    lock = wifi.createMulticastLock("WeltaLix TV discovery");
                    // Not reference counted, so the single release in finally frees it however
                    // many times acquire ran.
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
                // A stop that arrived while the lock was being taken ends the task here; finally
                // still releases the lock, and its done callback is dropped.
                if (generation != scanGeneration.get()) return;
                s = new DatagramSocket();
                socket = s;
                // The 500 ms timeout lets the loop recheck the generation and the deadline about
                // twice a second even when no replies arrive.
                s.setSoTimeout(500);
                String req = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
                byte[] bytes = req.getBytes(StandardCharsets.US_ASCII);
                DatagramPacket p = new DatagramPacket(bytes, bytes.length, InetAddress.getByName("239.255.255.250"), 1900);
                // The search is sent twice because UDP multicast can silently drop a packet.
                s.send(p); s.send(p);
                long end = SystemClock.elapsedRealtime() + 8000;
                Set<String> seen = new HashSet<>();
                byte[] buf = new byte[16384];
                // Listening ends after 8 seconds, after 32 distinct locations, or when the scan is
                // superseded.
                while (generation == scanGeneration.get() && SystemClock.elapsedRealtime() < end && seen.size() < 32) {
                    DatagramPacket r = new DatagramPacket(buf, buf.length);
                    try { s.receive(r); } catch (SocketTimeoutException timeout) { continue; }
                    String loc = header(new String(r.getData(), 0, r.getLength(), StandardCharsets.UTF_8), "location");
                    // Duplicate locations are skipped; a location that later fails to parse still
                    // counts toward the limit of 32.
                    if (loc.isEmpty() || !seen.add(loc)) continue;
                    try {
                        URI u = new URI(loc);
                        // The LOCATION host must resolve to the address the reply came from, so a
                        // reply cannot point the client at a description on another machine.
                        if (!safeAddress(u) || !java.util.Arrays.asList(InetAddress.getAllByName(u.getHost())).contains(r.getAddress())) continue;
                        Device d = parseDescription(read(u.toString(), null, null), u);
                        // The generation is checked again when the post runs, because a new scan
                        // may start between posting and delivery.
                        if (d != null) ui.post(() -> { if (generation == scanGeneration.get()) found.device(d); });
                    } catch (Exception ignored) { }
                }
            } catch (Exception ignored) {
            } finally {
                if (s != null) s.close();
                // The shared reference is cleared only if it still points at this socket.
                if (socket == s) socket = null;
                if (lock != null && lock.isHeld()) lock.release();
                ui.post(() -> { if (generation == scanGeneration.get()) found.done(); });
            }
        });
    }

    /**
     * Lines are split on LF or CRLF and split at their first colon, so later colons stay in the
     * value. The name is matched ignoring case, and the first match wins. Example: "Location:
     * /desc.xml " gives "/desc.xml". A line with no colon, or one that starts with a colon, is
     * skipped.
     */
    static String header(String m, String name) {
        for (String line : m.split("\\r?\\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
        }
        return "";
    }

    static boolean safeAddress(URI u) {
        // The URL needs a host, no user info, and an http or https scheme.
        return u.getHost() != null && u.getUserInfo() == null && ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()));
    }

    static String endpoint(URI base, String value) {
        try { URI u = base.resolve(value); return safeAddress(u) && u.getHost().equalsIgnoreCase(base.getHost()) ? u.toString() : ""; }
        catch (Exception e) { return ""; }
    }

    static Device parseDescription(String xml, URI base) throws Exception {
        // Text longer than 262144 characters, or any DOCTYPE in any case, is refused before
        // parsing.
        if (xml.length() > 262_144 || xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) throw new IOException("Invalid TV description");
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new StringReader(xml));
        String name = "TV", id = base.getHost(), av = "", ctl = "", rt = "", rctl = "", ct = "", cctl = "", tag = "", st = "", cu = "";
        boolean in = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                tag = p.getName();
                // Entering a service resets its type and URL, so a service without a controlURL
                // does not inherit the previous one. Only the first friendlyName is kept, unless
                // that name is itself "TV".
                if ("service".equals(tag)) { in = true; st = ""; cu = ""; }
                else if ("serviceType".equals(tag) && in) st = p.nextText();
                else if ("controlURL".equals(tag) && in) cu = p.nextText();
                else if ("friendlyName".equals(tag) && name.equals("TV")) name = p.nextText();
                else if ("UDN".equals(tag)) id = p.nextText();
            } else if (e == XmlPullParser.END_TAG && "service".equals(p.getName())) {
                // Each service is sorted by its type prefix when it closes; a later service of the
                // same kind overwrites an earlier one.
                if (st.startsWith(AV)) { av = st; ctl = endpoint(base, cu); }
                else if (st.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) { rt = st; rctl = endpoint(base, cu); }
                else if (st.startsWith("urn:schemas-upnp-org:service:ConnectionManager:")) { ct = st; cctl = endpoint(base, cu); }
                in = false;
            }
        }
        // Without a usable AVTransport control URL the renderer is dropped and null is returned
        // rather than an exception.
        if (ctl.isEmpty() || av.isEmpty()) return null;
        // Line breaks and tabs become spaces and the name is cut to 80 characters.
        name = name.replaceAll("[\\r\\n\\t]", " ").trim();
        if (name.length() > 80) name = name.substring(0, 80);
        return new Device(id, name, base.getHost(), av, ctl, rt, rctl, ct, cctl);
    }

    static String escape(String s) {
        // The ampersand is replaced first so the entities made by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String envelope(String type, String action, String body) {
        // Action and body are inserted as given and only the type is escaped, so callers must pass
        // a body that is already valid XML.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + escape(type) + "\">" + body + "</u:" + action + "></s:Body></s:Envelope>";
    }

    static String metadata(CastItem item) {
        // The result is escaped once more in load so it travels as text inside CurrentURIMetaData.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(item.title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:" + escape(item.mime) + ":*\">" + escape(item.url) + "</res></item></DIDL-Lite>";
    }

    /**
     * A null body makes a GET; otherwise it is a POST with a quoted SOAPAction header. Redirects
     * are not followed, both timeouts are 3.5 s, and any status outside 2xx throws.
     */
    static String read(String url, String action, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false); con.setConnectTimeout(3500); con.setReadTimeout(3500);
        try {
            if (body != null) {
                con.setRequestMethod("POST"); con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                con.setRequestProperty("SOAPAction", "\"" + action + "\"");
                try (OutputStream o = con.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            if (con.getResponseCode() < 200 || con.getResponseCode() >= 300) throw new IOException("TV request failed");
            try (InputStream input = con.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before writing, so a response over 262144 bytes throws
                    // instead of filling memory.
                    if (output.size() + read > 262_144) throw new IOException("TV response too large");
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        } finally { con.disconnect(); }
    }

    /**
     * Namespaces are processed, so the name matches without its prefix. The text of the first
     * matching element is returned, or empty when there is none.
     */
    static String value(String xml, String wanted) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) throw new IOException("Invalid XML");
        p.setInput(new StringReader(xml));
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && wanted.equals(p.getName())) return p.nextText();
        }
        return "";
    }

    static String soap(Device d, String action, String body) throws Exception {
        // Every AVTransport call targets instance 0 and sends the SOAPAction as "type#action".
        return read(d.control, d.avType + "#" + action, envelope(d.avType, action, "<InstanceID>0</InstanceID>" + body));
    }

    static String clock(long ms) {
        // Example: 3725000 ms gives "01:02:05". Negative times clamp to zero, and hours are not
        // wrapped.
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
    static long millis(String t) {
        // Example: "01:02:05.5" gives (3600 + 120 + 5.5) × 1000 = 3725500. A value that fails to
        // parse, or has fewer than three parts, gives 0.
        try { String[] p = t.split(":"); return Math.round((Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Double.parseDouble(p[2])) * 1000.0); }
        catch (Exception ignored) { return 0; }
    }

    static boolean supports(String sink, String mime) {
        for (String item : sink.split(",")) {
            String[] part = item.trim().split(":", 4);
            if (part.length < 3) continue;
            String supported = part[2].toLowerCase(Locale.ROOT), wanted = mime.toLowerCase(Locale.ROOT);
            if (supported.equals("*") || supported.equals(wanted) || supported.endsWith("/*") && wanted.startsWith(supported.substring(0, supported.length() - 1)) || wanted.equals("application/x-mpegurl") && supported.equals("application/vnd.apple.mpegurl")) return true;
        }
        return false;
    }

    void cancelLoad() { loadGeneration.incrementAndGet(); }

    /**
     * Taking a new generation here suppresses the result of any earlier load still queued or
     * running.
     */
    void load(Device d, CastItem item, Result r) {
        final int generation = loadGeneration.incrementAndGet();
        commands.execute(() -> {
            boolean ok = false; long pos = 0;
            try {
                // An item that is not network, or a superseded load, sends nothing, but finally
                // still posts a result of false.
                if (generation != loadGeneration.get() || !item.network()) return;
                if (!d.connectionControl.isEmpty()) {
                    String sink = "";
                    try {
                        sink = value(read(d.connectionControl, d.connectionType + "#GetProtocolInfo", envelope(d.connectionType, "GetProtocolInfo", "")), "Sink");
                    } catch (Exception ignored) { }
                    // A failed or empty GetProtocolInfo query does not block playback; only a
                    // non-empty list that lacks the type stops it.
                    if (!sink.isEmpty() && !supports(sink, item.mime)) throw new IOException("Unsupported TV format");
                }
                String setup = "<CurrentURI>" + escape(item.url) + "</CurrentURI><CurrentURIMetaData>" + escape(metadata(item)) + "</CurrentURIMetaData>";
                soap(d, "SetAVTransportURI", setup);
                // Rechecked between calls so a cancelled load does not go on to start playback.
                if (generation != loadGeneration.get()) return;
                soap(d, "Play", "<Speed>1</Speed>");
                for (int a = 0; a < 10 && generation == loadGeneration.get(); a++) {
                    // Poll the transport state, up to ten times, until the TV reports PLAYING.
                    String state = value(soap(d, "GetTransportInfo", ""), "CurrentTransportState");
                    if (state.equals("PLAYING")) { ok = true; break; }
                    // The ten polls wait 650 ms each, about 6.5 s plus request time, before giving
                    // up with ok false.
                    Thread.sleep(650);
                }
                // The seek runs only once playback is confirmed and a start position is set. A
                // failed seek is ignored and leaves the reported position at 0.
                if (ok && item.position > 0 && generation == loadGeneration.get()) try { soap(d, "Seek", "<Unit>REL_TIME</Unit><Target>" + clock(item.position) + "</Target>"); pos = item.position; } catch (Exception ignored) { }
            } catch (Exception ignored) {
            } finally {
                boolean success = ok; long at = pos;
                ui.post(() -> { if (generation == loadGeneration.get()) r.done(success, at, 0, false); });
            }
        });
    }

    /**
     * Runs on the same thread as load, so it waits behind any queued load. It has no generation
     * check, so its result is always delivered.
     */
    void command(Device d, String action, String body, Result r) {
        commands.execute(() -> {
            boolean ok; try { soap(d, action, body); ok = true; } catch (Exception e) { ok = false; }
            boolean success = ok;
            ui.post(() -> r.done(success, 0, 0, false));
        });
    }

    /**
     * Any failure reports ok false, yet values parsed before the failure are still passed on.
     */
    void status(Device d, Result r) {
        commands.execute(() -> {
            boolean ok = false, paused = false; long pos = 0, total = 0;
            try {
                String info = soap(d, "GetPositionInfo", "");
                pos = millis(value(info, "RelTime")); total = millis(value(info, "TrackDuration"));
                // The shared state changes only when GetTransportInfo succeeds.
                lastTransportState = value(soap(d, "GetTransportInfo", ""), "CurrentTransportState");
                paused = "PAUSED_PLAYBACK".equals(lastTransportState);
                ok = true;
            } catch (Exception ignored) { }
            boolean success = ok, isPaused = paused; long at = pos, duration = total;
            ui.post(() -> r.done(success, at, duration, isPaused));
        });
    }

    /**
     * The level is clamped to 0–100, so 150 becomes 100. A renderer without RenderingControl gets
     * no request and reports false.
     */
    void volume(Device d, int value, Result r) {
        commands.execute(() -> {
            boolean ok = false;
            try { if (!d.renderControl.isEmpty()) { String a = "SetVolume"; read(d.renderControl, d.renderType + "#" + a, envelope(d.renderType, a, "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + Math.max(0, Math.min(100, value)) + "</DesiredVolume>")); ok = true; } } catch (Exception ignored) { }
            boolean success = ok; ui.post(() -> r.done(success, 0, 0, false));
        });
    }
}
