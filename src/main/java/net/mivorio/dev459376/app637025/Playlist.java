/*
 * Keeps an ordered track list with a current index that advance and previous move according to the
 * repeat and shuffle modes. PlaylistExpander fills the list from resource arrays, fetching RSS
 * feeds over HTTP on a worker thread, and builds the playlist. PlaylistLoader writes it to the
 * app's files as JSON, wrapped with a timestamp, and reads it back through toJson and fromJson.
 * Both helpers keep volatile flags so a main-thread caller can watch their progress and cancel
 * them. checkState guards the main-thread handover to the audio service.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one podcast screen with the track being played, the play order and the channel
 * details of its feed. A playlist is made by a PlaylistExpander, from the screen's track arrays,
 * and stored and read back as JSON by a PlaylistLoader. Screens and the audio service share
 * playlists on the main thread.
 */
public class Playlist {

    /**
     * Read by advance and previous: ONE_TRACK holds only on an automatic advance, and ALL_TRACKS
     * wraps past either end.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes advance pick a random other track whenever there are at least two tracks.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves to another track. MANUAL is the user's Next.
     */
    public enum AdvanceMode {
        MANUAL,
        /**
         * The track before has ended. Repeating one track then stays on it.
         */
        AUTOMATIC
    }

    /**
     * How the playlist is expanded. MANUAL: the screen asks for it, through its playlist manager.
     */
    public enum ExpandMode {
        MANUAL
    }

    /**
     * The namespace URI that parseFeed matches with namespace processing on, so iTunes tags are
     * found whatever prefix the feed binds to it.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * One generator, shared by all playlists, for shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * Names the playlist: the class name of the screen it was made for. Its episode screen's class
     * name contains it, which is how that screen knows the audio service's playlist as its own.
     */
    public final String id;
    /**
     * Channel details, set by PlaylistExpander.build or fromJson; a null value is left out of the
     * JSON and reads back as null.
     */
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String category;
    /**
     * Assets folder of the bundled tracks.
     */
    public String folder;
    /**
     * Class name of the screen that shows one track.
     */
    public String itemClassName;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The audio service's playback state while it plays this playlist; the screens copy it from
     * the service onto a playlist they hand over. Not stored: a playlist read back is not being
     * played.
     */
    public transient AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Set by the constructor and never replaced; build passes it a fresh copy, so the expander's
     * own list stays separate.
     */
    private final List<AudioItem> items;
    /**
     * -1 while no track is current.
     */
    private int currentIndex = -1;

    /**
     * Package-private: playlists come from PlaylistExpander.build or fromJson. The list is kept as
     * given, not copied.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Gives null both for an index outside the playlist and for a track whose uri is null.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns null while no track is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Takes a valid index, or -1 for no current track; ignores any other.
     */
    public void setCurrentIndex(int index) {
        // -1 is checked on its own because isValidIndex rejects it; with 3 tracks, for example, 2
        // is taken and 3 is ignored.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false even while no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the index of the first track that matches item, or -1.
     */
    public int indexOf(AudioItem item) {
        // A linear scan that calls matches on each stored track, with item as the argument.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two null uris as equal, so indexOf(null) finds the first
            // track that has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: the same one when a track ended while repeating one track, else a
     * random other one when shuffling, else the following one, after the last the first only when
     * repeating all tracks. Returns false when there is no track to move to, leaving the current
     * index as it was.
     */
    public boolean advance(AdvanceMode mode) {
        int size = items.size();
        int next;
        // An empty playlist never moves.
        if (size == 0) {
            return false;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            // Repeating one track holds only for an automatic advance with a valid current track;
            // a manual Next falls through to shuffle or list order.
            next = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // A random index other than the current one: 0..size-2, shifted past the current.
            next = random.nextInt(size - 1);
            // With 5 tracks and current 2, nextInt(4) gives 0 to 3, and 2 and 3 become 3 and 4, so
            // the pick is 0, 1, 3 or 4 and never the current track.
            if (next >= currentIndex && currentIndex != -1) {
                next++;
            }
        } else if (currentIndex + 1 < size) {
            // From -1 this gives 0, so the first advance on a fresh playlist starts at the first
            // track.
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return false;
        }
        // Reached only when a track was picked; every false return leaves currentIndex untouched.
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before the current one, from the first to the last only when repeating
     * all tracks. Returns false when there is none.
     */
    public boolean previous() {
        // Ignores shuffle and ONE_TRACK and always steps back in list order.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // From 0 or -1 only ALL_TRACKS moves, to the last track: with 3 tracks at index 0 it
            // goes to 2.
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Whether other is the same playlist, with the same id, whatever its tracks.
     */
    public boolean isSame(Playlist other) {
        // TextUtils.equals makes two null ids count as the same playlist.
        return other != null && (other == this || TextUtils.equals(id, other.id));
    }

    /**
     * Whether other is this playlist or the same playlist holding the same tracks in the same
     * order, with the same current track: a reloaded copy that has not yet taken over the track
     * being played is not identical, so the screens carry that track over to it.
     */
    public boolean isIdentical(Object other) {
        if (other == this) {
            return true;
        }
        // A different id rules out identity before any track is compared.
        if (!(other instanceof Playlist) || !isSame((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Size and current index are compared first, which also keeps the loop below within the
        // other list's bounds.
        if (playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Playlists are shared with the audio service without locks, so they are handed over on the
     * main thread only. Throws IllegalStateException when called on another thread.
     */
    public static void checkState() {
        // A thread without a looper gets null from myLooper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * Whether the track arrays hold a feed, which the playlist manager has to expand into its
     * episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array. A type matches FEED ignoring case and
        // surrounding spaces, and its file must also be non-empty.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equalsIgnoreCase(types[i].trim())
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * PlaylistLoader.save nests the result under "playlist". JSONObject.put drops a key whose
     * value is null, so null channel fields are left out; the enums are stored by name, and state
     * is not stored.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("imageUrl", imageUrl).put("description", description).put("link", link)
                .put("category", category).put("folder", folder)
                .put("itemClassName", itemClassName).put("expandMode", expandMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    /**
     * The inverse of toJson. Missing text fields come back null through the null fallback; a
     * missing mode throws JSONException and an unknown mode name throws IllegalArgumentException,
     * and load turns both into a failed load.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // An id missing from the JSON gives a playlist with a null id.
        Playlist playlist = new Playlist(json.optString("id", null), items);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.category = json.optString("category", null);
        playlist.folder = json.optString("folder", null);
        playlist.itemClassName = json.optString("itemClassName", null);
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Through setCurrentIndex, a stored index outside the tracks read is ignored, and the
        // playlist keeps -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Writes a playlist to a JSON file in the app's files with the time of writing, or reads one
     * back. A playlist manager runs it on its worker thread and cancels it from the main thread
     * by setting cancelMode.
     */
    public static class PlaylistLoader {

        public enum CancelMode {
            NONE,
            /**
             * Stop at the next step and leave the file as it was.
             */
            CANCEL
        }

        /**
         * Volatile, so a cancel set on the main thread is seen by the worker; load checks it
         * before and after reading the file, and save checks it before writing.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file was written, in milliseconds since the epoch. Set by load and by save.
         */
        public long timestamp;
        /**
         * The playlist to write, or the one load read; null after a failed load.
         */
        private Playlist playlist;
        /**
         * Read from the main thread while the worker runs; started and running both go back to
         * false when load or save ends, even by an exception.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        /**
         * A loader to read a playlist with load.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader to write playlist with save. It counts as started from here.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            started = true;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it does not exist and IOException
         * when it cannot be read. A file that is not a stored playlist makes isFailed true.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                // A loader cancelled before it starts never opens the file, and createPlaylist
                // then gives null.
                if (isCancelled()) {
                    return;
                }
                // openFileInput reads from the app's private files; readAll closes the stream.
                String text = readAll(context.openFileInput(filename));
                // A cancel that came while the file was read leaves playlist and timestamp as they
                // were.
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(text);
                    playlist = fromJson(json.getJSONObject("playlist"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Not JSON, a missing key or an unknown enum name.
                e.printStackTrace();
                // failed is never reset, so a loader that failed once keeps reporting it.
                failed = true;
                // Cleared because fromJson may already have set it before getLong failed, and
                // createPlaylist must not hand out a half-read result.
                playlist = null;
            } finally {
                running = false;
                // Because started ends false here, whether a playlist was read is told by
                // createPlaylist and isFailed, not by isStarted.
                started = false;
            }
        }

        /**
         * Writes the playlist with the current time, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                if (isCancelled()) {
                    return;
                }
                // The same time goes into the file and into timestamp, and timestamp is updated
                // only after the write succeeded.
                long now = System.currentTimeMillis();
                byte[] data = new JSONObject().put("timestamp", now)
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    // Closed even when the write fails; that IOException then reaches the caller.
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                // Wrapped so that a caller of save handles a single exception type.
                throw new IOException(e);
            } finally {
                running = false;
                started = false;
            }
        }

        /**
         * Returns the playlist that load read, or null when it read none.
         */
        public Playlist createPlaylist(Context context) {
            // context is not used. A cancelled or failed load gives null even if a playlist was
            // read.
            return isCancelled() || failed ? null : playlist;
        }

        /**
         * From construction with a playlist, or from the start of load or save, until it ends.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * While reading or writing the file.
         */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isFailed() {
            return failed;
        }

        /**
         * Reads the stream to its end in chunks of 8192 bytes and decodes it as UTF-8; the stream
         * is closed even when reading fails.
         */
        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from track arrays (files, titles, descriptions and types, in step). A
     * track of type FEED is an RSS feed: it is fetched over HTTP and each of its items with an
     * enclosure becomes an episode, while the channel fills the playlist's title, author, image,
     * description, link and category. Every other track becomes one item. A screen sets the
     * fields and builds; a playlist manager expands on its worker thread and may cancel from the
     * main thread.
     */
    public static class PlaylistExpander {

        /**
         * Thirty seconds, used as both the connect and the read timeout of each feed.
         */
        private static final int TIMEOUT_MILLIS = 30000;

        /**
         * Set by the screen before build; parseFeed replaces author, imageUrl, description, link
         * and category with any non-empty channel values the feed gives.
         */
        public String folder;
        public String itemClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String category;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String id;
        /**
         * Private, because only the constructor and a feed's channel title set it.
         */
        private String title;
        /**
         * Collects the tracks of every expand call on this expander; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, because the playlist manager reads them on the main thread while expand runs
         * on the worker.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed being fetched, so cancel can close it from another thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * An expander for the screen context: the playlist's id is the screen's class name.
         */
        public PlaylistExpander(Context context) {
            // The title passed is null, so any title comes only from a feed.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * expand with the four string arrays of these resource ids.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            // The four arrays must be in step, because expand reads titles, descriptions and types
            // at each file's index.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds the tracks, fetching each feed. A feed that cannot be fetched or read ends the
         * expansion as failed, and build then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            try {
                // Stops before the next track after a cancel or a failed feed; items already added
                // stay in the list, but build then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    // toUpperCase with Locale.US keeps the name matching the enum constants in
                    // every locale; an unknown type name throws IllegalArgumentException out of
                    // expand.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(
                            types[i].trim().toUpperCase(Locale.US));
                    if (type == AudioItem.TrackType.FEED) {
                        running = true;
                        try {
                            readFeed(files[i], titles[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            // failed ends the loop at its next check.
                            failed = true;
                        } catch (RuntimeException e) {
                            // A cancel that closes the connection while it is read can surface
                            // as a runtime error of the connection.
                            if (!cancelled) throw e;
                        } finally {
                            running = false;
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // Reset even when an exception escapes, so isStarted turns false.
                started = false;
            }
            // Returns the expander itself, so withResources and build can be chained.
            return this;
        }

        /**
         * Returns the playlist, or null after a cancel or a failed feed. It starts with no current
         * track.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // A copy, so a later expand on this expander does not change the tracks of the built
            // playlist.
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.category = category;
            playlist.folder = folder;
            playlist.itemClassName = itemClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Stops the expansion, closing a feed being fetched. Safe from any thread.
         */
        public void cancel() {
            // Set before disconnecting, so that expand can tell a read broken by the disconnect is
            // a cancel.
            cancelled = true;
            // Read once into a local, because readFeed may clear the field meanwhile.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * While expand runs.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * While a feed is fetched.
         */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void readFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
            // openConnection does not connect yet; the connection is stored before any network use
            // so that cancel can close it.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                // A cancel that came before connection was set finds nothing to close.
                if (cancelled) {
                    return;
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request; any status other than 200 counts as a failed
                // feed.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing lets parseFeed tell RSS tags, which have no namespace, from
                // iTunes ones.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // With a null encoding the parser takes the encoding from the XML itself.
                parser.setInput(c.getInputStream(), null);
                parseFeed(parser, feedTitle);
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a closed
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed with its iTunes tags. Items without an enclosure have nothing to
         * play and are left out. An episode's artist is its author, else the channel's, and its
         * album the channel title, else feedTitle. Tags of other namespaces are skipped.
         */
        private void parseFeed(XmlPullParser parser, String feedTitle)
                throws IOException, XmlPullParserException {
            // Empty strings rather than null, so the isEmpty checks work and the final step can
            // tell which values the feed supplied.
            String channelTitle = "", channelAuthor = "", channelImage = "";
            String channelDescription = "", channelLink = "", channelCategory = "";
            // The episode being read, or null outside an item; channel tags are taken only while
            // it is null.
            AudioItem item = null;
            // True inside the channel's RSS image element, so the title and link there do not
            // overwrite the channel's own.
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                String name = parser.getName();
                boolean rss = "".equals(parser.getNamespace());
                boolean itunes = ITUNES.equals(parser.getNamespace());
                // End tags are handled before the start-tag filter below lets only start tags
                // through.
                if (event == XmlPullParser.END_TAG && rss && "image".equals(name)) {
                    inImage = false;
                } else if (event == XmlPullParser.END_TAG && rss && "item".equals(name) && item != null) {
                    // An item is kept only with an enclosure url: an item with a title but no
                    // enclosure is dropped.
                    if (!TextUtils.isEmpty(item.uri)) {
                        item.artist = !item.artist.isEmpty() ? item.artist : channelAuthor;
                        item.album = !channelTitle.isEmpty() ? channelTitle : feedTitle;
                        items.add(item);
                    }
                    item = null;
                }
                // Tags read with nextText have their end tag consumed there, so only the end tags
                // of item and image reach the checks above.
                if (event != XmlPullParser.START_TAG || !(rss || itunes)) {
                    continue;
                }
                // The prefix is built from the namespace, not from the prefix the feed itself
                // writes.
                String tag = itunes ? "itunes:" + name : name;
                if ("item".equals(tag)) {
                    // A fresh REMOTE episode with empty fields; the end of the item fills in its
                    // artist and album.
                    item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if ("enclosure".equals(tag) && item != null) {
                    // A missing url attribute gives null, which the end of the item treats as no
                    // enclosure.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(tag) && item == null) {
                    // Preferred to the RSS image, wherever it stands.
                    String href = parser.getAttributeValue(null, "href");
                    channelImage = href != null ? href : channelImage;
                } else if ("itunes:category".equals(tag) && channelCategory.isEmpty()) {
                    String text = parser.getAttributeValue(null, "text");
                    channelCategory = text != null ? text : "";
                } else if (inImage) {
                    // Takes only the first url inside an RSS image, and only if no itunes:image
                    // already gave one.
                    if ("url".equals(tag) && channelImage.isEmpty()) {
                        channelImage = parser.nextText().trim();
                    }
                } else if (item != null) {
                    switch (tag) {
                        case "title":
                            item.title = parser.nextText().trim();
                            break;
                        case "description":
                            // description always sets the text, while itunes:summary only fills an
                            // empty one, so description wins in either order.
                            item.description = parser.nextText().trim();
                            break;
                        case "itunes:summary":
                            String summary = parser.nextText().trim();
                            item.description = item.description.isEmpty() ? summary : item.description;
                            break;
                        case "pubDate":
                            item.pubDate = parser.nextText().trim();
                            break;
                        case "itunes:author":
                            item.artist = parser.nextText().trim();
                            break;
                        case "itunes:duration":
                            item.durationSeconds = parseDuration(parser.nextText());
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (tag) {
                        case "title":
                            channelTitle = parser.nextText().trim();
                            break;
                        case "link":
                            channelLink = parser.nextText().trim();
                            break;
                        case "description":
                            channelDescription = parser.nextText().trim();
                            break;
                        case "category":
                            String text = parser.nextText().trim();
                            // Keeps the first category, whether it came from itunes:category or
                            // from category.
                            channelCategory = channelCategory.isEmpty() ? text : channelCategory;
                            break;
                        case "itunes:author":
                            channelAuthor = parser.nextText().trim();
                            break;
                        case "itunes:summary":
                            String summary = parser.nextText().trim();
                            channelDescription = channelDescription.isEmpty() ? summary : channelDescription;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The feed's own channel details replace those the expander was given.
            title = !channelTitle.isEmpty() ? channelTitle : title;
            // Each field keeps its earlier value when the feed gave none; with several feeds, the
            // last feed that gives a value wins.
            author = !channelAuthor.isEmpty() ? channelAuthor : author;
            imageUrl = !channelImage.isEmpty() ? channelImage : imageUrl;
            description = !channelDescription.isEmpty() ? channelDescription : description;
            link = !channelLink.isEmpty() ? channelLink : link;
            category = !channelCategory.isEmpty() ? channelCategory : category;
        }

        /**
         * Reads an itunes:duration: "1:02:03", "62:03" or seconds "3723". Gives 0 for any other
         * text.
         */
        static int parseDuration(String text) {
            // Each part shifts the total one base-60 place: "1:02:03" gives 1, then 62, then 3723.
            // Empty text splits into one empty part, which fails to parse and gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
