/*
 * Tests the Podcast25138 list and episode screens against PodcastHost. It covers the five-track
 * feed list, opening and playing an episode, and downloading from the list and from the episode
 * screen. It also covers the live item's track info from a page the test supplies, and the cache
 * sync after a downloaded file has vanished. Setup builds the host before the activity and runs
 * the services the list started; teardown closes the host. Context actions are sent either through
 * the real long-press menu or as built menu items whose group picks the action.
 */
package net.mivorio.dev459376.app637025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev459376.app637025.PodcastHost.contextMenu;
import static net.mivorio.dev459376.app637025.PodcastHost.pickContextItem;
import static net.mivorio.dev459376.app637025.PodcastHost.row;
import static net.mivorio.dev459376.app637025.PodcastHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast25138 list screen and its episode screen, launched as a user opens them, with the
 * podcast host of stubs/ answering on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast25138Test {

    /**
     * Prefix of every URI the list holds; the proxy makes this address reach PodcastHost.
     */
    private static final String HOST = "http://127.0.0.1:8637/Podcast25138/";

    private PodcastHost host;
    private ActivityController<Podcast25138> controller;
    private Podcast25138 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new PodcastHost();
        controller = Robolectric.buildActivity(Podcast25138.class).setup();
        screen = controller.get();
        host.runStartedServices();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the episode screen on a track index without running its services; callers run them
     * when they need to.
     */
    private Activity openEpisode(int index) {
        Intent opened = new Intent(screen, Podcast25138_Episode.class).putExtra("TRACK_INDEX", index);
        return Robolectric.buildActivity(Podcast25138_Episode.class, opened).setup().get();
    }

    @Test
    public void listsTheFeedsEpisodesAndTheOtherTracks() {
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Talk 3: Echoes", row(list, 0, R.id.title_text));
        assertEquals("0:01", row(list, 0, R.id.duration_text));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Talk 1: First sounds", adapter.getItem(2).title);
        // Row 3 is checked by URI, which fixes the stub file the item plays.
        assertEquals(HOST + "questions.wav", adapter.getItem(3).uri);
        assertEquals("Podcast 25138 live", adapter.getItem(4).title);
    }

    @Test
    public void rowTapOpensTheEpisodeScreenOnThatEpisode() {
        // Idles the looper so row 1 exists before it is clicked.
        row(list, 1, R.id.title_text);
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast25138_Episode.class, opened).setup().get();
        assertEquals("Talk 2: Silence", text(episode, R.id.title_text));
        assertEquals("2 of 5", text(episode, R.id.track_text));
        assertEquals("A one-second tone at 392 Hz.", text(episode, R.id.description_text));
    }

    @Test
    public void playOnTheEpisodeScreenPlaysIt() throws Exception {
        String uri = HOST + "episode2.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Index 1 holds episode2.wav, the URI registered above.
        Activity episode = openEpisode(1);
        host.runStartedServices();
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        AudioService audio = (AudioService) host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
    }

    @Test
    public void contextMenuDownloadReachesDownloaded() throws Exception {
        pickContextItem(list, 0, screen.getString(R.string.audio_context_menu_download));
        host.runStartedServices();
        assertEquals("Downloaded", row(list, 0, R.id.status_text));
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        // Row 0 is Talk 3, stored as episode3.wav.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(HOST + "episode3.wav"));
        assertEquals(8044, new java.io.File(cache.getPath(HOST + "episode3.wav")).length());
    }

    @Test
    public void episodeScreenDownloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload() throws Exception {
        host.downloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload(screen, Podcast25138_Episode.class, HOST + "episode3.wav");
    }

    @Test
    public void trackInfoOfTheLiveItemShowsTheStreamsListeners() throws Exception {
        // A status page of comma-separated values. The asserts below read its first value as
        // listeners, its third as peak, its fifth as unique listeners and its last as the show
        // title.
        byte[] page = "<html><body>5,1,20,50,4,64,Evening talk</body></html>".getBytes(StandardCharsets.UTF_8);
        // Replaces the stub for /7.html, so this test controls the page.
        host.answers.put("/7.html", exchange -> PodcastHost.send(exchange, 200, "text/html", page));
        // Row 4 is the live item, sent with the same group 6 that the other screens' info tests
        // use.
        RoboMenuItem item = new RoboMenuItem(4);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Waits until the latest dialog has its stream view.
        PodcastHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Podcast 25138 live\n\nEvening talk",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stream, stream.startsWith("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20"));
    }

    /**
     * The list's cache sync on coming back finds a download whose file has gone: the entry drops
     * DOWNLOADED, so the row offers the episode for download again.
     */
    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgain() throws Exception {
        // Acts on row 0 with group 12, using a built item instead of the long-press menu.
        RoboMenuItem download = new RoboMenuItem(0);
        download.setGroupId(12);
        screen.onContextItemSelected(download);
        host.runStartedServices();
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        String uri = HOST + "episode3.wav";
        // Deletes the cached file behind the service's back; delete must succeed or the test stops
        // here.
        assertTrue(new java.io.File(cache.getPath(uri)).delete());
        // A full stop and start of the list, whose resume syncs it with the cache.
        controller.pause().stop().restart().start().resume();
        host.runStartedServices();
        // The sync may finish on another thread, so this waits until the cache no longer reports
        // the URI.
        PodcastHost.await(() -> !cache.isCached(uri));
        // The row's second menu entry must read Download again.
        assertEquals(screen.getString(R.string.audio_context_menu_download),
                contextMenu(list, 0).getItemAtPosition(1).toString());
    }
}
