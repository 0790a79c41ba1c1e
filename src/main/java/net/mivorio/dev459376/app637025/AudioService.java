/*
 * Plays tracks from the playlist a screen hands over, driven by intents in onStartCommand and by
 * direct calls from bound screens. A PLAY goes through startPlayback, which parks the intent in
 * pendingPlay until setPlaylist arrives, then through playTrack, which asks for audio focus and
 * either resumes the prepared track or calls load. load picks the source, sends TRACK_CHANGED,
 * enters Preparing and calls prepareAsync; onPrepared then seeks, starts and puts the service in
 * the foreground. setPlaybackState is the one place that starts or pauses the player and
 * broadcasts the state. stop resets the player and ends the started service.
 */
package net.mivorio.dev459376.app637025;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;

/**
 * Bound and started service that plays the playlist a screen hands to it with setPlaylist. The
 * screens send it intents with the actions of the action getters below (TRACK_INDEX, SEEK_TO and
 * PLAYER_TYPE extras) and read its state directly once bound. It answers with STATE_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts, and shows a
 * notification while it plays. A remote track the episode cache holds is played from its
 * downloaded copy, and streamed otherwise.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Where playback stands. The constant's name travels in the STATE extra of STATE_CHANGED
     * broadcasts, and receivers turn it back with valueOf.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Whether the service holds the audio focus it needs to play.
     */
    public enum ServiceState {
        NoFocus,
        Focused
    }

    private static final String ACTION = "net.mivorio.dev459376.app637025.audio.action.";
    static final String EXTRA = "net.mivorio.dev459376.app637025.extra.";
    private static final String BROADCAST = "net.mivorio.dev459376.app637025.broadcast.";
    private static final String CHANNEL_ID = "playback";
    /**
     * One id for every startForeground call, so each track's notification replaces the one before.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set through setPlaybackState, which also tells the playlist and the receivers.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Which kind of screen drives the service; it travels in the PLAYER_TYPE extra, so a screen
     * only follows the broadcasts of its own kind. The screens set it directly.
     */
    public int playerType;
    /**
     * Index in the playlist of the track the player holds, -1 before the first.
     */
    public int currentTrackIndex = -1;
    /**
     * Created in onCreate, reset before each new source and by stop, and released in onDestroy.
     */
    AudioPlayer player;
    /**
     * playTrack goes on only when this is Focused. updatePlaybackState, pause(true), stop and
     * AudioFocus's listener set it.
     */
    ServiceState serviceState = ServiceState.NoFocus;
    /**
     * Made in onCreate rather than at its declaration, because its AudioManager field comes from
     * the service's context, which is attached only after field initializers have run.
     */
    AudioFocus audioFocus;

    private Playlist playlist;
    /**
     * Null until the first load. stop keeps it, so getCurrentItem and isActive still report the
     * last track.
     */
    private AudioItem currentItem;
    private String title;
    private boolean streaming;
    /**
     * False by default, so a service that is never told otherwise stops at the end of each track.
     */
    private boolean autoStart;
    /**
     * Where the track being prepared starts, in milliseconds.
     */
    private int startPosition;
    /**
     * A PAUSE that came while the track was being prepared: onPrepared leaves it paused.
     */
    private boolean pauseWhenPrepared;
    /**
     * A PLAY that came before any playlist: screens start the service before they are bound, and
     * hand the playlist over once they are.
     */
    private Intent pendingPlay;
    /**
     * Null until the connection from onCreate's bindService comes in, and again after a
     * disconnect. While it is null, load streams every remote track.
     */
    private AudioCacheService cacheService;
    /**
     * Created with no Looper argument, so it posts to the thread that built the service object,
     * the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reports the position every second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules only while Playing, so any other state ends the chain at the next tick.
            // onPlaybackBegin removes pending runs before it posts, so only one chain exists.
            if (playbackState == PlaybackState.Playing) {
                onStatusUpdate(playbackState.name(), player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    //region Intent Actions
    public String getPlayAction() {
        // Each getter is ACTION plus a verb, so getPlayAction gives ACTION followed by PLAY.
        // onStartCommand compares the incoming action against these strings.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /**
     * Answered with skip.
     */
    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }
    //endregion

    /**
     * AudioAttributes usage of the sound played: media.
     */
    int getAudioType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * AudioAttributes content type of the sound played: podcasts are speech.
     */
    int getAudioCategory() {
        return AudioAttributes.CONTENT_TYPE_SPEECH;
    }

    @Override
    public void onCreate() {
        audioFocus = new AudioFocus();
        player = new AudioPlayer();
        // setAudioAttributes exists from API 21, so older versions fall back to STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(getAudioType())
                    .setContentType(getAudioCategory()).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the CPU running while the screen is off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Bound as the screens bind it, to learn which episodes have a downloaded copy.
        bindService(new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The updater is removed before release, because it calls getCurrentPosition, which a
        // released player does not accept.
        handler.removeCallbacks(positionUpdater);
        player.release();
        audioFocus.abandon();
        unbindService(cacheConnection);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service. A null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // Read for every action; the current value is kept when the extra is missing.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service after killing it unless new intents are
        // pending.
        return START_NOT_STICKY;
    }

    //region Playlist and state, as the screens read them
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist the next PLAY indexes into, and carries out a PLAY that was waiting for
     * it.
     */
    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist leaves currentTrackIndex and currentItem as they were.
        // playTrack's areSame check then decides whether the new list's track at that index is the
        // one the player holds.
        this.playlist = playlist;
        // A waiting PLAY runs only once: it is taken out of pendingPlay before playback starts.
        if (playlist != null && pendingPlay != null) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            startPlayback(intent);
        }
    }

    /**
     * The track the player holds, or an empty item before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * True once the player has held a track.
     */
    public boolean isActive() {
        return currentItem != null;
    }

    /**
     * The current track's title, or the no_track text before the first. It is the notification's
     * title.
     */
    public String getTrackTitle() {
        return title != null ? title : getString(R.string.no_track);
    }

    public void setTitle(String title) {
        this.title = title;
        // The broadcast carries no extras; the new text is available only through getTrackTitle.
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * Position in the current track in milliseconds; 0 unless prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    /**
     * Length of the current track in milliseconds; 0 unless prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /**
     * True while the player holds a prepared track: playing or paused.
     */
    public boolean isPrepared() {
        // Preparing counts as not prepared, so seeking and getPosition wait for onPrepared.
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * True when the current track plays from the network, false for a downloaded copy, an asset
     * or a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * When set, a track that ends is followed by the next one as the playlist's repeat and shuffle
     * modes give it; otherwise playback stops at its end.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    //endregion

    //region Playback
    /**
     * PLAY: plays the TRACK_INDEX track (the playlist's current one when missing, the first when
     * none is current) from SEEK_TO milliseconds when given. The track the player holds resumes
     * where it stands.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            pendingPlay = intent;
            return;
        }
        // For example, a PLAY with no extras on a playlist whose current index is -1 becomes
        // playTrack(0, -1): the first track, from its start.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        playTrack(index == -1 ? 0 : index, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
    }

    /**
     * Plays the track at index from position milliseconds (where it stands when negative), once
     * audio focus is given.
     */
    private void playTrack(int index, int position) {
        // An index outside the playlist does nothing: no state change and no broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Focus is asked for on every play. When it is refused, the call returns silently and the
        // state stays as it was.
        updatePlaybackState();
        if (serviceState != ServiceState.Focused) {
            return;
        }
        // The player is reused only when it holds this very track, prepared. For example, paused
        // at index 2, a PLAY for index 2 with SEEK_TO 30000 seeks to 30 seconds and resumes
        // without reloading. A stopped player, another index, or a different item at the same
        // index goes through load.
        if (index == currentTrackIndex && isPrepared()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (position >= 0) {
                seekTo(position);
            }
            setPlaybackState(PlaybackState.Playing);
        } else {
            load(index, position);
        }
    }

    /**
     * Sets the track's source on the player and prepares it; onPrepared starts it. An asset is
     * read from the playlist's folder, a remote track from its downloaded copy when the cache
     * holds one.
     */
    private void load(int index, int position) {
        // The playlist's current index moves first, so a failure further down still leaves the
        // playlist on this track.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = playlist.getItem(index);
        startPosition = position;
        // A PAUSE meant for the previous preparation must not pause this one.
        pauseWhenPrepared = false;
        // Sends NOW_PLAYING_TEXT_CHANGED before the source is even set.
        setTitle(currentItem.title);
        player.reset();
        // Set before preparing so that onPrepared's seek check sees this track's kind.
        player.live = currentItem.trackType.isLive();
        String source = currentItem.uri;
        try {
            if (currentItem.isAsset()) {
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder "shows" and uri "ep1.mp3" give "shows/ep1.mp3". With no
                    // folder, the uri is used as the asset path as it stands.
                    source = playlist.folder + "/" + source;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            } else {
                // Only REMOTE and LIVE tracks are looked up, and only while the cache service is
                // bound; the source then becomes the downloaded file's path.
                if (currentItem.isRemote() && cacheService != null && cacheService.isCached(source)) {
                    source = cacheService.getPath(source);
                }
                player.setDataSource(this, Uri.parse(source));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that cannot be opened or set ends like a player error: stop, then an ERROR
            // broadcast. The state never reaches Preparing.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // True only when the uri itself is played; a cached copy changes source, so this stays
        // false. For example, a REMOTE track with a cached copy gives false, and a LIVE track
        // without one gives true.
        streaming = currentItem.isRemote() && source.equals(currentItem.uri);
        onSourceSet(source);
        setPlaybackState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A startPosition of -1 or 0 starts at the beginning, and a live source is never sought.
        if (startPosition > 0 && player.supportsCommand(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        // For Playing, setPlaybackState starts the player; for Paused, the player is simply left
        // unstarted.
        setPlaybackState(pauseWhenPrepared ? PlaybackState.Paused : PlaybackState.Playing);
        pauseWhenPrepared = false;
        // Shown in both cases, so a track prepared into Paused also puts the service in the
        // foreground.
        showNotification();
    }

    /**
     * The track has ended: with auto start the playlist moves on (repeating one track stays on
     * it), else playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackFinished();
        // playbackState is still Playing here. So when advance leaves the index unchanged,
        // playTrack takes its reuse branch: it seeks to 0, and setPlaybackState restarts the
        // completed player without a reload.
        if (autoStart && playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    /**
     * The player failed: playback stops, then an ERROR broadcast names the track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stops first, so the state broadcast goes out before the error broadcast.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error, getTrackTitle()));
        broadcast(intent);
        // true tells MediaPlayer the error is handled, so onCompletion is not called after it.
        return true;
    }

    /**
     * Moves to state. Playing starts the player and Paused pauses it; the other states are set by
     * the code that loads or stops it. The playlist keeps the state too, and STATE_CHANGED tells
     * the receivers.
     */
    void setPlaybackState(PlaybackState state) {
        // The isPlaying checks keep start and pause from being called on a player already in that
        // state.
        if (state == PlaybackState.Playing && !player.isPlaying()) {
            player.start();
        } else if (state == PlaybackState.Paused && player.isPlaying()) {
            player.pause();
        }
        playbackState = state;
        if (playlist != null) {
            // Kept in the playlist too, so whoever holds the playlist can read the state without
            // the service.
            playlist.state = state;
        }
        // Every move to Playing, a resume included, restarts the one-second position reports.
        if (state == PlaybackState.Playing) {
            onPlaybackBegin();
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // currentItem is null before the first track, and the extra is null then.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /**
     * Asks for audio focus on the music stream before playing.
     */
    void updatePlaybackState() {
        serviceState = audioFocus.canPlay(AudioManager.STREAM_MUSIC) ? ServiceState.Focused : ServiceState.NoFocus;
    }

    /**
     * Pauses a playing track, or a track being prepared once it is; abandonFocus gives the audio
     * focus back, as when the listener pauses.
     */
    void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Preparing) {
            // Only the flag is set; there is no state change or broadcast until onPrepared reads
            // it.
            pauseWhenPrepared = true;
        } else if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            // PAUSE intents pass true. A focus loss passes false through pauseIfPlaying, which
            // keeps the listener registered so a later AUDIOFOCUS_GAIN still reaches it.
            if (abandonFocus) {
                audioFocus.abandon();
                serviceState = ServiceState.NoFocus;
            }
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // Acts only when Paused; a stopped, preparing or playing service ignores it.
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * Plays the next track, or stops after the last one unless the playlist repeats all tracks.
     */
    void skip() {
        if (playlist != null) {
            // The hook runs before the playlist moves.
            onPlaybackSkipped();
            if (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                // -1 keeps the position, which for a newly loaded track means its start.
                playTrack(playlist.getCurrentIndex(), -1);
            } else {
                stop();
            }
        }
    }

    /**
     * Plays the track before the current one; nothing before the first unless the playlist
     * repeats all tracks.
     */
    void previous() {
        // playlist.previous() moves the index itself; when it returns false, nothing changes.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex(), -1);
        }
    }

    /**
     * Back to the start of the current track.
     */
    void rewind() {
        // Does nothing unless the track is prepared, and nothing for a live stream.
        seekTo(0);
    }

    /**
     * Seeks within a playing or paused track that allows it.
     */
    public void seekTo(int position) {
        if (isPrepared() && player.supportsCommand(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    /**
     * Stops playback and the service, keeping the current track for a later PLAY.
     */
    void stop() {
        // Reset first, so setPlaybackState's isPlaying check finds nothing to pause and the
        // broadcast reports a player already stopped.
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackEnd();
        audioFocus.abandon();
        serviceState = ServiceState.NoFocus;
        // Passing true also removes the notification.
        stopForeground(true);
        // A service that screens are still bound to keeps running after stopSelf; only the started
        // state ends.
        stopSelf();
    }

    /**
     * URL: plays the intent's data uri alone, as a playlist of one track named by its last path
     * segment.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // A scheme starting with http covers both http and https; anything else, or no scheme,
            // gives LOCAL. The title is null when the uri has no path segments.
            AudioItem item = new AudioItem(uri.toString(), uri.getLastPathSegment(), "",
                    uri.getScheme() != null && uri.getScheme().startsWith("http")
                            ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.LOCAL);
            // Replaces any current playlist, and a PLAY waiting in pendingPlay would run against
            // this one-track list first.
            setPlaylist(new Playlist(getClass().getName(), Collections.singletonList(item)));
            playTrack(0, 0);
        }
    }
    //endregion

    //region Hooks, called at the matching moments
    /**
     * The player has been given source, the path or uri it reads: TRACK_CHANGED.
     */
    protected void onSourceSet(String source) {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        // currentTrackIndex already holds the new index, set earlier in load.
        intent.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /**
     * Playback has started or resumed: the position reports begin.
     */
    protected void onPlaybackBegin() {
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * Playback has stopped.
     */
    protected void onPlaybackEnd() {
        handler.removeCallbacks(positionUpdater);
    }

    /**
     * The listener skips to the next track; nothing more to do here.
     */
    protected void onPlaybackSkipped() {
    }

    /**
     * The track has ended; onCompletion then moves on or stops.
     */
    protected void onPlaybackFinished() {
    }

    /**
     * Each second while playing: status is the state's name, position in milliseconds.
     */
    protected void onStatusUpdate(String status, long position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // FILE holds the track's uri, not the path being played, even for a cached copy.
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        // Narrowed to int; the value came from getCurrentPosition, an int, so nothing is lost.
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        intent.putExtra(EXTRA + "STATE", status);
        broadcast(intent);
    }
    //endregion

    /**
     * Shows the title in the ongoing notification, which keeps the service in the foreground.
     */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists performs no operation, so the call can repeat
            // for every track. Low importance means the notification makes no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .build();
        // Also posts or replaces notification 1 with the current title.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void broadcast(Intent intent) {
        // Every broadcast the service sends passes through here and gets CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * The service's claim on audio focus. Losing focus pauses playback.
     */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Asks for focus on streamType; true when it is given.
         */
        boolean canPlay(int streamType) {
            // Uses the stream-type form of requestAudioFocus. Only AUDIOFOCUS_REQUEST_GRANTED
            // counts, so any other answer reads as refused.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Only marks the state; playback does not resume by itself.
                serviceState = ServiceState.Focused;
            } else {
                // Every other change, transient or permanent loss and ducking alike, pauses
                // playback while focus stays requested.
                serviceState = ServiceState.NoFocus;
                pauseIfPlaying();
            }
        }
    }
}
