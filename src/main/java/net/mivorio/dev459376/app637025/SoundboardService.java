/*
 * Plays soundboard sounds as a service that can be both started and bound, on top of AudioService.
 * onStartCommand maps each intent action to a playback call, and the action getters expose
 * matching strings for building those intents. onPrepared marks the sound as playing once the
 * MediaPlayer is ready and shows the notification. The lifecycle hooks are empty, and
 * startPlayback restarts an already playing sound from the start.
 */
package net.mivorio.dev459376.app637025;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    //region Intent Actions
    @Override
    public final String getPlayAction() {
        // These strings must stay identical to those compared in onStartCommand, or intents built
        // from the getters are ignored.
        return "net.mivorio.dev459376.app637025.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev459376.app637025.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "net.mivorio.dev459376.app637025.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction()
    {
        return "net.mivorio.dev459376.app637025.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() { return "net.mivorio.dev459376.app637025.soundboard.action.REWIND"; }
    //endregion

    @Override
    final int getAudioType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioCategory() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void onSourceSet(String source) {
    }

    @Override
    protected final void onPlaybackBegin() {
    }

    @Override
    protected final void onPlaybackEnd() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackFinished() {
    }

    @Override
    protected final void onStatusUpdate(String status, long position) {
    }

    @Override
    final void updatePlaybackState() {
        // Only ever moves the state to Focused, and only when audio focus exists and focus on the
        // music stream is granted. Nothing here moves it back.
        if (serviceState != ServiceState.Focused && audioFocus != null) {
            if (audioFocus.canPlay(AudioManager.STREAM_MUSIC)) {
                serviceState = ServiceState.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * MediaPlayer callback once the source is prepared: sets state Playing and appends the
     * localized playing label in parentheses to the track title before showing the notification.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setTitle(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unlisted action, does nothing. The URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED strings have no getter and appear only here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app637025.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev459376.app637025.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // restart the sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing && player != null)
        {
            // The seek runs only when the player reports SEEK_TO support; otherwise the base
            // startPlayback runs with the player left where it is.
            if (player.supportsCommand(AudioPlayer.PlayerCommand.SEEK_TO)) player.seekTo(0);
        }
        super.startPlayback(intent);
    }
}
