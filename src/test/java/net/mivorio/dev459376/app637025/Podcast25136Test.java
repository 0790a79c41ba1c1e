/*
 * Drives the Podcast25136 list screen and its episode screen through Robolectric, with PodcastHost
 * standing in for the network and running the services the screens start. Each test builds a fresh
 * host before the list activity, so the loopback proxy and real-service binding are in place
 * before the screen asks for its feed. The host is closed after each test, which restores the
 * proxy selector. Taps, context-menu picks and menu clicks are followed by runStartedServices, so
 * downloads, playback and cache syncs have happened before the asserts read rows, dialogs or
 * service state. Track-info dialogs are opened with a built menu item and then awaited, because
 * their text arrives from work on other threads.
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
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast25136 list screen and its episode screen, launched as a user opens them, with the
 * podcast host of stubs/ answering on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast25136Test {

    /**
     * Base of every track URI in these tests; requests to this address reach PodcastHost's server
     * because that server is the proxy for all HTTP traffic.
     */
    private static final String HOST = "http://127.0.0.1:8637/Podcast25136/";
    private PodcastHost host;
    private ActivityController<Podcast25136> controller;
    private Podcast25136 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The host must exist before the activity is built: its constructor sets the proxy and
        // turns on the real-service binding that the screen's first requests and binds rely on.
        host = new PodcastHost();
        controller = Robolectric.buildActivity(Podcast25136.class).setup();
        screen = controller.get();
        // Runs the services the list started while it was being created, so its rows are filled
        // before any test reads them.
        host.runStartedServices();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Runs the list's track-info item (group 6) on a row and waits for the dialog's text. */
    private Dialog trackInfo(int position) throws Exception {
        // Clearing the dialog record makes getLatestDialog return null until this selection shows
        // a dialog, so an earlier dialog cannot satisfy the wait below.
        ShadowDialog.reset();
        // The row position travels as the item's id, and the group picks which action the screen's
        // onContextItemSelected runs.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Waits until a dialog exists and has its shoutcast_text view; PodcastHost.await gives up
        // after about ten seconds with a failed assertion.
        PodcastHost.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A hidden view reads as the empty string, so a test can assert "" for a section the dialog
     * leaves out, whether it is GONE or INVISIBLE.
     */
    private static String field(Dialog dialog, int view) {
        TextView text = dialog.findViewById(view);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void listsTheFeedsEpisodesAndTheOtherTracks() {
        // Four rows, and the asserts pin their order: Talk 2 first, then Talk 1, the trailer and
        // the live stream.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Talk 2: Low notes", row(list, 0, R.id.title_text));
        assertEquals("0:01", row(list, 0, R.id.duration_text));
        assertEquals("Talk 1: First notes", row(list, 1, R.id.title_text));
        // Rows 2 and 3 are read from the adapter's items, not from row views.
        assertEquals("Trailer: what the show is about", ((PlaylistAdapter) list.getAdapter()).getItem(2).title);
        assertEquals("Podcast 25136 live", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
    }

    @Test
    public void rowTapOpensTheEpisodeScreenOnThatEpisode() {
        // Called only for its idle of the main looper, so that getChildAt(1) finds a laid-out row
        // to click.
        row(list, 1, R.id.title_text);
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast25136_Episode.class, opened).setup().get();
        assertEquals("Talk 1: First notes", text(episode, R.id.title_text));
        // Row 1 of four tracks shows as "2 of 4", so the track line counts from one.
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        assertEquals("A one-second tone at 330 Hz.", text(episode, R.id.description_text));
    }

    @Test
    public void playOnTheEpisodeScreenMakesTheAudioServicePlayIt() throws Exception {
        String uri = HOST + "episode2.wav";
        // Gives ShadowMediaPlayer media info for this URI (a 60000 ms duration), so the audio
        // service can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Index 0 is the list's first row, whose episode is episode2.wav.
        Intent opened = new Intent(screen, Podcast25136_Episode.class).putExtra("TRACK_INDEX", 0);
        Activity episode = Robolectric.buildActivity(Podcast25136_Episode.class, opened).setup().get();
        // The first run handles what the episode screen started when it was created; the second
        // handles the playback that the tap started.
        host.runStartedServices();
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        AudioService audio = (AudioService) host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void contextMenuDownloadReachesDownloadedAndTheRowShowsIt() throws Exception {
        pickContextItem(list, 0, screen.getString(R.string.audio_context_menu_download));
        host.runStartedServices();
        assertEquals("Downloaded", row(list, 0, R.id.status_text));
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(HOST + "episode2.wav"));
        // Checks the saved file's byte length as well as its status, so a download that was cut
        // short would fail here.
        assertEquals(8044, new java.io.File(cache.getPath(HOST + "episode2.wav")).length());
    }

    @Test
    public void episodeScreenDownloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload() throws Exception {
        // Passes the first row's URI, because the shared check downloads from an episode screen
        // opened on index 0.
        host.downloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload(screen, Podcast25136_Episode.class, HOST + "episode2.wav");
    }

    @Test
    public void trackInfoOfTheLiveItemShowsTheStreamsListeners() throws Exception {
        // Row 3 is the live stream entry.
        Dialog info = trackInfo(3);
        assertEquals("Podcast 25136 live\n\nPodcast 25135 live - Morning show", field(info, R.id.title_text));
        String stream = field(info, R.id.shoutcast_text);
        // startsWith leaves room for more stream lines after the peak, and on failure the message
        // shows the whole text.
        assertTrue(stream, stream.startsWith("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
    }

    // Unlike Podcast25135, this screen hears how the status page answered: a stream whose server
    // has no status page is not asked again, and its track info comes without stream details.
    @Test
    public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Takes over every path starting with /7.html, counting each request and answering 404
        // with an empty body.
        host.answers.put("/7.html", exchange -> {
            asked.incrementAndGet();
            PodcastHost.send(exchange, 404, "text/html", new byte[0]);
        });
        // The first open asks for the page, gets 404 and shows no stream section, so the field
        // reads empty.
        assertEquals("", field(trackInfo(3), R.id.shoutcast_text));
        // A second open of the same row; the counter below proves that it sent no new request.
        assertEquals("Podcast 25136 live", field(trackInfo(3), R.id.title_text));
        assertEquals(1, asked.get());
    }

    // Unlike Podcast25135, a plain track's info shows the file's tags.
    @Test
    public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
        String uri = HOST + "trailer.wav";
        // Registers an artist and a year for the trailer URI with the metadata shadow, and leaves
        // the album unset.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio 25136");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(2);
        assertEquals("Studio 25136", field(info, R.id.artist_text));
        assertEquals("2024", field(info, R.id.year_text));
        // No album was registered, so that field is hidden and field() reads it as empty.
        assertEquals("", field(info, R.id.album_text));
        assertEquals("A short trailer for the show.", field(info, R.id.description_text));
    }

    /** Leaves the list and comes back to it, which syncs its rows with the cache. */
    private void comeBack(String row0) throws Exception {
        // Takes the list through pause and stop and back to resumed, which is when the screen
        // syncs its rows with the cache.
        controller.pause().stop();
        controller.restart().resume();
        host.runStartedServices();
        // Waits for row 0's status text to reach the expected word, because the sync may land
        // after the services have run.
        PodcastHost.await(() -> row0.equals(row(list, 0, R.id.status_text)));
    }

    // A row only streamed, never downloaded, loses its Streaming mark once Next has moved on.
    @Test
    public void aStreamedRowIsStoppedAgainOnceNextMovesOn() throws Exception {
        // Every data source gets the same media info, so whichever track Next moves to can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String stream = screen.getString(R.string.audio_context_menu_stream);
        pickContextItem(list, 0, stream);
        host.runStartedServices();
        // Confirms the row shows Streaming before moving on, so the later Stopped is a real
        // change.
        comeBack("Streaming");
        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        comeBack("Stopped");
        // Long-presses the row again; its menu must offer Stream once more.
        ListView menu = contextMenu(list, 0);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItemAtPosition(i).toString());
        }
        assertTrue(entries.toString(), entries.contains(stream));
    }

    // A refresh hands the audio service a new, equal playlist: the episode it plays stays current.
    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Plays from the list's own play button, and then Next moves the service on to index 1.
        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        // Refresh comes from the options menu; afterwards the service must hold index 1 both in
        // its own field and in its playlist.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        AudioService audio = (AudioService) host.service(AudioService.class);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }
}
