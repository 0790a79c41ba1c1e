/*
 * Tests the playback services against Robolectric's ShadowMediaPlayer. Each test registers the
 * sources it plays with their durations and preparation delays. Commands arrive as intents passed
 * straight to onStartCommand, and time moves only when idle advances the main looper's clock, so
 * completion, position reports and preparation all happen at known moments. Results are read from
 * the services' state fields, the shadow player's state and data source, the broadcast intents,
 * and the foreground notification. setUp binds AudioCacheService so AudioService can ask it
 * whether an episode is on disk.
 */
package net.mivorio.dev459376.app637025;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.mivorio.dev459376.app637025.AudioItem.TrackType;
import net.mivorio.dev459376.app637025.AudioService.PlaybackState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService, SoundboardService and SetRingtoneService, driven by the intents the screens send.
 * Robolectric's ShadowMediaPlayer is the device: each test registers the media it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix used to build the action and extra names.
     */
    private static final String X = "net.mivorio.dev459376.app637025.";
    /**
     * Used only as keys into ShadowMediaPlayer's media table; nothing connects to this address.
     */
    private static final String A = "http://127.0.0.1:8637/Podcast25135/a.mp3";
    private static final String B = "http://127.0.0.1:8637/Podcast25135/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private AudioService service;

    @Before
    public void setUp() {
        // The audio service binds the episode cache, as the screens do.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        media(A, 60000);
        media(B, 60000);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Runs whatever the service posted while it was being created.
        idle(0);
    }

    private static void media(String source, int duration) {
        // MediaInfo takes the duration and the preparation delay in milliseconds; a delay of 0
        // means prepareAsync completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(duration, 0));
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock and runs every task that falls due, including the
        // shadow player's completion and the service's periodic position reports.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Playlist playlist(String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            // Each title is the last path segment, for example "b.mp3"; the test expects these
            // titles in notifications and error messages.
            items.add(new AudioItem(uri, Uri.parse(uri).getLastPathSegment(), "", TrackType.REMOTE));
        }
        return new Playlist(X + "Podcast25135", items);
    }

    private void send(String action, Object... extras) {
        Intent intent = new Intent(X + "audio.action." + action, null, app, AudioService.class);
        // extras alternate name and value. Each value is cast to Integer, so only int extras can
        // be passed, and an odd count throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + "extra." + extras[i], (Integer) extras[i + 1]);
        }
        // Called directly with start id 1, then idled so the command's posted work finishes before
        // any assertion.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // No copy is taken here, since in these tests every broadcast is sent on the test thread.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((X + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // The STATE extra of each state broadcast, in order, so a test can compare the whole
        // transition history.
        for (Intent intent : sent("broadcast.STATE_CHANGED")) {
            states.add(intent.getStringExtra(X + "extra.STATE"));
        }
        return states;
    }

    private DataSource source() {
        return shadowOf(service.player).getDataSource();
    }

    @Test
    public void playOfATwoTrackPlaylistReachesPlayingAndBroadcastsIt() {
        Playlist playlist = playlist(A, B);
        service.setPlaylist(playlist);
        // Index 1 is the second track, B. PLAYER_TYPE 2 is compared only as an echo in the Playing
        // broadcast.
        send("PLAY", "TRACK_INDEX", 1, "PLAYER_TYPE", 2);

        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(PlaybackState.Playing, playlist.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource(B), source());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(B, service.getCurrentItem().uri);
        // B is a REMOTE item and has no cached copy, so it streams.
        assertTrue(service.isStreaming());
        // Exactly two state broadcasts: Preparing, then Playing once the zero-delay preparation
        // completes.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = sent("broadcast.STATE_CHANGED").get(1);
        assertEquals(2, playing.getIntExtra(X + "extra.PLAYER_TYPE", 0));
        // The current item travels as a Parcelable extra and is compared with matches rather than
        // equals.
        assertTrue(playlist.getItem(1).matches(playing.getParcelableExtra(X + "extra.CURRENT_ITEM")));
        assertEquals(1, sent("broadcast.TRACK_CHANGED").get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertEquals("b.mp3", service.getTrackTitle());
        assertEquals("b.mp3", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());

        // The position is reported each second while playing.
        idle(3000);
        List<Intent> positions = sent("broadcast.POSITION_CHANGED");
        Intent last = positions.get(positions.size() - 1);
        assertEquals(B, last.getStringExtra(X + "extra.FILE"));
        // After 3000 ms of simulated play, the latest report gives position 3000 for B.
        assertEquals(3000, last.getIntExtra(X + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void pauseSeekPlayAndStop() {
        service.setPlaylist(playlist(A, B));
        send("PLAY", "TRACK_INDEX", 0);
        // Plays two seconds before pausing, so the position is not at zero.
        idle(2000);
        send("PAUSE");
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        int reports = sent("broadcast.POSITION_CHANGED").size();
        idle(3000);
        // The count stays the same over 3 s, which shows position reports stop while paused.
        assertEquals(reports, sent("broadcast.POSITION_CHANGED").size());

        service.seekTo(45000);
        idle(0);
        // The seek is applied on the paused player, which has stayed prepared.
        assertEquals(45000, service.getPosition());
        // PLAY of the track the player holds resumes it where it stands, with no new source.
        send("PLAY", "TRACK_INDEX", 0);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(45000, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        send("STOP");
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // Stop rewinds to 0 and resets the player to IDLE, so the next PLAY must set its source
        // again.
        assertEquals(0, service.getPosition());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.player).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The track stays current, so PLAY prepares it again.
        send("PLAY");
        assertEquals(PlaybackState.Playing, service.playbackState);
        // With no TRACK_INDEX the current track, A, plays.
        assertEquals(DataSource.toDataSource(A), source());
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPausedOncePrepared() {
        // Replaces A's registration with a 1000 ms preparation delay, so PAUSE arrives while the
        // player is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(60000, 1000));
        service.setPlaylist(playlist(A, B));
        send("PLAY", "TRACK_INDEX", 0);
        send("PAUSE");
        // The pause is remembered instead of applied, since the player cannot pause before it is
        // prepared.
        assertEquals(PlaybackState.Preparing, service.playbackState);
        idle(1000);
        assertEquals(PlaybackState.Paused, service.playbackState);
        // Prepared but never started, so the later PLAY starts it from the beginning.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.player).getState());
        send("PLAY", "TRACK_INDEX", 0);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void nextAtTheEndStopsUnlessTheListRepeats() {
        Playlist playlist = playlist(A, B);
        service.setPlaylist(playlist);
        send("PLAY", "TRACK_INDEX", 1);
        send("NEXT");
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // NEXT from the last track without repeat stops and leaves the index where it was.
        assertEquals(1, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the playlist's own field.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send("PLAY", "TRACK_INDEX", 1);
        send("NEXT");
        assertEquals(PlaybackState.Playing, service.playbackState);
        // With ALL_TRACKS, NEXT from index 1 wraps to 0.
        assertEquals(0, service.currentTrackIndex);
        assertEquals(DataSource.toDataSource(A), source());
        send("PREV");
        assertEquals(1, service.currentTrackIndex);
        // PREV from index 0 wraps back to the last track.
        assertEquals(DataSource.toDataSource(B), source());
    }

    @Test
    public void aTrackThatEndsIsFollowedOnlyWithAutoStart() {
        Playlist playlist = playlist(A, B);
        service.setPlaylist(playlist);
        send("PLAY", "TRACK_INDEX", 0);
        // 61000 ms is past A's 60000 ms duration, so completion has fired and nothing follows it
        // without auto start.
        idle(61000);
        assertEquals(PlaybackState.Stopped, service.playbackState);

        service.setAutoStart(true);
        send("PLAY", "TRACK_INDEX", 0);
        idle(60000);
        assertEquals(PlaybackState.Playing, service.playbackState);
        // With auto start on, A's completion at 60000 ms moves to B and plays it.
        assertEquals(DataSource.toDataSource(B), source());

        // Repeating one track plays it again from its start.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        idle(60000);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(PlaybackState.Playing, service.playbackState);
        // B ends again 60000 ms later and restarts at position 0 instead of moving on.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void seekToResumesASavedPositionOnceThePlaylistArrives() {
        // A screen not yet bound starts the service first; its playlist comes with the binding.
        send("PLAY", "TRACK_INDEX", 1, "SEEK_TO", 30000);
        // The playlist has not arrived yet, so the request cannot play at once and the state stays
        // Stopped.
        assertEquals(PlaybackState.Stopped, service.playbackState);
        service.setPlaylist(playlist(A, B));
        idle(0);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(1, service.currentTrackIndex);
        // Once the playlist arrives, the remembered index and seek are applied: B plays from 30000
        // of its 60000 ms.
        assertEquals(30000, service.getPosition());
        assertEquals(60000, service.getDuration());
    }

    @Test
    public void aDownloadedEpisodeIsPlayedFromTheCache() {
        String path = new File(app.getFilesDir(), "a.mp3").getPath();
        // The local path is registered as its own source, so the player can only prepare if the
        // service picks the file.
        media(path, 60000);
        cache.setPath(A, path);
        cache.setCached(A, true);
        service.setPlaylist(playlist(A, B));
        send("PLAY", "TRACK_INDEX", 0);
        // The cache reports A as cached, so the player is given the file path instead of the URL.
        assertEquals(DataSource.toDataSource(path), source());
        assertFalse(service.isStreaming());
        // The current item still carries the remote URI, so screens keep matching it.
        assertEquals(A, service.getCurrentItem().uri);
    }

    @Test
    public void aFailingSourceBroadcastsError() {
        String bad = "http://127.0.0.1:8637/Podcast25135/gone.mp3";
        // setDataSource for this source throws IOException, which makes the first PLAY fail at
        // once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("gone"));
        service.setPlaylist(playlist(bad, A));
        send("PLAY", "TRACK_INDEX", 0);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // The message names the item's title, the last path segment of its URI.
        assertEquals("Unable to play gone.mp3",
                sent("broadcast.ERROR").get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));

        // A player error while playing ends the same way.
        send("PLAY", "TRACK_INDEX", 1);
        // Simulates the player's error callback during playback of A.
        shadowOf(service.player).invokeErrorListener(1, 0);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(2, sent("broadcast.ERROR").size());
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAndResumesOnlyWhenPaused() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        Uri sound = Uri.fromFile(new File(app.getFilesDir(), "chime.wav"));
        media(sound.toString(), 10000);
        String action = X + "soundboard.action.";
        // The URL action carries the clip as the intent's data URI, and the clip plays straight
        // away.
        board.onStartCommand(new Intent(action + "URL", sound, app, SoundboardService.class), 0, 1);
        idle(0);
        assertEquals(PlaybackState.Playing, board.playbackState);
        // The title is the clip's file name with the state added in brackets.
        assertEquals("chime.wav (Playing)", board.getTrackTitle());

        idle(4000);
        board.onStartCommand(new Intent(action + "PLAY"), 0, 2);
        idle(0);
        assertEquals(PlaybackState.Playing, board.playbackState);
        // PLAY on a clip that is already playing restarts it at 0.
        assertEquals(0, board.getPosition());

        idle(2000);
        board.onStartCommand(new Intent(action + "PLAY_IF_PAUSED"), 0, 3);
        idle(0);
        // PLAY_IF_PAUSED does nothing while playing, so playback continues at 2000 after the
        // restart.
        assertEquals(2000, board.getPosition());
        board.onStartCommand(new Intent(action + "PAUSE_IF_PLAYING"), 0, 4);
        idle(0);
        assertEquals(PlaybackState.Paused, board.playbackState);
        // Two more seconds pass while paused, and the position does not move.
        idle(2000);
        board.onStartCommand(new Intent(action + "PLAY_IF_PAUSED"), 0, 5);
        idle(0);
        assertEquals(PlaybackState.Playing, board.playbackState);
        // Resuming keeps the position from the moment of pausing.
        assertEquals(2000, board.getPosition());
    }

    @Test
    public void aSoundboardClipPlayedToItsEndStopsAndDropsItsNotification() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        Uri sound = Uri.fromFile(new File(app.getFilesDir(), "chime.wav"));
        media(sound.toString(), 10000);
        board.onStartCommand(new Intent(X + "soundboard.action.URL", sound, app, SoundboardService.class), 0, 1);
        idle(0);
        assertEquals(PlaybackState.Playing, board.playbackState);
        // Ten seconds is the clip's full duration, so completion fires here.
        idle(10000);
        assertEquals(PlaybackState.Stopped, board.playbackState);
        assertTrue(shadowOf(board).isForegroundStopped());
    }

    @Test
    public void setRingtoneServiceMakesABundledAssetTheNotificationSound() throws IOException {
        // The URI the test expects the service's MediaStore insert to return; writes to it land in
        // copy.
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);
        String s = X + "SetRingtoneService.";
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(s + "AUDIO_ITEM", new AudioItem("chime.wav", "Chime", "", TrackType.ASSET))
                .putExtra(s + "AUDIO_FOLDER", "sounds")
                .putExtra(s + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Runs synchronously on the test thread, so its copy, insert, settings write and broadcast
        // have all happened when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

        InputStream asset = app.getAssets().open("sounds/chime.wav");
        // available() is taken as the asset's whole length, and the following assert checks that
        // one read returns all of it.
        byte[] bytes = new byte[asset.available()];
        assertEquals(bytes.length, asset.read(bytes));
        // The bytes written to MediaStore must equal the bundled asset's bytes.
        assertArrayEquals(bytes, copy.toByteArray());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // RINGTONE_TYPE TYPE_NOTIFICATION chooses the Notifications folder and the flags below.
        assertEquals("Notifications", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(expected.toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // get(0) throws if no RINGTONE_SET broadcast was sent, so the assertion also checks that
        // one exists.
        assertNotNull(sent("SetRingtoneService.RINGTONE_SET").get(0));
    }
}
