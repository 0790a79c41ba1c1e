/*
 * Holds six numbers from a status page in public fields and the title in a private field that only
 * parse sets. parse strips tags, splits on the first six commas, and fills a new instance or
 * returns null. empty returns one shared instance with every number 0 and an empty title.
 */
package net.mivorio.dev459376.app637025;

/**
 * A live stream's statistics from its Shoutcast server's status page (7.html), whose body is one
 * line "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
 * title now on air", e.g. "12,1,40,100,9,128,Artist - Song".
 */
public class ShoutcastInfo {

    /**
     * Its fields are public, so writing to them would change the empty value for every caller.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /**
     * 1 while the server is on air (a source is connected), 0 when not.
     */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private String streamName = "";

    /**
     * The one instance that stands for "no stream info"; callers compare against it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title the stream is on air with, "" when the page gives none.
     */
    public String getStreamName() {
        return streamName;
    }

    /**
     * Reads a status page: the text between its tags. Returns null when that is not the seven
     * fields, or a number field is not a number. The title may itself hold commas.
     */
    static ShoutcastInfo parse(final String page) {
        // Tags are removed first, so "<body>12,1,40,100,9,128,A - B, live</body>" gives seven
        // fields, the last being "A - B, live"; the limit of 7 keeps any later commas in the
        // title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas give fewer fields, e.g. "12,1,40" gives three, and so null.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // trim allows spaces around a number, e.g. " 12 " reads as 12.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamName = fields[6].trim();
        return info;
    }
}
