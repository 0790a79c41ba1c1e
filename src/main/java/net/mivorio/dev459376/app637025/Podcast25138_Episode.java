/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete or share it. onStart gets the playlist from
 * Podcast25138_PlaylistManager, shows a track with loadTrack, binds AudioService and
 * AudioCacheService, and registers three broadcast receivers; onStop saves the podcast's cache
 * file, unbinds both services and unregisters the receivers. Play, pause and stop requests go to
 * AudioService as intents, while downloads go straight to the bound cache service or, when it is
 * not bound, through startService intents. Broadcasts from the services then update the seek bar,
 * time texts, status line, progress bar and menu items. Most checks compare the service's playlist
 * (isSame) and its currentTrackIndex with this activity's playlist and trackIndex, so playlist and
 * trackIndex must be kept together.
 */
package net.mivorio.dev459376.app637025;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The shown episode is the item at trackIndex in playlist, and -1 means none is shown yet. Every
 * play, download and status action works on getCurrentFile(), the uri of that item, and most
 * service updates are applied only when the service's playlist isSame this one and its
 * currentTrackIndex equals trackIndex.
 */
public class Podcast25138_Episode extends MivorioActivity {
    // Activity code for target activity
    int activityCode = -1;
    // When true, download related menu items are offered
    private static boolean cacheEnabled = true;
    // Keep track of current track index
    private int trackIndex = -1;
    // When true show share button
    private boolean shareEnabled = true;
    // The type of playback to use when there is no cached file available
    private PlayMode playbackMode = PlayMode.STREAM;

    // Helper used to check whether the parent activity is reachable
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    // The current playlist
    private Playlist playlist;

    // Save reference to menu items that we need to process individually
    private MenuItem currentTrackItem;
    /**
     * These menu item references are taken in onCreateOptionsMenu and stay null until the options
     * menu is built, so every method that changes their visibility checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Reference to audio service (streaming / background playback)
    private AudioService audioService;
    // Flag indicates binding to AudioService
    private boolean serviceBinding;
    // Flag indicates connected to AudioService
    private boolean serviceConnected;
    // Reference to cache service (downloading)
    private AudioCacheService audioCacheService;
    // Flag indicates binding to AudioCacheService
    private boolean cacheServiceBinding;
    // Flag indicates connected to AudioCacheService
    private boolean cacheServiceBound;

    // Broadcast receiver for audio service events
    private AudioServiceReceiver audioReceiver;
    // Broadcast receiver for file downloader events
    private FileDownloaderReceiver downloadReceiver;
    // Broadcast receiver for audio cache service events
    private AudioCacheServiceReceiver cacheReceiver;

    // Cache frequently used views
    private View buttonsView;
    /**
     * The views are looked up with findViewById on first use, not in onCreate. onStop clears
     * seekBar and statusView, so later lookups find them again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusView;
    
    // Used for accent color for text and buttons
    private int toolbarColor;
    /**
     * applyAccentColor overwrites this. It keeps this starting value only if the theme attribute
     * for the toolbar does not resolve the first time applyAccentColor runs.
     */
    private int accentColor = 0xDFFFFFFF;

    // Toggled on each blink tick of the current time text
    private boolean blinkVisible;

    // Handler used to restore status text after delay
    private final Handler handler = new Handler();
    
    // Event handlers for play/pause buttons
    private PlayClickListener playClickListener =  new PlayClickListener();
    /**
     * One instance of each listener is shared by the buttons and the buttons container, so
     * applyPlayingState can switch the container's click action between play and pause without
     * creating new objects.
     */
    private PauseClickListener pauseClickListener =  new PauseClickListener();

    // Handles connecting to audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. get() may yield null, and then no
            // flag is set and the UI stays as it is.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService != null) {
                serviceConnected = true;
                // Update UI for playback state
                updatePlaybackUi();
                // With a playlist already loaded, there are four cases. If the service has no
                // items, it receives ours. If the service has the same list, we adopt its instance
                // so both share one current index. If it is preparing, playing or paused on a
                // different list, that list is left running. Otherwise the service receives ours.
                if (playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        // Service has no playlist yet, hand ours over
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value that the adoption branch below checks and
                        // that every play intent of this class sends as PLAYER_TYPE.
                        audioService.playerType = 2;
                    } else if (playlist.isSame(p)) {
                        // Use the service's playlist instance
                        playlist = p;
                    } else if (p.state == AudioService.PlaybackState.Preparing ||
                            p.state == AudioService.PlaybackState.Playing ||
                            p.state == AudioService.PlaybackState.Paused) {
                        // Service already playing from a different playlist
                    } else {
                        // Hand the playlist loaded from our activity to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2; // player type
                    }
                    // Whether the go-to-current-track item shows depends on the service's
                    // playlist, so the options menu is rebuilt after the playlists are matched.
                    supportInvalidateOptionsMenu();

                    // If the current track of this list is paused, update the blinking
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        // This runs only when the service is paused and its current index is the
                        // shown track. The items are also compared with matches because an equal
                        // index can still point into a different list.
                        AudioItem playerItem = playlist.getCurrentItem();
                        if (playerItem != null) {
                            if (playerItem.matches(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                } else {
                    // No playlist loaded yet: take over the service's playlist if it belongs
                    // to this activity
                    Playlist p = audioService.getPlaylist();
                    // When the activity has no playlist yet, it takes the service's list only if
                    // that list is non-empty, was set with player type 2, and either names this
                    // class as its item class or has an id contained in this class name. It then
                    // shows that list's current track.
                    if (p != null && p.size() > 0 && audioService.playerType == 2) {
                        String className = getClass().getName();
                        if (className.equals(p.itemClassName) || className.contains(p.id)) {
                            playlist = p;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // serviceBinding is not reset here. onStart binds again only when both flags are
            // false, so a new bind waits until onStop clears them.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // From here on, onStop will unbind this connection even if the reference below turns
            // out to be null.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Load the cache of this podcast
                audioCacheService.requestFile("Podcast25138_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusForFile(item.uri);
                        // If the audio service is already on this exact track, the seek bar
                        // follows the live position through updatePlaybackUi. The saved position
                        // is applied only when it is not, so a stale value cannot overwrite the
                        // live one.
                        boolean sameTrack = false;
                        if (audioService != null) {
                            sameTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!sameTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // This runs after the status update so that the download, cancel and delete
                    // items reflect the cache state that has just been read.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Shows status text for cached file
    private void showCacheStatus(CacheItem.CacheStatus status) {
        // STOPPED and READY leave the status line empty. Every other status shows the label the
        // status gives for this context.
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    // Updates and shows the download progress bar
    private void setDownloadProgressBar(int progress, int maximum) {
        // The bar stays visible only while progress is below maximum. For example, 40 of 100 shows
        // it, while 100 of 100 or 0 of 0 hides it, so a finished transfer hides the bar on its
        // own.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(maximum);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
        }
    }

    // Hide download progress bar
    private void hideDownloadProgressBar() {
        // Called when a download is cancelled, fails or completes, so a stale bar does not stay on
        // screen.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Update status in AudioCacheService, with the playback position when known
    private void updateCacheStatus(String uri, CacheItem.CacheStatus status) {
        // This does nothing without a uri, a bound cache service or a playlist.
        // isCurrentTrackActive also guarantees that audioService is non-null before getPosition is
        // called.
        if (uri != null && audioCacheService != null && playlist != null) {
            // -1 marks an unknown position because the audio service is not on the shown track.
            // In that case only the status is stored and the saved position is left untouched.
            int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressAndStatus(uri, position, status);
            } else {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    // Retrieves the cache status from the cache service, falling back to altStatus if not known
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus altStatus) {
        // For example, with the cache service unbound the status is NONE, so altStatus (PLAYING or
        // STOPPED) is shown. With it bound and the file DOWNLOADED, DOWNLOADED is shown instead.
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : altStatus;
    }
    
    // Updates controls and status text for a new playback state
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // The buttons are switched first, so they match even for states that none of the branches
        // below handles.
        applyPlayingState(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            // For Playing, updatePlaybackUi resets the seek bar range from the service and starts
            // the one-second position polling.
            updatePlaybackUi();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // For Stopped, the seek bar and time text go back to zero.
            resetProgress();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // For Preparing, the buffering text is shown only for a remote item that is not in
                // the cache, or when no cache service is bound to tell. Local and cached files
                // keep their current status text.
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                    // When preparing from a remote source that is not cached, show buffering as status
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    // Starts playback of the current track in the default play mode
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A plain click uses playbackMode, the default read from PodcastPreferences in
            // onStart. The context menu can force streaming instead.
            startPlayback(playbackMode);
        }
    }

    // Pauses the current track
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pausePlayback acts only when the service is on the shown track, so a click while
            // another track plays does nothing.
            pausePlayback();
        }
    }

    // Handles the play and download actions when clicking play button
    private void startPlayback(PlayMode playMode) {
        // Nothing happens without a playlist or when trackIndex is not a valid index in it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist and auto-start before any play intent, so the
                // TRACK_INDEX sent below refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files don't need to be cached
                if (item.isAsset() || item.isLocal()) {
                    // Play the file directly
                    Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Asset and local files are played directly. The seek bar position is sent as
                    // SEEK_TO and also saved as the file's progress, so a later
                    // restoreCachedProgress returns to the same point.
                    audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                    int startAt =  getSeekPosition();
                    audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", startAt);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, startAt);
                    }
                    // startAudioService both starts the service and binds to it if not connected,
                    // so the UI gets service updates after the first play.
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(audioIntent);
                } else if (item.trackType.isLive()) {
                    // Do not cache streaming channels
                } else if (item.isRemote()) {
                    // If cache service is not bound, we cannot proceed
                    if (audioCacheService != null) {
                        // Remote files need the cache service. A cached copy is played at once,
                        // and the status shows STREAMING only if the service is already streaming
                        // this same file; otherwise it shows PLAYING.
                        if (audioCacheService.isCached(item.uri)) {
                            // Already cached, play from cache
                            Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                            int startAt = getSeekPosition();
                            audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", startAt);
                            audioCacheService.setProgress(item.uri, startAt);
                            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                            showCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAudioService(audioIntent);
                        } else {
                            // For a remote file that is not cached, STREAM mode plays from the
                            // network right away. The status shows PLAYING instead only when the
                            // service is already playing this file from a local copy.
                            if (playMode == PlayMode.STREAM) {
                                // Stream immediately
                                Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                                int startAt = getSeekPosition();
                                audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", startAt);
                                audioCacheService.setProgress(item.uri, startAt);
                                boolean playingFromCache = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming();
                                showCacheStatus(playingFromCache ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(audioIntent);
                            } else {
                                // Download in background and play from cache
                                if (canDownload(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (NetworkUtils.isExternalStorageAvailable()) {
                                            // Save position before downloading
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            // Start download
                                            boolean downloadStarted = audioCacheService.download(uri, false, true);
                                            if (!downloadStarted) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote file cannot be played or downloaded from here until the cache
                        // service connection has delivered a service.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling, so the activity closes instead of
        // returning to an earlier state in its own task.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // Adds created menu items in order without duplicating menu id
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // The id check stops repeated calls from adding the same item twice. All items use group 0
        // and order 0, so they appear in the order they are added.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Override to return whether parent is reachable for navigation
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    // Override to generate parent classnames array
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Activity type reported to analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    // Manage context menu item selections
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the items that onCreateContextMenu adds through addMenuItem. Any other
        // id goes to the superclass.
        return switch (item.getItemId()) {
            // Stream
            case 14 -> {
                startPlayback(PlayMode.STREAM);
                yield true;
            }

            // Play
            case 15 -> {
                startPlayback(playbackMode);
                yield true;
            }

            // Pause
            case 16 -> {
                // Pause acts only when the service is on the shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                yield true;
            }

            // Stop
            case 17 -> {
                // Stop is sent whenever the service plays this playlist, even if it is on another
                // track of it.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                yield true;
            }
            // Rewind
            case 18 -> {
                if (isPlaylistActive()) {
                    // isPlaylistActive ensures audioService is set. The saved progress is reset
                    // for the playlist's current item, which may differ from the shown track, and
                    // the seek bar is cleared only when the shown track is the one playing.
                    audioService.seekTo(0);
                    // Save position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        getSeekBar().setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                yield true;
            }
            // Download and play
            case 11 -> {
                // Without a bound cache service, the download is requested by starting the service
                if (audioCacheService != null) {
                    // Start download and play when download complete
                    audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    // With no bound service, the same download is requested by an intent, with
                    // AUTOPLAY true so the file plays once it is cached.
                    Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
                    startService(cacheIntent);
                }
                yield true;
            }
            // Download
            case 12 -> {
                // Without a bound cache service, the download is requested by starting the service
                if (audioCacheService != null) {
                    // Start download without playing when download complete
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    // This is the same as download and play, except that AUTOPLAY is false, so the
                    // receiver only marks the file DOWNLOADED.
                    Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                yield true;
            }
            // Cancel download
            case 13 -> {
                // Cancelling has no intent fallback, so it only takes effect while the cache
                // service is bound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                yield true;
            }

            // Delete
            case 19 -> {
                if (audioCacheService != null) {
                    // Deletion goes through the bound service when possible, otherwise through a
                    // DELETE intent. Either way, the DELETED broadcast updates the status line.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                yield true;
            }
            // Ids not handled here, such as those from other menus, are left to the default
            // handling.
            default -> super.onContextItemSelected(item);
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is already set at this point, because the view lookups below depend on it.
        setToolbarTitle(R.string.Podcast25138_activity_title);
        
        // Assign listener to navigation buttons
        if (playButton == null) {
            // The buttons are also registered for context menus, so a long press offers stream,
            // download and the other actions built in onCreateContextMenu.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The activity code is looked up only once per instance, while it still has its -1 start
        // value.
        if (activityCode == -1) {
            activityCode = ActivityCodes.getCode(this, "net.mivorio.dev459376.app637025.Podcast25138");
        }
        // Check if we were restored
        int track = -1;
        // "Track" is the key written by onSaveInstanceState. The restored index is shown here only
        // if a playlist is already set; otherwise onStart shows it after it has fetched the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // The selected track index is passed in the intent
        if (playlist != null && trackIndex == -1) {
            // This path runs only when a playlist exists but no track is restored. It takes
            // TRACK_INDEX from the intent and refreshes the playlist from the manager before
            // showing that track.
            Intent intent = getIntent();
            if (intent != null) {
                track = intent.getIntExtra("TRACK_INDEX", -1);
                // Get new playlist reference
                playlist = Podcast25138_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        // Load Banner Advert
        AdLoader.loadAds(this, findViewById(R.id.contentAdLayout));
        // Set volume control to be music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set accent color
        applyAccentColor(0xFFFFFFFF);
    }

    // Applies the toolbar colors once they are known
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Apply the toolbar colors to views that use the default toolbar background color
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            // A background of 0xFFFFFFFF leaves these backgrounds unchanged. Any other value is
            // applied to both the music controls bar and the episode header, so they match the
            // toolbar.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        // Apply the accent color to text views
        applyAccentColor(textColor);
    }

    // Applies an accent color to selected views
    private void applyAccentColor(int color) {
        // If no accent color specified use the color of the toolbar theme
        if (color == 0xFFFFFFFF) {
            // For 0xFFFFFFFF the toolbar theme's color is used. If that attribute does not resolve
            // (id 0), the previous accent stays.
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // The accent is a contrast color computed from the toolbar theme's color, so the
                // icons and text stay readable on the header backgrounds set in
                // onToolbarSwatchReady.
                this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resId));
            }
        } else {
            this.accentColor = color;
        }
        // Apply the accent color to buttons and text views
        ImageView playButton = findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and fills it with the accent color. The buttons are
        // looked up again here instead of using the cached fields.
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The time, status, track-number and date texts all share the accent color.
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        TextView cacheStatus = findViewById(R.id.status_text);
        if (cacheStatus != null) {
            cacheStatus.setTextColor(this.accentColor);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
        TextView trackDesignator = findViewById(R.id.track_text);
        if (trackDesignator != null) {
            trackDesignator.setTextColor(this.accentColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set. Without a cache service or a playlist, no actions are added,
        // because every choice below depends on the cache state.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService == null || playlist == null) {
                return;
            }
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote files that are not cached, where download, cancel and
            // stream make sense. Local, asset and cached files fall to the else branch.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                // cacheEnabled is a static flag that starts true. Download actions are offered
                // only while canDownload allows them.
                if (cacheEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Offer to cancel queued or downloading items
                if (isQueuedOrDownloading(getCurrentFile())) {
                    // Cancel is offered for both QUEUED and DOWNLOADING.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Offer streaming unless the file is already streaming, downloading, downloaded, playing or paused
                String currentFile = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
                    // Streaming is offered when the file is not already streaming, downloading,
                    // downloaded, playing or paused. For example, NONE or CANCELLED allow it.
                    canStream = cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING
                            && cacheStatus != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pausing/stopping the current track
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    // isCurrentTrackActive is checked first, so audioService is non-null when
                    // isPlaying is called.
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop is offered for the shown track while it is playing or paused.
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    // Playing/stopping the current track
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        // Play is offered unless the shown track is the one currently playing.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        // With no service bound, isCurrentTrackActive is false, so the first test
                        // is true and play is always offered. The right side is never evaluated.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Offer rewind when the position is past the start
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind reads the seekBar field directly, so it is offered only after the bar has
                // been looked up and its position is past zero.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered only when a cached copy of the shown file exists.
            // audioCacheService cannot be null here because of the early return above.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Returns true when the given track/playlist is playing on the player
     * @return
     */
    private boolean isCurrentTrackActive() {
        // This is stricter than isPlaylistActive. It also requires the service's current index to
        // equal the shown track, so it is false while another episode of the same list plays.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns true when the given playlist is playing on the player
     * @return
     */
    private boolean isPlaylistActive() {
        // True as soon as the service holds the same playlist, whichever track is current.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Returns seek position, or zero if seekbar does not exist
     * @return
     */
    private int getSeekPosition() {
        // The seek bar position is what play sends as SEEK_TO. Dragging the bar on a track that is
        // not playing therefore sets where the next play starts.
        return getSeekBar() != null ? getSeekBar().getProgress() : 0;
    }

    /**
     * Returns true when track of argument is active
     * @param uri
     * @return
     */
    private boolean isCurrentFile(String uri) {
        // A null or empty uri never counts as current, so broadcasts without a file name are
        // ignored.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Returns the url of the current track,
     * or an empty string when no playlist set
     * @return
     */
    private String getCurrentFile() {
        // Returns an empty string when there is no playlist or no shown track, so it never equals a
        // real uri in the comparisons done by the receivers.
        return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
    }

    /**
     * Query cache service for cached status and update status text if successful
     * @param uri
     */
    private void updateStatusForFile(String uri) {
        // Without a bound cache service, the status line is left as it is.
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Restores the saved playback position of the given file on the seekbar
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getProgress(uri);
            // Only positive positions are applied, so a saved 0 leaves the bar where it is.
            // Positions use the seek bar's units, which loadTrack sets in milliseconds
            // (durationSeconds * 1000).
            if (cachedPosition > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(cachedPosition);
                setCurrentTime(TimeFormatter.format(cachedPosition));
            }
        }
    }

    /**
     * Returns true when the file of the selected track is queued or downloading, otherwise false
     * @return
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            // Without a bound cache service, this returns false, so no cancel item is shown.
            downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Returns false when the file is queued, downloading, downloaded or playing, otherwise true
     *
     * @return
     */
    private boolean canDownload(String uri) {
        boolean canDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            // Any other status, including NONE, PAUSED, CANCELLED and ERROR, allows a download.
            // Without a bound cache service, this returns false.
            canDownload = status != CacheItem.CacheStatus.QUEUED
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING;
        }
        return canDownload;
    }

    // Updates current track menu item
    private void updateCurrentTrackMenu() {
        if (currentTrackItem != null) {
            boolean isVisible = currentTrackItem.isVisible();
            boolean shouldBeVisible = false;
            // The item shows only while the service plays this playlist at an index other than the
            // shown one. supportInvalidateOptionsMenu is called only when visibility actually
            // changes, which avoids needless menu rebuilds.
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                shouldBeVisible = playlist != null && playlist.getCurrentIndex() != trackIndex;
            }
            if (isVisible != shouldBeVisible) {
                currentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set total time text
     * @param totalTime
     */
    private void setTotalTime(String totalTime) {
        // The view is looked up only once and reused after that.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Updates the downloader items visibility according to status
    private void updateMenuItems() {
        // refresh collects the changes from all three items, so the options menu is invalidated at
        // most once per call.
        boolean refresh = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to a remote item that has no cached copy. Delete
            // depends only on the cached copy.
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean canDownload = isDownloadable && this.canDownload(currentFile);
                if (wasVisible != canDownload) {
                    downloadItem.setVisible(canDownload);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also counts QUEUED when
                // it rebuilds the menu.
                boolean canCancelDownload = isDownloadable && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING);
                if (wasVisible != canCancelDownload) {
                    cancelDownloadItem.setVisible(canCancelDownload);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
        } else {
            // Without a cache service or a playlist, all three download-related items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the current position text view
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Resets seekBar and current time to zero
     */
    private void resetProgress() {
        // Playback has stopped or moved elsewhere, so both the bar and the time text return to
        // zero.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Used to manage progress updates
    private Runnable progressRunnable = new Runnable() {
        // This is posted by updatePlaybackUi. It copies the service position onto the bar only for
        // the shown track, and it posts itself again every 1000 ms while the service is playing.
        // When paused, it updates once and stops.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // This is the same test as isCurrentTrackActive. While another track plays, the
                // bar is left alone but polling continues.
                boolean isActive = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isActive) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Polling stops on its own once the service is no longer playing. A later
                    // Playing state starts it again through updatePlaybackUi.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private SeekBar getSeekBar() {
        // onStop clears seekBar, so the bar is looked up again on demand.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Update controls according to playback state
    private void updatePlaybackUi() {
        // The bar is always looked up again here, because onStop may have cleared the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isMyList = playlist != null && playlist.isSame(audioService.getPlaylist());
            boolean isMyTrack = isMyList && audioService.currentTrackIndex == trackIndex;
            // When the service is prepared on the shown track, the bar range and times come from
            // the live player. This overrides the range that loadTrack set from the item's
            // durationSeconds.
            if (audioService.isPrepared() && isMyTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Polling starts one second later, and only while the service is playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Query cache service for item and set position if in cache
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                // Otherwise the bar shows the position saved in the cache for the shown item, or
                // zero when none was saved or the cache service is not bound.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. It reacts only to user drags, so setProgress
            // calls made by this class do not seek the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only when it is on the shown track. The new
                    // position is always saved as the file's progress, so a later play starts
                    // there.
                    if (fromUser && audioService != null) {
                        boolean isActive = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        // Store the new position in the cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing the shown track itself.
            applyPlayingState(audioService != null && audioService.isPlaying() && isMyTrack);
        }
    }

    // Shows the play or the pause button depending on playing state
    private void applyPlayingState(boolean isPlaying) {
        // The views are looked up here in case this runs before onCreate has set them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // A click anywhere on the buttons container pauses while playing and plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pauses the current track when active
     */
    private void pausePlayback() {
        // The cache status is set to PAUSED before the pause intent is sent, so the status line is
        // already right when the broadcasts arrive.
        if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Calls the blink timer and makes the current time visible
     */
    private void startBlinking() {
        // This does nothing until currentTimeView has been looked up. The text is made visible at
        // once, so blinking never starts from a hidden state.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls the blink timer for the paused state
     */
    private void stopBlinking() {
        // Only the timer is stopped, so the text keeps whatever visibility the last tick left it
        // in.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinks current time text by toggling its visibility
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick first applies the current blinkVisible value and then flips it. Starting from
        // false, the ticks therefore hide the text, show it, hide it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets status text, replacing previous text
     *
     * @param status
     */
    private void setStatusText(String status) {
        // Unlike showCacheStatus, this shows any text, which is used for buffering, download
        // progress, errors and the deleted notice.
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Start an audio service and bind to it if not connected yet.
     *
     * @param intent
     */
    private void startAudioService(Intent intent) {
        // The service is started first, so it keeps running after this activity unbinds. It is
        // then bound only if not yet connected. If already connected, the UI is refreshed right
        // away, because no connection callback will do it.
        startService(intent);
        if (!serviceConnected) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // Update UI for playback state
            updatePlaybackUi();
        }
    }

    // Receives audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This handles state, position, track and error broadcasts from AudioService while the
         * activity is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 0);
                // Compare the broadcast item because indices can be ambiguous
                AudioItem broadcastTrack = intent.getParcelableExtra("net.mivorio.dev459376.app637025.extra.CURRENT_ITEM");
                // A state change is applied only if it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item matches that item. Any
                // other state change resets the controls to the play button.
                if (playerType == 2 && playlist != null && broadcastTrack != null && playlist.getCurrentIndex() == trackIndex && broadcastTrack.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // Enum.valueOf throws for null or unknown names.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // When playback starts, the go-to-current-track item is updated so that it
                        // can be hidden while this track is the one playing.
                        updateCurrentTrackMenu();
                    }
                } else {
                    // Another track or player changed state
                    resetProgress();
                    // Another track or player changed state, so this screen shows zero progress
                    // and the play button.
                    applyPlayingState(false);
                    startBlinking();
                }
            } else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar with new position
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILE");
                if (isCurrentFile(fileName)) {
                    // Position updates are filtered by file uri, not by index. Each position is
                    // shown and also saved as the file's progress.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    // Store the new position in the cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)) {
                // The track is reloaded only when the index differs from the one shown.
                int newIndex = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", -1);
                // A TRACK_CHANGED broadcast moves the screen to the new track, unless it is
                // already the shown one.
                if (newIndex != trackIndex) {
                    loadTrack(newIndex);
                }
            } else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // A receiver for file download broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts for the shown file's uri are applied. Those for other files are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressSize = intent.getLongExtra("net.mivorio.dev459376.app637025.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("net.mivorio.dev459376.app637025.extra.TOTAL_BYTES", 0);
                    // With a known total size, the status shows "x of y" and the progress bar
                    // moves. With a total of 0, only the byte count so far is shown and the bar is
                    // left as it is.
                    if (totalSize > 0) {
                        String text = TimeFormatter.formatProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(text);
                        setDownloadProgressBar(TimeFormatter.toProgressUnits(progressSize),
                                TimeFormatter.toProgressUnits(totalSize));
                    } else {
                        String text = TimeFormatter.formatByteSize(context, progressSize, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(text);
                    }
                    // The menu is refreshed on every progress broadcast, so the cancel and
                    // download items follow the downloading state.
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // After a cancel, the status shows CANCELLED, the bar is hidden, and the
                    // download items can be offered again.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgressBar();
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the downloader is shown in the status
                        // line. Otherwise, the generic ERROR label is shown.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Show error
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgressBar();
                    updateMenuItems();
                }
            }
        }
    }

    // Receives broadcasts about caching actions
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This handles cache service broadcasts. Each branch except LOADED acts only for the shown
         * file's uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
                // LOADED matters only for this podcast's cache file, the one requested when the
                // cache service connected.
                if (fileName != null && fileName.equals("Podcast25138_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The bar is hidden, the
                    // menu now offers delete, and the file either starts playing or is marked
                    // DOWNLOADED.
                    hideDownloadProgressBar();
                    updateMenuItems();
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Play the downloaded file
                        Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                        // The status is stored before playback starts. Because the service is not
                        // yet on this track, updateCacheStatus stores only the status and keeps
                        // the saved position.
                        updateCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                        // This play intent sends no SEEK_TO, unlike those in startPlayback.
                        audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                        startAudioService(audioIntent);
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        updateCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted notice replaces the status line. After 4500 ms it is replaced
                    // again by a status worked out from the current playing state or the cache.
                    setStatusText(context.getString(R.string.status_deleted));
                    // Restore status text after 4.5 seconds
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore to current service state
                                if (audioService != null) {
                                    // Playing and paused states take priority. Otherwise, the
                                    // cache service's own status for the shown file is shown.
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                // The delete item is hidden again once the file is gone.
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The activity, not the receiver's context, is used to show the toast.
                    Toast.makeText(Podcast25138_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Show cancelled status
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    // After a cancel, the menu items are refreshed so that download is offered
                    // again.
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The same message handling as for downloader errors: a non-empty message
                        // is shown, and otherwise the ERROR label.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Show error
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changed => update it if for current track
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILE");
                // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be the name of a CacheStatus constant, because
                        // valueOf throws for unknown names.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // set the content view
        setContentView(R.layout.audio_episode_main);
    }

    // Inflate actionbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The references to the items handled one by one are taken right after inflating. Until
        // this runs, the update methods only find null items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Save reference to menu items that we need to process individually
        currentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Show share menu item if enabled
        if (shareEnabled) {
            // The share item is pinned to the action bar with its own icon when sharing is
            // enabled. Otherwise, it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Let super class handle Intent menu items
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Respond to a menu option being selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rewind and stop behave as the same context menu actions do.
        return switch (item.getItemId()) {
            case R.id.rewind -> {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Save position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        getSeekBar().setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                yield true;
            }
            case R.id.stop -> {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                yield true;
            }
            // This jumps to the playlist's current index. An index of -1 means nothing is current,
            // and a toast is shown instead.
            case R.id.goto_current_track -> {
                if (playlist != null) {
                    int newTrackIndex = playlist.getCurrentIndex();
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                yield true;
            }
            case R.id.download -> {
                // The toolbar download never plays automatically, whether it goes through the
                // service or through the intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                yield true;
            }
            case R.id.delete -> {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                yield true;
            }
            case R.id.cancel_download -> {
                // As in the context menu, cancelling needs a bound cache service.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                yield true;
            }
            case R.id.share -> {
                // Share text is the title, any of artist, album and date in parentheses, then the
                // uri. Title "Ep 5", artist "A", no album and a date that parses gives "Ep 5 (A,
                // <date>) <uri>". If the date does not parse, it is dropped. With only an
                // unparsable date, the text becomes "Ep 5 () <uri>".
                String detail = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        detail = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            detail += " (";
                            if (hasArtist) {
                                detail += artist;
                                if (hasAlbum) {
                                    detail += ", " + album;
                                }
                                if (hasDate) {
                                    Date timeStamp = DateParser.parse(date);
                                    if (timeStamp != null) {
                                        detail += ", " + DateUtils.formatDateTime(Podcast25138_Episode.this, timeStamp.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                detail += album;
                                if (hasDate) {
                                    Date timeStamp = DateParser.parse(date);
                                    if (timeStamp != null) {
                                        detail += ", " + DateUtils.formatDateTime(Podcast25138_Episode.this, timeStamp.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date timeStamp = DateParser.parse(date);
                                if (timeStamp != null) {
                                    detail += DateUtils.formatDateTime(Podcast25138_Episode.this, timeStamp.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            detail += ")";
                        }
                        detail += " ";
                        detail += audioItem.uri;
                    }
                } else {
                    // The activity title is used only when there is no playlist. With a playlist
                    // but no shown item, the detail stays empty.
                    detail = activityTitle;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The detail is passed to the listening_to format string and sent as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, detail));
                startActivity(shareIntent);
                yield true;
            }
            case R.id.preferences -> {
                // The preference screen is opened. onStart reads the default play mode again on
                // return, so a change takes effect then.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                yield true;
            }
            default -> super.onOptionsItemSelected(item);
        };
    }

    // Updates view states when activity is visible
    @Override
    protected void onStart() {
        // onStart runs on each return to the foreground, so the binds and receivers below are set
        // up again after every onStop.
        super.onStart();

        // Get current playlist from manager
        if (playlist == null) {
            // The playlist is fetched only if none is held yet, so a playlist adopted from the
            // service is kept.
            playlist = Podcast25138_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A trackIndex restored from the saved state or shown before is shown again.
            // Otherwise, the intent's TRACK_INDEX is used, if present.
            if (trackIndex != -1) {
                // Reload the stored track
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Get default value that controls how to play a file
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!serviceConnected && !serviceBinding) {
            // The flag is set before bindService, so a second onStart does not bind twice while
            // the first bind is pending. This bind does not start the service; only play requests
            // do.
            serviceBinding = true;
            Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to audio cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is bound the same way, guarded by its own pair of flags.
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Create and Register receiver used to handle broadcasts
        if (audioReceiver == null) {
            // Receivers are created only when null. onStop unregisters them and sets them back to
            // null, so each started period registers exactly one of each.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        // Create and Register receiver used to handle downloader broadcasts
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }
        // Register receivers for cache service
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // The controls are refreshed at once. The same method runs again when the audio service
        // connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // This podcast's cache file is saved on every stop, so positions and statuses survive a
        // restart. Without a bound service, a SAVE_CACHE intent is sent instead.
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25138_cache.dat");
        } else {
            Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", "Podcast25138_cache.dat");
            startService(cacheIntent);
        }
        // Unbind from audio service if active
        if (serviceConnected || serviceBinding) {
            // A bind still waiting for its connection is given up too.
            unbindService(audioServiceConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceConnected = false;
            serviceBinding = false;
            audioService = null;
        }
        // Unbind from audio cache service if active
        if (cacheServiceBound || cacheServiceBinding) {
            // The cache service connection is released the same way, and its reference is dropped.
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        // Unregister audio receiver
        if (audioReceiver != null) {
            // Each receiver is set to null after unregistering, which lets onStart register a
            // fresh one.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister download receiver
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // Unregister cache receiver
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clear references to cached objects
        statusView = null;
        // These cached views are dropped and looked up again by the lazy getters.
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved. The playlist comes back from the manager in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Loads the playlist and the selected track from a new intent
    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the old one, so a later onStart reads its TRACK_INDEX. The
        // current playlist is kept if the manager returns none.
        if (intent != null) {
            setIntent(intent);
            // Get new playlist reference
            Playlist newList = Podcast25138_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX changes only the playlist and leaves the screen as it
            // is.
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Prepare activity for display
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Determine if current track item should be enabled
        if (currentTrackItem != null) {
            // The go-to-current-track item shows only while the service has this playlist, its
            // index is set, and that index differs from the shown track.
            if (playlist != null && audioService != null) {
                boolean enable = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                currentTrackItem.setVisible(enable && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                currentTrackItem.setVisible(false);
            }
        }
        // Determine if download items should be enabled
        if (cacheEnabled && audioCacheService != null && playlist != null) {
            // This mirrors updateMenuItems, except that cancel also appears for QUEUED files and
            // everything is hidden when cacheEnabled is false.
            String currentPath = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentPath);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentPath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentPath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        // The superclass gets the menu after the download items are set.
        return super.onPrepareOptionsMenu(menu);
    }

    // Shows the track at the given index of the playlist
    private void loadTrack(int index) {
        // Nothing changes without a playlist. An index with no item also leaves trackIndex and the
        // whole screen as they are.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date timeStamp = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (timeStamp != null) {
                        // A parsable date is shown relative to now at minute resolution, with
                        // abbreviated units and months. A date that does not parse is shown as the
                        // raw pubDate text.
                        date = DateUtils.getRelativeTimeSpanString(timeStamp.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.pubDate;
                    }
                }
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackInfo = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The track text is 1-based. For example, index 0 in a 12-item playlist gives
                    // x_of_y with 1 and 12.
                    String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackInfo != null) {
                        trackInfo.setText(text);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    // Set date text
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide date text
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    }  else {
                        // A null description shows the no_description string. An empty one is
                        // shown as it is.
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artist = "";
                // artist is always empty here, so this test is false and the artist heading, line
                // and text are always hidden.
                if (artist.length() > 0) {
                    // Show artist info
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist info
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Show cached status and saved position of the file
                updateStatusForFile(audioItem.uri);
                // The status line and saved position of the newly shown file are restored before
                // the duration and menus are updated.
                restoreCachedProgress(audioItem.uri);

                // Without a positive duration, the total time and the bar range from the previous
                // track stay. A duration of 1800 seconds sets the bar maximum to 1800000, the same
                // units as the positions.
                if (audioItem.durationSeconds > 0) {
                    // Display the duration of the item
                    setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
                    // Set the seekbar max from the duration of the item
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                    }
                }

                // Both menu helpers run after trackIndex has changed, because their visibility
                // depends on the shown track.
                updateCurrentTrackMenu();
                updateMenuItems();

                // Update state of playback elements to display or hide
                // the appropriate play/pause buttons
                if (audioService != null) {
                    // The service's current state is applied whether or not the service is on this
                    // track. A broadcast for another track then resets the controls through
                    // AudioServiceReceiver.
                    applyPlayingState(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.playbackState;
                    if (state == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                // When preparing from a remote source that is not cached, show buffering as status
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }
}
