/*
 * Pure string helpers for the playback and download screens. format converts milliseconds to clock
 * text and formatDuration reuses it for seconds. The two size formatters fill a caller's format
 * string with the platform's short file sizes. toProgressUnits shrinks byte counts to kilobytes so
 * they fit an int progress bar.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns playback times and download sizes into the text the screens show: times as "m:ss", or
 * "h:mm:ss" from an hour up; byte counts in the platform's short size form.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds, for example 65000 as "1:05" and 3725000 as "1:02:05". A negative
     * time is shown as "0:00".
     */
    public static String format(final int millis) {
        // Integer division truncates, so 1999 ms shows as "0:01". Clamping first sends -5000 to 0
        // and so to "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 only in this branch: 3725 s is 1 h, 3725 / 60 = 62 and 62 % 60 =
            // 2, and 3725 % 60 = 5, giving "1:02:05". Locale.US keeps the digits ASCII whatever
            // the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Minutes are not padded, so 600000 ms gives "10:00" and 65000 ms gives "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A duration in seconds, as format shows it.
     */
    public static String formatDuration(final int seconds) {
        return format(seconds * 1000);
    }

    /**
     * Fills text, which takes two strings (e.g. "Downloading %1$s of %2$s"), with the bytes
     * received and the total size.
     */
    public static String formatProgress(final Context context, final long bytes, final long total, final String text) {
        // text is an ordinary format string, so positional %1$s and %2$s let a translation put the
        // two sizes in either order.
        return String.format(text, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills text, which takes one string (e.g. "Downloading %1$s"), with the bytes received; used
     * when the total size is not known.
     */
    public static String formatByteSize(final Context context, final long bytes, final String text) {
        return String.format(text, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in the units of a download ProgressBar, kilobytes, so that sizes past 2 GB still
     * fit in its int range. Received bytes and total size scale alike.
     */
    public static int toProgressUnits(final long bytes) {
        // Truncates toward zero, so 1023 bytes is 0 units; 5 GB (5368709120 bytes) becomes
        // 5242880, well inside the int range.
        return (int) (bytes / 1024);
    }
}
