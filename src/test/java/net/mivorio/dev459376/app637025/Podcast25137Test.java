/*
 * Exercises the Podcast25137 list and episode screens in the same way as the other podcast screen
 * tests. A PodcastHost is built first, then the list is set up and its started services are run;
 * each test then acts as a user and checks rows, dialogs or the services. Here the first row is
 * the trailer, so downloads and tag checks use trailer.wav. The main looper is idled once more
 * after setup so rows are laid out for direct getChildAt reads. A track-info dialog is detected by
 * the latest dialog changing, not by resetting the dialog record.
 */
package net.mivorio.dev459376.app637025;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
 * The Podcast25137 list screen and its episode screen, launched as a user opens them, with the
 * podcast host of stubs/ answering on loopback. Its tracks: a trailer, the feed's three parts and
 * the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast25137Test {

    /**
     * The loopback address the screen names; PodcastHost's proxy answers it.
     */
    private static final String HOST = "http://127.0.0.1:8637/Podcast25137/";

    private PodcastHost host;
    private ActivityController<Podcast25137> controller;
    private Podcast25137 screen;
    private RecyclerView list;

    @Before
    public void openTheList() throws Exception {
        host = new PodcastHost();
        controller = Robolectric.buildActivity(Podcast25137.class).setup();
        screen = controller.get();
        host.runStartedServices();
        list = screen.findViewById(R.id.recycler);
        // An extra idle, so rows exist before tests read them with getChildAt instead of the row
        // helper.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void closeTheHost() {
        host.close();
    }
    private Activity openEpisode(Intent opened) throws Exception {
        // Starting the episode activity can start services; running them here lets the screen's
        // state settle before the caller acts.
        Activity episode = Robolectric.buildActivity(Podcast25137_Episode.class, opened).setup().get();
        host.runStartedServices();
        return episode;
    }

    @Test
    public void listsTheTrailerTheFeedsEpisodesAndTheLiveStream() {
        assertEquals(5, list.getAdapter().getItemCount());
        // The trailer sits above the feed parts, which run from Part 3 down to Part 1 at row 3.
        assertEquals("Trailer", text(list.getChildAt(0), R.id.title_text));
        assertEquals("Part 3: The high tone", text(list.getChildAt(1), R.id.title_text));
        assertEquals("0:01", text(list.getChildAt(1), R.id.duration_text));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Part 1: The low tone", adapter.getItem(3).title);
        assertEquals("Podcast 25137 live", adapter.getItem(4).title);
    }

    @Test
    public void rowTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        list.getChildAt(2).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The row position is passed as TRACK_INDEX, which the episode screen reads to pick its
        // track.
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
        View episode = openEpisode(opened).getWindow().getDecorView();
        assertEquals("Part 2: The middle tone", text(episode, R.id.title_text));
        // Index 2 of five tracks shows as "3 of 5".
        assertEquals("3 of 5", text(episode, R.id.track_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        assertEquals("A one-second tone at 392 Hz.", text(episode, R.id.description_text));
    }

    @Test
    public void playOnTheEpisodeScreenMakesTheAudioServicePlayIt() throws Exception {
        String uri = HOST + "part1.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Index 3 is Part 1, hence part1.wav above.
        Activity episode = openEpisode(new Intent(screen, Podcast25137_Episode.class).putExtra("TRACK_INDEX", 3));
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        AudioService audio = (AudioService) host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
    }

    /**
     * Downloads the first row's episode through its context menu.
     */
    private void downloadTheFirstRow() throws Exception {
        // Picks the entry by its localized label, so the test follows the string resource rather
        // than a menu position.
        pickContextItem(list, 0, screen.getString(R.string.audio_context_menu_download));
        host.runStartedServices();
        // One more idle, so the row's status update posted by the download reaches the view.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void contextMenuDownloadReachesDownloaded() throws Exception {
        downloadTheFirstRow();
        assertEquals("Downloaded", text(list.getChildAt(0), R.id.status_text));
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(HOST + "trailer.wav"));
        assertEquals(8044, new java.io.File(cache.getPath(HOST + "trailer.wav")).length());
    }

    /**
     * The list asks the cache service for its file by requestFile, as its sibling screens do: the
     * map already in use is kept, so coming back to the list (another screen was in front) still
     * shows what was downloaded.
     */
    @Test
    public void aDownloadOutlastsTheListsStopAndStart() throws Exception {
        downloadTheFirstRow();
        // Stops and restarts the list as if another screen had come to the front and left again;
        // afterwards the row must still read Downloaded.
        controller.pause().stop();
        controller.restart().start().resume();
        host.runStartedServices();
        assertEquals("Downloaded", text(list.getChildAt(0), R.id.status_text));
    }

    @Test
    public void episodeScreenDownloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload() throws Exception {
        // Row 0 is the trailer here, so the shared check downloads trailer.wav and checks its
        // saved position.
        host.downloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload(screen, Podcast25137_Episode.class, HOST + "trailer.wav");
    }

    @Test
    public void theEpisodeScreensShareNamesTheEpisodeAndItsDateOnce() throws Exception {
        Activity episode = openEpisode(new Intent(screen, Podcast25137_Episode.class).putExtra("TRACK_INDEX", 1));
        // Share starts an activity whose EXTRA_TEXT holds the message. The regex accepts any day
        // number but otherwise fixes the whole text, so a repeated name or date fails.
        shadowOf(episode).clickMenuItem(R.id.share);
        String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.matches("Listening to Part 3: The high tone \\(Studio 25137, Podcast 25137, May \\d+, 2024\\) "
                + HOST + "part3.wav"));
    }

    private Dialog trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        // Uses the screen's own constant for the info group.
        item.setGroupId(Podcast25137.CM_COL_INFO);
        // Remembers the current latest dialog so the wait can tell when a new one is shown;
        // nothing is reset.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.onContextItemSelected(item);
        // Done when a different dialog is the latest one and it has its stream view.
        PodcastHost.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfTheLiveItemShowsTheStreamsListeners() throws Exception {
        Dialog info = trackInfo(4);
        // The title line joins the stream name and, after a blank line, the now-playing title.
        assertEquals("Podcast 25137 live\n\nPodcast 25135 live - Morning show",
                text(info.getWindow().getDecorView(), R.id.title_text));
        String stream = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stream, stream.startsWith("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
    }

    /**
     * Unlike Podcast25135, which shows no tags, this screen reads a plain file's tags into the
     * dialog (TrackInfoCallback) and hides the stream section.
     */
    @Test
    public void trackInfoOfAPlainFileShowsItsTags() throws Exception {
        String trailer = HOST + "trailer.wav";
        ShadowMediaMetadataRetriever.addMetadata(trailer, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio 25137");
        ShadowMediaMetadataRetriever.addMetadata(trailer, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(0);
        assertEquals("Trailer", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Studio 25137", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2024", text(info.getWindow().getDecorView(), R.id.year_text));
        // Hidden sections are checked by visibility, because text() reads a view's text whatever
        // its visibility.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
