/*
 * Drives a podcast episode list screen. The playlist is shown in a RecyclerView, AudioService
 * handles playback and AudioCacheService handles downloads, and the page playlist is kept
 * consistent with both services. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by Podcast25136_PlaylistManager, whose broadcasts hand it back through a
 * static current-playlist slot. Services are bound and receivers registered in onStart, then
 * released in onStop; each service connection and the cache LOADED broadcast start a
 * CacheSyncTask. Track info uses managed dialog 3 (progress, starts a background fetch) and then
 * dialog 2 (results), while setting a sound chains write-settings and storage permission requests.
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

import net.mivorio.dev459376.app637025.AudioService.PlaybackState;
import net.mivorio.dev459376.app637025.CacheItem.CacheStatus;
import net.mivorio.dev459376.app637025.Playlist.AdvanceMode;
import net.mivorio.dev459376.app637025.Playlist.ExpandMode;
import net.mivorio.dev459376.app637025.Playlist.ShuffleMode;
import net.mivorio.dev459376.app637025.Playlist.RepeatMode;

/*
 * Podcast list shown in a RecyclerView, with a track info dialog and a long-press context menu offering stream and cache options.
 */
public class Podcast25136
		extends
		MivorioActivity
		implements 
		    View.OnClickListener, 
		    PlaylistAdapter.ItemClickListener,
		    PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares it. When it is false, onCreateContextMenu offers neither
	 * the Download nor the Download & play item; Cancel download and Stream do not depend on it.
	 */
	static private boolean downloadEnabled = true;
    /**
     * Shared helper instance; isParentReachable asks it whether the parent screen can be reached.
     */
    static private MivorioActivity.ActivityHelper mivorioHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy. Binding
	 * completes asynchronously after onStart, which is why nearly every method tests this field
	 * for null before using it.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected. Until then, the menus, the adapter and the sync
	 * task work without cache information, and the download and delete handlers fall back to
	 * starting AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Most recently started reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Screen code looked up once in onCreate from the class name; ActivityCodes.getName turns it
	 * into the fallback share text when no track text is available.
	 */
	int activityCode = -1;

	/**
	 * The permission request in progress (1 ringtone, 2 notification, 3 alarm) and the track it
	 * targets, with -1 meaning none. They are kept in fields because onActivityResult and
	 * onRequestPermissionsResult receive no track index and must read it back from here.
	 */
	private int pendingRequestCode  = -1;
	private int pendingTrackIndex   = -1;  

	/**
	 * Rotation read from the default display at the end of onCreate; -1 until then.
	 */
	private int                  displayRotation          = -1;

	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayMode 			 sourceMode               = PlayMode.STREAM;
    /**
     * Created once by setRepeatMode and then reused, so consecutive repeat-mode messages replace
     * the text of one toast instead of stacking separate toasts.
     */
    private Toast 				 toast                    = null;	

	private int 			     unsetPosition            = -536870913;
	private int 			     unsetDuration            = -536870913;

    /**
     * audioBound becomes true only when the connection callback runs. audioBindRequested is set as
     * soon as bindService is called, so startAudioService does not bind twice while a connection
     * is still pending. onStop unbinds when either flag is set.
     */
    private boolean 		     audioBound               = false;
    private boolean 		     audioBindRequested       = false;

    /**
     * The same pair of flags for the cache service binding, managed by onStart, onStop and
     * cacheConnection.
     */
    private boolean 			 cacheBound;
    private boolean 			 cacheBindRequested;

    /**
     * Gates for context menu groups 1, 2 and 3, which set a track as ringtone, notification or
     * alarm sound. A false flag makes that group's handler do nothing.
     */
    private boolean      		 ringtoneAllowed          = false;
    private boolean      		 notificationAllowed      = false;
    private boolean      		 alarmAllowed             = false;
    /**
     * Gates both the per-track share context item (group 4) and its handler.
     */
    private boolean      		 shareEnabled             = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean		         showShareAction 		  = true;

	/**
	 * Text shown in the track info dialog (id 2). setTrackInfo fills these fields, onPrepareDialog
	 * reads them, and onSaveInstanceState together with onCreate carry them across recreation.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll offset of the track info text. It is reset to 0 for a new dialog, captured
	 * in onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int    trackInfoScrollY;  
	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog is up, and it is
	 * saved so that a recreated activity knows a fetch was in progress.
	 */
	AudioItem     pendingTrackInfoItem;

	/**
	 * Background task fetching track info. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	BaseInfoTask          trackInfoTask;
	/**
	 * isChangedHtml compares against this value: a live-stream fetch is skipped for a url equal to
	 * it. It is saved and restored with the instance state.
	 */
	volatile String                     lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that needs expanding through the playlist
	 * manager. It decides whether onCreate loads asynchronously, whether onRestart reloads and
	 * whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the audio service are
	 * available; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created in onCreate. The adapter is attached later by refreshAdapter, so getAdapter() can
	 * return null before the playlist arrives.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated content of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The refresh menu item exists only after onCreateOptionsMenu has run with needRefreshAction
	 * set; needRefreshAction is true for expandable playlists.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;

	/**
	 * Remembers that refresh progress should be shown once refreshItem exists; it is saved across
	 * recreation.
	 */
	private boolean progressPending;
	/**
	 * True while the track info dialog should show its contents; the dialog's OK and cancel
	 * handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Page playlist. When both describe the same list, it can be replaced by the audio service's
	 * own playlist object, so changes made through either one are seen by both.
	 */
	private Playlist playlist;

	private AudioCacheStore  cacheSnapshot;

	/**
	 * Seek bar and current time label, updated by positionUpdater and by POSITION_CHANGED
	 * broadcasts; both updates are skipped while the views are null.
	 */
	private SeekBar  seekBar;
	private TextView currentTimeView;

	/**
	 * Status line view. setStatusText looks it up lazily, and playTrack and onStop reset it to
	 * null so that it is looked up again.
	 */
	private TextView trackTitleView;

	/**
	 * Last non-default toolbar background color reported by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last status message, saved and restored so that the status line survives recreation.
	 */
	private String statusText;
	/**
	 * Receivers are registered in onStart and unregistered in onStop; a non-null field means that
	 * receiver is currently registered.
	 */
	private AudioServiceReceiver audioReceiver;  
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Visibility the blink runnable will apply on its next run; it flips each time the runnable
	 * runs.
	 */
	private boolean 			   blinkVisible             = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * (showTrackInfo and the error runnables) run on that thread's looper.
	 */
	private final Handler          handler                  = new Handler();

	// Toggles the visibility of the current time text
	private BlinkTimer   		   blinkTimer               = new BlinkTimer(
			new Runnable()
			{
				// Each run applies blinkVisible and then flips it, so successive runs alternate
				// between shown and hidden. Nothing happens, not even the flip, until the time
				// view has been found.
				@Override
				public final void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});

	// Updates the seek bar and current time while playing, repeating every second
	private Runnable positionUpdater = new Runnable()
	{
		// Reads the service position in milliseconds and treats -1 as "no position", shown as
		// 0:00. The runnable reposts itself on the seek bar only while the service reports
		// playing, so the updates stop on their own after a pause or stop.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast25136.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/* 
	 * Checks the cache status of each track in the background: unpins files no longer available, queues downloads,
	 * and brings playing/streaming states in line with the audio service. Refreshes the list only when something changed.
	 */
	final class CacheSyncTask 
			extends 
			AsyncTask
	{

		/**
		 * Holds no state of its own: the task reads playlist, audioService and audioCacheService
		 * from the enclosing activity when it runs.
		 */
		public CacheSyncTask() 
		{
		}

		/**
		 * Runs on a background thread. It returns a Boolean that is true when any cache entry was
		 * unpinned or had its status rewritten, and onPostExecute uses that value to decide
		 * whether to refresh the list. Both loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modifiedCache;		
			if (playlist != null && audioCacheService != null)
			{								
				// These settings are read once per run, so the whole pass uses the same values.
				final boolean cleanupEnabled = NetworkUtils.isCleanupEnabled();
				final boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// Check if same playlist as audio service
					boolean matchesAudioServicePlaylist = playlist.isSame(audioService.getPlaylist());
					AudioItem currentAudioServiceItem;  			
					if (matchesAudioServicePlaylist)
					{
						currentAudioServiceItem = audioService.getCurrentItem();
					}
					else
					{
						currentAudioServiceItem = AudioItem.empty();  // No current item will match an empty item
					}

					final int numTracks = playlist.size();
					modifiedCache = false;

					for (int i = 0; i < numTracks && ! isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String filePath = audioItem.uri;
							// isCurrentItem decides two things below: whether a PLAYING or
							// STREAMING mark is stale, and whether the status is forced to match
							// the service.
							boolean isCurrentItem = audioItem.matches(currentAudioServiceItem);
							// Only entries known to the cache store are unpinned, downloaded or
							// reset. Tracks that are not in the store still reach the status fix
							// further down.
							if (audioCacheService.contains(filePath))
							{
								// Relies on getItem returning an entry whenever contains is true
								// for the same uri.
								CacheItem cacheItem = audioCacheService.getItem(filePath);										
								// A pin is kept only when delete-on-refresh is on and the cached
								// file still exists on disk; every other pinned entry is unpinned.
								// For example, with cleanupEnabled false, every pinned entry is
								// unpinned on each pass.
								if (cacheItem.cached && !(cleanupEnabled && isCachedFile(filePath)))
								{							
									audioCacheService.setCached(filePath, false);
									modifiedCache = true;
								}
								CacheStatus cacheStatus = cacheItem.status; 
								// A QUEUED entry is downloaded only for remote, non-live tracks
								// while auto download is on. download is called with both flags
								// false, which is the same call the plain Download menu item
								// makes.
								if (autoDownloadEnabled && cacheStatus == CacheStatus.QUEUED)
								{
									if(audioItem.isRemote() && ! audioItem.trackType.isLive())
									{
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING)
										&& (! matchesAudioServicePlaylist || ! isCurrentItem))
								{
									// Example: track 3 was left marked PLAYING while the service's
									// current item is track 4, so track 3 becomes STOPPED here.
									// The same happens to every PLAYING or STREAMING entry when
									// the service plays another playlist.
									audioCacheService.setStatus(filePath, CacheStatus.STOPPED);
									modifiedCache = true;
								}
							}
							// Fix status if not in sync with the Audio Service
							if(matchesAudioServicePlaylist && isCurrentItem)
							{
								// The current track's status is rewritten on every pass while the
								// service is playing or paused, so modifiedCache turns true and
								// the list refreshes each time. When the service is stopped,
								// nothing is written here.
								if (audioService.isPlaying())
								{
									// For the same playing track, isStreaming chooses STREAMING
									// over PLAYING.
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(filePath, CacheStatus.STREAMING);
										modifiedCache = true;
									}
									else
									{
										audioCacheService.setStatus(filePath, CacheStatus.PLAYING);
										modifiedCache = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(filePath, CacheStatus.PAUSED);
									modifiedCache = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only make sure pinned files are still available
					final int numTracks = playlist.size();
					modifiedCache = false;

					for (int i = 0; i < numTracks && ! isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String filePath = audioItem.uri;
							// isCached is tested first, so getItem is called only for entries the
							// store reports as cached. The pin test then matches the one in the
							// service branch.
							if (audioCacheService.isCached(filePath) && audioCacheService.getItem(filePath).cached
									&& !(cleanupEnabled && isCachedFile(filePath)))
							{
								audioCacheService.setCached(filePath, false);
								modifiedCache = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a playlist or a bound cache service there is nothing to check, and no
				// refresh is requested.
				modifiedCache = false;
			}
			return modifiedCache;
		}

		/**
		 * Nothing to undo on cancel. AsyncTask calls onCancelled instead of onPostExecute after a
		 * cancel, and onPostExecute checks isCancelled as well.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		// Runs in UI thread after background thread completes
		@Override
		protected final void onPostExecute(Object result)
		{
			// Every path of doInBackground returns a boolean, so the cast holds. A full
			// notifyDataSetChanged redraws every row because the changed tracks are not recorded
			// individually.
			final Boolean modifiedCache = (Boolean)result;

			if (!isCancelled() && modifiedCache && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)  
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/*
	 * Builds the share text for a track: title with optional artist, album and date, followed by the track uri
	 */
	private String formatNowPlaying(AudioItem audioItem)
	{
		// Worked example: title "Ep 1", artist "Ann", no album and a pubDate give "Ep 1 (Ann,
		// <short date>) " followed by the uri. With only an album the text becomes "Ep 1 (Album)
		// uri". Without a title the text is just the uri, or empty. The result is then wrapped by
		// the listening_to string.
		String nowPlaying;
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String pubDate = audioItem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;
				// Details go inside one pair of parentheses, joined by ", ", in the fixed order
				// artist, album, date. The date is parsed by DateParser and formatted by DateUtils
				// as an abbreviated date.
				if (hasArtist || hasAlbum || hasDate)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasDate)
						{
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasDate)
						{
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// title is non-empty here, so a space always separates it from the uri.
				nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = audioItem.uri;
				}
				else
				{
					nowPlaying = "";
				}
			}
		}
		else
		{
			nowPlaying = "";
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/*
	 * Asks for external storage permission if needed before setting a track as ringtone, notification or alarm sound
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// The request is stored before anything else because the dialog callback and
		// onRequestPermissionsResult need the code and track index later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// There are three outcomes. If the permission is already granted, setAsSound runs at once.
		// If a rationale is needed, a confirm dialog comes first. Otherwise the system prompt is
		// requested directly with requestCode, which returns in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// showConfirmDialog passes this listener for both buttons.
								// BUTTON_NEGATIVE therefore clears the pending request, while
								// BUTTON_POSITIVE asks the system using pendingRequestCode.
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast25136.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							// Dismissing the dialog without a button clears the pending request,
							// just as Cancel does.
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Request codes map to RingtoneManager types: 1 is ringtone, 2 notification, 3 alarm;
			// any other code does nothing. No callback follows in this case, so the pending fields
			// are cleared right here.
			switch (requestCode)
			{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Asks the playlist manager to load the saved playlist if it is not older than the given age
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The file name and maximum age travel as extras. The outcome is broadcast back to
		// PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
		Intent intent = new Intent("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.LOAD", null,
				this, Podcast25136_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", "Podcast25136_playlist.json");
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/*
	 * Use for AlertDialog confirmation dialog on Marshmallow and higher OS's 
	 * */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// okListener is attached to both the OK and the Cancel button, so it must switch on the
		// button it receives. cancelListener covers dismissal without a button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();

	}

	/*
	 * Closes the progress dialog and shows the track info dialog for the item
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// The task and pending item are cleared first, so a state save after this point no longer
		// records a fetch in progress. The dialog work is posted to the handler so that it runs on
		// the handler's thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Order matters here. The progress dialog is removed, the fields are filled,
					// the scroll is reset and showingTrackInfo is set before showDialog(2),
					// because onPrepareDialog fills the view only while showingTrackInfo is true.
					removeDialog(3);
					setTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isChangedHtml(audioItem.uri);
				}
			});
		}
	}

	/*
	 * Combines the repeat related setting of variables and shared preferences to ensure they all get set
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Writes the mode to three places: the service, the page playlist and the shared
		// preferences under REPEAT_MODE. It then toasts message when it is non-empty; the options
		// menu handlers pass null, so they show no toast.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Stored in a preferences file chosen by name, unlike the list position, which
		// getPreferences keeps in this activity's own file.
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev459376.app637025.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{	
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is on disk when this method returns.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			if(message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}

	}

	/*
	 * Fills the track info fields from the item and, for streams, the Shoutcast server info
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
	{
		// Only the object returned by ShoutcastInfo.empty() counts as "no server info", and it is
		// found by reference comparison.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getStreamName().length() > 0)
			{
				// Example: title "Radio" with stream name "Jazz" gives "Radio", a blank line, then
				// "Jazz". The server text lists online status, current and unique listeners, peak
				// listeners, max listeners and bitrate, one per line.
				trackTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamName();
			}
			else
			{
				trackTitle = audioItem.title;
			}
			trackShoutcast = new StringBuilder()
					.append(shoutcastInfo.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
					.toString();
		}
		else
		{
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections; only
		// the title, Shoutcast and description sections can appear.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	private boolean isChangedHtml(String url)
	{
		// True for a non-null url that differs from lastBadHtml. A false result makes
		// onPrepareDialog skip the live-stream fetch and show empty server info instead.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFile(String uri)
	{
		// Resolves the uri to its cache path and checks that the file exists. It returns false for
		// a null or empty uri, or when the cache service is not bound.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	private static String formatTime(int milliseconds)
	{
		// Converts milliseconds to display text through TimeFormatter, for the seek position
		// labels.
		return TimeFormatter.format(milliseconds);
	}

	/*
	 * Asks the user to allow writing system settings before setting a sound
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Uses the same pending-request bookkeeping as requestStoragePermission. On OK, the system
		// write-settings screen for this package opens with request code 50. onActivityResult then
		// continues with the storage step once canWriteSettings is true.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev459376.app637025"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void setStatusText(String text)
	{
		// The text is kept even when the view is missing, so it can be saved and reapplied later.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/*
	 * Hands the page playlist to the audio service, keeping the service's current track when both lists are the same
	 */
	private void synchronizePlaylists(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. When the service already holds a
		// list that is neither identical to nor the same as the page playlist, the method returns
		// early and leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// The identity test uses the playlist field. Both callers in this class assign the
				// field to newPlaylist just before calling, so the test compares against the new
				// list.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}
					// If the service playlist's current index is -1 or disagrees with the
					// service's current item, the index is recomputed by finding that item in the
					// new list, first by item and then by uri. Example: the item sits at index 5
					// in the old list and its uri at 7 in the new one, so the new current index
					// becomes 7.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so the play and pause markers
				// in the rows match what the service is doing.
				newPlaylist.state = audioService.playbackState;
			}
			// Reached both when the lists match and when the service had no playlist. playerType 2
			// is the value every assignment in this class uses.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/*
	 * Plays the track at the position, resuming from its saved position if there is one
	 */
	private void playTrack(int position)
	{
		// The current index is set on the page playlist first, so the service receives the list
		// already positioned.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, not the playlist; with no adapter yet, nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		else
		{
			audioItem = null;
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
			// A saved cache progress of 0 or more is passed as SEEK_TO, so playback resumes there;
			// a negative value adds no seek.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", position);
			if (audioCacheService != null)
			{
				int savedPosition = audioCacheService.getProgress(audioItem.uri);
				if (savedPosition >= 0)
				{
					intent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			// Reset so that setStatusText looks the view up again.
			trackTitleView = null;
			// When the activity is not bound yet, it binds with the same intent so that
			// audioService becomes available for later controls.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/*
	 * Sets the track as ringtone, notification or alarm sound through SetRingtoneService
	 */
	private void setAsSound(int position, int soundType)
	{
		// Checks, in this order: external storage is mounted, a playlist exists, the index is
		// valid, the track is not live, and, for ringtones, the device has a phone. Each failure
		// shows its own toast. Only when all pass is SetRingtoneService started with the item, the
		// folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (audioItem.trackType.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only a reported
						// PHONE_TYPE_NONE blocks the ringtone type; notification and alarm sounds
						// still go ahead.
						boolean hasPhone = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		// Accepts only the three RingtoneManager types that setAsSound uses; any other value
		// throws IllegalArgumentException.
		String name;
		switch (soundType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private static RepeatMode getRepeatMode()
	{
		// Returns OFF. onClick's repeat indicator therefore takes its OFF branch and selects
		// ONE_TRACK, and the playlist broadcast handlers set OFF on each new playlist.
		return RepeatMode.OFF;
	}

	/*
	 * Asks the playlist manager to expand the playlist from the resources and save it
	 */
	private void expandPlaylist()
	{
		// The expander settings describe the playlist to build. The built result is handed over
		// through the manager's static current-playlist slot before the service starts, and the
		// resource array ids travel as extras. SAVE_AFTER_EXPANDING asks the manager to write the
		// file named in FILENAME.
		Intent intent = new Intent("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast25136_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Podcast25136/podcast_playlist_637025_459376_25136";
		expander.expandMode = ExpandMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "net.mivorio.dev459376.app637025.Podcast25136_Episode";
		Podcast25136_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25136_track_files);
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25136_track_titles);
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast25136_track_descriptions);
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast25136_track_types);
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", "Podcast25136_playlist.json");
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
		// until onStop hides it.
		showRefreshProgress();
	}

	/*
	 * Creates or updates the list adapter, restores the list position and plays the first track if requested
	 */
	private void refreshAdapter()
	{
		// Creates the adapter on first use. On later calls it swaps in the current playlist and,
		// when the cache service is bound, the cache store.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast25136));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						adapter.setCacheStore(audioCacheService);
					}
				}
			}
			// Each refresh scrolls to the list position saved by savePreferences, or to 0 when
			// none was saved.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
				// This parses as isStopped() || (isPaused() && !isSamePlaylist). A stopped service
				// starts track 0; a paused one does so only when it holds a different list.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private ShuffleMode getPlayOrder()
	{
		// Returns SEQUENTIAL. expandPlaylist, onCreate and the playlist broadcast handlers apply
		// it as the shuffle mode.
		ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getShuffleMode();
			}
			else
			{
				playOrder = ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/*
	 * Saves the list position and the playlist state
	 */
	private void savePreferences()
	{
		// Stores the first fully visible row, saving NO_POSITION (nothing fully visible) as 0,
		// together with the playlist's state and current index. refreshAdapter scrolls back to
		// this row.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The view lookup is lazy and cached; if the layout lacks the view, nothing is shown.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True only when the service is bound and holds the same list as this page. Controls and
		// broadcasts use it to choose between service actions and local list changes.
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (M) there is no runtime write-settings permission, so the method returns
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/*
	 * Shows the progress in the refresh action, or remembers to do so when the action is created
	 */
	private void showRefreshProgress()
	{
		// The refresh item exists only after onCreateOptionsMenu has run. Until then the request
		// is kept in progressPending and replayed there.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * The playlist reaches the manager through its static slot, not through the intent; only the
	 * file name is an extra.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.SAVE", null,
				this, Podcast25136_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", "Podcast25136_playlist.json");
		Podcast25136_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startAudioService()
	{
		// Binding with BIND_AUTO_CREATE creates the service if needed. audioBindRequested is set
		// first, so a second call made before the connection arrives does nothing.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev459376.app637025.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void startCacheSync()
	{
		// Each call creates a fresh task because an AsyncTask can execute only once; the field
		// then points to the newest task.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute();
		}
	}

	/*
	 *  This activity implements OnClickListener for buttons etc.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			// Buttons are dispatched by view id. Each playback command is an intent carrying the
			// service's own action, so nothing is sent while audioService is unbound.
			final int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{	
					// Play hands the page playlist to the service and starts at the playlist's
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast25136.this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2); 
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{	
					startService(new Intent(audioService.getPauseAction(), null, Podcast25136.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{	
					startService(new Intent(audioService.getStopAction(), null, Podcast25136.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, prev and next are sent to the service.
				// Otherwise the page playlist's current index moves locally and the rows are
				// redrawn to show it.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPrevAction(), null, Podcast25136.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, Podcast25136.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the value getRepeatMode
				// returns, and toasts the new mode.
				RepeatMode current = getRepeatMode();
				switch (current)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}

		}

	}

	/*
	 *  List item click: opens the episode player page
	 */    
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored. The episode screen receives the index as TRACK_INDEX and
		// the playlist through the manager's static slot. With FLAG_ACTIVITY_CLEAR_TOP, an episode
		// screen already in the task is reused, and the activities above it are cleared.
		if(position >= 0)
		{
			Intent playerIntent = new Intent(this, Podcast25136_Episode.class);        	
			playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	        	
			playerIntent.putExtra("TRACK_INDEX", position);
			Podcast25136_PlaylistManager.setCurrentPlaylist(playlist);

			// Show interstitial if applicable and then start player page 
			AdLoader.showInterstitial(this, new IntentStarter(this, playerIntent));
		}        

	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each item's group id selects its action in onContextItemSelected, and its item id
		// carries the list position. Remote tracks that are not cached get download and stream
		// choices; other tracks get play controls and, when cached, delete. isCurrentTrack starts
		// true and is cleared unless the service holds this list and position is its current
		// index.
		boolean isCurrentTrack = true;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem;
			audioItem = playlist.getItem(position); 
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null)
			{
				// Downloadable remote items get download and/or stream options depending on their cache status
				if(audioItem != null && audioItem.isRemote() && ! audioItem.isLocal() && ! audioCacheService.isCached(audioItem.uri))
				{
					if(downloadEnabled)
					{
						String uri = audioItem.uri;
						CacheStatus status;
						// Download is offered only when the uri is not queued, downloading,
						// downloaded or playing. Example: a STREAMING track still gets Download
						// but not Download & play.
						boolean canDownload = audioCacheService != null
								&& (status = audioCacheService.getStatus(uri)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if(canDownload)
						{
							// Download & play is not offered while already streaming
							if(audioCacheService.getStatus(audioItem.uri) != CacheStatus.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel download appears only while the status is DOWNLOADING.
					boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheStatus.DOWNLOADING;
					if (isDownloading)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheStatus streamStatus;
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;
					if (canStream)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// playlist is non-null here because the outer check required a valid index on
					// it.
					if(!(audioService != null && playlist.isSame(audioService.getPlaylist())) || !playlist.isCurrent(position))
					{
						isCurrentTrack = false;
					}

					// isCurrentTrack can stay true only when audioService is non-null, so these
					// calls never run against an unbound service.
					if(isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);

						// Rewind appears for the current track once its position is above 0.
						// Otherwise it appears when the saved cache progress is above 0.
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind); 
					}
				}
				else
				{
					// Playable only items: play, pause, stop, rewind and delete a downloaded file
					if(!(audioService != null && playlist.isSame(audioService.getPlaylist())) || !playlist.isCurrent(position))
					{
						isCurrentTrack = false;
					}
					// In this branch the controls follow the page playlist's state instead of
					// asking the service. Play shows unless this is the current track and Playing;
					// Pause shows while Playing or Preparing; Stop shows unless Stopped.
					PlaybackState playState = playlist.state;
					if(!isCurrentTrack || playState != PlaybackState.Playing)
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if(isCurrentTrack)
					{
						if (playState == PlaybackState.Playing || playState == PlaybackState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if(playState != PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Remote items that are already cached also land in this branch, so this is
					// where they get Delete.
					if(audioItem != null && audioCacheService.isCached(audioItem.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					} 
				}
			}
			// Share is added for every valid position, whatever the cache state.
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Label reported to the base class for analytics.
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
		// Parent activity class names come from a string array resource.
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
		return mivorioHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the system write-settings screen (request 50, started in
		// requestWriteSettingsPermission). If the permission is now held and a request is pending,
		// the chain continues with the storage permission step; otherwise the pending request is
		// dropped.
		if (requestCode == 50)
		{
			if(canWriteSettings())
			{
				// Write Settings permission granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Write Settings permission denied.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class also receives every result, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent shareIntent = null;
		// The item id is the list position set in onCreateContextMenu; -1 means the item did not
		// come from that menu, so it goes to the base class.
		final int position = item.getItemId();
		boolean handled;
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				// Groups 1 to 3 need write-settings first. When it is already allowed they go
				// straight to the storage step; otherwise the write-settings dialog starts a chain
				// that resumes in onActivityResult.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
						break;
					}
					requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
						break;
					}
					requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
						break;
					}
					requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String formattedItemInfo = formatNowPlaying(audioItem);
							// A per-track share uses formatNowPlaying; if that yields empty text,
							// the screen name is shared instead.
							String shareText = formattedItemInfo.length() == 0
									? getString(R.string.listening_to, ActivityCodes.getName(this, activityCode))
									: formattedItemInfo;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Track info starts by showing the progress dialog; onPrepareDialog(3) then starts
				// the fetch for pendingTrackInfoItem.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download & play and Download differ only in the autoplay flag. With the cache
			// service bound, download is called directly; otherwise a DOWNLOAD intent with
			// FROM_URI and AUTOPLAY starts the service. Live and non-remote tracks are ignored.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true);
							// break leaves the switch at once, skipping the intent fallback.
							break;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and Play both go through playTrack, which resumes from the saved cache
			// progress.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and Stop act only when this list is in the service and position is its
				// current track, the same condition under which the menu offered them.
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// For the current track, Rewind seeks the service to 0 and clears the saved
				// progress; for any other track it clears only the saved progress. The rows are
				// then redrawn so the progress indicators update.
				if (audioService != null && playlist != null)
				{
					boolean rewound;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
					{
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					else
					{
						rewound = false;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete calls the bound cache service directly, or falls back to a DELETE intent;
				// the DELETED broadcast then shows a toast.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							break;
						}
						Intent deleteIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every recognised group counts as handled, even when its checks did nothing.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);              // MUST have this first

		// Set title and logo in Toolbar if enabled
		setToolbarTitle(R.string.Podcast25136_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);                                         // Optimization for RecyclerView

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the screen code has not been read yet.
		if (activityCode == -1)
		{
			activityCode = ActivityCodes.getCode(this, getClass().getName());
		}

		// A restored track info dialog means the playlist should not be reloaded from scratch
		boolean restoringTrackInfo;
		// Restores the track info, status and refresh state written by onSaveInstanceState; the
		// keys must match the ones used there.
		if (savedInstanceState != null)
	    {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a fetch in progress or an open dialog counts as restoring track info.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText"); 
			if (statusText != null)
			{
				setStatusText(statusText);
			}	
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
		else
		{
			restoringTrackInfo = false;
		}

		pendingAutoPlay = false;
		// If the manager is still busy from an earlier start, no new load begins, and its
		// broadcast will deliver the playlist. On a fresh start the expandable flag is computed
		// here because it was not restored.
		if(Podcast25136_PlaylistManager.isLoading(this))
		{
			// Wait for async load broadcast from the playlist manager
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25136_track_types, R.array.Podcast25136_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast25136_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25136_track_types, R.array.Podcast25136_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// Requests a saved playlist up to one day old; when track info is being restored,
				// 0 is passed instead.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || restoringTrackInfo)
				{
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays, so the
				// adapter is filled before onCreate returns.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Podcast25136/podcast_playlist_637025_459376_25136";
				// The folder, modes and item class set here mirror expandPlaylist, so both paths
				// build the same kind of list.
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast25136_track_files,
						R.array.Podcast25136_track_titles, R.array.Podcast25136_track_descriptions, R.array.Podcast25136_track_types);
				resourceExpander.expandMode = ExpandMode.MANUAL;
				resourceExpander.shuffleMode = getPlayOrder();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.itemClassName = "net.mivorio.dev459376.app637025.Podcast25136_Episode";

				playlist = resourceExpander.build();

				refreshAdapter();
			}
		}
		// While this screen is shown, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
		// dialog shown while info is fetched; other ids go to the base class. These dialogs are
		// created once, and onPrepareDialog refreshes them each time they are shown.
		Dialog dialog;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() 
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) 
						{
							showingTrackInfo = false; 
						}
					})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() 
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface) 
						{
							showingTrackInfo = false; 
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling the progress dialog cancels the fetch and removes the
							// dialog, so it is created again next time. Without a task, the dialog
							// simply closes.
							if(trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3); 
							}
						}
					}
					);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	/*
	 * For added or removed actions 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When share is enabled, its show-as-action flag and icon are set.
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is non-null only while the menu has a refresh item. A pending progress
		// request is replayed now that the item exists.
		if (needRefreshAction)
		{	
			refreshItem = menu.findItem(R.id.refresh);  // refreshItem found only here
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/*
	 * Cleanup
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the service reference; unbinding has already
		// happened in onStop.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/*
	 * Respond to items in the standard action bar menu
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.share:
			// While the service is active, the share text is its track title (unless it is the
			// no_track placeholder) followed by a space and the uri. Otherwise the page playlist's
			// current item is formatted. When both give nothing, the screen name is used.
			String formattedItemInfo = "";

			// Format current track info 
			if(audioService != null && audioService.isActive())
			{
				String trackName = audioService.getTrackTitle();
				if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
				{
					formattedItemInfo = getString(R.string.listening_to, trackName);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null)
				{
					if (formattedItemInfo.length() > 0)
					{
						formattedItemInfo += " ";  // Add some space between name and url
					}
					formattedItemInfo += audioItem.uri;
				}
			}
			else
			{
				if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					formattedItemInfo = formatNowPlaying(playlist.getCurrentItem());
				}
			}

			if(formattedItemInfo.length() == 0)
			{
				formattedItemInfo = getString(R.string.listening_to, ActivityCodes.getName(this, activityCode));
			}

			Intent shareIntent =  new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain"); 
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, formattedItemInfo );		

			startActivity(shareIntent);	
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, Podcast25136.this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshAdapter can scroll back to it
			// when PLAYLIST_EXPANDED arrives.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
		{
			// The shuffle items report unhandled and fall through to the base class.
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			// The repeat items need a playlist; without one they are left to the base class.
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			// Opens the episode screen at the current index only when this list is the service's
			// and has a current track. onPrepareOptionsMenu hides the item otherwise, and the same
			// check is made again here.
			if(playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if(isSamePlaylist && index != -1)
				{
					Intent playerIntent = new Intent(this, Podcast25136_Episode.class);
					playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	        	
					playerIntent.putExtra("TRACK_INDEX", index);
					Podcast25136_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(playerIntent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// The base class still sees every item not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	/*
	 * When pausing save the list position and playlist state
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on pause keeps the list position and playlist state even if the process is killed
		// afterwards.
		savePreferences();
		retainingInstance = false;
	}

	/*
	 * Fills the track info dialog, or starts the task that gets the track info
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For id 2, each optional section (artist, album, year, Shoutcast, description) shows its
		// heading, divider and text only when its text is non-empty; otherwise all three become
		// GONE.
		super.onPrepareDialog(id, dialog); // chain to super class implementation

		switch (id)
		{
		case 2:

			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView;

					// Update title 
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track_has_no_title string instead.
						if(trackTitle != null && trackTitle.length() > 0)
						{
							textView.setText(trackTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Update artist 
					View artistHeader;
					View artistDivider;
					artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					artistDivider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null)
						{
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.GONE);
						}
						if (artistDivider != null)
						{
							artistDivider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update album 
					View albumHeader;
					View albumDivider;
					albumHeader = trackInfoView.findViewById(R.id.album_heading);
					albumDivider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null)
						{
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.GONE);
						}
						if (albumDivider != null)
						{
							albumDivider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update year 
					View yearHeader;
					View yearDivider;
					yearHeader = trackInfoView.findViewById(R.id.year_heading);
					yearDivider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null)
						{
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.GONE);
						}
						if (yearDivider != null)
						{
							yearDivider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update shoutcast 
					View shoutcastHeader;
					View shoutcastDivider;
					shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update description 
					View descriptionHeader;
					View descriptionDivider;
					descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView;

							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the dialog has laid
								// out the description text.
								scrollView.post(
										new Runnable() 
										{
											@Override
											public final void run() 
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else
					{
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// Id 3 picks a fetch by track type. Live streams query server info unless the url
			// matches lastBadHtml; asset tracks open a descriptor from the app assets; all other
			// tracks pass the uri to FileInfoTask. Each callback ends in showTrackInfo.
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if(audioItem.trackType.isLive())
				{
					String sourceUrl = audioItem.uri;
					if(isChangedHtml(sourceUrl))
					{
						pendingTrackInfoItem = audioItem;
						ShoutcastCallback callback = new ShoutcastCallback(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;  
						// The task is stored before execute, so cancelling the progress dialog can
						// reach it.
						task.execute(sourceUrl);
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Non stream
					pendingTrackInfoItem = audioItem;
					AssetInfoCallback callback = new AssetInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String filePath = audioItem.uri;
							String folder = playlist.folder;
							// Example: folder "pod" and uri "ep1.mp3" give "pod/ep1.mp3"; with a
							// null or empty folder, the uri is used alone.
							String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + filePath : filePath;
							task.execute(getAssets().openFd(assetPath));

						} catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and an
							// error runnable is posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new AssetErrorRunnable(this, audioItem));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// Report no item 
				if(handler != null)
				{
					// With no pending item, an error runnable is posted instead of starting a
					// fetch.
					handler.post(new NoItemRunnable(this));
				}
			}
			break;
		}
	}

	/*
	 * Shows the "go to current track" action only when this playlist has a current track in the audio service
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) 
	{
		MenuItem item;
		// Visibility is recomputed each time the menu is prepared; the connection and playlist
		// broadcast handlers call supportInvalidateOptionsMenu to trigger this.
		item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(isSamePlaylist && index != -1); 
			}
			else
			{
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The track comes from pendingTrackIndex because the result carries only the request code.
		// The pending fields are cleared whatever the outcome, including a denial.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// Request codes other than 1 to 3 are passed to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * Reloads or re-expands an expandable playlist when coming back to the page
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed. An EXPANDED status from the manager leads to
		// expanding again, and SAVED to loading a file up to one day old; any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistManagerStatus status = Podcast25136_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{    
		// Everything written here is read back in onCreate under the same keys. The scroll
		// position is taken from the live view only while the dialog is showing.
		super.onSaveInstanceState(savedState);

		if (pendingTrackInfoItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView;
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	/*
	 * Binds to the audio and cache services and registers the broadcast receivers
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();

		// The play mode preference is read again on each start.
		sourceMode = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		Intent intent;
		
		// Bound once per start cycle. In the connection callback, requestFile names the cache file
		// whose LOADED broadcast this page acts on.
		if (! cacheBound && ! cacheBindRequested)
		{
			cacheBindRequested = true;
			intent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, so a repeated
		// onStart without an onStop does not register it twice.
		if (cacheReceiver == null)
		{			
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");	
			intentFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");	
			intentFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");			
			intentFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");			
			intentFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, intentFilter);
			}	
		}

		if (audioReceiver == null)
		{			
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}	
		}

		if (ringtoneReceiver == null)
		{			
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}	
		}

		if (playlistReceiver == null)
		{			
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}	
		}        
	}

	/*
	 * Saves the playlist, stops the cache sync, unbinds the services and unregisters the receivers
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		// Expandable playlists are written back on stop, unless the manager is already saving.
		if (playlistExpandable && !Podcast25136_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The sync task is cancelled before unbinding, since it calls into both services.
		if (cacheSyncTask != null)
		{ 
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
							
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter loses its cache store before the cache service is unbound. Both flag pairs
		// are cleared, so the next onStart binds again.
		PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
		if (playlistAdapter != null)
		{
			playlistAdapter.setCacheStore(null);
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}      

		// Views are dropped so they are looked up again after a restart, and refresh progress is
		// hidden with its pending flag cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	
	/* 
	 * Stores the toolbar swatch color when one is available
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 marks "no swatch color", in which case the previous color is kept.
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;			
		}						
	}	

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Sets the main view content in the onCreate phase 
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Connection to the audio service
	private ServiceConnection audioConnection = new ServiceConnection()
	{  
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder exposes the service through serviceReference. If the service holds a
			// non-empty playlist that isSame as the page's, the page adopts the service's object
			// so both share one instance. If the service has no list or an empty one, it gets the
			// page playlist. A different non-empty service list is left alone.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null)
			{
				// Update audio service with page playlist or vice versa
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.isSame(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// Audio service has no stored playlist so set it from the current activity
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}

				// Cache sync starts here as well as in the cache connection, so whichever service
				// connects second reconciles with both.
				startCacheSync();

				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// The options menu is rebuilt so that goto_current_track reflects the bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			audioBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{  
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// requestFile selects this page's cache file. The adapter then receives the store, and
			// a sync reconciles the track statuses.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.requestFile("Podcast25136_cache.dat");  

			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()))
			{
				audioService.setAutoStart(true);
			}

			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setCacheStore(audioCacheService);
			}

			startCacheSync();
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// On disconnect the flag, the snapshot and the adapter's cache store are cleared;
			// audioCacheService keeps its reference.
			cacheSnapshot = null;

			PlaylistAdapter  adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setCacheStore(null);
			}
		}
	};

	/*
	 * Receives ringtone service broadcasts; nothing is done with them
	 */
	public class SetRingtoneReceiver
			extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// An ERROR broadcast, or any other action, is ignored as well.
			}
		}
	}

	/*
	 * Receives playlist manager broadcasts: loaded or expanded playlists replace the page playlist
	 */
	public class PlaylistManagerReceiver
			extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// autoplay is decided before the page playlist is replaced. It is true when the
			// service is bound and holds either no list or one that isSame as the old page list.
			// The manager's playlist then becomes the page list with the repeat and shuffle modes
			// applied, and it is synced to the service, shown and saved.
			if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service only if it has none or already plays this one
				boolean autoplay = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
				{
					autoplay = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playOrder = getPlayOrder();

				// The loaded list arrives through the manager's static slot, not through the
				// intent; a null slot leaves the page unchanged.
				Playlist newPlaylist = Podcast25136_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					synchronizePlaylists(playlist);

					refreshAdapter();

					savePlaylist();

					if(autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

				}
			}
			else if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved file that was not loaded makes the page rebuild the playlist from the
				// resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that the list is not saved from here, because
				// expandPlaylist sets SAVE_AFTER_EXPANDING. The refresh progress is hidden at the
				// end.
				boolean autoplay = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
				{
					autoplay = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playOrder = getPlayOrder();

				Playlist newPlaylist = Podcast25136_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					synchronizePlaylists(playlist);

					refreshAdapter();

					if(autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if (!"net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The condition reduces to the ERROR action. The STATUS extra is parsed as a
				// PlaylistManagerStatus name, and only ERROR_EXPANDING has any effect.
				String statusString = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}   	  	      

	/*
	 * Receives audio cache broadcasts to refresh the list, autoplay downloaded tracks and report deletions and errors
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			// A status change redraws every row, since the broadcast is not mapped to a single row
			// here.
			if("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Play the specified track if autoplay was requested
				String downloadFromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");

				// Autoplay after a download needs the uri to be in this playlist and the AUTOPLAY
				// extra that Download & play sets. The play intent names the AudioService class
				// directly, so it is sent even while unbound, and startAudioService then binds if
				// needed.
				if(downloadFromUri != null && downloadFromUri.length() > 0)
				{
					int trackIndex;
					if(playlist != null)
					{
						trackIndex = playlist.indexOf(downloadFromUri);
					}
					else
					{
						trackIndex = -1;
					}

					if(trackIndex != -1 && intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false))
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoStart(true);
						}
						Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, Podcast25136.this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						startAudioService();
					}
				}

			}
			else if("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				// The deletion toast appears only for uris found in this page's playlist.
				if(fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
				{
					Toast.makeText(Podcast25136.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
				// Only the load of this page's cache file, requested in cacheConnection, triggers
				// a resync and a redraw.
				if (fileName != null && fileName.equals("Podcast25136_cache.dat")) 
				{
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if(!"net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)
					&& "net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action))
			{
				// The condition reduces to the ERROR action, and a non-empty message is toasted.
				String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast25136.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/*
	 * Receives audio service broadcasts while this playlist is the one in the service
	 */
	public class AudioServiceReceiver
			extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this page's list, so progress
			// from another list never moves this page's seek bar.
			if(isPlaylistPlaying())
			{
				if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action))
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged(); 
					}

				}
				else if("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0.
						int position = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
				}
				else if("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{

				}
				else if(!"net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)
						&& "net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the status line text.
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

}
