/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete its audio. onStart binds the audio playback service and the
 * audio cache service and registers three broadcast receivers, and onStop saves the cache file,
 * unbinds both services and unregisters the receivers. The shown episode is held as trackIndex
 * into playlist, and showTrack renders it, while most actions resolve its file through
 * getCurrentFile. Playback and cache state reach the screen through direct calls on the bound
 * services or through broadcasts, and several actions fall back to start-service intents while the
 * cache service is unbound. The seek bar counts milliseconds and progressUpdater refreshes it once
 * a second while this track plays.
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

public class Podcast25137_Episode extends MivorioActivity {

    /**
     * Ids of the context menu items that onCreateContextMenu adds through addMenuItem and that
     * onContextItemSelected switches on.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static switch. onPrepareOptionsMenu hides the download, cancel and delete options when it is
     * false, and onCreateContextMenu then leaves out Download and Download and Play.
     */
    private static boolean canDownload = true;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the code has not been looked up yet, so onCreate fetches it only once per instance.
     */
    int activityCode = -1;

    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
     * only for an index the playlist can resolve, and onCreate restores it from the "Track" key of
     * the saved state.
     */
    private int trackIndex = -1;
    private boolean showShareAction = true;
    /**
     * Replaced in onStart by the preferred mode. It is used by the play button and the Play
     * context item, while the Stream item always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created on the thread that builds the activity. The DELETED handler uses it to restore the
     * status text after a delay.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Replaced by applyTint, which onCreate calls with -1 and onToolbarSwatchReady calls with the
     * toolbar text color.
     */
    private int tintColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Kept as fields so updateControls can switch the click listener of the button row between
     * play and pause without creating new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    /**
     * Looked up lazily by the download receivers and hidden once a download ends, is cancelled or
     * fails.
     */
    private ProgressBar downloadProgress;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists. onPrepareOptionsMenu,
     * updateGotoItem and updateMenuItems change their visibility.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Taken from Podcast25137_PlaylistManager, or replaced by the service's own playlist in
     * audioConnection when the two are the same or this screen has none.
     */
    private Playlist playlist;

    /**
     * The binding flag is set when bindService is called and the bound flag when the connection
     * arrives. onStop clears both, so each start binds at most once while a bind is pending or
     * held.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean audioCacheBinding;
    private boolean audioCacheBound;

    /**
     * Set from the binder in the connection callbacks and null while unbound, which is why most
     * methods check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Toggled on each blinkTask tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;

    @Override
    protected void setContentView() {
        // Supplies the layout to MivorioActivity. Every view id looked up below lives in
        // audio_episode_main.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is fetched only when none is held, so a playlist adopted from the service
        // in audioConnection survives a stop and start.
        if (playlist == null) {
            playlist = Podcast25137_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already known from saved state or an earlier start wins over the TRACK_INDEX
            // extra of the launching intent, and -1 in both leaves the screen without a track.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        showTrack(requestedIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a mode changed in PodcastPreferences applies when the user
        // comes back from it.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again. PLAYER_TYPE 2 is the player type that play() sets and that
        // the STATE_CHANGED handling checks.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound the same way. cacheConnection then requests the cache file and refreshes status,
        // progress and menu items.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                this.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                this.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Binding is asynchronous, so on a first start audioService is still null and this only
        // finds the seek bar. audioConnection calls syncWithService again once connected.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved under Podcast25137_cache.dat, the same name cacheConnection requests
        // and the LOADED broadcast is checked against. Without a bound cache service the save goes
        // through a SAVE_CACHE intent.
        if (audioCache != null) {
            audioCache.saveCache("Podcast25137_cache.dat");
        } else {
            Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", "Podcast25137_cache.dat");
            startService(cacheIntent);
        }

        // Unbinding when only the binding flag is set also releases a bind that has not connected
        // yet. Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        // Unregistering while the screen is stopped keeps broadcasts from touching the stopped
        // screen's views, and nulling each field lets onStart register it anew.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so that setStatus and getSeekBar find the views again with findViewById on next
        // use.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to ActivityHelper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means no background color was supplied, and then only the tint is changed.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // The toolbar text color becomes the tint. A value of -1 here makes applyTint derive the
        // tint from the toolbar theme instead.
        applyTint(textColor);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25137_activity_title);

        // Play, pause and the button row are registered for context menus, so a long press on any
        // of them opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        // Looked up once per instance, since the field starts at -1 and is never reset here.
        if (activityCode == -1) {
            activityCode = ActivityCodes.getCode(this, "net.mivorio.dev459376.app637025.Podcast25137");
        }

        // The saved index is restored here. On a new instance playlist is still null at this
        // point, so the display happens in onStart, which uses the restored trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // This fallback runs only when a playlist is already held but no track is shown. It
        // refreshes the playlist before showing the intent's TRACK_INDEX.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25137_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedIndex);
            }
        }

        // Load ads
        LinearLayout adsContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The ad container is looked up by id and handed to AdLoader.
        AdLoader.loadAds(this, adsContainer);

        // Makes the hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to take the tint from the toolbar theme. A later onToolbarSwatchReady
        // call may replace it.
        applyTint(-1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so visibility can be changed later without searching the menu again.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is allowed the share item is forced into the toolbar with its icon.
        // Otherwise it is removed from the menu entirely.
        if (showShareAction) {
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

        // Delegates to an overload of MivorioActivity that also receives the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                result = true;
                break;

            // Shows the track the playlist marks as current, with a toast when there is none (-1)
            // or when no playlist is held.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            // isPlayingCurrent only checks that the service holds this playlist. The stop is sent
            // as a STOP intent through startService, not as a direct call.
            case R.id.stop:
                if (isPlayingCurrent()) {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;

            // Rewind seeks the service to 0 and stores 0 as the progress of the playlist's current
            // item, which can be a different track than the one shown. The seek bar is reset only
            // when the service is on the shown track.
            case R.id.rewind:
                if (isPlayingCurrent()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;

            // Queues the shown file with autoplay off, directly when the cache service is bound
            // and through a DOWNLOAD intent otherwise.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                    startService(intent);
                }

                result = true;
                break;

            // Has an effect only while the cache service is bound. There is no intent fallback
            // here.
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                result = true;
                break;

            // Deletes the cached copy of the shown file. The DELETED broadcast then updates the
            // status text and the menu.
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                result = true;
                break;

            // Builds the shared text from the shown item. Title "Ep 5", artist "Host", album
            // "Show" and an unparseable date give "Ep 5 (Host, Show) " followed by the item uri. A
            // date that parses is appended in abbreviated form.
            case R.id.share:

                String text = "";
                String name = getTitle().toString();

                if (playlist != null) {
                    AudioItem shownItem = playlist.getItem(trackIndex);
                    if (shownItem != null) {
                        name = shownItem.title;
                        String artist = shownItem.artist;
                        String album = shownItem.album;
                        String dateString = shownItem.pubDate;

                        // A field counts as set only when it is non-null and non-empty, and the
                        // first set field among artist, album and date decides which branch builds
                        // the parenthesised part.
                        boolean isArtistSet = (artist != null && artist.length() > 0);
                        boolean isAlbumSet = (album != null && album.length() > 0);
                        boolean isDateSet = (dateString != null && dateString.length() > 0);

                        if (isArtistSet || isAlbumSet || isDateSet) {
                            name += " (";
                            if (isArtistSet) {
                                name += artist;
                                if (isAlbumSet) {
                                    name += ", " + album;
                                }
                                if (isDateSet) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isAlbumSet) {
                                name += album;
                                if (isDateSet) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isDateSet) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    name += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name += ")";
                        }

                        text = name + " ";
                        text += shownItem.uri;
                    }
                } else {
                    // Without a playlist only the activity title is shared, with no uri.
                    text = name;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string and offered as plain text to any
                // app that handles ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(shareIntent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go to current is visible only when the service holds this playlist, the playlist has a
        // current track and that track is not the one shown.
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                goToCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        // A download is offered for a remote, uncached item whose cache status allows it. Cancel
        // is offered while the item is queued or downloading, and delete while it is cached.
        // Without the cache service, a playlist or canDownload, all three are hidden.
        if (canDownload && audioCache != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = ((item != null) && item.isRemote() && !audioCache.isCached(uri));

            if (downloadItem != null) {
                boolean visible = (isDownloadable && canDownloadFile(uri));
                downloadItem.setVisible(visible);
            }

            if (cancelDownloadItem != null) {
                boolean visible = (isDownloadable && isQueued(uri));
                cancelDownloadItem.setVisible(visible);
            }

            if (deleteItem != null) {
                boolean visible = audioCache.isCached(getCurrentFile());
                deleteItem.setVisible(visible);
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Nothing beyond the header is added until both the cache service is bound and a
            // playlist is held.
            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean isCached = (item != null) && audioCache.isCached(getCurrentFile());

                // Download and Play
                if (item != null && item.isRemote() && !isCached) {
                    // Remote and uncached: the download entries depend on canDownload and the
                    // cache status, while cancel appears only while the file is queued or
                    // downloading.
                    if (canDownload && canDownloadFile(getCurrentFile())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (isQueued(getCurrentFile())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    // NONE is the default, so an unknown file counts as streamable. Streaming is
                    // not offered while the file is already streaming, downloading, downloaded,
                    // playing or paused.
                    CacheItem.CacheStatus status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.NONE);
                    boolean canStream = !(status == CacheItem.CacheStatus.STREAMING
                            || status == CacheItem.CacheStatus.DOWNLOADING
                            || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING
                            || status == CacheItem.CacheStatus.PAUSED);
                    if (canStream) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackActive is false when audioService is null, so the
                    // short-circuit keeps the isPlaying and isPaused calls from running on a
                    // missing service.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }

                }
                // Play Cached
                else if (audioService != null) {
                    // Play
                    if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Play
                    if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered whenever the seek bar is past 0, but selecting it acts only
                // when the service holds this playlist.
                if (seekBar != null) {
                    int progress = seekBar.getProgress();
                    if (progress > 0) {
                        addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                    }
                }

                if (audioCache.isCached(getCurrentFile())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case MENU_PLAY:
                // Play uses the preferred mode from onStart, while MENU_STREAM below forces STREAM
                // regardless of preference.
                play(playMode);
                result = true;
                break;
            case MENU_PAUSE:
                // Pause applies only when the service is on this playlist and track. pausePlayback
                // checks the same condition again.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                result = true;
                break;
            case MENU_STOP:
                if (isPlayingCurrent()) {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;
            case MENU_REWIND:
                if (isPlayingCurrent()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            case MENU_STREAM:
                play(PlayMode.STREAM);
                result = true;
                break;
            // Autoplay is true here. AudioCacheServiceReceiver starts playback when a DOWNLOADED
            // or ALREADY_IN_CACHE broadcast for this file carries AUTOPLAY true.
            case MENU_DOWNLOAD_AND_PLAY:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
                    startService(intent);
                }

                result = true;
                break;
            case MENU_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                    startService(intent);
                }

                result = true;
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                result = true;
                break;
            case MENU_DELETE:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast25137_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedIndex != -1) {
                showTrack(requestedIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back under the same key in onCreate. -1 is saved when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The service is started as well as bound, so it keeps running after this screen unbinds.
     * While unbound, the play intent itself is used for binding. When already bound,
     * syncWithService refreshes the seek bar and controls at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * True while the cache reports QUEUED or DOWNLOADING, and false whenever the cache service is
     * unbound.
     */
    private boolean isQueued(String file) {
        boolean result = false;

        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(file);
            result = status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING;
        }

        return result;
    }

    /**
     * True unless the file is queued, downloading, downloaded or playing. An unbound cache service
     * gives false, so no download is offered then.
     */
    private boolean canDownloadFile(String file) {
        boolean result = false;

        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(file);
            result = status != CacheItem.CacheStatus.QUEUED
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING;
        }

        return result;
    }

    private void showTrack(int index) {
        if (playlist != null) {
            // An index the playlist cannot resolve leaves the screen and trackIndex unchanged.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;

                String date = "";
                // A parsed date is shown as a span relative to now at minute resolution. A pubDate
                // that does not parse is shown as the raw string, and an empty one hides the date
                // view.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                // Title
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                String track = "";
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {

                    // The position is shown 1-based, so index 0 in a 12-item playlist passes 1 and
                    // 12 to x_of_y.
                    track = getString(R.string.x_of_y, (trackIndex + 1), (playlist.size()));
                    if (trackView != null) {
                        trackView.setText(track);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                // Date
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                // Description
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description text rather than
                    // leaving the previous episode's text.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Both read from the cache service and do nothing while it is unbound. Progress is
                // applied only when positive.
                updateStatus(item.uri);
                restoreProgress(item.uri);

                // item.durationSeconds is in seconds, while the seek bar counts milliseconds: 1800 s
                // gives a max of 1800000. Only positive durations are applied. syncWithService may
                // later replace the max with the service's own duration.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                // Both update menu visibility and rebuild the menu only when a visibility has
                // changed.
                updateGotoItem();
                updateMenuItems();

                // Controls and status follow the service's playback state. Playing resyncs the
                // seek bar, Paused starts the time blinking, Stopped resets progress, and
                // Preparing shows buffering for a remote file not yet cached.
                if (audioService != null) {
                    updateControls(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.playbackState;
                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                boolean isCached = false;
                                if (audioCache != null) {
                                    isCached = audioCache.isCached(currentItem.uri);
                                }
                                if (!isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound, holds the same playlist and is on the track shown here.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True whenever the service holds the same playlist, whatever track it is on. The stop and
     * rewind actions rely on this looser check.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Lazy lookup, needed because onStop nulls the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * An unbound cache service or a NONE status yields the given default. For example, while
     * unbound, getCacheStatus(uri, PLAYING) returns PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status =
                (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return (status == CacheItem.CacheStatus.NONE) ? defaultStatus : status;
    }

    /**
     * STOPPED and READY clear the text, and every other status shows the label that the status
     * itself supplies.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Moves the bar to 0 and sets the current time to 0:00 without changing the stored cache
     * progress.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Milliseconds, matching the SEEK_TO extra and the progress stored in the cache. Without a
     * seek bar the position is 0.
     */
    private int getSeekPosition() {
        return ((getSeekBar() != null) ? seekBar.getProgress() : 0);
    }

    private String getCurrentFile() {
        // Returns "" when no playlist or no shown track is held.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            uri = item != null ? item.uri : "";
        }

        return uri;
    }

    private void updateGotoItem() {
        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();
            // Visible when the service holds this playlist, a track is shown and the playlist's
            // current track is a different one.
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlayingCurrent()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            // The menu is rebuilt only on a real change, so repeated calls from showTrack and
            // broadcasts cost nothing when nothing changed.
            if (isVisible != shouldBeVisible) {
                goToCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Similar to onPrepareOptionsMenu, but it ignores canDownload and shows cancel only while
        // DOWNLOADING, not while QUEUED. It changes items in place and asks for a rebuild only
        // when one of them flipped.
        if (audioCache != null && playlist != null) {
            String uri = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = ((item != null) && item.isRemote() && !audioCache.isCached(uri));

            boolean changed = false;

            if (downloadItem != null) {
                boolean visible = (isDownloadable && canDownloadFile(uri));
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = (isDownloadable && audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = audioCache.isCached(getCurrentFile());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Plays the shown track in the given mode. Local files and downloaded items play directly. Remote
     * streamable items play from cache when cached, stream when mode is STREAM, and otherwise
     * download with autoplay set. A local item that is neither a file nor downloaded does nothing.
     * Every path that plays or downloads first stores the seek bar position against the item's
     * uri.
     */
    private void play(PlayMode mode) {
        final PlayMode playMode = mode;

        // Start service
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The service receives this playlist and player type 2 before the PLAY intent, so the
            // intent's TRACK_INDEX refers to this playlist.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                boolean isFile = item.isLocal();
                boolean isAsset = item.isAsset();
                boolean isLocal = item.isLocal();
                boolean isStreamable = item.isRemote();

                // Local files and assets play directly. The seek bar position is sent as SEEK_TO
                // and stored in the cache so the track can resume from it.
                if (isFile || isAsset) {
                    Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);
                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, position);
                    }
                    setStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(playIntent);
                } else {
                    if (!isLocal && isStreamable) {
                        if (audioCache != null) {
                            // Already cached: it plays, and STREAMING is shown only when the
                            // service is on this file and still streaming it.
                            if (audioCache.isCached(item.uri)) {
                                Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);
                                audioCache.setProgress(item.uri, position);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    setStatus(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    setStatus(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioService(playIntent);
                            } else {
                                if (playMode == PlayMode.STREAM) {
                                    Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                                    int position = getSeekPosition();
                                    playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);
                                    audioCache.setProgress(item.uri, position);
                                    // The status shows PLAYING only when the service is on this
                                    // file and not streaming, and STREAMING otherwise.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                            && !audioService.isStreaming()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else {
                                        setStatus(CacheItem.CacheStatus.STREAMING);
                                    }
                                    startAudioService(playIntent);
                                } else {
                                    // Non-stream mode downloads first with autoplay on. Playback
                                    // then starts from AudioCacheServiceReceiver once the download
                                    // is reported.
                                    if (canDownloadFile(item.uri)) {

                                        String uri = item.uri;
                                        if (uri != null && uri.length() > 0) {
                                            boolean hasExternalStorage = NetworkUtils.isExternalStorageAvailable();
                                            if (hasExternalStorage) {
                                                // The position is stored before the download,
                                                // because the later PLAY intent from the receiver
                                                // carries no SEEK_TO.
                                                audioCache.setProgress(item.uri, getSeekPosition());
                                                // A false return means the cache service did not
                                                // start the download, and a toast reports it.
                                                if (!audioCache.download(uri, false, true)) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote item cannot play or download at all while the cache service
                            // is unbound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the button row calls the action of
     * the visible button.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Swapping the row listener keeps a row tap consistent with the visible button.
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null and empty uris never match, so the "" that getCurrentFile returns without a track
     * matches nothing.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }

    private void updateStatus(String uri) {
        if (audioCache != null) {
            setStatus(audioCache.getStatus(uri));
        }
    }

    /**
     * A stored progress of 0 or less leaves the seek bar where it is.
     */
    private void restoreProgress(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and track. The cache is marked PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {

            if (audioCache != null) {
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("net.mivorio.dev459376.app637025.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        /**
         * Plays in the preferred mode read in onStart.
         */
        @Override
        public void onClick(View v) {
            play(playMode);
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reacts to broadcasts from the audio service while the screen is started. State changes for
     * this track drive the controls and status, position updates move the seek bar, and track
     * changes follow the service to another episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATE");
                int type = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.mivorio.dev459376.app637025.extra.CURRENT_ITEM");

                // Requires the playlist's current index to equal the shown index and the broadcast
                // item to match the playlist's current item.
                boolean isSameTrack = playlist != null
                        && item != null && playlist.getCurrentIndex() == trackIndex
                        && item.matches(playlist.getCurrentItem());

                // Only player type 2, the type this screen assigns, updates these controls. Any
                // other broadcast resets them.
                if (type == 2 && playlist != null && item != null
                        && isSameTrack) {
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // constant name.
                    final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

                    updateControls(audioState == AudioService.PlaybackState.Playing);

                    // Paused makes the current time blink. The other states stop the blinking and
                    // keep the time visible.
                    if (audioState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                boolean isCached = false;
                                if (audioCache != null) {
                                    isCached = audioCache.isCached(currentItem.uri);
                                }
                                if (!isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    } else if (audioState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (audioState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (audioState == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }

                    // The go-to-current item is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Track changed or type changed...

                    resetProgress();
                    updateControls(false);

                    stopBlinking();
                }

            } else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(uri, position);
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. The same index is ignored to avoid
                // redrawing the screen.
                int index = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action)) {
                // An error is shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reports download progress, cancellation and failure from the file downloader for the shown
     * file only. Each handled event refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long bytesDownloaded = intent.getLongExtra("net.mivorio.dev459376.app637025.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("net.mivorio.dev459376.app637025.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows downloaded and total sizes and the bar is
                    // scaled with toProgressUnits. The bar hides once progress reaches max.
                    if (bytesTotal > 0) {
                        String message = TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(message);

                        int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int max = TimeFormatter.toProgressUnits(bytesTotal);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total (0 or less), only the downloaded byte count is
                        // shown and the progress bar is left as it is.
                        String message = TimeFormatter.formatByteSize(context, bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(message);
                    }

                    updateMenuItems();
                }

            } else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // A non-empty error message replaces the status text, and otherwise the
                    // generic ERROR label is shown.
                    String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts about the shown file into status text, menu visibility and,
     * for an autoplay download, playback. LOADED is handled only for this screen's cache file, and
     * STATUS_CHANGE reads the uri from the FILE extra instead of FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // The cache file requested in cacheConnection has been read, so the cached flags
            // behind the menu items may have changed.
            if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25137_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {

                    // Hide the download progress bar
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();

                    // Play...
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                    // Autoplay was requested through Download and Play or through play() in
                    // download mode. The service is started, and bound when necessary, with this
                    // track index and player type 2.
                    if (autoPlay) {
                        Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatus(CacheItem.CacheStatus.PLAYING);
                        if (audioCache != null && playlist != null) {
                            // With the service on this track, its current position is stored
                            // together with the status. Otherwise only the status changes.
                            int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCache.setProgressAndStatus(uri, position, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        // No SEEK_TO is sent here. play() stored the position with setProgress
                        // before starting the download.
                        playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    } else {
                        // Without autoplay the file is marked DOWNLOADED, and the service's
                        // position is stored with it when the service is on this track.
                        setStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (audioCache != null && playlist != null) {
                            int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCache.setProgressAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // The deleted text stays up for 4500 ms. The delayed task then shows the
                    // service state when playing or paused, or else the cache status, and
                    // refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCache != null) {
                                        setStatus(audioCache.getStatus(getCurrentFile()));
                                    }
                                } else {
                                    if (audioCache != null) {
                                        setStatus(audioCache.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast25137_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String cacheStatus = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATUS");
                    if (cacheStatus != null) {
                        // valueOf throws if the STATUS extra is not a CacheStatus constant name. A
                        // null STATUS is skipped.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(cacheStatus);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private void applyTint(int tintOverride) {
        // -1 derives the tint as the contrast color of the toolbar theme color. When the theme
        // attribute resolves to 0, the previous tintColor is kept.
        if (tintOverride == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, themeId);
                tintColor = ThemeUtils.getContrastColor(themeColor);
            }
        } else {
            tintColor = tintOverride;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's color with the tint while keeping the icon's alpha.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same name, so the cached field references are
        // neither used nor changed here.
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Skips ids already in the menu, so an item added twice in one build appears once.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Each tick alternates the current-time label between visible and invisible. It does nothing
     * until setCurrentTime has looked up timeCurrent.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        // Used for the paused state.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops only when timeCurrent is known, and leaves the label visible so it does not stay
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            if (timeCurrent != null) {
                blinkTask.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the binder into the AudioService and reconciles playlists. An empty or idle service
     * gets this screen's playlist, the same playlist is adopted from the service, and a service
     * busy with another playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The reference can yield null, and then serviceBound stays false and nothing else
            // happens.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService != null) {
                serviceBound = true;

                syncWithService();

                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSame(currentPlaylist)) {
                        // Adopting the service's instance lets both sides see the same current
                        // index and state.
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.state == AudioService.PlaybackState.Preparing
                            || currentPlaylist.state == AudioService.PlaybackState.Playing
                            || currentPlaylist.state == AudioService.PlaybackState.Paused) {
                        // Keep the service's playlist while it is in use
                    } else {
                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu, so onPrepareOptionsMenu now sees the bound
                    // service.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // A connection made while this track is paused in the service restarts the
                        // blinking that onStop interrupted.
                        if (playlist.getCurrentIndex() == trackIndex
                                && audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                AudioItem serviceItem = audioService.getCurrentItem();
                                if (currentItem.matches(serviceItem)) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // With no playlist here, the service's player type 2 playlist is adopted only
                    // when its item class name equals this class name or its id appears in that
                    // name. Its current track is then shown.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.playerType == 2) {
                        String thisClassName = Podcast25137_Episode.this.getClass().getName();
                        if (thisClassName.equals(currentPlaylist.itemClassName)
                                || thisClassName.contains(currentPlaylist.id)) {
                            // Set playlist
                            playlist = currentPlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, and serviceBinding is left for onStop to reset.
            serviceBound = false;
            audioService = null;
        }
    };

    private void syncWithService() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

            // When the service is prepared on this track, its duration sets the bar range in
            // milliseconds. For example 1800000 gives a max of 1800000, overriding the range
            // showTrack derived from durationSeconds.
            if (audioService.isPrepared() && isSameTrack) {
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

                // Starts the once-a-second refresh. progressUpdater reposts itself while playback
                // continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the progress stored in the cache is shown, or 0 when nothing is stored
                // or the cache is unbound.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && currentItem != null) {
                    int position = audioCache.getProgress(currentItem.uri);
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

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags act. The service seeks only when it is on this track, while
                    // the time label and stored cache progress update in every case.
                    if (fromTouch && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));

                        if (audioCache != null) {
                            audioCache.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track.
            updateControls(audioService.isPlaying() && isSameTrack);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // audioCacheBound is set even when the reference yields null. The remaining setup runs
            // only with a live service.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            if (audioCache != null) {
                // Requests the same file name onStop saves. The LOADED broadcast for that name
                // later refreshes the menu items.
                audioCache.requestFile("Podcast25137_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        boolean skipResumeProgress = false;

                        if (audioService != null) {
                            boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

                            // When the service is on this track, syncWithService positions the
                            // seek bar from the live player, so the stored cache progress is
                            // skipped.
                            if (isSameTrack) {
                                skipResumeProgress = true;
                            }
                        } else {
                            skipResumeProgress = false;
                        }

                        if (!skipResumeProgress) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Refreshes the seek bar once a second from the service position when the service is on this
     * track. It reposts only while playing, so a pause, stop or unbind ends the loop after at most
     * one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isSamePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                    boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

                    if (isSameTrack) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
