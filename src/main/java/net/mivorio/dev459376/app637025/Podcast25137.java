/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded and expanded by Podcast25137_PlaylistManager, whose replies come back as
 * broadcasts. Both services are bound and four broadcast receivers are registered in onStart, then
 * released in onStop. CacheSyncTask reconciles cache entry flags with the player state after each
 * bind or cache load. Row context menus encode the action in the item group and the row in the
 * item id. The ringtone path carries that pair in pendingGroupId and pendingItemId through the
 * write-settings screen and the storage permission prompt.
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
import java.util.Date;

/**
 * Acts as its own button, row-click and context-menu listener; refreshAdapter passes this object
 * three times when it creates the PlaylistAdapter.
 */
public class Podcast25137
   extends MivorioActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
{
   // Context menu groups
   public static final int CM_COL_SHARE = 4;
   public static final int CM_COL_INFO  = 6;

   /**
    * These three group ids double as runtime permission request codes in ensureStoragePermission
    * and are matched again in onRequestPermissionsResult, so they have to stay distinct from
    * request codes the superclass handles.
    */
   public static final int CM_COL_RINGTONE_SOUND      = 1;
   public static final int CM_COL_NOTIFICATION_SOUND  = 2;
   public static final int CM_COL_ALARM_SOUND         = 3;

   /**
    * Each context entry puts its action in the group id and the playlist row in the item id, and
    * onContextItemSelected reads the row back with getItemId.
    */
   public static final int CM_COL_DOWNLOAD_AND_PLAY = 11;
   public static final int CM_COL_DOWNLOAD_ONLY = 12;
   public static final int CM_COL_CANCEL = 13;
   public static final int CM_COL_STREAM = 14;
   public static final int CM_COL_PLAY = 15;
   public static final int CM_COL_PAUSE = 16;
   public static final int CM_COL_STOP = 17;
   public static final int CM_COL_RESTART = 18; // Rewind to the start of the track
   public static final int CM_COL_DELETE = 19;

   // Dialogs
   static final int DIALOG_TRACK_INFO = 2;
   /**
    * DIALOG_TRACK_INFO displays gathered metadata, while DIALOG_GETTING_INFO is the progress
    * dialog whose onPrepareDialog starts the metadata fetch for pendingInfoItem.
    */
   static final int DIALOG_GETTING_INFO = 3;

   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // Services
   private AudioService audioService;
   /**
    * startAudioService binds only while both flags are false, and onStop unbinds while either is
    * true; serviceStarting stays true after the connection arrives, and only onStop clears it.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private AudioCacheService audioCacheService;
   /**
    * Mirrors the playback pair: onStart binds only while both are false, cacheBinding stays true
    * once connected, and onStop resets both.
    */
   private boolean cacheBound = false;
   private boolean cacheBinding = false;
   /**
    * A new task is created on each service connection and on each cache file load, replacing the
    * reference; onStop cancels whichever task is stored.
    */
   private CacheSyncTask cacheSyncTask;

   // Receivers
   private AudioServiceReceiver audioReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // Track Info
   private View trackInfoView;
   /**
    * The track info fields survive recreation through onSaveInstanceState and are read back in
    * onCreate under matching keys.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while metadata for this item is being fetched; onCreate treats a restored value as a
    * pending fetch, which shortens the playlist load age to 0.
    */
   AudioItem pendingInfoItem;
   BaseInfoTask infoTask;
   /**
    * When it equals a live item's URI, onPrepareDialog skips the stream query and shows the item
    * with ShoutcastInfo.empty().
    */
   volatile String lastBadHtml;

   // UI elements
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Comes from Playlist.isExpandable over the track types and files arrays; it gates the refresh
    * action, the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainingConfig;
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
    * applies it once the item is found.
    */
   private boolean refreshProgressPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
    */
   private boolean needRefreshAction;
   /**
    * Found lazily with findViewById on first use by the progress updater and the position
    * broadcast.
    */
   private TextView currentTimeView;
   private SeekBar seekBar;
   private int toolbarColor;

   private TextView trackTitleView;
   /**
    * Last message shown in the title view; it is saved with the instance state and shown again in
    * onCreate.
    */
   private String statusText;


   // Theme Info
   int activityCode = -1;

   /**
    * When true, the first track is played as soon as both a playlist and the audio service are
    * available, either on connection or in refreshAdapter.
    */
   private boolean refreshPending;

   // Permissions
   private int pendingGroupId = -1;
   private int pendingItemId = -1;

   // Playlist
   private Playlist playlist;
   private AudioCacheStore cacheStore;

   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   // Control variables
   static private boolean downloadEnabled = true;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayMode playerMode = PlayMode.STREAM;
   /**
    * Created once and reused, so a new repeat-mode message replaces the text of the toast.
    */
   private Toast statusToast = null;

   /**
    * The three flags start false and gate the ringtone, notification and alarm cases in
    * onContextItemSelected.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;

   /**
    * shareEnabled controls the Share entry of each row's context menu, while shareOptionVisible
    * controls the toolbar share action.
    */
   private boolean shareEnabled = true;
   private boolean shareOptionVisible = true;

   private boolean blinkVisible = false;

   /**
    * A no-argument Handler attaches to the looper of the thread that builds the activity, so the
    * posted track info work runs on the UI thread.
    */
   private final Handler handler = new Handler();

   private int displayRotation = -1;
   /**
    * Static, so one helper is shared by every instance of this activity; isParentReachable queries
    * it.
    */
   private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // Unwraps the service instance from the binder's reference; audioService is checked for
         // null below before it is used.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;

         // If the service already holds a non-empty playlist equal to ours, its instance is
         // adopted so index and state are shared. An empty or missing service playlist gets ours
         // instead. A different, non-empty service playlist is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSame(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Sets the same player type value, 2, that every play intent in this class
                  // carries.
                  audioService.playerType = 2;
                  audioService.setAutoStart(true);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setAutoStart(true);
            }

            // Cache flags can only be reconciled against the player now that its state is
            // reachable.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
               cacheSyncTask.execute();
            }

            // Plays row 0 once a refresh requested it, then clears the flag so it happens only
            // once.
            if (refreshPending) {
               playTrack(0);
               refreshPending = false;
            }
         }

         // onPrepareOptionsMenu depends on audioService for the go-to-current-track item, so the
         // menu is rebuilt after the bind.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };


   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         // The cache service also serves as the adapter's cache store.
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;
         // Asks the cache service for this activity's cache file; the LOADED broadcast naming this
         // file later triggers another sync in AudioCacheServiceReceiver.
         audioCacheService.requestFile("Podcast25137_cache.dat");

         // Auto start is set again only when the player is already working on this same playlist.
         if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
            audioService.setAutoStart(true);
         }
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheStore(audioCacheService);
         }

         // A first sync runs right away using whatever entries the service already holds.
         cacheSyncTask = new CacheSyncTask();
         if (cacheSyncTask != null) {
            cacheSyncTask.execute();
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Clears cacheStore and the adapter's store, while audioCacheService keeps its reference.
         cacheStore = null;
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheStore(null);
         }
      }
   };


   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      // blinkVisible holds the visibility to apply on this run and flips afterwards, so successive
      // runs alternate between visible and invisible.
      public void run()
      {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });


   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         // With no service bound the chain ends here, and nothing is posted again.
         if (audioService == null) return;

         if (seekBar != null) {
            int position = audioService.getPosition();
            // A position of -1 means the player has none; the bar still receives -1 and the label
            // shows 0:00.
            if (position != -1) {
               seekBar.setProgress(position);
               if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
               if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
            }
            else {
               seekBar.setProgress(position);
               if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
               if (currentTimeView != null) currentTimeView.setText("0:00");
            }

            // The updater reposts itself every 1000 ms only while playing, so a pause or stop ends
            // the chain until something posts it again.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(this, 1000L);
            }
         }
      }
   };


   // Inner
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Broadcasts are ignored while the service holds a different playlist, so another
         // screen's playback never moves this seek bar or its rows.
         String action = intent.getAction();
         if (isPlayingThisPlaylist()) {
            if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
               // A state change can alter the icon of any row, so the whole list is redrawn.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The seek position defaults to 0 when the extra is missing.
                  int position = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                  if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
               }
            }
            else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Nothing to do here
            }
            else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)) {
               // Nothing to do here
            }
            else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action)) {
               // Player errors are shown in the track title view, where onSaveInstanceState also
               // keeps them.
               String errorMsg = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
               if (errorMsg != null) {
                  setStatusText(errorMsg);
               }
            }
         }
      }
   }


   // Inner
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Handles progress and results from the cache service; status and load events redraw the
         // list, and a finished download that asked for autoplay starts playback.
         String action = intent.getAction();
         if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String path = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
            if (path != null && path.length() > 0) {
               // Finds the row by the downloaded URI; -1 means the file is not in this playlist
               // and nothing plays.
               int playlistIndex = playlist    != null ? playlist.indexOf(path) : -1;
               // If we downloaded and were supposed to be playing, then play
               if (playlistIndex != -1 && intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false)) {
                  if (audioService != null) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 2;
                     audioService.setAutoStart(true);
                  }
                  // For example, a download of row 3 sends PLAY with TRACK_INDEX 3 and player type
                  // 2, then startAudioService binds if no bind exists or is pending.
                  Intent serviceIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, Podcast25137.this, AudioService.class);
                  serviceIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", playlistIndex);
                  serviceIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
                  startService(serviceIntent);
                  startAudioService();
               }
            }
         }
         else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action)) {
            String path = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
            // The deletion toast appears only for files that belong to this playlist.
            if (path != null && path.length() > 0 && playlist != null) {
               int playlistIndex = playlist.indexOf(path);
               if (playlistIndex != -1) {
                  Toast.makeText(Podcast25137.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
            // Only the file requested in cacheConnection triggers a new sync and a redraw; loads
            // of other files are ignored.
            if (fileName != null && fileName.equals("Podcast25137_cache.dat")) {
               cacheSyncTask = new CacheSyncTask();
               if (cacheSyncTask != null) {
                  cacheSyncTask.execute();
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do here
         }
         else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMsg = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
            // Empty error messages are dropped so no blank toast appears.
            if (errorMsg != null && errorMsg.length() > 0) {
               Toast.makeText(Podcast25137.this, errorMsg, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   // Inner
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do here
         }
         else if ("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do here
         }
      }
   }


   // Inner
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Replies from Podcast25137_PlaylistManager; loaded and expanded playlists replace the
         // shown one and are pushed to the player when it was following the old one.
         String action = intent.getAction();
         if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Taken before the field is replaced, so it compares the service with the previous
            // playlist: true when the service has none or holds one equal to it.
            boolean syncRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands over the result through its shared current playlist rather than
            // through the intent.
            Playlist newPlaylist = Podcast25137_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
            }
            else {
               // A null result leaves the shown playlist and the menu untouched.
               return;
            }

            // Order matters: the service's current track is carried over first, then the list is
            // redrawn, then the result is saved back to the playlist file.
            syncWithService(playlist);
            refreshAdapter();
            savePlaylist();

            if (syncRequired) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }

            supportInvalidateOptionsMenu();
         }
         else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so a fresh expansion from the resource arrays
            // starts.
            expandPlaylist();
         }
         else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same replacement as the loaded case, except no save follows, since expandPlaylist
            // already asked the manager to save after expanding.
            boolean syncRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Podcast25137_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncWithService(playlist);
               refreshAdapter();

               if (syncRequired) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }

            // The spinner is hidden even when no playlist came back.
            hideRefreshProgress();
         }
         else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do here
         }
         else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // Enum valueOf throws IllegalArgumentException for a name that is not a
               // PlaylistManagerStatus constant.
               PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
               switch (status) {
                  // Only a failed expansion changes the UI here, by hiding the refresh spinner.
                  case ERROR_EXPANDING: {
                     hideRefreshProgress();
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


   // Inner class
   final class CacheSyncTask extends AsyncTask
   {
      public CacheSyncTask()
      {
      }


      /**
       * Runs on an AsyncTask worker thread and returns a Boolean telling whether any cache entry
       * was changed; onPostExecute redraws the list only when it is true.
       */
      protected Object doInBackground(Object...params)
      {
         boolean listingChanged = false;

         if (playlist != null && audioCacheService != null) {

            // Buffer these. We don't want to be coming back for this every item in the list
            final boolean cleanupEnabled = NetworkUtils.isCleanupEnabled();
            final boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               boolean sameAsService = playlist.isSame(servicePlaylist);
               // Only when the service plays this same playlist does its current item count as
               // selected; otherwise AudioItem.empty() is used, so no row matches.
               AudioItem currentItem = sameAsService ? audioService.getCurrentItem() : AudioItem.empty();
               int listSize = playlist.size();

               for (int i = 0; i < listSize; ++i) {
                  if (isCancelled()) break;

                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     boolean selected = item.matches(currentItem);
                     boolean changed = false;
                     if (audioCacheService.contains(key)) {
                        CacheItem entry = audioCacheService.getItem(key);
                        if (entry.cached) {
                           // Drop the cached mark unless cleanup is on and the file is still there
                           if (!cleanupEnabled	 || !isCachedFile(key)) {
                              audioCacheService.setCached(key, false);
                              changed = true;
                           }
                        }

                        CacheItem.CacheStatus status = entry.status;
                        // Entries still queued are requested again when auto download is on,
                        // without autoplay. Live tracks and tracks that cannot be downloaded are
                        // never requested.
                        if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                           if (item.isRemote() && !item.trackType.isLive()) {
                              boolean playWhenReady = false;
                              audioCacheService.download(item.uri, playWhenReady, false);
                           }
                        }
                        else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                           if (!sameAsService || !selected) {
                              audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current item's status is copied from the player, and a stopped player
                     // leaves it as it is. changed is set even when the status already matched, so
                     // a playing or paused item causes a redraw on every pass.
                     if (sameAsService && selected) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                           }
                           else {
                              audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                           }
                           changed = true;
                        }
                        else if (audioService.isPaused()) {
                           audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                           changed = true;
                        }
                     }
                     listingChanged |= changed;
                  }
               }
            }
            else {
               // Without a player only the cached marks are reconciled, and play statuses stay as
               // they are.
               int listSize = playlist.size();
               for (int i = 0; i < listSize; ++i) {
                  if (isCancelled()) break;

                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     if (audioCacheService.contains(key)) {
                        CacheItem entry = audioCacheService.getItem(key);
                        if (entry.cached) {
                           // Drop the cached mark unless cleanup is on and the file is still there
                           if (!cleanupEnabled   || !isCachedFile(key)) {
                              audioCacheService.setCached(key, false);
                              listingChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         return listingChanged;
      }


      @Override
      protected void onCancelled()
      {
      }


      @Override
      protected void onPostExecute(Object result)
      {
         // The result is always the Boolean returned above; a cancelled task never redraws.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed) {
            if (recyclerView != null) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }


   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }


   //region Lifecycle

   @Override
   protected String getActivityTypeForAnalytics()
   {
      // Label this activity reports to the shared analytics code.
      return "Podcast";
   }


   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }


   @Override
   public String[] getParentClassNamesArray()
   {
      // The class names of possible parent screens come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }


   @Override
   protected boolean isParentReachable()
   {
      // The shared helper decides reachability using the "material" argument.
      return parentChecker.isReachable(this, "material");
   }


   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }


   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      // A background of -1 means the swatch gave no color, so the previous toolbar color is kept.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
      }
   }


   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }


   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      setToolbarTitle(R.string.Podcast25137_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Rows do not change the RecyclerView's own size, so the fixed-size hint holds.
      recyclerView.setHasFixedSize (true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The code is looked up only once, since the field starts at -1.
      if (activityCode == -1) activityCode = ActivityCodes.getCode(this, getClass().getName());

      boolean gettingTrackInfo = false;
      if (icicle != null) {
         showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
         // The key has to match the one written in onSaveInstanceState, including its unusual
         // spelling.
         lastBadHtml = icicle.getString("LastBad7Html");
         pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
         if (pendingInfoItem != null) gettingTrackInfo = true;
         trackInfoTitle = icicle.getString("TrackInfoTitle");
         trackInfoAlbum = icicle.getString("TrackInfoAlbum");
         trackInfoArtist = icicle.getString("TrackInfoArtist");
         trackInfoYear = icicle.getString("TrackInfoYear");
         trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
         trackInfoDescription = icicle.getString("TrackInfoDescription");
         trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
         statusText = icicle.getString("StatusText");
         // The restored message is shown again right away through setStatusText.
         if (statusText != null) setStatusText(statusText);
         refreshProgressPending = icicle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = icicle.getBoolean("NeedRefreshAction");
         playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
      }

      // Recreation never carries a pending autoplay request over.
      refreshPending = false;

      // When the manager is idle, this screen starts the playlist itself; when it is busy, its
      // reply will arrive through PlaylistManagerReceiver, which onStart registers.
      if (!Podcast25137_PlaylistManager.isLoadingOrExpanding(this)) {
         // No playlist, probably because this is the first time in.
         // Start up the manager to attempt to load it or create it.
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25137_track_types, R.array.Podcast25137_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // While the track info dialog is open or a fetch is pending, a max age of 0 is passed
            // instead.
            long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
            // Otherwise the max age is one day, 86,400,000 ms; a saved playlist older than that is
            // not loaded, and the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            loadPlaylist(maxAge);
         }
         else {
            // A playlist that cannot expand is built synchronously from the four resource arrays
            // and shown at once, with no manager round trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Podcast25137/podcast_playlist_637025_459376_25137";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast25137_track_files,
                  R.array.Podcast25137_track_titles, R.array.Podcast25137_track_descriptions,
                  R.array.Podcast25137_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.itemClassName = "net.mivorio.dev459376.app637025.Podcast25137_Episode";
            playlist = resourceExpander.build();
            refreshAdapter();
         }
      }
      else {
         // On a fresh start while the manager is already busy, the expandable flags are computed
         // again; after recreation they come from the bundle instead.
         if (icicle == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25137_track_types, R.array.Podcast25137_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Podcast25137_PlaylistManager.isExpanding(this)) {
            // The menu may not exist yet, in which case showRefreshProgress only records the
            // request for onCreateOptionsMenu.
            showRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAds(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         // The display rotation is recorded once per creation.
         displayRotation = display.getRotation();
      }
   }


   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                     // Closing the dialog either way clears showingTrackInfo, so recreation will
                     // not reopen it.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         case DIALOG_GETTING_INFO: {
            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog stops the running fetch and removes the dialog,
                  // so the next showDialog builds a fresh one whose onPrepareDialog starts a new
                  // fetch.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(DIALOG_GETTING_INFO);
                  }
               }
            });
            dialog = progress;
            break;
         }
         default: {
            // Other ids fall through to the superclass.
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Runs on every showDialog; for the info dialog it fills the fields, and for the progress
      // dialog it is the point where the fetch starts.
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO: {
            // Fields are filled only while showingTrackInfo is set, which showTrackInfo sets and
            // the dialog's buttons clear.
            if (showingTrackInfo && trackInfoView != null) {
               TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     tv.setText(trackInfoTitle);
                  }
                  else {
                     tv.setText(getString(R.string.track_has_no_title));
                  }
               }
               // Every metadata section follows one pattern: heading, divider and text are visible
               // when the value is non-empty and GONE otherwise, so a track with only a title
               // shows no empty headings.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View heading_line = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
               boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
               if (haveArtist) {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                  if (artist != null) {
                     artist.setText(trackInfoArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (heading_line != null) heading_line.setVisibility(View.GONE);
                  if (artist != null) artist.setVisibility(View.GONE);
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               heading_line = trackInfoView.findViewById(R.id.album_line);
               TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
               boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
               if (haveAlbum) {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                  if (album != null) {
                     album.setText(trackInfoAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (heading_line != null) heading_line.setVisibility(View.GONE);
                  if (album != null) album.setVisibility(View.GONE);
               }
               heading = trackInfoView.findViewById(R.id.year_heading);
               heading_line = trackInfoView.findViewById(R.id.year_line);
               TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
               boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
               if (haveYear) {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                  if (year != null) {
                     year.setText(trackInfoYear);
                     year.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (heading_line != null) heading_line.setVisibility(View.GONE);
                  if (year != null) year.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               heading_line = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               boolean haveShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
               if (haveShoutcast) {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                  if (shoutcast != null) {
                     shoutcast.setText(trackInfoShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (heading_line != null) heading_line.setVisibility(View.GONE);
                  if (shoutcast != null) shoutcast.setVisibility(View.GONE);
               }


               heading = trackInfoView.findViewById(R.id.description_heading);
               heading_line = trackInfoView.findViewById(R.id.description_line);
               TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
               boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
               if (haveDescription) {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                  if (description != null) {
                     description.setText(trackInfoDescription);
                     description.setVisibility(View.VISIBLE);
                     // Fix the scroller up once it has the text (not before)
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable(){
                           public void run(){
                              // trackInfoScrollY is 0 for freshly fetched info, since
                              // showTrackInfo resets it, and holds the saved offset after
                              // recreation.
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (heading_line != null) heading_line.setVisibility(View.GONE);
                  if (description != null) description.setVisibility(View.GONE);
               }
            }
            break;
         }
         case DIALOG_GETTING_INFO: {
            AudioItem item = pendingInfoItem;
            if (item != null) {
               // Live items get a stream status query, unless their URI is lastBadHtml, in which
               // case the dialog opens at once with empty info.
               if (item.trackType.isLive()) {
                  if (differsFromLastBad(item.uri)) {
                     StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
                     infoTask = task;
                     task.execute(item.uri);
                  }
                  else {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else {
                  TrackInfoCallback callback = new TrackInfoCallback(this, item);
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(callback);
                     infoTask = task;
                     try {
                        // Asset paths are relative to the playlist folder: a file named ep1.mp3
                        // with folder Podcast25137/podcast_playlist_637025_459376_25137 opens as
                        // that folder plus "/ep1.mp3".
                        String filePath = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                           filePath = folder + "/" + filePath;
                        }
                        // AssetManager.openFd throws IOException when the asset cannot be opened
                        // as a descriptor, which leads to the catch below.
                        task.execute(getAssets().openFd(filePath));
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        // Clearing the task and item first means a failed open leaves no fetch
                        // pending; the failure is reported through a posted runnable.
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                           handler.post(new TrackInfoFailure(this, item));
                        }
                     }
                  }
                  else {
                     FileInfoTask task = new FileInfoTask(callback);
                     infoTask = task;
                     task.execute(item.uri);
                  }
               }
            }
            else {
               if (handler != null) {
                  // This needs to happen after the dialog has started
                  handler.post(new ClearPendingInfo(this));
               }
            }
            break;
         }
      }
   }


   @Override
   protected void onStart()
   {
      super.onStart();
      // The default play mode is read again on every start, so a change made in the preferences
      // screen applies on return.
      playerMode = PodcastPreferences.getDefaultPlayMode(this);

      startAudioService();

      // onStop resets the pair, so every start binds anew; BIND_AUTO_CREATE creates the cache
      // service when it is not running.
      if (!cacheBound && !cacheBinding) {
         cacheBinding = true;
         Intent startIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null; onStop unregisters it and nulls
      // the field, so a start never registers it twice.
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
         filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
         filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
         filter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
         // The default category is added to every filter built here.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
      }


      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) registerReceiver(audioReceiver, filter);
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
      }
   }


   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable) {
         // Ads resume and the manager status is checked only for expandable playlists; other
         // playlists need no reload after a restart.
         AdLoader.resume();
         // After returning to an expandable playlist, an expansion finished in the background is
         // reapplied, and a saved playlist is reloaded with a one-day max age.
         PlaylistManagerStatus expanderStatus = Podcast25137_PlaylistManager.loadStatus(this);
         if (expanderStatus == PlaylistManagerStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (expanderStatus == PlaylistManagerStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }


   @Override
   protected void onResume()
   {
      super.onResume();
   }


   @Override
   protected void onPause()
   {
      super.onPause();
      // Scroll position, player state and current track are stored on every pause, so
      // refreshAdapter can scroll back later.
      savePreferences();
      retainingConfig = false;
   }


   @Override
   protected void onStop()
   {
      super.onStop();

      // The playlist is saved on stop only when the manager is not already saving or expanding it.
      if (playlistExpandable) {
         if (!Podcast25137_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         // Cancelling with interruption also keeps onPostExecute from redrawing, since it checks
         // isCancelled.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds when connected or while a bind is still pending. serviceStarting is also cleared
      // so the next onStart binds again.
      if (serviceBound || serviceStarting) {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      // The adapter drops the cache store before the cache service is unbound.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCacheStore(null);
      }

      if (cacheBound || cacheBinding) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBinding = false;
      }

      if (cacheReceiver != null) {
         unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioReceiver != null) {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Both views are looked up again after the next start.
      trackTitleView = null;
      seekBar = null;

      // Leaves no spinner running and clears any deferred spinner request.
      hideRefreshProgress();
   }


   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A fetch still running is cancelled so its callback does not open a dialog for a destroyed
      // activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
   }


   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Only a running fetch is saved; onCreate treats its presence as a pending fetch.
      if (pendingInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is open; otherwise the key is
      // absent and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         final View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }


   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }


   @Override
   protected void onUserLeaveHint()
   {
   }


   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change; onPause clears the
      // mark.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   //endregion

   //region Menus

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      // A visible share action is pinned to the toolbar with its icon; otherwise it is removed
      // from the menu.
      if (shareOptionVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only for expandable playlists, and a spinner requested before the
      // menu existed is applied now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshProgressPending) showRefreshProgress();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Go to current track is offered only when the service plays this same playlist and a
      // current index exists.
      MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
      if (gotoItem != null) {
         if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            gotoItem.setVisible(samePlaylist && trackIndex != -1);
         }
         else {
            gotoItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.refresh: {
            // The scroll position and state are saved before expandPlaylist replaces the list.
            savePreferences();
            expandPlaylist();
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               // Stop goes through a service intent built from the service's own stop action, so
               // it works however the playback was started.
               startService(new Intent(audioService.getStopAction(), null, Podcast25137.this, audioService.getClass()));
            }
            handled = true;
            break;
         }
         case R.id.share: {
            // With an active player the text is "listening to" plus the title, then a space and
            // the current URI; a title equal to the no_track string is skipped. Otherwise it is
            // built from the playlist's current item, and an empty result falls back to this
            // screen's name.
            String textToShare = "";

            if (audioService != null && audioService.isActive()) {
               String title = audioService.getTrackTitle();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  textToShare = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (textToShare.length() > 0) textToShare += " ";
                  textToShare += currentItem.uri;
               }
            }
            else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  textToShare = buildNowPlayingText(playlist.getCurrentItem());
               }
            }

            if (textToShare.length() == 0) {
               textToShare = getString(R.string.listening_to, ActivityCodes.getName(this, activityCode));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on: {
            break;
         }
         case R.id.shuffle_mode_off: {
            break;
         }
         case R.id.repeat_mode_off: {
            // Each repeat choice is handled only when a playlist exists; otherwise it falls
            // through to the superclass.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.goto_current_track: {
            if (playlist != null && audioService != null) {
               boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
               int trackIndex = playlist.getCurrentIndex();
               // The episode screen opens at the current index and gets the same playlist instance
               // through the manager's shared current playlist.
               if (samePlaylist && trackIndex != -1) {
                  Intent intent = new Intent(Podcast25137.this, Podcast25137_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", trackIndex);
                  Podcast25137_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(intent);
               }
               else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
            break;
         }
         case R.id.preferences: {
            startActivity(new Intent(Podcast25137.this, PodcastPreferences.class));
            handled = true;
            break;
         }
         default: {
            break;
         }
      }

      // Unhandled ids, including both shuffle items, fall through to the superclass.
      return handled || super.onOptionsItemSelected(item);
   }


   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      // An invalid position leaves the menu empty, with no header and no share entry.
      if (playlist == null || !playlist.isValidIndex(position)) return;

      AudioItem item = playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // With no cache service bound, only the share entry below can appear.
      if (audioCacheService != null) {
         // This branch covers remote items that are not local and not yet cached; local or already
         // cached items take the playback branch below.
         if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
            // Download
            if (Podcast25137.downloadEnabled) {
               // Download is offered only when canQueue allows it, and download-and-play is left
               // out while the item is streaming.
               if (canQueue(item.uri)) {
                  if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                     menu.add(CM_COL_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                  }
                  menu.add(CM_COL_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
               }
            }

            // Cancel download
            if (isDownloading(item.uri)) {
               menu.add(CM_COL_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }

            // Stream
            if (canStream(item.uri)) {
               menu.add(CM_COL_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
            }

            // Pause, Stop, Rewind
            boolean current = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);

            if (current && audioService.isPlaying()) {
               menu.add(CM_COL_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            }

            // Stop appears while playing or paused, with rewind once the player position is past
            // 0; for any other item rewind depends on the saved progress in the cache service.
            if (current && (audioService.isPlaying() || audioService.isPaused())) {
               menu.add(CM_COL_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(CM_COL_RESTART, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
            }
            else if (audioCacheService.getProgress(item.uri) > 0) {
               menu.add(CM_COL_RESTART, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
         }
         else {
            boolean current = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
            // The playback branch reads the state stored on the playlist rather than asking the
            // service.
            AudioService.PlaybackState playbackState = playlist.state;

            // Play is offered unless this row is current and Playing, so a paused current track
            // can be resumed.
            if (!(current && playbackState == AudioService.PlaybackState.Playing)) {
               menu.add(CM_COL_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            }

            if (current) {
               // Preparing also offers pause, and any state other than Stopped offers stop.
               if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                  menu.add(CM_COL_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
               }
               if (playbackState != AudioService.PlaybackState.Stopped) {
                  menu.add(CM_COL_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
               }
               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(CM_COL_RESTART, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
            }
            else {
               if (audioCacheService.getProgress(item.uri) > 0) {
                  menu.add(CM_COL_RESTART, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
            }

            // Delete
            if (item != null && audioCacheService.isCached(item.uri)) {
               menu.add(CM_COL_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
         }
      }

      if (shareEnabled) {
         menu.add(CM_COL_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }


   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;

      // The item id holds the row; -1 means the entry was not built by onCreateContextMenu and
      // goes to the superclass.
      int position = item.getItemId();
      if (position != -1) {
         switch (item.getGroupId()) {
            case CM_COL_SHARE: {
               if (shareEnabled) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String textToShare = buildNowPlayingText(audioItem);
                        if (textToShare.length() == 0) {
                           textToShare = getString(R.string.listening_to, ActivityCodes.getName(this, activityCode));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) startActivity(shareIntent);
               }
               break;
            }
            case CM_COL_RINGTONE_SOUND: {
               if (ringtoneAllowed) {
                  // The ringtone flow needs the write-settings right first and storage permission
                  // second; without the first, the settings screen is requested and
                  // onActivityResult continues the chain.
                  if (canWriteSettings()) {
                     ensureStoragePermission(CM_COL_RINGTONE_SOUND, position);
                  }
                  else {
                     requestWriteSettings(CM_COL_RINGTONE_SOUND, position);
                  }
               }
               break;
            }
            case CM_COL_NOTIFICATION_SOUND: {
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(CM_COL_NOTIFICATION_SOUND, position);
                  }
                  else {
                     requestWriteSettings(CM_COL_NOTIFICATION_SOUND, position);
                  }
               }
               break;
            }
            case CM_COL_ALARM_SOUND: {
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(CM_COL_ALARM_SOUND, position);
                  }
                  else {
                     requestWriteSettings(CM_COL_ALARM_SOUND, position);
                  }
               }
               break;
            }
            case CM_COL_INFO: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // Setting pendingInfoItem before showDialog matters, since onPrepareDialog
                     // reads it to start the fetch.
                     pendingInfoItem = audioItem;
                     showDialog(DIALOG_GETTING_INFO);
                  }
               }
               break;
            }
            case CM_COL_DOWNLOAD_AND_PLAY: {
               // Queue it for priority
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                     // With the cache service bound, the download is requested directly with the
                     // third argument true; otherwise an intent with AUTOPLAY true starts the
                     // service. Either way, the DOWNLOADED broadcast then starts playback in
                     // AudioCacheServiceReceiver.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                     }
                     else {
                        Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, Podcast25137.this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            }

            case CM_COL_DOWNLOAD_ONLY: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  // Same checks as download-and-play, but AUTOPLAY is false, so the finished file
                  // is only stored.
                  if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, false);
                     }
                     else {
                        Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, Podcast25137.this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            }

            case CM_COL_CANCEL: {
               // Cancelling needs the bound cache service; with none bound the entry does nothing.
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }

            case CM_COL_STREAM: {
               // Stream and play both go through playTrack, which also resumes from the saved
               // progress.
               playTrack(position);
               break;
            }

            case CM_COL_PLAY: {
               playTrack(position);
               break;
            }

            case CM_COL_PAUSE: {
               // Pause and stop act only when this row is the service's current track of this same
               // playlist.
               boolean current = audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
               if (current) {
                  audioService.playerType = 2;
                  audioService.setAutoStart(true);
                  startService(new Intent(audioService.getPauseAction(), null, Podcast25137.this, audioService.getClass()));
               }
               break;
            }
            case CM_COL_STOP: {
               boolean current = audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
               if (current) {
                  audioService.playerType = 2;
                  audioService.setAutoStart(true);
                  startService(new Intent(audioService.getStopAction(), null, Podcast25137.this, audioService.getClass()));
               }
               break;
            }

            // Rewind the track to its start
            case CM_COL_RESTART: {
               boolean changed = false;
               if (audioService != null && playlist != null) {
                  // For the current track the player seeks to 0 and the saved progress is cleared;
                  // for other rows only the saved progress is reset, so the next play starts at
                  // the beginning.
                  boolean current = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
                  if (current) {
                     audioService.playerType = 2;
                     audioService.setAutoStart(true);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                     }
                     changed = true;
                  }
                  else {
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                     }
                  }
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
               break;
            }

            case CM_COL_DELETE: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        // A bound cache service deletes directly, and otherwise a DELETE intent
                        // starts the service; the DELETED broadcast later shows the toast.
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else {
                        Intent deleteIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, Podcast25137.this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            }

            default: {
               // Unknown groups return the superclass result directly instead of true.
               return super.onContextItemSelected(item);
            }
         }
      }
      else {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }


   //endregion


   //region Click handlers

   @Override
   public void onItemClick(int position)
   {
      // The shared playlist is set before the interstitial, so the episode screen started by
      // IntentStarter sees the same instance and the tapped row's index.
      if (position >= 0) {
         Intent goIntent = new Intent(Podcast25137.this, Podcast25137_Episode.class);
         goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         goIntent.putExtra("TRACK_INDEX", position);
         Podcast25137_PlaylistManager.setCurrentPlaylist(playlist);
         AdLoader.showInterstitial(this, new IntentStarter(this, goIntent));
      }
   }


   @Override
   public void onClick(View view)
   {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands over this playlist and starts at its current index, or index 0 when
               // there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast25137.this, audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", index);
               playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
               startService(playIntent);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, Podcast25137.this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Podcast25137.this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go through the player;
            // otherwise only the local current index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPrevAction(), null, Podcast25137.this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(Podcast25137.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, Podcast25137.this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(Podcast25137.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
         }
         else if (id == R.id.indicator_repeat) {
            String message = null;
            // The local mode starts at OFF, so this branch picks ONE_TRACK and its message, then
            // setRepeatMode applies it and shows the toast.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            switch (mode) {
               case OFF: {
                  mode = Playlist.RepeatMode.ONE_TRACK;
                  message = getString(R.string.repeating_current_song);
                  break;
               }
               case ONE_TRACK: {
                  mode = Playlist.RepeatMode.ALL_TRACKS;
                  message = getString(R.string.repeating_all_songs);
                  break;
               }
               case ALL_TRACKS: {
                  mode = Playlist.RepeatMode.OFF;
                  message = getString(R.string.repeat_is_off);
                  break;
               }
            }
            setRepeatMode(mode, message);
         }
      }
   }

   //endregion


   //region AsyncTasks

   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // Clearing the task references first stops the progress dialog's cancel listener from acting
      // on a finished fetch; the dialog work is posted to the UI thread.
      infoTask = null;
      pendingInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_INFO);
               // Compared by reference with ShoutcastInfo.empty(), so only that exact instance
               // counts as having no stream data.
               if (info != null && info != ShoutcastInfo.empty()) {
                  String separator = System.getProperty("line.separator");
                  String streamName = info.getStreamName();
                  if (streamName.length() > 0) {
                     // A non-empty stream name goes under the title after a blank line, using the
                     // platform line separator.
                     trackInfoTitle = item.title + separator + separator + streamName;
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  // The status section has five lines: online state from a non-zero online value,
                  // current and unique listeners, peak, maximum and bitrate.
                  String liveActiveText = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                  trackInfoShoutcast = liveActiveText
                     + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                     + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                     + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                     + separator + getString(R.string.metadata_bitrate, info.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are cleared, so onPrepareDialog hides those sections; the
               // description comes from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
            }
         });
      }
   }


   // True when the location is set and is not the last one that failed
   private boolean differsFromLastBad(String location)
   {
      return location != null && !location.equals(lastBadHtml);
   }

   //endregion

   //region Status text

   private void setStatusText(String message)
   {
      // The view is looked up again after onStop or playTrack reset it to null.
      statusText = message;
      if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null) trackTitleView.setText(message);
   }

   //endregion

   //region UI Helpers

   private boolean canWriteSettings()
   {
      // Before Android M the write-settings right needs no runtime grant, so it counts as granted.
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }


   private String buildNowPlayingText(AudioItem item)
   {
      // With a title and any of artist, album or date, the text reads title (artist, album, date)
      // plus a space and the URI, where absent parts and their commas drop out; for example title
      // Talk with album Show gives Talk (Show) followed by the URI.
      String nowPlayingText = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.pubDate;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               String nowPlayingString = title;
               nowPlayingString += " (";
               if (hasArtist) {
                  nowPlayingString += artist;
                  if (hasAlbum) {
                     nowPlayingString += ", " + album;
                  }
                  if (hasYear) {
                     // The publication date is parsed and shown as an abbreviated date, without
                     // the time.
                     Date date = DateParser.parse(year);
                     long millisecs = date.getTime();
                     nowPlayingString += ", " + DateUtils.formatDateTime(this, millisecs, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else {
                  if (hasAlbum) {
                     nowPlayingString += album;
                     if (hasYear) {
                        Date date = DateParser.parse(year);
                        long millisecs = date.getTime();
                        nowPlayingString += ", " + DateUtils.formatDateTime(this, millisecs, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }
                  else if (hasYear) {
                     Date date = DateParser.parse(year);
                     long millisecs = date.getTime();
                     nowPlayingString += DateUtils.formatDateTime(this, millisecs, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               nowPlayingString += ")";
               title = nowPlayingString;
            }
            nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
         }
         else {
            // Without a title, the URI alone is used when it is non-empty.
            String location = item.uri;
            if (location != null && location.length() > 0) {
               nowPlayingText = item.uri;
            }
         }
      }
      // The text, even when empty, is formatted into the listening_to string.
      nowPlayingText = Podcast25137.this.getString(R.string.listening_to, nowPlayingText);

      return nowPlayingText;
   }


   // We require that WRITE_EXTERNAL_STORAGE be granted so that we can move the ringtone or other system sound
   // onto the external filestore. The user can still deny permission, and in this case, the set will not allowed
   private void ensureStoragePermission(final int type, int position)
   {
      // The pair is stored first, since the dialog listeners and onRequestPermissionsResult read
      // it later.
      pendingGroupId = type;
      pendingItemId  = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the platform says a rationale should be shown, the request is made only after the
         // user accepts the explanation; any other answer or a cancel clears the pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                       switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE: {
                                             ActivityCompat.requestPermissions(Podcast25137.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                             break;
                                          }
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default: {
                                             pendingGroupId = -1;
                                             pendingItemId = -1;
                                             break;
                                          }
                                       }
                                    }
                                 },
                                 new DialogInterface.OnCancelListener()
                                 {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                       pendingGroupId = -1;
                                       pendingItemId = -1;
                                    }
                                 });
         }
         else {
            // The group id serves as the request code, so onRequestPermissionsResult knows which
            // sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         // With permission already granted, the sound is set at once, using pendingItemId, which
         // was just set to position.
         switch (type) {
            case CM_COL_RINGTONE_SOUND: {
               setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case CM_COL_NOTIFICATION_SOUND: {
               setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case CM_COL_ALARM_SOUND: {
               setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingGroupId = -1;
         pendingItemId = -1;
      }
   }


   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode) {
         case CM_COL_RINGTONE_SOUND: {
            // Only the first grant result is checked, since each request asks for one permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case CM_COL_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case CM_COL_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // The pending pair is cleared after every result, granted or not, including codes handled by
      // the superclass.
      pendingGroupId = -1;
      pendingItemId = -1;
   }


   private void requestWriteSettings(int action, int position)
   {
      pendingGroupId = action;
      pendingItemId = position;
      // The same message dialog serves here; OK opens the system screen for this package, and any
      // other answer or a cancel clears the pending pair.
      showPermissionDialog(getString(R.string.write_settings_permission_request),
                           new DialogInterface.OnClickListener()
                           {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                 switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                       // ACTION_MANAGE_WRITE_SETTINGS takes the app as a package:
                                       // URI.
                                       intent.setData(Uri.parse("package:net.mivorio.dev459376.app637025"));
                                       startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                       break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                       pendingGroupId = -1;
                                       pendingItemId = -1;
                                       break;
                                    }
                                 }
                              }
                           },
                           new DialogInterface.OnCancelListener()
                           {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                 pendingGroupId = -1;
                                 pendingItemId = -1;
                              }
                           });
   }


   // WRITE_SETTINGS requires an additional step over regular permission
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Continues to the storage permission step only when the right was granted and a request is
      // still pending; otherwise the pair is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingGroupId != -1 && pendingItemId != -1) {
               ensureStoragePermission(pendingGroupId, pendingItemId);
            }
         }
         else {
            pendingGroupId = -1;
            pendingItemId = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }


   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one listener, which tells them apart through the which argument.
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }


   private void savePreferences()
   {
      int listIndex = 0;
      if (layoutManager != null) {
         // NO_POSITION, returned when no row is fully visible, is stored as 0.
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  // Player state is stored by enum name next to the current index; commit writes
                  // synchronously before returning.
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }


   private boolean isPlayingThisPlaylist()
   {
      // Only compares playlists, so it is true while the service merely holds this playlist, even
      // when it is idle.
      return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
   }


   private boolean isDownloading(String from)
   {
      boolean downloading = false;
      if (audioCacheService != null) {
         downloading = audioCacheService.getStatus(from) == CacheItem.CacheStatus.DOWNLOADING;
      }
      return downloading;
   }


   private boolean isCachedFile(String location)
   {
      // A cache entry counts as a file only when the path the service reports exists on disk; an
      // empty or null location is false.
      return audioCacheService != null && location != null && location.length() > 0
            && new File(audioCacheService.getPath(location)).exists();
   }

   //endregion

   //region Playlist Manager utils

   private void loadPlaylist(long maxAge)
   {
      // The manager loads the playlist file and applies the max age; its answer comes back as a
      // broadcast.
      Intent loadIntent = new Intent("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.LOAD", null, this, Podcast25137_PlaylistManager.class);
      loadIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", "Podcast25137_playlist.json");
      loadIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }


   private void savePlaylist()
   {
      Intent saveIntent = new Intent("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.SAVE", null, this, Podcast25137_PlaylistManager.class);
      saveIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", "Podcast25137_playlist.json");
      // The shared current playlist is set before the service starts, so the manager saves this
      // exact instance.
      Podcast25137_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }


   private void expandPlaylist()
   {
      // The intent targets the application context; the manager receives an empty playlist with
      // this screen's settings plus the four resource array ids, expands it, saves it and reports
      // PLAYLIST_EXPANDED.
      Intent expandIntent = new Intent("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25137_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Podcast25137/podcast_playlist_637025_459376_25137";
      expander.expandMode = Playlist.ExpandMode.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.itemClassName = "net.mivorio.dev459376.app637025.Podcast25137_Episode";
      Podcast25137_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25137_track_files);
      expandIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25137_track_titles);
      expandIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25137_track_descriptions);
      expandIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25137_track_types);
      expandIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", "Podcast25137_playlist.json");
      expandIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      showRefreshProgress();
   }


   private void showRefreshProgress()
   {
      // Without a refresh item the request is only remembered, and onCreateOptionsMenu shows the
      // spinner later.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         refreshProgressPending = false;
      }
      else {
         refreshProgressPending = true;
      }
   }


   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null) {
         // The flag is cleared whether or not the item exists, so no stale request survives.
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      refreshProgressPending = false;
   }


   // Carries the service's current track over to the new playlist and hands it to the service
   private void syncWithService(Playlist newPlaylist)
   {
      // Does nothing when either the service or the new playlist is missing.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            // When the service's playlist is neither this one nor equal to the new one, the method
            // returns early, and the service keeps its own list.
            if (!servicePlaylist.isIdentical(playlist)) {
               if (!servicePlaylist.isSame(newPlaylist)) {
                  return;
               }
               // The service's index is kept when it points at the service's current item;
               // otherwise the current item is searched in the new playlist, first as an item and
               // then by URI, and -1 means not found.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // The index is applied only when it is valid in the new playlist, so a track that
               // disappeared leaves the current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Playback state is copied from the service whenever the service holds a playlist, so
            // the context menu reads the player's state.
            newPlaylist.state = audioService.playbackState;
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   //endregion

   //region Miscellaneous helpers

   private void setRepeatMode(Playlist.RepeatMode newMode, String notificationMessage)
   {
      // The mode is applied to the player and the local playlist, then stored under REPEAT_MODE in
      // a separate preferences file.
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app637025.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }

      // Null or empty messages change the mode silently, which is how the options menu calls it.
      if (notificationMessage != null && notificationMessage.length() > 0) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(notificationMessage);
            statusToast.show();
         }
      }
   }


   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   //endregion

   //region Audio playback control

   private void refreshAdapter()
   {
      if (recyclerView != null) {
         // The adapter is created once, with whatever cache service exists, which may be null;
         // later calls only swap the playlist, and the store only when one is bound.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25137));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
               if (audioCacheService != null) {
                  adapter.setCacheStore(audioCacheService);
               }
            }
         }

         // Scrolls back to the first fully visible row that savePreferences stored, or 0 when none
         // was saved.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (refreshPending && playlist != null && audioService != null) {
            boolean sameAsService = playlist.isSame(audioService.getPlaylist());
            // A pending refresh plays row 0 only when the player is stopped, or paused on another
            // playlist, so it never interrupts this playlist's own paused track.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
               playTrack(0);
            }
            refreshPending = false;
         }
      }
   }


   private void startAudioService()
   {
      // Binding starts the service if it is not running; the connection callback then completes
      // the hand-over of the playlist.
      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent i = new Intent("net.mivorio.dev459376.app637025.audio.action.START", null, this, AudioService.class);
         i.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
         bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
      }
   }


   private void playTrack(int trackIndex)
   {
      if (playlist != null) {
         // The index is set even when playback cannot start; the item is taken from the adapter,
         // so nothing plays until both the adapter and the service exist.
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(trackIndex);
      }
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setAutoStart(true);
         Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast25137.this, audioService.getClass());
         playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
         if (audioCacheService != null) {
            // A saved progress of 0 or more is sent as SEEK_TO, so playback resumes where the
            // cache service last recorded it.
            int position = audioCacheService.getProgress(item.uri);
            if (position >= 0) {
               playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);
            }
         }
         startService(playIntent);

         trackTitleView = null;
         // Binds with the play intent when no connection exists, and marks the bind as pending for
         // onStop.
         if (!serviceBound) {
            serviceStarting = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }


   private void setAsRingtone(int position, int ringtoneType)
   {
      // Checks in order: mounted external storage, a playlist, a valid row, a non-live track and,
      // for ringtones only, a phone radio; each failure shows its own toast.
      String externalStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
               if (!audioItem.trackType.isLive()) {
                  TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                  // A device counts as having a phone unless TelephonyManager reports
                  // PHONE_TYPE_NONE; notification and alarm sounds are allowed either way.
                  boolean available = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                  if (available || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     // The actual copy and registration happen in SetRingtoneService, which
                     // receives the item, the playlist folder and the sound type.
                     Intent ringtoneIntent = new Intent(Podcast25137.this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_ITEM", audioItem);
                     ringtoneIntent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneIntent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(ringtoneIntent);
                  }
                  else {
                     Toast.makeText(Podcast25137.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  String unavailableError = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                  Toast.makeText(Podcast25137.this, unavailableError, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(Podcast25137.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(Podcast25137.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String unavailableError = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
         Toast.makeText(Podcast25137.this, unavailableError, Toast.LENGTH_LONG).show();
      }
   }


   private String getTypeLabel(int ringtoneType)
   {
      String typeLabel = null;
      // Only the three RingtoneManager types have labels, and any other value throws
      // IllegalArgumentException.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE : {
            typeLabel = getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION : {
            typeLabel = getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            typeLabel = getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return typeLabel;
   }


   private boolean canQueue(String location)
   {
      // An item can be queued unless it is already queued, downloading, downloaded or playing; a
      // STREAMING item can still be queued, and with no cache service the answer is false.
      boolean canQueue = false;
      if (audioCacheService != null) {
         CacheItem.CacheStatus status = audioCacheService.getStatus(location);
         canQueue = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
               && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
      }
      return canQueue;
   }


   private boolean canStream(String location)
   {
      // Streaming is refused while the item is streaming, downloading, downloaded or playing, so a
      // QUEUED item can still be streamed.
      boolean canStream = false;
      if (audioCacheService != null) {
         CacheItem.CacheStatus status = audioCacheService.getStatus(location);
         canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
               && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
      }
      return canStream;
   }

   //endregion
}
