/*
 * An Android screen that lists a podcast's episodes, plays them through a bound AudioService and
 * manages downloads and saved progress through a bound AudioCacheService. The playlist is either
 * built at once from track array resources or, when expandable, loaded from and saved to a JSON
 * file by a separate playlist manager service. That service replies with broadcasts, and
 * PlaylistManagerReceiver installs the result and syncs it into the audio service. The playlist
 * field, the two service references and the adapter are shared by the connections, the receivers
 * and the menu handlers. onStart binds both services and registers four receivers, and onStop must
 * undo each step. Set-as-sound requests carry pendingType and pendingIndex across permission
 * dialogs, while CacheSyncTask reconciles cache entries with the playlist off the main thread.
 */
package net.mivorio.dev459376.app637025;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row callbacks, so a tap reaches onItemClick and a long press reaches
 * onCreateContextMenu with the row position; View.OnClickListener serves the transport buttons.
 */
public class Podcast25138 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These three request codes also serve as pendingType values and as context-menu group ids for
     * set as ringtone, notification and alarm. One int therefore travels from the menu selection,
     * through the permission dialogs, to onRequestPermissionsResult, which maps it back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: preparing
     * the progress dialog starts a track-info fetch, and the info dialog shows its result.
     */
    static final int PROGRESS_DIALOG_ID = 3;
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Extra key that carries the list position to the episode screen, both from a row tap and from
     * go-to-current-track.
     */
    private static final String INTENT_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Keys in this activity's private preferences: saveListState writes all three, and updateList
     * reads back only the list index.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * File name passed to the playlist manager on load, save and expand. CACHE_FILENAME is
     * requested from the cache service when it connects, and the cache's LOADED broadcast is
     * matched against it.
     */
    private static final String PLAYLIST_FILENAME = "Podcast25138_playlist.json";
    private static final String CACHE_FILENAME = "Podcast25138_cache.dat";
    /**
     * Folder set on every playlist expander. Asset track info prefixes the item URI with the
     * playlist's folder before opening it.
     */
    private static final String PLAYLIST_FOLDER = "Podcast25138/podcast_playlist_637025_459376_25138";
    /**
     * Actions sent to the playlist manager service; its replies come back as broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_MANAGER_LOAD_ACTION = "net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_SAVE_ACTION = "net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION = "net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.EXPAND";
    /**
     * Item class name given to every expander as itemClassName, for both the resource build in
     * onCreate and expandPlaylist.
     */
    private static final String EPISODE_CLASS = "net.mivorio.dev459376.app637025.Podcast25138_Episode";

    /**
     * Stays -1 until onCreate resolves it from the class name; the share handlers use it to look
     * up the screen name as fallback text.
     */
    int activityCode = -1;

    /**
     * Static, so shared by every instance; when false the context menu offers no download entries
     * for remote, uncached items.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * The latest cache reconciliation task. It is replaced whenever a service connects or the
     * cache reports LOADED, and cancelled and nulled in onStop.
     */
    private Podcast25138.CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so registrations stay paired across start and stop cycles.
     */
    private Podcast25138.SetRingtoneReceiver ringtoneReceiver;
    private Podcast25138.AudioServiceReceiver audioReceiver;
    private Podcast25138.AudioCacheServiceReceiver cacheReceiver;
    private Podcast25138.PlaylistManagerReceiver playlistReceiver;
    /**
     * Toolbar background colour reported by onToolbarSwatchReady; a reported -1 leaves the
     * previous value.
     */
    private int swatchColor;
    /**
     * Refresh menu item, null until the options menu is built or while refresh is hidden.
     * progressPending remembers a showProgress call made while it was null, so the spinner appears
     * once the menu exists.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Its first fully visible position is stored in onPause and on refresh, and restored in
     * updateList.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the track resources mark the playlist as expandable. The playlist is then loaded
     * and saved through the manager, and onRestart and onStop act on the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio connection or list update with a service plays track 0 and clears
     * it. onCreate sets it to false.
     */
    private boolean needsReload;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most playback actions do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Cache service from its binder; it is also handed to the adapter as the rows' cache store.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;
    /**
     * Last status text shown in the track title view, saved and restored across recreation.
     */
    private String statusText;
    /**
     * -1 means no pending assignment. Type and index are set together when a set-as-sound action
     * starts, and reset together when it finishes, is denied or is cancelled.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * These views are looked up lazily with findViewById and cached. onStop clears trackTitleView
     * and seekBar, and playTrack clears trackTitleView, so the next use finds the current view
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The screen's playlist, shared by reference with the adapter, the audio service and the
     * playlist manager's static slot.
     */
    private Playlist playlist;
    /**
     * Read from preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private int flagsPrimary = -536870913;
    private int flagsSecondary = -536870913;
    /**
     * audioBinding is set before bindService so a second start does not bind again while the
     * connection is pending; onStop unbinds if either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Same pairing as the audio flags, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Stores the audio service once it is bound and reconciles its playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the service from the binder's serviceReference; the cast expects the app's
            // ServiceBinder holding an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Nothing is reconciled until both the playlist and the service exist. If the playlist
            // arrives later, PlaylistManagerReceiver syncs it into the service.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A service already holding an equivalent
                // playlist (isSame) keeps it, and this screen adopts the service's instance so
                // both share its current index and state. An unrelated service playlist is left
                // untouched.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Set the service playlist.
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen gives the service on every call,
                    // together with auto start.
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                } else if (playlist.isSame(audioPlaylist)) {
                    playlist = audioPlaylist;

                    audioService.playerType = 2;
                    audioService.setAutoStart(true);

                    // The adapter must show the adopted instance, or its rows would read a
                    // playlist the service no longer updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A sync started now can read the service's playback state to mark the active row.
                cacheSyncTask = new Podcast25138.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A reload requested before the service was bound starts from the first track once
                // connected.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // Rebuilds the options menu so go-to-current-track visibility reflects the new
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareActionEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Each tick flips currentTimeView between visible and invisible; blinkVisible holds the state
     * applied on the next tick, and ticks are skipped while the view is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private boolean blinkVisible = false;
    /**
     * Main-thread handler that info-task callbacks use to post dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position to the seek bar and time label, then reposts itself every
     * second while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still written to the seek bar, but the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * One toast, reused for repeat-mode messages, so quick taps replace its text instead of
     * queuing more toasts.
     */
    private Toast toast = null;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Stores the cache service once bound, hands it to the adapter and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The same binder pattern as the audio connection, reading an AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Asks the service for this screen's cache data file; the LOADED broadcast for that
            // name triggers another sync and redraw.
            cacheService.requestFile(CACHE_FILENAME);

            // Enables auto start when the audio service already plays an equivalent playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSame(audioService.getPlaylist())) {
                    audioService.setAutoStart(true);
                }
            }

            // recyclerView is set in onCreate, which runs before onStart binds, so it is available
            // here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            // The sync marks rows cached or uncached with the cache data known so far.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Detaches the adapter's store so rows stop reading a disconnected service.
            cacheBound = false;
            cacheStore = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };
    /**
     * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog renders
     * them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    String infoAlbum;
    String infoArtist;
    String infoTitle;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState while the dialog shows and
     * reapplied after layout in onPrepareDialog.
     */
    int infoScrollY;
    private View infoView;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    BaseInfoTask infoTask;
    /**
     * Item whose info is requested. It is set before showDialog(PROGRESS_DIALOG_ID) and read in
     * onPrepareDialog to choose the fetch task; it is saved as a Parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * volatile because it may be accessed from more than one thread. A live item whose URI equals
     * this value skips the stream fetch.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds share text as 'title (artist, album, date) uri' inside the listening_to string,
     * adding only the non-empty parts. With title 'Ep', artist 'A', no album and a pubDate, it
     * yields 'Ep (A, <short date>) ' followed by the URI. With no title the URI alone is used, and
     * with neither the format receives an empty string.
     */
    private String buildNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.pubDate;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        // The publication date is parsed and shown as a locale-formatted
                        // abbreviated date, the same in all three branches.
                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                title += ")";
            }

            if (title.length() > 0) {
                title += " ";
            }

            // Separated by the space added above, the URI always follows the title part.
            nowPlaying = title + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores type and position first, because the rationale dialog and the permission callback
     * finish the job later. With storage write already granted, it calls setSound at once and
     * clears the pending state. Otherwise it requests the permission with type as the request
     * code, which onRequestPermissionsResult maps back to a sound type.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener. Only OK requests the
                                // permission; any other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType becomes the request code so the result
                                        // callback knows which sound to set.
                                        ActivityCompat.requestPermissions(Podcast25138.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast25138.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request code to RingtoneManager's type. pendingIndex equals position here
            // because both were set on entry. An unknown type sets nothing but still clears the
            // pending state.
            switch (type) {
                case REQUEST_CODE_PERMISSION_RINGTONE: {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_PERMISSION_NOTIFICATION: {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_PERMISSION_ALARM: {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist, sending maxAgeMillis with it:
     * onCreate sends one day, or 0 when track info was active. The reply arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, this, Podcast25138_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers back presses and outside taps, so every exit path can reset pending
     * state.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from info task listeners, possibly off the main thread, so the dialog work is posted
     * to the handler. The task and pending item are cleared first, so a later cancel of the
     * progress dialog has no task to act on.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing, rather than dismissing, discards the managed dialog so the next
                    // showDialog(PROGRESS_DIALOG_ID) creates it fresh and onPrepareDialog starts a
                    // new fetch.
                    removeDialog(PROGRESS_DIALOG_ID);

                    // Without stream info only the title is shown; the empty stream section is
                    // then hidden by onPrepareDialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        // Stream details are joined with the platform line separator, one fact per
                        // line: online status, current and unique listeners, peak, maximum and
                        // bitrate. A non-empty stream name is appended to the title after a blank
                        // line.
                        String sep = System.getProperty("line.separator");

                        if (info.getStreamName().length() > 0) {
                            infoTitle = item.title + sep + sep + info.getStreamName();
                        } else {
                            infoTitle = item.title;
                        }

                        infoShoutcast = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        infoShoutcast += sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Clear any non-Shoutcast metadata.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    // The description comes from the item in both cases; the scroll offset resets
                    // because the content is new.
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null location that differs from the last recorded one. Null or a repeat
     * gives false, and onPrepareDialog then shows empty stream info without fetching.
     */
    private boolean differsFromLastHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings. OK opens the system write-settings screen
     * for this package with SETTINGS_REQUEST_CODE. onActivityResult checks again and, if granted,
     * resumes through setSoundWithPermission with the stored type and position; every other exit
     * drops them.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingType = type;
        pendingIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev459376.app637025"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Stores the text first, so it survives recreation even when the title view cannot be found
     * yet.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Marks position current in the playlist, then hands the whole playlist to the service and
     * starts it with the track index plus any saved cache progress to seek to. The method stops
     * after the index update when the adapter has no item at position, and sends nothing while the
     * service is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set the current track to play.
            playlist.setCurrentIndex(position);
        }

        // Make sure we have an item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Set the service playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);

            // Send play intent to the service.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", position);

            if (cacheService != null) {
                // A negative result adds no SEEK_TO extra. A rewind sets progress to 0, so the
                // next play seeks to the start.
                int savedPosition = cacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", savedPosition);
                }
            }

            startService(intent);

            // Clear the track title so we can refresh it later.
            trackTitleView = null;

            // Ensure that we are bound to the service.
            if (!audioBound) {
                // The play intent doubles as the bind intent; audioBinding blocks a second bind
                // until the connection reports.
                audioBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that a phone radio exists; each failure shows
     * its own toast. On success the item, playlist folder and RingtoneManager type go to
     * SetRingtoneService.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // PHONE_TYPE_NONE counts as no phone radio, which refuses only ringtones;
                        // notification and alarm sounds still go through. A null TelephonyManager
                        // counts as able.
                        boolean canSet = !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!canSet && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Rebuilds the playlist from the track array resources inside the playlist manager service.
     * The expander's folder, modes and item class travel through the manager's static current
     * playlist, while the resource ids, file name and save flag travel in the intent. The refresh
     * spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION,
                null, getApplicationContext(), Podcast25138_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = PLAYLIST_FOLDER;
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = EPISODE_CLASS;

        // Give the built playlist to the playlist manager
        Podcast25138_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25138_track_files);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25138_track_titles);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25138_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25138_track_types);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, so a later start can load the saved file instead of
        // expanding again.
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist and, if
     * bound, the cache store. It then scrolls to the saved list position, defaulting to row 0.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25138));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (cacheService != null) {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }

            // restore the list position
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                int listIndex = sharedPref.getInt(LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload plays track 0 when the service is preparing, or when it is paused
            // on a different playlist; the flag is cleared either way, and it stays set while the
            // playlist or service is missing.
            if (needsReload && playlist != null && audioService != null) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !same) {
                    // Claim the playlist.
                    playTrack(0);
                }

                needsReload = false;
            }
        }
    }

    /**
     * Starts from SEQUENTIAL and returns it, so expanders and delivered playlists all get the
     * SEQUENTIAL shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * reports -1, plus the playlist's state name and current index. commit writes synchronously,
     * so the values are stored before the caller continues.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist equivalent to this one. The transport buttons
     * use it to choose between service commands and local index moves, and AudioServiceReceiver
     * uses it to filter broadcasts.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Marshmallow on; older versions grant settings writes at
     * install, so the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static ActivityHelper with the key 'material'.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Replaces the refresh item with an indeterminate spinner. Before the menu exists the request
     * is kept in progressPending, and onCreateOptionsMenu replays it.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal view and drops any remembered request, so a stopped
     * screen does not show the spinner on return.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Places the current playlist in the manager's static slot before starting the save, so the
     * service saves this instance; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null, this, Podcast25138_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Give the manager our playlist.
        Podcast25138_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Binds without asking for playback; the guard flags allow a single pending bind. The START
     * intent carries player type 2, like every other call from this screen.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app637025.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Brings the audio service's playlist in line with the given playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that is the same list but not the identical instance,
        // the new playlist's current index is aligned with the service's current track; an
        // unrelated service playlist returns early. Callers pass the playlist field itself, so the
        // isIdentical check compares against newPlaylist. The new playlist then takes the
        // service's playback state, and the service receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.isSame(newPlaylist)) {
                        // The playlists are unrelated; leave the service as it is.
                        return;
                    }

                    // The playlists are similar. Update the current track to match this playlist.

                    // Get the index of the current track from the audio playlist.
                    int index = audioPlaylist.getCurrentIndex();

                    // Get the index of the track from the audio playlist in this playlist.
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The service playlist's own index is trusted only when it points at the
                        // item the service is actually playing. Otherwise the item is looked up in
                        // the new playlist, first as an object, then by URI; if both give -1, the
                        // current index stays unchanged.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try to find the track in the current playlist.
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // Find the track by URI.
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is invalid for the new playlist leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        // Set the current track in this playlist.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Get the player state from the audio service.
                newPlaylist.state = audioService.playbackState;
            }

            // Update the audio service.
            audioService.setPlaylist(newPlaylist);

            // Update the player type.
            audioService.playerType = 2;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            // Create a new intent for the episode activity
            Intent intent = new Intent(this, Podcast25138_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Pass the current track
            intent.putExtra(INTENT_TRACK_INDEX, position);

            // Give the playlist to the manager
            Podcast25138_PlaylistManager.setCurrentPlaylist(playlist);

            // Hand the intent to the ad loader.
            AdLoader.showInterstitial(this, new IntentStarter(this, intent));
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Items that are not remote, are local or are already cached play from storage, so
                // they get playback entries.
                if (item == null || !item.isRemote() || item.isLocal() || cacheService.isCached(item.uri)) {
                    boolean currentTrack = audioService != null
                            && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the service's current track and its state
                    // is Playing.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    // For the current track, pause needs Playing or Preparing, stop needs any
                    // state except Stopped, and rewind needs a service position above 0.
                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    // The item is remote and not cached.
                    if (downloadEnabled) {
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while the item
                        // is streaming.
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (canDownload) {
                            // Add "Download and Play" to the context menu.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // Add "Download" to the context menu.
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Display "Cancel Download" if we are currently downloading.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Display "Stream" if we are not already streaming, downloading or playing.
                    boolean canStream = false;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // For a remote uncached row that is the service's current track, pause needs
                    // the service playing, and stop and rewind need it playing or paused.
                    boolean currentTrack = audioService != null
                            && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    // Deny permission.
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the service playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // Send play intent to the service.
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", position);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send pause intent to the service.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    // Start the service.
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send stop intent to the service.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    // Start the service.
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // A local move does not start playback; it only changes which row is current for
                // the next play.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Cycle the repeat mode, starting from OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // repeatMode starts at OFF, so the switch takes the OFF case: a tap selects
                // ONE_TRACK and shows the repeating-current-song message.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to both the service and the playlist, then stores its name under
     * REPEAT_MODE in a shared preferences file. msg is shown in the reused toast only when
     * non-empty; the menu handlers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app637025.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the row position given to menu.add.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Set-as-sound entries check their feature flag, then write-settings, then storage
                // permission; each step can pause on a dialog and resume later from pendingType
                // and pendingIndex.
                case REQUEST_CODE_PERMISSION_RINGTONE: {
                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_CODE_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                }
                case REQUEST_CODE_PERMISSION_NOTIFICATION: {
                    // Set as notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case REQUEST_CODE_PERMISSION_ALARM: {
                    // Set as alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_CODE_PERMISSION_ALARM, position);
                        }
                    }
                    break;
                }
                // Group 4 shares a text description of the row's item through a chooser of
                // ACTION_SEND handlers.
                case 4: {
                    // Share audio item.
                    if (contextShareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = buildNowPlaying(audioItem);
                                // The screen-name fallback applies only when the built text is
                                // empty.
                                if (listeningTo.length() == 0) {
                                    String screenTitle = ActivityCodes.getName(this, activityCode);
                                    listeningTo = getString(R.string.listening_to, screenTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 6 requests track info: the progress dialog shows, and preparing it reads
                // pendingItem to start the matching fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }

                    break;
                }
                // Download and play applies only to remote, non-live items. The bound call passes
                // true as its last argument where group 12 passes false, matching the AUTOPLAY
                // extra on the unbound intent path. The DOWNLOADED broadcast with AUTOPLAY set
                // then plays the track.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Start download and autoplay if we don't have a reference to the service.
                                Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                // Start download if we don't have a reference to the service.
                                Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; unlike download and delete there is no
                // intent path.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Play the selected item without caching it.
                    playTrack(position);
                    break;
                }
                case 15: {
                    // Play the selected track.
                    playTrack(position);
                    break;
                }
                // Pause, stop and rewind act on the service only when this row is its current
                // track in an equivalent playlist; other rows are ignored.
                case 16: {
                    // Pause the selected track.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);

                            // Send pause intent to the service.
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            // Start the service.
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop the selected track.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);

                            // Send stop intent to the service.
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            // Start the service.
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind seeks the current track to 0 and zeroes its cached progress. For any
                // other row only the cached progress is zeroed, so a later playTrack seeks to 0.
                // Without the cache service a non-current row is not rewound and no redraw
                // happens.
                case 18: {
                    // Rewind the selected track.
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        boolean currentTrack = playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (currentTrack) {
                            // Rewind the current track.
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);

                            // Set the current track's position in the cache
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            rewound = true;
                        } else if (cacheService != null) {
                            // Reset the position for this track.
                            cacheService.setProgress(playlist.getUri(position), 0);

                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete removes the cached file directly or through a DELETE intent; the DELETED
                // broadcast then shows a toast if the item is in this playlist.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Delete the file from the cache
                                Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25138_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value other than -1 is kept; -1 is resolved from this class name.
        if (activityCode == -1) {
            activityCode = ActivityCodes.getCode(this, getClass().getName());
        }

        // trackInfoActive is set when a track info fetch or dialog was open before the restart; the
        // playlist is then reloaded with no age allowance.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including the spelling of
            // 'LastBad7Html'.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch or open info dialog before recreation makes the load below request a
            // max age of 0.
            trackInfoActive = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsReload = false;

        if (!Podcast25138_PlaylistManager.isLoading(this)) {
            // We have not started loading the playlist.  So, we will load it now or fill it from an expander.

            // Check to see if this is an expandable playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25138_track_types, R.array.Podcast25138_track_files);
            // An expandable playlist shows the refresh action and asks for the saved copy with a
            // one-day max age, or 0 when track info was active.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoActive) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Build a playlist expander from the track resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = PLAYLIST_FOLDER;
                // withResources reads the four parallel track arrays (files, titles, descriptions,
                // types) and returns the expander that is configured and built below.
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        R.array.Podcast25138_track_files, R.array.Podcast25138_track_titles,
                        R.array.Podcast25138_track_descriptions, R.array.Podcast25138_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.MANUAL;

                // Get the shuffle mode to use when building the playlist.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = EPISODE_CLASS;

                // Build the playlist.
                playlist = trackExpander.build();

                // Update the list.
                updateList();
            }
        } else {
            // The playlist is being loaded/expanded already.
            if (savedInstanceState == null) {
                // Get the playlist expandable flag.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25138_track_types, R.array.Podcast25138_track_files);
                // Without saved state the expandable flag is recomputed from resources; with saved
                // state the restored flags are kept.
                this.needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner now; the PLAYLIST_EXPANDED or error broadcast
            // hides it.
            if (Podcast25138_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Set the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation at creation time, stored in displayRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Load and inflate the layout
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case PROGRESS_DIALOG_ID: {
                // Cancelling this dialog cancels the running fetch, clears the pending item and
                // removes the dialog. With no task running, the cancel only closes the dialog
                // through the framework.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.preferences) {
            Intent prefIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefIntent);

            handled = true;
        } else if (id == R.id.share) {
            String listeningTo = "";

            // Share text prefers what the service is playing: its track title, unless empty or the
            // no-track placeholder, followed by the current item's URI. Otherwise the playlist's
            // current item is described, and the screen name is the last fallback.
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildNowPlaying(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0) {
                String screenTitle = ActivityCodes.getName(this, activityCode);
                listeningTo = getString(R.string.listening_to, screenTitle);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send stop intent to the service.
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                // Start the service.
                startService(intent);
            }

            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first because expansion replaces the list, and
            // updateList restores the saved position.
            saveListState();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle mode is not changed from the menu.
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle mode is not changed from the menu.
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items apply only when a playlist exists; with none, they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Opens the episode screen for the playing track only when the service plays an
            // equivalent playlist with a current index; otherwise a toast reports that there is no
            // current track.
            if (playlist != null && audioService != null) {
                boolean currentTrack = playlist.isSame(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (currentTrack && position != -1) {
                    // Create a new intent for the audio item activity.
                    Intent intent = new Intent(this, Podcast25138_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Pass the current track.
                    intent.putExtra(INTENT_TRACK_INDEX, position);

                    // Give the playlist to the manager.
                    Podcast25138_PlaylistManager.setCurrentPlaylist(playlist);

                    // Start the activity.
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
            }

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView tv;
                View heading;
                View line;

                tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        tv.setText(infoTitle);
                    } else {
                        // An empty title shows a placeholder instead of hiding the title section.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for listener data unless the URI is the recorded one;
                // in that case the dialog opens with empty stream info.
                if (item.trackType.isLive()) {
                    if (differsFromLastHtml(item.uri)) {
                        BaseInfoTask.Listener observer = new BaseInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(observer);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    BaseInfoTask.Listener observer = new BaseInfoTask.Listener() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Asset items open through AssetManager under the playlist folder when one is
                    // set. If the asset cannot be opened, the pending state is cleared and the
                    // dialog opens with empty info, so the spinner does not stay up.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(observer);
                        infoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items pass their URI to the file info task.
                        FileInfoTask task = new FileInfoTask(observer);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, the removal is posted so it runs after the dialog
                // finishes preparing.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean currentTrack = playlist.isSame(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                item.setVisible(currentTrack && position != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            // See what we are supposed to do now.
            PlaylistManagerStatus status = Podcast25138_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Load the saved playlist.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read the play mode from the preferences.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the cache receiver.
        if (cacheReceiver == null) {
            // Cache broadcasts: a status change redraws rows, a download may autoplay, a deletion
            // shows a toast, LOADED of the cache file resyncs, and an error shows its message.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast25138.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Register the audio receiver.
        if (audioReceiver == null) {
            // Audio broadcasts; the receiver ignores all of them unless the service plays this
            // playlist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast25138.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register the ringtone receiver.
        if (ringtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast25138.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist receiver.
        if (playlistReceiver == null) {
            // Playlist manager replies to load, save and expand requests.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast25138.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean playlistSaving = Podcast25138_PlaylistManager.isSaving(this);
            if (!playlistSaving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so the connection is unbound even if it never
        // reported connected.
        if (audioBound || audioBinding) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregister the cache receiver.
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister the audio receiver.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no colour, so the previous swatch is kept.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Reconciles cache entries with the playlist on a background thread and returns whether any
     * row changed, so onPostExecute redraws only when needed. Cancellation is checked before each
     * item, which lets onStop end a long pass early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateDisplay = false;

            if (playlist != null && cacheService != null) {
                boolean cleanupEnabled = NetworkUtils.isCleanupEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean currentTrack = playlist.isSame(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so that no
                    // row matches as active.
                    AudioItem currentItem = currentTrack ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean active = audioItem.matches(currentItem);

                            if (cacheService.contains(uri)) {
                                // Get the cache item.
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean cached = cacheItem.cached;

                                // An entry stays marked cached only when cleanup is enabled, the
                                // URI is non-empty and the file at its cache path exists;
                                // otherwise it is unmarked. For example, with cleanup enabled and
                                // the file removed from storage, keepFile is false, so the entry
                                // is unmarked and a redraw is requested.
                                if (cached) {
                                    // Keep the entry only while its downloaded file is still there.
                                    boolean keepFile = cleanupEnabled
                                            && cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(cacheService.getPath(uri)).exists();

                                    if (!keepFile) {
                                        cacheService.setCached(uri, false);
                                        updateDisplay = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // With auto download on, queued remote non-live items are started.
                                // A PLAYING or STREAMING status on a row that is not the active
                                // one is reset to STOPPED.
                                if (autoDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLive()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!currentTrack || !active) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updateDisplay = true;
                                    }
                                }
                            }

                            // The active row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the status unchanged.
                            if (currentTrack && active) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        updateDisplay = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        updateDisplay = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service has not been started.  So run through the items checking for expired items.
                    int trackCount = playlist.size();
                    // Without the service only the cached-file check runs, and statuses are left
                    // as they are.
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (cacheService.contains(uri) && cacheService.getItem(uri).cached) {
                                // Keep the entry only while its downloaded file is still there.
                                boolean keepFile = cleanupEnabled
                                        && cacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && new File(cacheService.getPath(uri)).exists();

                                if (!keepFile) {
                                    cacheService.setCached(uri, false);
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateDisplay;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean updateDisplay) {
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && updateDisplay && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService result broadcasts while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Installs playlists the manager loaded or expanded, falls back to expanding when loading
     * found nothing, and hides the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or an equivalent one.
                boolean samePlaylistRestored = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Get the repeat mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Get the shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager.
                Playlist pl = Podcast25138_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the screen unchanged.
                if (pl != null) {
                    // Set the repeat and shuffle modes.
                    playlist = pl;
                    // Every delivered playlist gets repeat mode OFF and getShuffleMode's value,
                    // whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure that the audio service is using this playlist.
                    syncServicePlaylist(playlist);

                    // Update the list adapter.
                    updateList();

                    // Tell playlist manager to save this new playlist
                    savePlaylist();

                    // When the service had no playlist or an equivalent one, it is pointed at the
                    // new instance again after syncing.
                    if (samePlaylistRestored) {
                        // Update the audio service playlist, so when we continue playing, we will be ok.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from resources, which also
                // saves it.
                expandPlaylist();

            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that it issues no save, because the
                // expand request already asked the manager to save, and it hides the spinner.
                boolean samePlaylistRestored = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Get the repeat mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Get the shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the manager.
                Playlist pl = Podcast25138_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Set the repeat and shuffle modes.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure that the audio service is using this playlist.
                    syncServicePlaylist(playlist);

                    // Update the list adapter.
                    updateList();

                    if (samePlaylistRestored) {
                        // Update the audio service playlist, so when we continue playing, we will be ok.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideProgress();

            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus constant. Only ERROR_EXPANDING has an effect, hiding
                    // the spinner.
                    PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);

                    switch (managerStatus) {
                        case ERROR_EXPANDING: {
                            hideProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts for this screen's list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The episode was downloaded.
                String from = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Only URIs found in this playlist are handled; the position found by URI
                    // becomes the track index to play.
                    int position = playlist != null ? playlist.indexOf(from) : -1;
                    if (position != -1) {
                        // Find out if we should autoplay.
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                        // Autoplay sends PLAY straight to AudioService even while unbound, then
                        // binds so this screen follows the playback.
                        if (autoplay) {
                            // Play the selected item from cache.
                            if (audioService != null) {
                                // Set the service playlist.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);
                            }

                            // Send play intent to the service.
                            Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY",
                                    null, Podcast25138.this, AudioService.class);

                            playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            bindAudioService();
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action)) {
                // The episode was deleted.
                String from = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Make sure that the item is in the current playlist.
                    int position = playlist != null ? playlist.indexOf(from) : -1;
                    if (position != -1) {
                        Toast.makeText(Podcast25138.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
                // Only LOADED for this screen's cache file starts a resync and redraw; other files
                // are ignored.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    // Update the cache storage.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows no toast.
                String error = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast25138.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list and seek bar from audio service broadcasts, ignoring all of them unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing seek position reads as 0, which resets the seek bar and time
                        // label.
                        int position = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }

                } else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the status text shown in the track title view.
                    String error = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }
}
