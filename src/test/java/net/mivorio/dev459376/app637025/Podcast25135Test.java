/*
 * Runs the Podcast25135 list screen and its episode screen end to end against a local PodcastHost,
 * which runs each service the screens start before the test reads the views. setUp launches the
 * list and runs the playlist expansion it starts, so every test begins with the list filled from
 * the feed. The episode screen is launched from an intent whose TRACK_INDEX picks a row of that
 * list. Tests act as a user would, by menu, context item or click, then call runStartedServices so
 * the started services handle the action. They then check rows, views, toasts and dialogs, and the
 * AudioService and AudioCacheService that the host hands back.
 */
package net.mivorio.dev459376.app637025;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev459376.app637025.PodcastHost.pickContextItem;
import static net.mivorio.dev459376.app637025.PodcastHost.row;
import static net.mivorio.dev459376.app637025.PodcastHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast25135 list screen and its episode screen, launched as a user opens them, with the
 * podcast host of stubs/ answering on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast25135Test {

    private PodcastHost host;
    private Podcast25135 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new PodcastHost();
        // Launching the list starts its services, and running them lets the manager expand the
        // feed, so the list is filled before each test.
        screen = Robolectric.buildActivity(Podcast25135.class).setup().get();
        host.runStartedServices();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void listsTheFeedsEpisodesAndTheOtherTracksAndRefreshExpandsAgain() throws Exception {
        // The feeds and episodes are plain http, which a device fetches only when the app allows it.
        assertTrue((screen.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        // Four rows with the live stream last at index 3; the first row is the feed's first
        // episode, and its duration is shown as minutes and seconds.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Episode 2: The second tone", row(list, 0, R.id.title_text));
        assertEquals("0:01", row(list, 0, R.id.duration_text));
        assertEquals("Podcast 25135 live", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);

        // The stub feed is read from the working directory and given a new first item, so the
        // refresh returns one more episode.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/podcast-host/Podcast25135/feed.xml")), StandardCharsets.UTF_8);
        byte[] newer = feed.replaceFirst("<item>", "<item><title>Episode 3</title>"
                + "<enclosure url=\"http://127.0.0.1:8637/Podcast25135/episode3.wav\"/></item><item>").getBytes(StandardCharsets.UTF_8);
        // Replaces the host's answer for this feed path only, for the rest of this test.
        host.answers.put("/Podcast25135/feed.xml", exchange -> PodcastHost.send(exchange, 200, "text/xml", newer));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts the expansion again, and running it lets the list take the new feed, so 4
        // rows become 5 with Episode 3 first.
        host.runStartedServices();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 3", row(list, 0, R.id.title_text));
    }

    @Test
    public void rowTapOpensTheEpisodeScreenOnThatEpisode() {
        row(list, 1, R.id.title_text);
        // Clicking row 1 starts the episode screen, and the recorded intent is replayed to build
        // it.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast25135_Episode.class, opened).setup().get();
        assertEquals("Episode 1: The first tone", text(episode, R.id.title_text));
        // Row 1 of 4 rows shows as 2 of 4, counting from one.
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        assertEquals("A one-second tone at 440 Hz.", text(episode, R.id.description_text));
    }

    @Test
    public void playOnTheEpisodeScreenPlaysItAndTheSeekBarFollows() throws Exception {
        String uri = "http://127.0.0.1:8637/Podcast25135/episode1.wav";
        // Registers a 60000 ms duration for the episode's address so the shadow player can prepare
        // it; TRACK_INDEX 1 opens that episode.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent opened = new Intent(screen, Podcast25135_Episode.class).putExtra("TRACK_INDEX", 1);
        Activity episode = Robolectric.buildActivity(Podcast25135_Episode.class, opened).setup().get();
        // Runs the services the episode screen starts, and again after play, so the audio service
        // handles the request.
        host.runStartedServices();
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        // The host returns the running AudioService, whose state is read directly.
        AudioService audio = (AudioService) host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);

        // Advancing the main looper clock by 2500 ms lets playback and the seek bar's updates move
        // on; the bar's maximum must be the 60000 ms duration, and progress must fall between 2000
        // and 2499 ms, shown as 0:02.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 2500);
        assertEquals("0:02", text(episode, R.id.time_current));
        // While the episode plays, pause is the button shown.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void contextMenuDownloadReachesDownloadedAndTheRowShowsIt() throws Exception {
        // Downloads row 0 through its context menu, as a long press would.
        pickContextItem(list, 0, getString(R.string.audio_context_menu_download));
        host.runStartedServices();
        // Row 0 is episode2, and it must show Downloaded once the cache service has run.
        assertEquals("Downloaded", row(list, 0, R.id.status_text));
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        String uri = "http://127.0.0.1:8637/Podcast25135/episode2.wav";
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
        // Checks the size on disk of the file at the path the cache reports.
        assertEquals(8044, new java.io.File(cache.getPath(uri)).length());

        // The episode screen opened next finds the download in the cache.
        Activity episode = Robolectric.buildActivity(Podcast25135_Episode.class,
                new Intent(screen, Podcast25135_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        // TRACK_INDEX 0 opens the same episode, and with the download done its screen must offer
        // delete.
        host.runStartedServices();
        assertTrue(cache.isCached(uri));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void episodeScreenDownloadsItsEpisodeThenOffersDeleteAndDeletesIt() throws Exception {
        Intent opened = new Intent(screen, Podcast25135_Episode.class).putExtra("TRACK_INDEX", 0);
        Activity episode = Robolectric.buildActivity(Podcast25135_Episode.class, opened).setup().get();
        host.runStartedServices();
        // The episode is not cached yet, so delete is hidden.
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        String uri = "http://127.0.0.1:8637/Podcast25135/episode2.wav";
        // Where the user stopped listening, which the download keeps while nothing plays.
        cache.setProgress(uri, 30000);
        // The download is started from the episode screen's own menu.
        shadowOf(episode).clickMenuItem(R.id.download);
        host.runStartedServices();
        assertTrue(cache.isCached(uri));
        // The saved position must still read 30000 after the download.
        assertEquals(30000, cache.getProgress(uri));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        // Delete is picked from the same menu, and the test then waits for the file to go.
        shadowOf(episode).clickMenuItem(R.id.delete);
        host.runStartedServices();
        // The file is deleted off the main thread.
        PodcastHost.await(() -> !cache.isCached(uri));
    }

    @Test
    public void anEpisodeScreenOpenedWithoutAnEpisodeOffersNoDownload() throws Exception {
        // With no TRACK_INDEX extra the screen has no episode, and download must stay hidden.
        Activity episode = Robolectric.buildActivity(Podcast25135_Episode.class,
                new Intent(screen, Podcast25135_Episode.class)).setup().get();
        host.runStartedServices();
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void aRefusedDownloadShowsItsReasonOnTheListAndTheEpisodeScreen() throws Exception {
        // Episode 2 now comes back as 10 bytes of text/html, which the download is expected to
        // refuse.
        host.answers.put("/Podcast25135/episode2.wav", exchange -> PodcastHost.send(exchange, 200, "text/html", new byte[10]));
        // The episode screen is opened before the download, so it is showing when the refusal
        // comes.
        Activity episode = Robolectric.buildActivity(Podcast25135_Episode.class,
                new Intent(screen, Podcast25135_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        host.runStartedServices();
        pickContextItem(list, 0, getString(R.string.audio_context_menu_download));
        host.runStartedServices();
        // The list screen shows the reason as a toast, and the episode screen shows it in its
        // status line.
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertEquals("Error: Unacceptable content-type.", text(episode, R.id.status_text));
    }

    private String getString(int id) {
        return screen.getString(id);
    }

    @Test
    public void trackInfoOfTheLiveItemShowsTheStreamsListeners() throws Exception {
        // Item id 3 selects the fourth row, the live stream, and the group selects track info.
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(Podcast25135.CONTEXT_TRACK_INFO);
        screen.onContextItemSelected(item);
        // The dialog fills in the stream lines later, so the test waits until that view exists.
        PodcastHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Podcast 25135 live\n\nPodcast 25135 live - Morning show",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stream, stream.startsWith("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackSoNextFollowsIt() throws Exception {
        // Every source reports 60000 ms, so any track can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Id 1 with the stream group starts playing the row at index 1.
        RoboMenuItem stream = new RoboMenuItem(1);
        stream.setGroupId(Podcast25135.CONTEXT_STREAM);
        screen.onContextItemSelected(stream);
        host.runStartedServices();
        // Refreshing while that track plays must keep the current index at 1.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        AudioService audio = (AudioService) host.service(AudioService.class);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        // Next must move from the kept track to the track after it in the refreshed playlist.
        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals("http://127.0.0.1:8637/Podcast25135/bonus.wav", audio.getCurrentItem().uri);
    }
}
