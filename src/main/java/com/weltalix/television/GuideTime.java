/*
 * Converts guide timestamp strings into epoch milliseconds and maps time spans to pixel widths.
 * parse tries 10-digit epoch seconds, then 13-digit epoch milliseconds, then a fixed-width XMLTV
 * reader, and finally each SimpleDateFormat pattern in UTC, returning 0 when nothing matches.
 * parseProvider reads zone-less values in an account time zone before falling back to parse. The
 * parsers and the calendar are kept per thread because SimpleDateFormat and GregorianCalendar hold
 * mutable state.
 */
package com.weltalix.television;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Parses the timestamp encodings used by XMLTV and provider APIs. */
public final class GuideTime {
    /** The guide spans 48 hours in 30-minute slots. */
    public static final int HALF_HOUR_SLOTS = 96;
    public static final int TIMELINE_WIDTH_DP = 11725;
    /**
     * 48 hours is 172,800,000 ms.
     */
    public static final long HORIZON_MS = 48L * 60L * 60L * 1000L;

    private static final String[] PATTERNS = {
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmm Z",
            "yyyyMMddHHmmss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };
    private static final Pattern LOCAL_TIMESTAMP =
            Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}");
    /**
     * Index of the "yyyy-MM-dd HH:mm:ss" entry in PATTERNS; parseProvider changes that format's
     * time zone, which is why parse resets every format to UTC before using it.
     */
    private static final int PROVIDER_LOCAL_FORMAT = 3;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final ThreadLocal<SimpleDateFormat[]> FORMATS =
            new ThreadLocal<SimpleDateFormat[]>() {
                @Override
                protected SimpleDateFormat[] initialValue() {
                    SimpleDateFormat[] result = new SimpleDateFormat[PATTERNS.length];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = new SimpleDateFormat(PATTERNS[i], Locale.US);
                        result[i].setLenient(false);
                    }
                    return result;
                }
            };

    // Fixed-width XMLTV fields are parsed directly instead of through SimpleDateFormat.
    private static final ThreadLocal<GregorianCalendar> XML_CLOCK =
            new ThreadLocal<GregorianCalendar>() {
                @Override
                protected GregorianCalendar initialValue() {
                    GregorianCalendar value = new GregorianCalendar(UTC, Locale.US);
                    value.setLenient(false);
                    return value;
                }
            };

    /**
     * Reads length decimal digits starting at start and returns -1 at the first non-digit, so the
     * callers' range checks reject the value; the caller must keep the span inside the string.
     */
    private static int number(String value, int start, int length) {
        int result = 0;
        for (int i = start; i < start + length; i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return -1;
            result = result * 10 + c - '0';
        }
        return result;
    }

    private static long xmltv(String value) {
        // Lengths 12 and 18 stop at minutes and lengths 14 and 20 add seconds; the longer form of
        // each pair carries a " +HHMM" or " -HHMM" suffix.
        int fields = value.length() == 12 || value.length() == 18 ? 12
                : value.length() == 14 || value.length() == 20 ? 14 : 0;
        if (fields == 0) return Long.MIN_VALUE;
        int year = number(value, 0, 4), month = number(value, 4, 2),
                day = number(value, 6, 2), hour = number(value, 8, 2),
                minute = number(value, 10, 2), second = fields == 14 ? number(value, 12, 2) : 0;
        if (year < 1 || month < 1 || month > 12 || day < 1 || day > 31
                || hour < 0 || hour > 23 || minute < 0 || minute > 59
                || second < 0 || second > 59) return Long.MIN_VALUE;
        int offset = 0;
        if (value.length() > fields) {
            if (value.charAt(fields) != ' ' || (value.charAt(fields + 1) != '+'
                    && value.charAt(fields + 1) != '-')) return Long.MIN_VALUE;
            int offsetHours = number(value, fields + 2, 2);
            int offsetMinutes = number(value, fields + 4, 2);
            if (offsetHours < 0 || offsetHours > 23 || offsetMinutes < 0 || offsetMinutes > 59)
                return Long.MIN_VALUE;
            // For " +0130" the offset is (1 * 60 + 30) * 60,000 = 5,400,000 ms; subtracting it
            // from the UTC reading of the wall-clock fields converts local time to UTC.
            offset = (offsetHours * 60 + offsetMinutes) * 60_000;
            if (value.charAt(fields + 1) == '-') offset = -offset;
        }
        try {
            GregorianCalendar clock = XML_CLOCK.get();
            // clear() wipes the fields left over from this thread's previous call; because
            // leniency is off, an impossible day such as 31 in a 30-day month makes
            // getTimeInMillis throw instead of rolling over.
            clock.clear();
            clock.set(year, month - 1, day, hour, minute, second);
            return clock.getTimeInMillis() - offset;
        } catch (IllegalArgumentException invalidCalendarField) {
            return Long.MIN_VALUE;
        }
    }

    private static boolean digits(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        }
        return true;
    }

    /** @return milliseconds since the Unix epoch, or 0 when [value] is malformed. */
    public static long parse(String value) {
        if (value == null) return 0L;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return 0L;
        // Ten digits are read as epoch seconds and thirteen as epoch milliseconds, before any text
        // pattern is tried.
        if (trimmed.length() == 10 && digits(trimmed)) return Long.parseLong(trimmed) * 1_000L;
        if (trimmed.length() == 13 && digits(trimmed)) return Long.parseLong(trimmed);

        long xmltv = xmltv(trimmed);
        if (xmltv != Long.MIN_VALUE) return xmltv;

        for (SimpleDateFormat format : FORMATS.get()) {
            try {
                format.setTimeZone(UTC);
                ParsePosition position = new ParsePosition(0);
                Date parsed = format.parse(trimmed, position);
                // The whole string must be consumed, so a pattern cannot match just a prefix of a
                // longer value.
                if (parsed != null && position.getIndex() == trimmed.length()) {
                    return parsed.getTime();
                }
            } catch (Exception ignored) {
                // Try the next accepted representation.
            }
        }
        return 0L;
    }

    /**
     * Parses provider timestamps that omit a time-zone as wall-clock times in
     * the account timezone.
     */
    public static long parseProvider(String value, String accountTimezone) {
        if (value == null) return 0L;
        String trimmed = value.trim();
        // The length, separator and regex checks pin the exact zone-less shape, so only such
        // values get the account time zone; anything else, including a failed parse here, goes
        // through parse in UTC.
        if (trimmed.length() == 19 && trimmed.charAt(10) == ' '
                && LOCAL_TIMESTAMP.matcher(trimmed).matches()) {
            try {
                SimpleDateFormat format = FORMATS.get()[PROVIDER_LOCAL_FORMAT];
                // TimeZone.getTimeZone falls back to GMT for an unrecognised ID.
                format.setTimeZone(TimeZone.getTimeZone(accountTimezone));
                return format.parse(trimmed).getTime();
            } catch (Exception ignored) {
                // Fall back to the generic parser below.
            }
        }
        return parse(trimmed);
    }

    /** @return the rendered width of the part of [colStart, end) inside the window, at least 1. */
    public static int width(long colStart, long end, long windowFrom, long windowTo,
            float pixelsPerMinute) {
        // The span is clipped to the window before measuring. A column that starts 15 minutes
        // before windowFrom and ends 45 minutes after it gives 45 minutes, or 180 px at 4 px per
        // minute. A span wholly outside the window gives a negative length, which is raised to 1.
        long visibleEnd = Math.min(end, windowTo);
        long visibleStart = Math.max(colStart, windowFrom);
        float minutes = (visibleEnd - visibleStart) / 60_000.0f;
        // Round once, after subtracting the clipped timestamps.
        return Math.max(1, Math.round(minutes * pixelsPerMinute));
    }
}
