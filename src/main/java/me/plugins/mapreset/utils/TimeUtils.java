package me.plugins.mapreset.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Times as people write them: {@code 90}, {@code 90s}, {@code 30m}, {@code 2h} or {@code 1h30m}. */
public final class TimeUtils {

    private static final Pattern TIME = Pattern.compile("(?:(\\d{1,6})h)?(?:(\\d{1,6})m)?(?:(\\d{1,9})s?)?");

    /** @return the seconds, or -1 for null, empty or unreadable text, so the caller can fall back */
    public static long parseSeconds(String raw) {
        Matcher matcher = TIME.matcher(raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches() || matcher.end() == 0) {
            return -1;
        }
        return part(matcher, 1) * 3600 + part(matcher, 2) * 60 + part(matcher, 3);
    }

    private static long part(Matcher matcher, int group) {
        return matcher.group(group) == null ? 0 : Long.parseLong(matcher.group(group));
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Short text for players, such as {@code 1h 30m}, {@code 45s} or {@code 0s}. */
    public static String format(long seconds) {
        String text = (seconds >= 3600 ? seconds / 3600 + "h " : "") + (seconds % 3600 >= 60 ? seconds % 3600 / 60 + "m " : "");
        return seconds % 60 > 0 || text.isEmpty() ? text + seconds % 60 + "s" : text.trim();
    }
}
