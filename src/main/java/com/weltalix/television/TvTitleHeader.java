/*
 * Builds a header panel for a selected catalog title: artwork anchored to the end side, a gradient
 * overlay over it, a title line, and a scroll column holding a score badge, a details line,
 * credits and the synopsis. The static helpers read fields from one or two JSON objects, trying
 * the first object before the second, and normalise ratings, runtimes, years and image addresses.
 * show() fills every view from those helpers, and clear() resets them to a label. image() keeps
 * the last requested artwork in shared fields so repeated calls skip reloading, and onMeasure()
 * sizes the art from the wide flag that image() sets.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvTitleHeader extends FrameLayout {
    private final PosterLoader loader;
    private final float density;
    private final boolean compact;
    final ImageView art;
    private final View shade;
    final TextView title, score, details, credits, synopsis;
    final ScrollView copy;
    /**
     * Last artwork address, its fallback, and whether it was shown as a wide backdrop; image()
     * compares against these to skip duplicate loads.
     */
    private String source = "", backup = "";
    private boolean wide;

    TvTitleHeader(Context c, PosterLoader loader) {
        super(c);
        this.loader = loader;
        density = c.getResources().getDisplayMetrics().density;
        // Screens shorter than 450dp get the smaller text sizes, margins and heights chosen
        // throughout the constructor.
        compact = c.getResources().getConfiguration().screenHeightDp < 450;
        setBackgroundColor(0xFF10283C);
        art = new ImageView(c);
        art.setContentDescription("Selected title artwork");
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(art, new LayoutParams(-1, -1, Gravity.END));
        // Overlay drawn above the art so the text on the start side stays readable; gradients use
        // pixel coordinates, so they are rebuilt whenever the view size changes.
        shade = new View(c) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            Shader horizontal, vertical;
            @Override
            protected void onSizeChanged(int nw, int nh, int ow, int oh) {
                // An empty size builds no shaders; onDraw then uses whatever shaders were built
                // last.
                if (nw <= 0 || nh <= 0) return;
                // Fully opaque across the first 22% of the width, thinning out until 74%; CLAMP
                // keeps the last stop's colour for the rest of the width.
                horizontal = new LinearGradient(0, 0, nw, 0,
                        new int[]{0xFF10283C, 0xFF10283C, GuidePalette.withAlpha(0xFF10283C, 218),
                                GuidePalette.withAlpha(0xFF10283C, 90), GuidePalette.withAlpha(0xFF10283C, 6)},
                        new float[]{0f, .22f, .37f, .53f, .74f}, Shader.TileMode.CLAMP);
                // Shades the top edge, stays almost clear through the middle, and becomes opaque
                // at the bottom edge.
                vertical = new LinearGradient(0, 0, 0, nh,
                        new int[]{GuidePalette.withAlpha(0xFF10283C, 95), GuidePalette.withAlpha(0xFF10283C, 0),
                                GuidePalette.withAlpha(0xFF10283C, 3), GuidePalette.withAlpha(0xFF10283C, 152),
                                0xFF10283C},
                        new float[]{0f, .17f, .63f, .87f, 1f}, Shader.TileMode.CLAMP);
            }
            @Override protected void onDraw(Canvas canvas) {
                p.setShader(horizontal);
                canvas.drawRect(0, 0, getWidth(), getHeight(), p);
                // The vertical fill is painted over the horizontal one with the same paint, so the
                // two layers add together.
                p.setShader(vertical);
                canvas.drawRect(0, 0, getWidth(), getHeight(), p);
            }
        };
        addView(shade, new LayoutParams(-1, -1));
        int padding = dp(compact ? 17 : 26);
        title = line(compact ? 20 : 26, 0xFFFFFFFF, 1);
        title.getPaint().setFakeBoldText(true);
        title.setShadowLayer(dp(3), 0, dp(1), 0x55000734);
        LayoutParams titleParams = new LayoutParams(-1, dp(compact ? 27 : 36));
        titleParams.setMargins(padding, dp(compact ? 10 : 16), dp(compact ? 103 : 124), 0);
        addView(title, titleParams);
        // The scroll column cannot take focus and blocks its children, so key focus never lands in
        // the text; this class only moves it by scrolling back to the top.
        copy = new ScrollView(c);
        copy.setVerticalScrollBarEnabled(false);
        copy.setFocusable(false);
        copy.setOverScrollMode(View.OVER_SCROLL_NEVER);
        copy.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutParams copyParams = new LayoutParams(-1, -1);
        copyParams.setMargins(padding, dp(compact ? 40 : 57), 0, dp(7));
        addView(copy, copyParams);
        LinearLayout flow = new LinearLayout(c);
        flow.setOrientation(LinearLayout.VERTICAL);
        copy.addView(flow, new LayoutParams(-1, -2));
        LinearLayout meta = new LinearLayout(c);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        score = badge(c, compact ? 10 : 12);
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(-2, dp(compact ? 16 : 19));
        scoreParams.rightMargin = dp(9);
        meta.addView(score, scoreParams);
        details = line(compact ? 11 : 14, 0xFFD3E6EF, 1);
        meta.addView(details, new LinearLayout.LayoutParams(0, -2, 1f));
        addLine(flow, meta, 0);
        credits = line(compact ? 11 : 14, 0xFFA9E5CF, 2);
        credits.setLineSpacing(dp(2), 1);
        addLine(flow, credits, compact ? 5 : 10);
        // No line limit and no ellipsis, so the full synopsis is laid out and any overflow is
        // reached by scrolling.
        synopsis = line(compact ? 11 : 14, 0xFFFFFFFF, Integer.MAX_VALUE);
        synopsis.setEllipsize(null);
        synopsis.setLineSpacing(dp(1), 1);
        synopsis.setShadowLayer(dp(2), 0, 1, 0x55000044);
        addLine(flow, synopsis, compact ? 5 : 9);
        // Because the image fields already hold these empty values, image() returns early on this
        // first call and no load is issued.
        clear("Choose a category");
    }

    /**
     * Rounds to whole pixels; at density 1.5, dp(26) gives 39.
     */
    int dp(float v) { return Math.round(density * v); }

    private TextView line(float size, int color, int maxLines) {
        TextView v = new TextView(getContext());
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        v.setMaxLines(maxLines);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setIncludeFontPadding(false);
        v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return v;
    }

    private void addLine(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(top);
        parent.addView(child, p);
    }

    /**
     * Widths are changed before the parent measures, so this pass already uses them. At 1920px the
     * copy gets 915px, and the art gets 1478px for a backdrop or 979px for a poster.
     */
    @Override protected void onMeasure(int w, int h) {
        int width = MeasureSpec.getSize(w);
        copy.getLayoutParams().width = (int) (width * .477f);
        art.getLayoutParams().width = (int) (width * (wide ? .77f : .51f));
        super.onMeasure(w, h);
    }

    /**
     * Static so other screens can build the same badge from a Context; padding is 5dp on each
     * side.
     */
    static TextView badge(Context c, float size) {
        float d = c.getResources().getDisplayMetrics().density;
        TextView v = new TextView(c);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        v.setIncludeFontPadding(false);
        v.setTextColor(0xFF0A1B2D);
        v.setGravity(Gravity.CENTER);
        v.getPaint().setFakeBoldText(true);
        v.setPadding(Math.round(5 * d), 0, Math.round(5 * d), 0);
        v.setBackground(GuidePalette.box(0xFFA9E5CF, 0, 0, 3 * d));
        return v;
    }

    /**
     * Trims input and turns null, "null" in any case, and "N/A" into an empty string.
     */
    static String clean(String value) {
        if (value == null) return "";
        value = value.trim();
        return value.equalsIgnoreCase("null") || value.equals("N/A") ? "" : value;
    }

    /**
     * Tries every name in the primary object, then every name in the secondary one. The first
     * cleaned value that is non-empty and does not start with '[' or '{' wins, so fields holding
     * JSON arrays or objects as text are skipped.
     */
    static String value(JSONObject primary, JSONObject secondary, String... names) {
        JSONObject[] sources = {primary, secondary};
        for (JSONObject source : sources) {
            if (source == null) continue;
            for (String name : names) {
                String value = clean(source.optString(name, ""));
                if (!value.isEmpty() && !value.startsWith("[") && !value.startsWith("{")) return value;
            }
        }
        return "";
    }

    /**
     * For each source, "rating" is checked before "rating_5based". A comma decimal is accepted and
     * five-based values are doubled, so "3,5" gives 7.0. Only results in (0, 10] count; missing or
     * non-numeric fields throw and are skipped, and 0 means no rating.
     */
    static double rating(JSONObject primary, JSONObject secondary) {
        JSONObject[] sources = {primary, secondary};
        for (JSONObject source : sources) {
            if (source == null) continue;
            for (String name : new String[]{"rating", "rating_5based"}) {
                try {
                    double value = Double.parseDouble(source.optString(name).trim().replace(',', '.'));
                    if (name.equals("rating_5based")) value *= 2;
                    if (value > 0 && value <= 10) return value;
                } catch (NumberFormatException ignored) {}
            }
        }
        return 0;
    }

    static void rating(TextView score, JSONObject primary, JSONObject secondary) {
        double value = rating(primary, secondary);
        score.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        // Locale.ROOT keeps a '.' decimal point whatever the device locale, e.g. 7.25 becomes
        // "7.3".
        score.setText(value > 0 ? String.format(Locale.ROOT, "%.1f", value) : "");
    }

    /**
     * The prefix check is case-sensitive; anything else yields an empty string.
     */
    static String url(String value) {
        return value.startsWith("https://") || value.startsWith("http://") ? value : "";
    }

    /**
     * Keys are tried in order. Each may hold a real array, an array stored as text, or one string.
     * The first http(s) entry wins. When an array holds no usable entry, the plain-string check is
     * skipped and the next key is tried.
     */
    static String landscape(JSONObject source) {
        if (source == null) return "";
        for (String key : new String[]{"backdrop_path", "backdrop", "fanart", "background"}) {
            JSONArray backdrops = source.optJSONArray(key);
            String raw = clean(source.optString(key));
            if (backdrops == null && raw.startsWith("[")) try { backdrops = new JSONArray(raw); } catch (JSONException ignored) {}
            if (backdrops != null) for (int i = 0; i < backdrops.length(); i++) {
                String url = url(backdrops.optString(i).trim());
                if (!url.isEmpty()) return url;
            } else if (!url(raw).isEmpty()) return raw;
        }
        return "";
    }

    /**
     * "1:45" and "1:45:00" give 105 minutes, which is "1h 45m"; "120" gives "2h" and "45" gives
     * "45m". Other non-empty text is returned unchanged. When empty, duration_secs is read, so
     * "5400" gives "1h 30m". Unparsable numbers return the raw text, which is "" in the empty
     * case.
     */
    static String runtime(JSONObject primary, JSONObject secondary) {
        String raw = value(primary, secondary, "duration", "runtime");
        long minutes = 0;
        try {
            if (raw.contains(":")) {
                String[] parts = raw.split(":");
                if (parts.length >= 2) minutes = Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
            } else if (raw.matches("[0-9]+")) minutes = Long.parseLong(raw);
            else if (!raw.isEmpty()) return raw;
            else minutes = Long.parseLong(value(primary, secondary, "duration_secs")) / 60;
            if (minutes <= 0) return "";
            return (minutes >= 60 ? minutes / 60 + "h" : "") + (minutes % 60 != 0 ? (minutes >= 60 ? " " : "") + minutes % 60 + "m" : "");
        } catch (NumberFormatException ignored) {
            return raw;
        }
    }

    static String year(JSONObject primary, JSONObject secondary) {
        String raw = value(primary, secondary, "year", "releaseDate", "releasedate", "release_date", "first_air_date");
        // "2019-05-01" becomes "2019"; values that do not start with four digits are returned
        // whole.
        return raw.length() >= 4 && raw.substring(0, 4).matches("[0-9]{4}") ? raw.substring(0, 4) : raw;
    }

    static String seasons(int count) {
        // Zero or negative counts yield an empty string.
        return count <= 0 ? "" : count + (count == 1 ? " season" : " seasons");
    }

    /**
     * The state is updated before requestLayout so the next onMeasure picks the art width for the
     * new mode. A fallback runnable goes to the loader only for wide images with a distinct
     * backup. If run, it re-enters with the poster as a non-wide image and no further fallback.
     */
    private void image(String value, boolean asBackdrop, String backup) {
        if (value.equals(source) && asBackdrop == wide && this.backup.equals(backup)) return;
        this.backup = backup;
        wide = asBackdrop;
        source = value;
        art.setScaleType(wide ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        art.requestLayout();
        loader.load(source, art, asBackdrop && !backup.isEmpty() && !backup.equals(value) ? () -> image(backup, false, "") : null);
    }

    /**
     * Hides the badge and empties every text except the title, then clears the artwork through the
     * same duplicate check.
     */
    void clear(String label) {
        title.setText(label);
        score.setVisibility(View.GONE);
        credits.setText("");
        details.setText("");
        synopsis.setText("");
        copy.scrollTo(0, 0);
        image("", false, "");
    }

    /**
     * The name is looked up in movie alone first and only then in info, while the other fields
     * prefer info over movie. A series without a positive count parses one from the data. For
     * example, a series with year 2019, 3 seasons and genre Drama shows "2019  •  3 seasons  •
     * Drama".
     */
    void show(JSONObject movie, JSONObject info, boolean series, int seasons) {
        String name = value(null, movie, "_series_name", "name", "title");
        if (name.isEmpty()) name = value(null, info, "name", "title");
        title.setText(name.isEmpty() ? "Untitled" : name);
        rating(score, info, movie);
        String episode = WatchHistory.episodeLabel(movie);
        if (seasons <= 0 && series) try {
            seasons = Integer.parseInt(value(info, movie, "_seasons", "number_of_seasons", "season_count"));
        } catch (NumberFormatException ignored) {}
        StringBuilder line = new StringBuilder();
        for (String part : new String[]{episode, year(info, movie), series ? seasons(seasons) : runtime(info, movie),
                value(info, movie, "genre")})
            if (!part.isEmpty()) {
                if (line.length() > 0) line.append("  •  ");
                line.append(part);
            }
        details.setText(line.length() > 0 ? line.toString() : series ? "Series" : "Movie");
        String cast = value(info, movie, "cast", "actors");
        String director = value(info, movie, "director");
        // Before the first layout the copy width is 0, so 47% of the screen width is used instead.
        int width = copy.getWidth() > 0 ? copy.getWidth()
                : Math.round(getResources().getDisplayMetrics().widthPixels * .47f);
        StringBuilder more = new StringBuilder();
        // Each credit is shortened to one line of the available width, so cast and director both
        // fit within the two-line limit of the credits view.
        for (String item : new String[]{cast.isEmpty() ? "" : "Cast:     " + cast,
                director.isEmpty() ? "" : "Director:  " + director})
            if (!item.isEmpty()) {
                if (more.length() > 0) more.append('\n');
                more.append(TextUtils.ellipsize(item, credits.getPaint(), Math.max(1, width - dp(4)),
                        TextUtils.TruncateAt.END));
            }
        credits.setVisibility(more.length() > 0 ? View.VISIBLE : View.GONE);
        credits.setText(more.toString());
        synopsis.setText(value(info, movie, "plot", "description", "overview"));
        copy.scrollTo(0, 0);
        // A backdrop from info or movie is shown wide, with the poster as its fallback; otherwise
        // the poster is shown fitted.
        String backdrop = landscape(info);
        if (backdrop.isEmpty()) backdrop = landscape(movie);
        String poster = info == null ? "" : VodActivity.artwork(info);
        if (poster.isEmpty()) poster = VodActivity.artwork(movie);
        if (backdrop.isEmpty()) image(poster, false, "");
        else image(backdrop, true, poster);
    }

    /**
     * Returns null for null input. Fields are read from the nested "info" object when present,
     * otherwise from the response itself. Each listed key is copied as cleaned text if it has 5000
     * characters or fewer. The backdrop is kept if it has up to 4096 characters. A season count
     * from the episodes object's key count, or from the seasons array length, replaces any copied
     * "_seasons" text. A JSONException leaves the fields already added.
     */
    static JSONObject summary(JSONObject detail) {
        if (detail == null) return null;
        JSONObject source = detail.optJSONObject("info");
        if (source == null) source = detail;
        JSONObject result = new JSONObject();
        try {
            for (String key : new String[]{"year", "releaseDate", "releasedate", "release_date", "first_air_date",
                    "genre", "duration", "duration_secs", "runtime", "cast", "actors", "director", "plot",
                    "description", "overview", "rating", "rating_5based", "_seasons", "number_of_seasons",
                    "youtube_trailer", "trailer", "trailer_url", "cover_big", "cover", "movie_image", "stream_icon",
                    "poster"}) {
                String value = value(null, source, key);
                if (!value.isEmpty() && value.length() <= 5000) result.put(key, value);
            }
            String extension = TvVodMedia.validExtension(value(detail.optJSONObject("movie_data"), source, "container_extension"));
            if (!extension.isEmpty()) result.put("container_extension", extension);
            String backdrop = landscape(source);
            if (!backdrop.isEmpty() && backdrop.length() <= 4096) result.put("backdrop_path", backdrop);
            JSONObject episodes = detail.optJSONObject("episodes");
            if (episodes != null && episodes.length() > 0) result.put("_seasons", episodes.length());
            else if (detail.optJSONArray("seasons") != null) result.put("_seasons", detail.optJSONArray("seasons").length());
        } catch (JSONException ignored) {}
        return result;
    }
}
