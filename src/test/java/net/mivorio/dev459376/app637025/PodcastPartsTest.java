/*
 * Checks three podcast pieces under Robolectric by driving them directly and recording what they
 * report. InterstitialHelperBase is run through a subclass that always has an ad and logs each
 * show. The place of the caller's action among the show and callback markers then shows when each
 * state runs it. StreamInfoTask is pointed at a local PodcastHost with both listener callbacks
 * captured, and FileInfoTask reads tags primed into ShadowMediaMetadataRetriever. Both tasks
 * report asynchronously, so every check first waits through PodcastHost.await.
 */
package net.mivorio.dev459376.app637025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The rules the podcast screens rest on: when the interstitial runs its action, what the stream
 * info task makes of the status page, and what the file info task reads from a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPartsTest {

    /** An interstitial that has an ad, in a given state; it logs when it shows. */
    static class Shown extends InterstitialHelperBase {
        /**
         * The InterstitialState value returned by getState; the four cases below show that it
         * alone decides when the action runs.
         */
        final int state;
        final List<String> log;

        Shown(int state, List<String> log) {
            this.state = state;
            this.log = log;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected boolean isReady() {
            return true;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            // ArrayList.add always returns true, so every show reports success.
            return log.add("show");
        }
    }

    @Test
    public void eachInterstitialStateRunsTheActionAtItsMoment() {
        // Each string is the log for the state at the same index. For ON_DISMISSED_OR_FAILED,
        // action lands right after failed and dismissed adds nothing more, so the action runs
        // once, on onFailed.
        String[] expected = {"action,show,failed,dismissed", "show,action,failed,dismissed",
            "show,failed,dismissed,action", "show,failed,action,dismissed"};
        int[] states = {InterstitialState.BEFORE_SHOW, InterstitialState.AFTER_SHOW,
            InterstitialState.ON_DISMISSED, InterstitialState.ON_DISMISSED_OR_FAILED};
        for (int i = 0; i < states.length; i++) {
            List<String> log = new ArrayList<>();
            Shown ad = new Shown(states[i], log);
            // Shown's overrides ignore their activity argument, so null is passed.
            ad.show(null, () -> log.add("action"));
            // Each marker goes into the log before its callback, so an action run by that callback
            // appears right after the marker.
            log.add("failed");
            ad.onFailed();
            log.add("dismissed");
            ad.onDismissed();
            assertEquals(expected[i], String.join(",", log));
        }

        // With no ad to show (the stand-in), the screen's action runs at once; a second tap in the
        // round opens nothing more.
        Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
        List<String> log = new ArrayList<>();
        AdLoader.showInterstitial(activity, () -> log.add("open"));
        assertEquals("[open]", log.toString());
        // ActivityTracker is used only through static calls, so its state outlives this test;
        // reset is called after the last check so it does not reach later tests in the run.
        ActivityTracker.start(activity);
        AdLoader.showInterstitial(activity, () -> log.add("again"));
        assertEquals("[open]", log.toString());
        ActivityTracker.reset();
    }

    /** Runs a StreamInfoTask on a status page answer; returns its status and result. */
    private static Object[] fetch(int code, String page) throws Exception {
        // The host answers only /7.html while the task is given the stream URL, so both results
        // depend on the task asking that path on the stream's host and port.
        PodcastHost host = new PodcastHost();
        host.answers.put("/7.html", exchange -> PodcastHost.send(exchange, code, "text/html", page.getBytes(StandardCharsets.UTF_8)));
        Object[] got = new Object[2];
        new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onStatus(String location, int status) {
                got[0] = location + " " + status;
            }

            @Override
            public void onResult(ShoutcastInfo info) {
                got[1] = info;
            }
        }).execute("http://127.0.0.1:8637/live");
        // Only onResult is awaited, so the check on got[0] counts on onStatus being called before
        // onResult. Every case here, the 404 too, must deliver a result or the wait cannot
        // succeed.
        PodcastHost.await(() -> got[1] != null);
        host.close();
        return got;
    }

    @Test
    public void streamInfoReadsTheStatusPageAndTellsABadOneApart() throws Exception {
        // The body is read as comma-separated fields in this order: current listeners 3, online 0,
        // peak 7, max 50, unique 2, bitrate 64, then the stream name. The name keeps its own
        // comma, so everything after the sixth comma is the name.
        Object[] read = fetch(200, "<html><body>3,0,7,50,2,64,News, weather</body></html>");
        ShoutcastInfo info = (ShoutcastInfo) read[1];
        assertEquals("http://127.0.0.1:8637/live 0", read[0]);
        assertEquals("3 0 7 50 2 64 News, weather", info.currentListeners + " " + info.online + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getStreamName());
        // A page without that field list gives status -1 and the shared ShoutcastInfo.empty()
        // instance rather than a new object.
        Object[] malformed = fetch(200, "<html>Not a status page</html>");
        assertEquals("http://127.0.0.1:8637/live -1", malformed[0]);
        assertSame(ShoutcastInfo.empty(), malformed[1]);
        // An HTTP 404 gives status -3, and parse gives null when a numeric field, here the sixth,
        // is not a number.
        assertEquals("http://127.0.0.1:8637/live -3", fetch(404, "")[0]);
        assertNull(ShoutcastInfo.parse("1,2,3,4,5,six,Title"));
    }

    @Test
    public void fileInfoReadsTheTagsOrGivesNull() throws Exception {
        String episode = "http://127.0.0.1:8637/Podcast25135/episode1.wav";
        // The URL only keys the shadow's canned tags; the shadow reads nothing over the network.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The shadow throws IllegalArgumentException when this path is set as the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        List<TrackInfo> got = new ArrayList<>();
        new FileInfoTask((TrackInfo info) -> got.add(info)).execute(episode);
        PodcastHost.await(() -> got.size() == 1);
        // Each task is awaited before the next starts, so got holds the results in call order.
        new FileInfoTask((TrackInfo info) -> got.add(info)).execute("/sdcard/bad.mp3");
        PodcastHost.await(() -> got.size() == 2);
        // album was never primed, and the trailing space shows it comes back as an empty string; a
        // null would print as the word null.
        assertEquals("Studio 2024 ", got.get(0).artist + " " + got.get(0).year + " " + got.get(0).album);
        // A failing data source reaches the listener as a null TrackInfo rather than as an
        // exception.
        assertNull(got.get(1));
    }
}
