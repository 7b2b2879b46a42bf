package com.weltalix.television;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

final class M3uReader {
    /**
     * Matches `key=value` pairs whose value is double-quoted, single-quoted, or bare up to
     * whitespace or a comma.
     */
    static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))");
    /**
     * Splits a title into a show name and either an `S01E02` or a `1x02` marker: groups 2 and 3
     * hold the first form, groups 4 and 5 the second.
     */
    static final Pattern EPISODE = Pattern.compile("(?i)^(.+?)[\\s.\\-_\\[]+(?:s(\\d{1,3})[ ._-]*e(\\d{1,4})|(\\d{1,2})x(\\d{1,4}))(?:\\b|_)(.*)$");
    static final Pattern FILM = Pattern.compile("(?i).*\\.(mp4|mkv|avi|mov|webm|m4v|mpg|mpeg)$");

    /**
     * Lowercases keys, and a repeated key keeps its last value; `tvg-ID="a" group-title='News'`
     * gives {tvg-id=a, group-title=News}.
     */
    static Map<String, String> attributes(String entry) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = ATTR.matcher(entry);
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value == null) value = matcher.group(3);
            if (value == null) value = matcher.group(4);
            result.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
        }
        return result;
    }

    /**
     * Returns the first key's trimmed non-blank value in the order given, or "" if none has one.
     */
    static String attr(Map<String, String> values, String... keys) {
        for (String key : keys) {
            if (values.containsKey(key) && !values.get(key).trim().isEmpty()) return values.get(key).trim();
        }
        return "";
    }

    /**
     * Takes the text after the first comma outside double quotes, so `#EXTINF:-1 tvg-name="A,
     * B",News` yields "News"; returns "" when there is no such comma.
     */
    static String name(String entry) {
        boolean quoted = false;
        for (int i = 0; i < entry.length(); i++) {
            char symbol = entry.charAt(i);
            if (symbol == '"') quoted = !quoted;
            if (!quoted && symbol == ',') return entry.substring(i + 1).trim();
        }
        return "";
    }

    /**
     * Falls back to "mp4" when the last path segment has no dot or its suffix is rejected by
     * TvVodMedia.validExtension.
     */
    static String extension(String source) {
        String segment = Uri.parse(source).getLastPathSegment();
        if (segment != null && segment.contains(".")) {
            String value = TvVodMedia.validExtension(segment.substring(segment.lastIndexOf('.') + 1));
            if (!value.isEmpty()) return value;
        }
        return "mp4";
    }

    static void read(PlaylistImport out) throws Exception {
        String source = out.credentials.getString("url");
        boolean local = source.startsWith("content://");
        out.stage("Reading playlist\u2026");
        try (InputStream raw = local ? out.app.getContentResolver().openInputStream(Uri.parse(source)) : Portal.open(source, Collections.emptyMap(), 100663296L)) {
            if (raw == null) throw new Portal.Problem("Select the playlist file again.");
            BufferedInputStream buffered = new BufferedInputStream(raw);
            // Marking before peeking lets `reset` rewind, so both the gzip and the plain reader
            // start at the first byte.
            buffered.mark(4);
            int first = buffered.read();
            // Gzip magic bytes 0x1f 0x8b
            boolean compressed = first == 31 && buffered.read() == 139;
            buffered.reset();
            try (InputStream unpacked = compressed ? new GZIPInputStream(buffered) : buffered;
                 BufferedReader reader = new BufferedReader(new InputStreamReader(Portal.limited(unpacked, 100663296L), StandardCharsets.UTF_8), 32 * 1024)) {
                String name = "";
                String group = "";
                Map<String, String> attributes = Collections.emptyMap();
                Map<String, Integer> serial = new HashMap<>();
                int lines = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Portal.check runs once every 128 lines.
                    if ((++lines & 127) == 0) Portal.check();
                    // Lines longer than 256 * 1024 characters reject the whole file.
                    if (line.length() > 256 * 1024) throw new Portal.Problem("This file does not look like a playlist.");
                    line = line.trim().replace("\uFEFF", "");
                    if (line.isEmpty()) continue;
                    if (line.startsWith("#EXTM3U")) {
                        // Only the first address in the header's EPG attribute is used, and it is
                        // stored only when the credentials carry no `epg_override`.
                        String epg = attr(attributes(line), "url-tvg", "x-tvg-url", "tvg-url").split(",", 2)[0].trim();
                        if (!epg.isEmpty() && out.credentials.optString("epg_override").isEmpty()) {
                            out.credentials.put("epg", Portal.resolve(source, epg));
                        }
                        continue;
                    }
                    if (line.startsWith("#EXT-X-")) {
                        // An HLS tag means the source itself is a stream, so the playlist address
                        // becomes a single live entry named after its host, and reading stops.
                        if (local) throw new Portal.Problem("For an HLS stream, enter its web address.");
                        add(out, source, Uri.parse(source).getHost(), "Live TV", Collections.emptyMap(), serial, true);
                        break;
                    }
                    if (line.startsWith("#EXTINF:")) {
                        name = name(line);
                        attributes = attributes(line);
                        group = attr(attributes, "group-title");
                    } else if (line.startsWith("#EXTGRP:")) {
                        group = line.substring(8).trim();
                    } else if (line.charAt(0) != '#') {
                        // A stream line counts only if an `#EXTINF` gave it a name or attributes,
                        // or if it is a bare http(s) URL; lines starting with '<' are ignored.
                        if (!line.startsWith("<") && (!name.isEmpty() || !attributes.isEmpty() || line.matches("(?i)^https?://.*"))) {
                            // Any `|`-separated suffix after the address is dropped before
                            // resolving.
                            String address = Portal.resolve(source, line.split("\\|", 2)[0]);
                            if (!address.isEmpty()) add(out, address, name, group, attributes, serial, false);
                        }
                        // Pending metadata is cleared after every non-comment line, so an
                        // `#EXTINF` applies only to the line that follows it.
                        name = "";
                        group = "";
                        attributes = Collections.emptyMap();
                    }
                }
            }
        }
    }

    static void add(PlaylistImport out, String address, String name, String group, Map<String, String> attributes, Map<String, Integer> serial, boolean direct) throws Exception {
        Uri uri = Uri.parse(address);
        String file = (uri.getPath() == null ? "" : uri.getPath()).toLowerCase(Locale.ROOT);
        String declared = attr(attributes, "tvg-type", "type", "media-type").toLowerCase(Locale.ROOT);
        if (name.isEmpty()) name = attr(attributes, "tvg-name", "tvg-id");
        // The fallback number is the count of distinct keys seen so far plus one, not the count of
        // streams.
        if (name.isEmpty()) name = "Stream " + (serial.size() + 1);
        Matcher episode = EPISODE.matcher(name);
        boolean show = episode.matches() || declared.equals("series") || file.contains("/series/") || group.toLowerCase(Locale.ROOT).matches(".*\\b(series|shows)\\b.*") || !attr(attributes, "episode", "episode-number").isEmpty();
        boolean film = declared.equals("movie") || declared.equals("vod") || file.contains("/movie/") || FILM.matcher(file).matches() || group.toLowerCase(Locale.ROOT).matches(".*\\b(movies?|films?|vod)\\b.*");
        // Live markers win first, then series, then movie, and anything else is live. For example,
        // "Show S01E02" under a `/movie/` path becomes series.
        String kind = direct || declared.equals("live") || file.contains("/live/") ? "live" : show ? "series" : film ? "vod" : "live";
        // Streams of a kind the import did not ask for are skipped before anything is registered.
        if ("live".equals(kind) ? !out.live : !out.vod) return;
        if (group.isEmpty()) group = kind.equals("live") ? "Live TV" : kind.equals("vod") ? "Movies" : "Series";
        String categoryId = Portal.id(group);
        out.group(kind, categoryId, group);
        String tvgId = attr(attributes, "tvg-id");
        String poster = Portal.resolve(out.credentials.optString("url"), attr(attributes, "tvg-logo"));
        String key = kind + "|" + group + "|" + tvgId + "|" + name;
        // Identical kind, group, tvg-id and name get occurrence 0, 1, 2…, so a second copy hashes
        // `key|1` and receives a different id.
        int occurrence = serial.containsKey(key) ? serial.get(key) : 0;
        serial.put(key, occurrence + 1);
        String id = Portal.id(key + "|" + occurrence);
        JSONObject entry = new JSONObject().put("name", name).put("category_id", categoryId).put("category_name", group);
        if (!poster.isEmpty()) entry.put("stream_icon", poster).put("cover", poster);
        JSONObject link = new JSONObject().put("cmd", address);
        String parent = "";
        if (kind.equals("series")) {
            String series = attr(attributes, "series-name", "tvg-series");
            int seasonNumber;
            int episodeNumber;
            if (episode.matches()) {
                if (series.isEmpty()) series = episode.group(1).trim();
                // A null group 2 means the `NxM` form matched, so "Show 2x05" gives season 2,
                // episode 5.
                seasonNumber = Integer.parseInt(episode.group(episode.group(2) == null ? 4 : 2));
                episodeNumber = Integer.parseInt(episode.group(episode.group(3) == null ? 5 : 3));
            } else {
                if (series.isEmpty()) series = name;
                seasonNumber = EpisodeQueue.number(attr(attributes, "season", "season-number"), 1);
                episodeNumber = EpisodeQueue.number(attr(attributes, "episode", "episode-number"), 1);
            }
            // Episodes with the same group and series name share this parent id and are grouped
            // under one series.
            parent = Portal.id(group + "|" + series);
            entry.put("series_id", parent).put("name", series);
            link.put("id", id).put("season", seasonNumber).put("episode_num", episodeNumber).put("title", name).put("container_extension", extension(address));
        } else {
            entry.put("stream_id", id);
            if (kind.equals("live")) entry.put("epg_channel_id", tvgId);
            else entry.put("container_extension", extension(address));
        }
        // Links are keyed by kind and id; `parent` is empty for live and movie streams.
        out.links.put(kind + ":" + id, parent, link);
        out.add(kind, entry);
    }

}
