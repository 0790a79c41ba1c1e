/*
 * A plain record of one track whose public fields callers read and write directly. It has two
 * encodings that must stay in step with the fields: toJson and fromJson, keyed by field name, and
 * the Parcel form, which depends on the order of writes. Items are compared by content through
 * matches and areSame.
 */
package net.mivorio.dev459376.app637025;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an episode from a feed, a remote file, a live stream, a file bundled in
 * the assets or a file on the device. It is Parcelable so screens can keep it in their saved state
 * and hand it to services in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type arrays name these constants.
     */
    public enum TrackType {
        /**
         * An RSS feed. Expanding the playlist replaces it with the feed's episodes.
         */
        FEED,
        /**
         * A file on a server, such as a feed episode. It can be streamed or downloaded.
         */
        REMOTE,
        /**
         * A live stream. It can only be streamed.
         */
        LIVE,
        /**
         * A file bundled in the app's assets, under the playlist's folder.
         */
        ASSET,
        /**
         * A file on the device.
         */
        LOCAL;

        /**
         * AudioService copies this into AudioPlayer.live, which turns seeking off.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    /**
     * The publication date as the feed gives it; DateParser reads it.
     */
    public String pubDate = "";
    /**
     * 0 when not known.
     */
    public int durationSeconds;
    /**
     * Must not be null when the item is parcelled or turned into JSON, as both call name() on it.
     */
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item with an empty uri, which matches no track of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /**
     * A remote file or a live stream: played over the network.
     */
    public boolean isRemote() {
        // LIVE counts as remote, so AudioService also looks live streams up in the episode cache.
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    public boolean isLocal() {
        return trackType == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Whether other is the same track: same uri, title and type. A reloaded playlist holds new
     * items, so this compares contents, not objects.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null titles and the same
        // uri and type match. Description, artist, album, date and duration are ignored.
        return other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && trackType == other.trackType;
    }

    /**
     * matches for two items either of which may be null. Two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // For example, areSame(null, null) is true, while areSame(item, null) and areSame(null,
        // item) are false.
        return a == b || (a != null && a.matches(b));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title)
                .put("description", description).put("artist", artist).put("album", album)
                .put("pubDate", pubDate).put("durationSeconds", durationSeconds)
                .put("trackType", trackType.name());
    }

    /**
     * uri and trackType are required and throw JSONException when absent; the other fields fall
     * back to "" and 0 through optString and optInt. An unknown trackType name throws
     * IllegalArgumentException from valueOf, not JSONException.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"),
                json.optString("description"), TrackType.valueOf(json.getString("trackType")));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.pubDate = json.optString("pubDate");
        item.durationSeconds = json.optInt("durationSeconds");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes is the order CREATOR reads in, so a new field must be added at
        // the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor reads consume uri, title and description in order. trackType
            // is filled last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
