/*
 * Rewrites the text with three regular expressions, then tries strict SimpleDateFormat patterns in
 * turn and returns the first date that uses up the whole text.
 */
package net.mivorio.dev459376.app637025;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates found in podcast feeds. Feeds should use RFC 822 ("Tue, 05 Mar 2024 10:30:00
 * GMT"), but many leave out the day name or the seconds, use a two-digit year, a numeric zone or
 * a zone name, or use ISO 8601 ("2024-03-05T10:30:00Z", "2024-03-05"). A date without a zone is
 * taken as UTC.
 */
public final class DateParser {

    /**
     * Tried in order on the text with any leading day name removed. Each pattern has a numeric
     * zone (Z) and a zone name (z) form.
     */
    private static final String[] PATTERNS = {
            "d MMM yy HH:mm:ss Z", "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm Z", "d MMM yy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "d MMM yy", "yyyy"
    };

    private DateParser() {
    }

    /**
     * Returns the date the text stands for, or null when it is null or in none of the forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // "Tue, 05 Mar 2024 ..." becomes "05 Mar 2024 ...". An ISO zone "Z" or "+01:00" becomes
        // "+0000" or "+0100", the numeric form the Z patterns read.
        String s = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "")
                .replaceFirst("(?<=\\d)Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Longer forms come first: "05 Mar 2024 10:30 +0000" fails "d MMM yy HH:mm:ss Z" at the
        // missing seconds, then "d MMM yy HH:mm Z" reads all of it.
        for (String pattern : PATTERNS) {
            // Each attempt gets a new SimpleDateFormat, so calls share no formatter state and need
            // no locking. Locale.US keeps month names such as "Mar" readable on devices set to
            // other languages.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing turns down out-of-range fields such as "32 Mar" instead of rolling
            // them into the next month.
            format.setLenient(false);
            // Sets the zone for patterns that read none; a Z or z pattern uses the zone in the
            // text instead.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // With a ParsePosition, a failed parse returns null instead of throwing, and the index
            // shows how far it read.
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be read, so "2024-03-05T10:30" is not taken as just the day.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
