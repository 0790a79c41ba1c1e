/*
 * Drives each podcast's playlist manager service through its EXPAND, LOAD and CANCEL intents. It
 * then checks the broadcasts the manager answers with and the playlist it holds through its static
 * getCurrentPlaylist and setCurrentPlaylist. request builds the intent the screens send, run
 * starts it and replays it through Robolectric's IntentService controller on the test thread, and
 * sent filters the application's recorded broadcasts by the manager's action ending. A local
 * PodcastHost serves the feed, and the answer field makes it succeed, fail with 404 or stall until
 * release; the two latches let a test learn that a request arrived and then let it go. Recorded
 * broadcasts pile up over a whole test, so later checks index past earlier ones.
 */
package net.mivorio.dev459376.app637025;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The four playlist managers, started by intent with Podcast25135's track arrays (its feed, a
 * plain track and a live stream). The feed address names the podcast host on loopback, which
 * PodcastHost answers here with the feed below.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The package prefix shared by manager class names, intent actions, broadcast actions and
     * extra keys.
     */
    private static final String X = "net.mivorio.dev459376.app637025.";
    /**
     * Every test repeats its checks for each of these four podcasts, whose managers are separate
     * classes.
     */
    private static final String[] PODCASTS = {"Podcast25135", "Podcast25136", "Podcast25137", "Podcast25138"};
    /** Two episodes and an item without an enclosure, which is left out. */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Test Cast</title>"
            + "<link>http://127.0.0.1:8637/</link><atom:link href=\"http://x/feed\" rel=\"self\"/>"
            + "<description>About</description><itunes:author>Host</itunes:author>"
            + "<image><url>http://x/rss.png</url><title>Logo</title></image>"
            + "<itunes:image href=\"http://x/art.png\"/><itunes:category text=\"Technology\"/>"
            + "<item><title>One</title><description>First</description>"
            + "<pubDate>Tue, 05 Mar 2024 10:30:00 GMT</pubDate><itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://x/one.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Note</title><description>No audio</description></item>"
            + "<item><title>Two</title><itunes:summary>Second</itunes:summary>"
            + "<enclosure url=\"http://x/two.mp3\"/><itunes:duration>95</itunes:duration></item>"
            + "</channel></rss>";

    /**
     * The application on which Robolectric records started services and sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the host when a held request arrives, so a test knows the expansion is under
     * way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets a held request finish; tearDown counts it down so a stalled handler does not outlive
     * the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** What the host answers: the feed, "404", or "hold" to wait for release first. */
    private volatile String answer = FEED;
    private PodcastHost host;

    @Before
    public void setUp() throws IOException {
        host = new PodcastHost();
        // The handler reads answer on each request, so a test can switch the host's behaviour
        // between requests.
        host.answers.put("/", exchange -> {
            if ("hold".equals(answer)) {
                requested.countDown();
                try {
                    // Waits at most 10 seconds, then goes on to send the feed whether or not
                    // release came.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the server thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            // The body is always the feed, and only the status changes: 404 in the failing case,
            // 200 otherwise, including after a hold.
            PodcastHost.send(exchange, "404".equals(answer) ? 404 : 200, "text/xml", FEED.getBytes(StandardCharsets.UTF_8));
        });
    }

    @After
    public void tearDown() {
        // Frees a handler that may still be holding before the host is closed.
        release.countDown();
        host.close();
    }

    private static Class<?> manager(String podcast) throws ClassNotFoundException {
        // Each podcast's manager is a class named from the shared prefix and the podcast.
        return Class.forName(X + podcast + "_PlaylistManager");
    }

    private static Playlist current(String podcast) throws Exception {
        // getCurrentPlaylist is static, hence invoked with no receiver.
        return (Playlist) manager(podcast).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** As a screen does before EXPAND: the manager expands the playlist it holds. */
    private void holdTemplate(String podcast) throws Exception {
        // A playlist built from a default PlaylistExpander is set as the manager's current
        // playlist, so that EXPAND has something to expand.
        Playlist template = new Playlist.PlaylistExpander(app).build();
        manager(podcast).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template);
    }

    private Intent request(String podcast, String action, String filename) {
        // Action and component both name the podcast's manager, while the extras point every
        // podcast at the Podcast25135 track arrays, so all four expand the same tracks.
        Intent intent = new Intent(X + podcast + ".PlaylistManager.action." + action)
                .setClassName(app, X + podcast + "_PlaylistManager")
                .putExtra(X + "PlaylistManager.extra.FILENAME", filename)
                .putExtra(X + "PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25135_track_files)
                .putExtra(X + "PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25135_track_titles)
                .putExtra(X + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25135_track_descriptions)
                .putExtra(X + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25135_track_types);
        // Only EXPAND asks the manager to save after expanding, which is what makes PLAYLIST_SAVED
        // follow PLAYLIST_EXPANDED.
        return intent.putExtra(X + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", "EXPAND".equals(action));
    }

    /** Starts the request as the screens do and runs it on the test thread. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // Going through startService records the intent as a real start would, along with the
        // component it names.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // The class to build comes from the recorded component, not from the intent the caller
        // made.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
        // create, handleIntent and destroy run the service's whole life on the test thread, so the
        // request has been handled when run returns.
        Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
    }

    /** The broadcasts the podcast's manager sent with this ending, oldest first. */
    private List<Intent> sent(String podcast, String broadcast) {
        // Broadcasts from every manager share one list, so matching on the full action keeps the
        // podcasts apart.
        List<Intent> found = new ArrayList<>();
        // A copy, taken under the list's lock, as the manager's thread may still be sending.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((X + podcast + ".PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String status(Intent intent) {
        // STATUS carries the reason a NOT_LOADED or ERROR broadcast reports.
        return intent.getStringExtra(X + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void expandSavesAndLoadAnswersByAgeAndPresence() throws Exception {
        for (String podcast : PODCASTS) {
            String file = podcast + "_playlist.json";
            // The template has to be held first, because EXPAND expands whatever the manager
            // holds.
            holdTemplate(podcast);
            run(request(podcast, "EXPAND", file));
            // The expanded playlist is expected to carry the application's class name as its id.
            assertEquals(app.getClass().getName(),
                    sent(podcast, "PLAYLIST_EXPANDED").get(0).getStringExtra(X + "PlaylistManager.extra.PLAYLIST_ID"));
            assertEquals(file, sent(podcast, "PLAYLIST_SAVED").get(0).getStringExtra(X + "PlaylistManager.extra.FILENAME"));
            Playlist expanded = current(podcast);
            // Two feed items have an enclosure and one does not, so the two episodes plus the
            // plain track and the live stream from the arrays give 4 items; index 1 is the second
            // episode and index 3 the stream.
            assertEquals(4, expanded.size());
            assertEquals("http://x/two.mp3", expanded.getUri(1));
            assertTrue(expanded.getItem(3).trackType.isLive());
            // The title comes from the feed's channel, not from the track arrays.
            assertEquals("Test Cast", expanded.title);

            // A different playlist, with folder "a", replaces the held one so that LOAD can be
            // seen to bring the saved one back.
            Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
            other.folder = "a";
            manager(podcast).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, other.build());
            run(request(podcast, "LOAD", file));
            assertEquals(1, sent(podcast, "PLAYLIST_LOADED").size());
            Playlist loaded = current(podcast);
            // The loaded playlist must match the expanded one, and the channel's category must
            // survive the save and the load.
            assertTrue(loaded.isIdentical(expanded));
            assertEquals("Technology", loaded.category);

            // Sleeping 5 ms makes the saved file older than the 1 ms maximum age asked for below,
            // so that load must report STALE.
            Thread.sleep(5);
            run(request(podcast, "LOAD", file).putExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
            // A name with no file behind it must report NOT_FOUND and echo the filename back.
            run(request(podcast, "LOAD", "missing.json"));
            List<Intent> notLoaded = sent(podcast, "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", status(notLoaded.get(0)));
            assertEquals("NOT_FOUND", status(notLoaded.get(1)));
            assertEquals("missing.json", notLoaded.get(1).getStringExtra(X + "PlaylistManager.extra.FILENAME"));
            // Neither failed load may replace the playlist held after the good load.
            assertEquals(loaded, current(podcast));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFileThatIsNoPlaylistAndAnExpandAfterCancelEachEndInOneError() throws Exception {
        // Written once into the files directory and then loaded by every manager in turn.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (String podcast : PODCASTS) {
            run(request(podcast, "LOAD", "bad.json"));
            // Text that is not a playlist must end in ERROR_LOADING rather than a loaded
            // broadcast.
            assertEquals("ERROR_LOADING", status(sent(podcast, "PLAYLIST_NOT_LOADED").get(0)));

            holdTemplate(podcast);
            // The controller is built with the EXPAND intent but has not handled it yet, so the
            // cancel can arrive first.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                    (Class<? extends IntentService>) manager(podcast), request(podcast, "EXPAND", "z.json")).create();
            // CANCEL comes in through onStartCommand, as a second start would while the service
            // runs, before the EXPAND intent is handled.
            controller.get().onStartCommand(request(podcast, "CANCEL", null), 0, 1);
            // The EXPAND then meets the pending cancel and must stop with a single
            // CANCELLED_EXPANDING error.
            controller.handleIntent();
            // Runs whatever was posted to the main looper before the broadcasts are counted.
            shadowOf(getMainLooper()).idle();
            assertEquals(1, sent(podcast, "ERROR").size());
            assertEquals("CANCELLED_EXPANDING", status(sent(podcast, "ERROR").get(0)));
        }
    }

    @Test
    public void failingFeedAndCancelEndInErrors() throws Exception {
        // From here on the host answers every feed request with 404.
        answer = "404";
        for (String podcast : PODCASTS) {
            holdTemplate(podcast);
            run(request(podcast, "EXPAND", "x.json"));
            // A failed feed must end in ERROR_EXPANDING and, although EXPAND asks to save, no
            // PLAYLIST_SAVED may follow.
            assertEquals("ERROR_EXPANDING", status(sent(podcast, "ERROR").get(0)));
            assertTrue(sent(podcast, "PLAYLIST_SAVED").isEmpty());
        }

        // The expansion runs on the manager's worker thread while CANCEL arrives on the main
        // thread, as on a device.
        answer = "hold";
        // Built without an intent; requests go through onStartCommand, which hands them to the
        // IntentService worker thread.
        IntentServiceController<Podcast25137_PlaylistManager> controller =
                Robolectric.buildIntentService(Podcast25137_PlaylistManager.class).create();
        holdTemplate("Podcast25137");
        controller.get().onStartCommand(request("Podcast25137", "EXPAND", "y.json"), 0, 1);
        // Once the host has received the request, the expansion is waiting inside the held
        // handler.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        controller.get().onStartCommand(request("Podcast25137", "CANCEL", null), 0, 2);
        // Polls for up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each time;
        // Podcast25137 already has one ERROR from the 404 loop above, so the loop waits for a
        // second one.
        for (int i = 0; i < 500 && sent("Podcast25137", "ERROR").size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Index 1 is the cancel's error and index 0 the earlier 404 error.
        assertEquals("CANCELLED_EXPANDING", status(sent("Podcast25137", "ERROR").get(1)));
        // The cancelled expansion must not announce PLAYLIST_EXPANDED.
        assertTrue(sent("Podcast25137", "PLAYLIST_EXPANDED").isEmpty());
        controller.destroy();
    }
}
