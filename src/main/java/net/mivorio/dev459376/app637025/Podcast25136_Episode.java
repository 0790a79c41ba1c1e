/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds the playback service and the audio cache service and
 * registers three broadcast receivers, and onStop saves the cache, unbinds and unregisters, so
 * service updates reach the screen only while it is started. The shown episode is trackIndex in
 * playlist; showTrack fills the text views and re-syncs status, seek bar and menus. Each broadcast
 * is checked against the shown file or track before it touches the UI. User actions go out as
 * direct service calls when a service is bound, or as intents that start the service otherwise.
 */
package net.mivorio.dev459376.app637025;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast25136_Episode extends MivorioActivity
{
	/**
	 * Static, so the same value holds for every instance. When false, the download entries stay
	 * out of both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Filled once in onCreate from ActivityCodes; -1 means it has not been looked up yet.
	 */
	int activityCode = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the shown episode, or -1 while nothing is shown. showTrack sets it
	 * only for an index that has an item, and onSaveInstanceState keeps it across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When true, the share entry is pinned to the action bar; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean showShareItem = true;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * The binding flag is set just before bindService and the bound flag in onServiceConnected.
	 * onStart checks both so a second start during a pending bind does not bind again, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private boolean audioCacheBinding;
	private boolean audioCacheBound;
	/**
	 * Default mode for the play button and the Play menu item. onStart overwrites it with the
	 * user's preference, while the Stream item always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created with the activity on the main thread, so posted runnables such as the delayed status
	 * revert run on the UI thread.
	 */
	private final Handler handler = new Handler ();
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper ();
	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF keeps the RGB and lowers alpha to
	 * 0xDF, 223 of 255. applyToolbarColor replaces this once a theme color or swatch is known.
	 */
	private int tintColor = Color.WHITE & 0xDFFFFFFF;
	private int toolbarColor;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Toggled on each blink tick; its value decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkOn;

	/**
	 * Looks the seek bar up lazily because onStop clears the field. Callers then read the field
	 * directly once this returns non-null.
	 */
	private SeekBar getSeekBar ()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById (R.id.seekbar);

		return seekBar;
	}

	/**
	 * Each run flips the current-time text between visible and invisible to mark paused playback.
	 * BlinkTimer decides when runs happen, and stopBlink leaves the text visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer (new Runnable()
	{
		@Override
		public void run ()
		{
			if (timeCurrentText != null)
			{
				if (blinkOn)
					timeCurrentText.setVisibility (View.VISIBLE);
				else
					timeCurrentText.setVisibility (View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Prefers the cache service's status for the file and uses the fallback when the service
	 * reports NONE or is not bound. For example, a cached DOWNLOADED status is returned even while
	 * playing, but NONE with fallback PLAYING returns PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus (String file, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus cacheStatus = (audioCacheService != null) ?
				audioCacheService.getStatus (file) :
				CacheItem.CacheStatus.NONE;

		return (cacheStatus == CacheItem.CacheStatus.NONE) ? fallback : cacheStatus;
	}

	@Override protected boolean isDetailActivity () { return true; }

	@Override protected String getActivityTypeForAnalytics () { return "Podcast Episode"; }

	@Override protected void setContentView ()
	{
		setContentView (R.layout.audio_episode_main);
	}

	@Override protected boolean isToolbarEnabled () { return true; }

	@Override protected boolean getHandleCustomWindowColor () { return false; }

	/**
	 * A white swatch is treated as no color: the backgrounds are left alone, and applyToolbarColor
	 * then falls back to the theme tint if the body text color is also white. Any other swatch
	 * colors the music controls and the episode header so they match the toolbar.
	 */
	@Override protected void onToolbarSwatchReady (int rgb, int bodyTextRgb)
	{
		if (rgb != Color.WHITE)
		{
			toolbarColor = rgb;

			LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor (toolbarColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById (R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor (toolbarColor);
		}

		applyToolbarColor (bodyTextRgb);
	}

	/// <summary>
	/// Called when the activity is first created.
	/// </summary>
	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setToolbarTitle (R.string.Podcast25136_activity_title);

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById (R.id.play);
		}

		// Long-pressing play, pause or the whole button area opens the playback context menu built
		// in onCreateContextMenu. setPlayPauseVisibility later swaps the buttons area's click
		// target.
		if (playButton != null)
		{
			playButton.setOnClickListener (playClickListener);
			registerForContextMenu (playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (pauseClickListener);
			registerForContextMenu (pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById (R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu (buttonsView);
		}

		// Look up this podcast's activity code.
		if (this.activityCode == -1)
			this.activityCode = ActivityCodes.getCode (this, "net.mivorio.dev459376.app637025.Podcast25136");

		// Restores the shown index after recreation. When no playlist is set yet, onStart shows
		// the track using this trackIndex.
		if (savedInstanceState != null)
		{
			int index = savedInstanceState.getInt ("Track");
			trackIndex = index;

			if (this.playlist != null && index != -1)
			{
				showTrack (index);
			}
		}

		// First-launch path: the index comes from the TRACK_INDEX extra and the playlist from the
		// manager. showTrack changes nothing when the playlist has no item at that index.
		if (this.playlist != null && this.trackIndex == -1)
		{
			Intent launchIntent = getIntent ();
			if (launchIntent != null)
			{
				int index = launchIntent.getIntExtra ("TRACK_INDEX", -1);

				this.playlist = Podcast25136_PlaylistManager.getCurrentPlaylist ();
				showTrack (index);
			}
		}

		AdLoader.loadAds (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// Apply the theme's default tint.
		applyToolbarColor (Color.WHITE);
	}

	/**
	 * White means use the theme default: the toolbar_theme attribute is resolved, and the contrast
	 * color of that theme's color becomes the tint. If the attribute is missing (id 0), the
	 * previous tint stays. Any other color becomes the tint directly. The tint is applied to the
	 * play and pause icons with SRC_IN, which recolors only their opaque pixels, and to every
	 * header text view.
	 */
	private void applyToolbarColor (int rgb)
	{
		if (rgb == Color.WHITE)
		{
			int themeId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				rgb = ThemeUtils.getThemeColor (this, themeId);
				rgb = ThemeUtils.getContrastColor (rgb);
				this.tintColor = rgb;
			}
		}
		else
			this.tintColor = rgb;

		ImageView view = (ImageView) findViewById (R.id.play);
		if (view != null)
			view.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById (R.id.pause);
		if (view != null)
			view.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById (R.id.time_current);
		if (tv != null)
			tv.setTextColor (tintColor);

		tv = (TextView) findViewById (R.id.status_text);
		if (tv != null)
			tv.setTextColor (tintColor);

		tv = (TextView) findViewById (R.id.time_total);
		if (tv != null)
			tv.setTextColor (tintColor);

		tv = (TextView) findViewById (R.id.track_text);
		if (tv != null)
			tv.setTextColor (tintColor);

		tv = (TextView) findViewById (R.id.date_text);
		if (tv != null)
			tv.setTextColor (tintColor);
	}

	/**
	 * Called before the activity is about to be shown.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		// The playlist is shared through Podcast25136_PlaylistManager. A playlist already set by
		// onNewIntent or by the audio service connection is kept.
		if (this.playlist == null)
		{
			this.playlist = Podcast25136_PlaylistManager.getCurrentPlaylist ();
		}

		// After a restart this re-shows the remembered index, or else the launch intent's index.
		// Either way it refreshes the texts, the cache status and the saved progress.
		if (this.playlist != null)
		{
			if (this.trackIndex != -1)
			{
				showTrack (trackIndex);
			}
			else
			{
				Intent launchIntent = getIntent ();
				if (launchIntent != null)
				{
					int index = launchIntent.getIntExtra ("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack (index);
					}
				}
			}
		}

		// The preference is read on every start, so changes made in PodcastPreferences apply on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode (this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The START action and player type 2 travel with the bind intent. BIND_AUTO_CREATE
			// creates the service if needed, and audioConnection finishes the setup once
			// connected.
			Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.START", null, getApplicationContext (), AudioService.class);
			serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
			bindService (serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;

			// audioCacheConnection requests the cache file and refreshes the shown status once the
			// service is connected.
			Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);
			bindService (serviceIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}

		//Register receiver
		if (audioReceiver == null)
		{
			// The receiver field is null until registered. onStop sets it back to null after
			// unregistering, so each start/stop cycle registers exactly one AudioServiceReceiver
			// for state, position, track and error events.
			IntentFilter filter = new IntentFilter ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");

			filter.addAction ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
			filter.addAction ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
			filter.addAction ("net.mivorio.dev459376.app637025.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			// Make sure there is only ever one receiver connected.
			audioReceiver = new AudioServiceReceiver ();

			if (audioReceiver != null)
				registerReceiver (audioReceiver, filter);
		}

		//Register receiver
		if (downloaderReceiver == null)
		{
			// Download progress, cancel and error broadcasts from the file downloader are handled
			// by FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS");
			filter.addAction ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED");
			filter.addAction ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver ();

			if (downloaderReceiver != null)
				registerReceiver (downloaderReceiver, filter);
		}

		//Register receiver
		if (audioCacheReceiver == null)
		{
			// Cache service broadcasts for load, downloading, downloaded, already cached, delete,
			// cancel, error and status-change events are handled by AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");

			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
			filter.addAction ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			// Make sure there is only ever one receiver connected.
			audioCacheReceiver = new AudioCacheServiceReceiver ();

			if (audioCacheReceiver != null)
				registerReceiver (audioCacheReceiver, filter);
		}

		// Brings the seek bar and buttons up to date. If the audio service is not bound yet this
		// changes nothing, and onServiceConnected calls it again.
		syncPlayerState ();
	}

	/**
	 * Save the current track index.
	 */
	@Override public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);

		// -1 is stored when no track is shown, and onCreate restores it into trackIndex.
		outState.putInt ("Track", trackIndex);
	}

	/**
	 * Called when the activity has become visible.
	 */
	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is paused.
	 */
	@Override protected void onPause()
	{
		super.onPause();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	/**
	 * When the activity has become invisible.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		// The cache state is written to Podcast25136_cache.dat on every stop. When bound, the
		// service is called directly; otherwise the cache service is started with a SAVE_CACHE
		// intent naming the file.
		if (audioCacheService != null)
		{
			// Save the cache data structures.
			audioCacheService.saveCache ("Podcast25136_cache.dat");
		}
		else
		{
			// Save the cache data structures.
			Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.SAVE_CACHE", null, getApplicationContext (), AudioCacheService.class);
			serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.FILENAME", "Podcast25136_cache.dat");
			startService (serviceIntent);
		}

		// Unbinding also covers a bind that is still pending. The service references are dropped
		// so later callbacks skip service calls through their null checks.
		if (serviceBound || serviceBinding)
		{
			unbindService (audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding)
		{
			unbindService (audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Receivers are unregistered so no broadcasts reach a stopped screen. Nulling them lets
		// the next onStart register new ones.
		if (audioReceiver != null)
		{
			unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			unregisterReceiver (audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These cached view references are cleared, and setStatusText, getSeekBar and
		// syncPlayerState look them up again on demand.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Before the activity is destroyed.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override public void onBackPressed ()
	{
		finish ();

		//And finally, call base class
		super.onBackPressed ();
	}

	@Override protected boolean isParentReachable ()
	{
		return Podcast25136_Episode.activityHelper.isReachable (this, "material");
	}

	@Override public String[] getParentClassNamesArray ()
	{
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * When we get a new Intent for this activity.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		// Runs when the existing activity is relaunched. The new intent replaces the stored one,
		// so later getIntent calls, as in onStart, read this TRACK_INDEX. A null manager playlist
		// keeps the current one.
		if (intent != null)
		{
			setIntent (intent);

			Playlist p = Podcast25136_PlaylistManager.getCurrentPlaylist ();
			if (p != null)
			{
				this.playlist = p;
			}

			int index = intent.getIntExtra ("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack (index);
			}
		}
	}

	//--- Context Menu ----------------

	@Override public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);

		// The items depend on cache and playback state. Only the header is set until the cache
		// service is bound and a playlist exists. Ids 11 to 19 are the ones handled in
		// onContextItemSelected.
		if (menu != null)
		{
			menu.setHeaderTitle (R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem (trackIndex);

				// For a remote episode that is not yet cached, this offers download, cancel and
				// stream. Pause and stop are added when the service is on this track.
				if (item != null && item.isRemote () && !audioCacheService.isCached (getCurrentFile ()))
				{
					if (downloadEnabled && canDownload (getCurrentFile ()))
					{
						addMenuItem (menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem (menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueued (getCurrentFile ()))
						addMenuItem (menu, 13, R.string.audio_context_menu_cancel_download);

					// For example, a status of NONE or QUEUED allows streaming, while any active
					// or finished state hides it.
					boolean stream = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheStatus eStatus = audioCacheService.getStatus (getCurrentFile ());
						stream = (
							eStatus != CacheItem.CacheStatus.STREAMING &&
							eStatus != CacheItem.CacheStatus.DOWNLOADING &&
							eStatus != CacheItem.CacheStatus.DOWNLOADED &&
							eStatus != CacheItem.CacheStatus.PLAYING &&
							eStatus != CacheItem.CacheStatus.PAUSED);
					}

					if (stream)
					{
						addMenuItem (menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying () && audioService.isPlaying ())
						addMenuItem (menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackPlaying () && (audioService.isPlaying () || audioService.isPaused ()))
						addMenuItem (menu, 17, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// For a local or cached episode with the service bound, Play appears unless
					// this track is already playing, followed by Pause and Stop as the player
					// state allows.
					if (!isCurrentTrackPlaying () || !audioService.isPlaying ())
						addMenuItem (menu, 15, R.string.audio_context_menu_play);

					if (isCurrentTrackPlaying () && audioService.isPlaying ())
						addMenuItem (menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackPlaying () && (audioService.isPlaying () || audioService.isPaused ()))
						addMenuItem (menu, 17, R.string.audio_context_menu_stop);
				}
				else
				{
					if (!isCurrentTrackPlaying () || !audioService.isPlaying ())
						addMenuItem (menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered only once the seek bar has moved past 0.
				if (seekBar != null && seekBar.getProgress () > 0)
					addMenuItem (menu, 18, R.string.audio_context_menu_rewind);

				if (audioCacheService.isCached (getCurrentFile ()))
					addMenuItem (menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already present, so a repeated build never lists an item twice.
	 */
	private static void addMenuItem (ContextMenu menu, int id, int menuStringRes)
	{
		if (menu.findItem (id) == null)
		{
			menu.add (0, id, 0, menuStringRes);
		}
	}

	@Override public boolean onContextItemSelected (MenuItem item)
	{
		// The download cases use the bound cache service when possible. Otherwise they start the
		// service with a DOWNLOAD intent carrying the file and an AUTOPLAY flag, and the third
		// download argument matches that flag.
		switch (item.getItemId ())
		{
			case 11:
			{
				if (audioCacheService != null)
					audioCacheService.download (getCurrentFile (), false, true);
				else
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);

					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile ());
					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);

					startService (serviceIntent);
				}

				return true;
			}

			case 12:
			{
				if (audioCacheService != null)
					audioCacheService.download (getCurrentFile (), false, false);
				else
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);

					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile ());
					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);

					startService (serviceIntent);
				}

				return true;
			}

			// Cancel needs the bound service; with none bound, the item is consumed without
			// effect.
			case 13:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload (getCurrentFile ());

				return true;
			}

			case 14:
			{
				startPlayback (PlayMode.STREAM);
				return true;
			}

			case 15:
			{
				startPlayback (playMode);
				return true;
			}

			case 16:
			{
				// Pause is sent only when the service holds this playlist at the shown track.
				if (isCurrentTrackPlaying ())
					pausePlayback ();

				return true;
			}

			case 17:
			{
				// Stop goes to the service as a STOP intent whenever the service holds this
				// playlist, whichever track it is on.
				if (isCurrentPlaying ())
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.STOP", null, getApplicationContext (), AudioService.class);
					startService (serviceIntent);
				}

				return true;
			}

			// Rewind seeks the player to 0 and clears the stored progress of the playlist's
			// current item. The seek bar is reset only when that item is also the shown track, so
			// another episode's view keeps its own position.
			case 18:
			{
				if (isCurrentPlaying ())
				{
					audioService.seekTo (0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem ();

						if (currentItem != null)
							audioCacheService.setProgress (currentItem.uri, 0);
					}

					if (getSeekBar () != null && isCurrentTrackPlaying ())
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}

				return true;
			}

			// Delete removes the cached copy; the DELETED broadcast then updates the status text
			// and the menus.
			case 19:
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile (getCurrentFile ());
				else
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);

					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile ());

					startService (serviceIntent);
				}

				return true;
			}
		}

		return super.onContextItemSelected (item);
	}

	//--- Menu ------------------------------------------------------------------------------

	/// Handle menu creation.
	@Override public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.podcast_episode_options_menu, menu);

		// These references are kept for onPrepareOptionsMenu, updateMenuItems and updateGotoItem,
		// which toggle visibility without inflating the menu again.
		gotoCurrentTrackItem = menu.findItem (R.id.goto_current_track);
		downloadItem         = menu.findItem (R.id.download);
		cancelDownloadItem   = menu.findItem (R.id.cancel_download);
		deleteItem           = menu.findItem (R.id.delete);

		if (showShareItem)
		{
			// Show the share item in the action bar.
			MenuItem item = menu.findItem (R.id.share);

			if (item != null)
			{
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem (R.id.share);

		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. The goto item shows only when the
	 * service holds this playlist, that playlist has a current track, and that track is not the
	 * shown one. The download entries need downloads enabled, a bound cache and a remote, uncached
	 * episode; delete needs a cached file.
	 */
	@Override public boolean onPrepareOptionsMenu (Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.isSame (audioService.getPlaylist ());
				int currentIndex = playlist.getCurrentIndex ();
				gotoCurrentTrackItem.setVisible (isServicePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible (false);
			}
		}

		boolean downloadable = false;

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile ();
			AudioItem item = playlist.getItem (trackIndex);

			downloadable =
				item != null &&
				item.isRemote () &&
				!audioCacheService.isCached (file);

			if (downloadItem != null)
				downloadItem.setVisible (downloadable && canDownload (file));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible (downloadable &&  isQueued (file));

			if (deleteItem != null)
				deleteItem.setVisible (audioCacheService.isCached (getCurrentFile ()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible (false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible (false);

			if (deleteItem != null)
				deleteItem.setVisible (false);
		}

		return super.onPrepareOptionsMenu (menu);
	}

	/// Handle menu item clicks.
	@Override public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The share text is the title, then a parenthesized, comma-separated list of
				// whichever of artist, album and short date are present, then the episode uri, all
				// wrapped in the listening_to string. For example, title Ep 5 with artist Host and
				// album Show gives Ep 5 (Host, Show) followed by the uri.
				String shareText = "";

				if (playlist != null)
				{
					AudioItem episode = playlist.getItem (trackIndex);

					if (episode != null)
					{
						String title = episode.title;
						String artist = episode.artist;
						String album = episode.album;
						String date = episode.pubDate;
						boolean hasArtist = (artist != null && artist.length () > 0);
						boolean hasAlbum = (album != null && album.length () > 0);
						boolean hasDate = (date != null && date.length () > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";

							if (hasArtist)
							{
								title += artist;

								if (hasAlbum)
									title += ", " + album;

								if (hasDate)
								{
									// A date DateParser cannot read adds nothing. A valid date is
									// formatted as an abbreviated date without a time.
									Date pubDate = DateParser.parse (date);
									if (pubDate != null)
										title += ", " + DateUtils.formatDateTime (this, pubDate.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								title += album;

								if (hasDate)
								{
									Date pubDate = DateParser.parse (date);
									if (pubDate != null)
										title += ", " + DateUtils.formatDateTime (this, pubDate.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date pubDate = DateParser.parse (date);
								if (pubDate != null)
									title += DateUtils.formatDateTime (this, pubDate.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							title += ")";
						}

						title += " ";
						shareText = title + episode.uri;
					}
				}
				else
				{
					// Without a playlist, the activity title is shared instead.
					shareText = getTitle ().toString ();
				}

				Intent sharingIntent = new Intent (Intent.ACTION_SEND);
				sharingIntent.setType ("text/plain");

				shareText = getString (R.string.listening_to, shareText);
				sharingIntent.putExtra (Intent.EXTRA_TEXT, shareText);

				startActivity (sharingIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (isCurrentPlaying ())
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.STOP", null, getApplicationContext (), AudioService.class);
					startService (serviceIntent);
				}

				handled = true;
				break;
			}

			case R.id.download:
			{
				if (audioCacheService != null)
					audioCacheService.download (getCurrentFile (), false, false);
				else
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);

					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile ());
					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);

					startService (serviceIntent);
				}

				handled = true;
				break;
			}

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload (getCurrentFile ());

				handled = true;
				break;
			}

			// Jumps the view to the playlist's current track, or shows a toast when there is no
			// playlist or no current track.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int curTrack = playlist.getCurrentIndex ();

					if (curTrack != -1)
						showTrack (curTrack);
					else
						Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
				}
				else
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();

				handled = true;
				break;
			}

			case R.id.rewind:
			{
				if (isCurrentPlaying ())
				{
					audioService.seekTo (0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem ();

						if (currentItem != null)
							audioCacheService.setProgress (currentItem.uri, 0);
					}

					if (getSeekBar () != null && isCurrentTrackPlaying ())
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}

				handled = true;
				break;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile (getCurrentFile ());
				else
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);

					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFile ());

					startService (serviceIntent);
				}

				handled = true;
				break;
			}

			case R.id.preferences:
			{
				startActivity (new Intent (this, PodcastPreferences.class));
				handled = true;
				break;
			}

			default:
			{
				handled = super.onOptionsItemSelected (item);
			}
		}

		return handled;
	}

	/// <summary>
	/// Start playing the podcast.
	/// </summary>
	private final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Uses playMode, the default taken from preferences in onStart.
		 */
		public void onClick (View v)
		{
			startPlayback (playMode);
		}
	}

	/**
	 * Single listener instances let setPlayPauseVisibility swap the buttons area's click target
	 * between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener ();
	private PauseClickListener pauseClickListener = new PauseClickListener ();
	private View buttonsView;

	/// <summary>
	/// Pause playing the podcast.
	/// </summary>
	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick (View v)
		{
			pausePlayback ();
		}
	}

	/**
	 * Handles the file downloader's broadcasts. Every branch ignores events whose FROM_URI is
	 * empty or differs from the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()))
				{
					long progress = intent.getLongExtra ("net.mivorio.dev459376.app637025.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra ("net.mivorio.dev459376.app637025.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows x of y and the progress bar is scaled
					// through TimeFormatter.toProgressUnits; the bar hides once progress reaches
					// the total in those units. A total of 0 means the size is unknown, so only
					// the byte count is shown.
					if (total > 0)
					{
						String status = context.getString (R.string.downloading_x_of_y_bytesize);
						status = TimeFormatter.formatProgress (context, progress, total, status);
						setStatusText (status);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById (R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax (TimeFormatter.toProgressUnits (total));
							downloadProgress.setProgress (TimeFormatter.toProgressUnits (progress));
							downloadProgress.setVisibility ((TimeFormatter.toProgressUnits (progress) < TimeFormatter.toProgressUnits (total)) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String status = context.getString (R.string.downloading_x_bytesize);
						status = TimeFormatter.formatByteSize (context, progress, status);
						setStatusText (status);
					}

					// Menu visibility may change as the file moves through download states.
					updateMenuItems ();
				}
			}
			else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()))
				{
					updateStatusText (CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
			else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR".equals (action))
			{
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()))
				{
					String message = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");

					if (message != null && message.length () > 0)
						setStatusText (context.getString (R.string.error_message, message));
					else
						updateStatusText (CacheItem.CacheStatus.ERROR);

					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
		}
	}

	/**
	 * Looks the bar up lazily, since download events can arrive before any progress broadcast has
	 * found it.
	 */
	private void hideDownloadProgress ()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById (R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility (View.GONE);
	}

	/**
	 * Starting the service as well as binding keeps it running after onStop unbinds. If it is
	 * already bound, onServiceConnected will not run again, so the UI is synced here instead.
	 */
	private void startPlaybackService (Intent serviceIntent)
	{
		startService (serviceIntent);

		if (!serviceBound)
		{
			serviceBinding = true;

			bindService (serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			syncPlayerState ();
		}
	}

	/**
	 * Handles cache service broadcasts. The file-specific branches compare against the shown file
	 * and skip empty names.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			// LOADED names the cache file requested by audioCacheConnection; only this podcast's
			// file triggers a menu refresh.
			if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals (action))
			{
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FILENAME");

				if (fileName != null && fileName.equals ("Podcast25136_cache.dat"))
					updateMenuItems ();
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING".equals (action))
			{
				String file = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (file != null && file.length () > 0 && file.equals (getCurrentFile ()))
				{
					updateMenuItems ();
				}
			}
			else if (
				"net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals (action) ||
				"net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action))
			{
				String file = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (file != null && file.length () > 0 && file.equals (getCurrentFile ()))
				{
					hideDownloadProgress ();
					updateMenuItems ();

					// AUTOPLAY true, as set by download-and-play, sends a PLAY request for the
					// shown track. Otherwise the file is marked DOWNLOADED. Both paths store the
					// player's current position when the player is on the shown track.
					if (intent.getBooleanExtra ("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false))
					{
						// Download and play.

						Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext (), AudioService.class);

						updateStatusText (CacheItem.CacheStatus.PLAYING);

						if (file != null && audioCacheService != null && playlist != null)
						{
							// -1 stands for "player not on this track"; then only the status is written.
							int pos = isCurrentTrackPlaying () ? audioService.getPosition () : -1;
							if (pos != -1)
								audioCacheService.setProgressAndStatus (file, pos, CacheItem.CacheStatus.PLAYING);
							else
								audioCacheService.setStatus (file, CacheItem.CacheStatus.PLAYING);
						}

						serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);

						startPlaybackService (serviceIntent);
					}
					else
					{
						// Download only.

						updateStatusText (CacheItem.CacheStatus.DOWNLOADED);

						if (file != null && audioCacheService != null && playlist != null)
						{
							int pos = isCurrentTrackPlaying () ? audioService.getPosition () : -1;
							if (pos != -1)
								audioCacheService.setProgressAndStatus (file, pos, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus (file, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals (action))
			{
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()))
				{
					setStatusText (context.getString (R.string.status_deleted));

					// Revert back to either Paused, Playing or the cache status after 4.5 seconds.
					if (handler != null)
					{
						// The runnable reads the service fields when it runs. If the screen was
						// stopped in the meantime, both are null and it only refreshes the menus,
						// which then hides the cache items.
						handler.postDelayed (new Runnable ()
						{
							@Override public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying ())
										updateStatusText (CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused ())
										updateStatusText (CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null)
										updateStatusText (audioCacheService.getStatus (getCurrentFile ()));
								}
								else if (audioCacheService != null)
									updateStatusText (audioCacheService.getStatus (getCurrentFile ()));

								updateMenuItems ();
							}
						}, 4500);
					}

					Toast.makeText (Podcast25136_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show ();
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals (action))
			{
				String file = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (file != null && file.length () > 0 && file.equals (getCurrentFile ()))
				{
					updateStatusText (CacheItem.CacheStatus.CANCELLED);
					updateMenuItems ();
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals (action))
			{
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FROM_URI");

				if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()))
				{
					String message = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");

					if (message != null && message.length () > 0)
						setStatusText (context.getString (R.string.error_message, message));
					else
						updateStatusText (CacheItem.CacheStatus.ERROR);

					updateMenuItems ();
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals (action))
			{
				// STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI. STATUS
				// must name a CacheStatus constant, because valueOf throws otherwise.
				String fileName = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FILE");

				if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()))
				{
					String status = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.STATUS");

					if (status != null)
					{
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf (status);
						updateStatusText (cacheStatus);
						updateMenuItems ();
					}
				}
			}
		}
	}

	/**
	 * Playback service connection: the binder exposes the service through serviceReference. If
	 * that reference is cleared, serviceBound stays false and no setup runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection ()
	{
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get ();

			if (audioService != null)
			{
				serviceBound = true;

				// We've just (re-)started this activity, audioService may actually be involved with a different playlist.
				// If so, adjust our playlist view.
				syncPlayerState ();

				// Taking the service's instance when isSame holds keeps one shared object for the
				// current index and state. A busy service with another playlist is left alone, and
				// an idle or empty one receives ours under player type 2.
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist ();
					if (servicePlaylist != null && servicePlaylist.size () != 0)
					{
						boolean isSame = playlist.isSame (servicePlaylist);
						if (isSame)
						{
							// The same playlist.
							playlist = servicePlaylist;
						}
						else
						{
							// Different playlists.
							if (servicePlaylist.state == AudioService.PlaybackState.Preparing || servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused)
							{
								// The service is busy with another playlist; leave it.
							}
							else
							{
								// Hand our playlist to the service as the podcast player's.
								audioService.setPlaylist (playlist);
								audioService.playerType = 2;
							}
						}
					}
					else
					{
						// Hand our playlist to the service as the podcast player's.
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the menu so the goto item reflects the new service state. A paused
					// service on the shown track restarts the blink that marks pause.
					supportInvalidateOptionsMenu ();
					if (audioService != null && playlist.getCurrentIndex () == trackIndex)
					{
						if (audioService.playbackState == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem ();

							if (currentItem != null && currentItem.matches (audioService.getCurrentItem ()))
								startBlink ();
						}
					}
				}
				else
				{
					// Adopt the service's playlist if it belongs to this podcast.
					Playlist servicePlaylist = audioService.getPlaylist ();
					// With no playlist of our own, we adopt the service's when it has items, was
					// set under player type 2, and belongs to this class. It belongs either by a
					// matching itemClassName or by the class name containing the playlist id.
					if (servicePlaylist != null)
					{
						if (servicePlaylist.size () > 0)
						{
							if (audioService.playerType == 2)
							{
								String className = Podcast25136_Episode.this.getClass ().getName ();
								if (className.equals (servicePlaylist.itemClassName) || (className.contains (servicePlaylist.id)))
								{
									playlist = servicePlaylist;
									showTrack (playlist.getCurrentIndex ());
								}
							}
						}
					}
				}
			}
		}

		// Clearing the reference makes the null checks elsewhere skip service calls until the
		// service connects again.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection ()
	{
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get ();
			audioCacheBound = true;

			if (audioCacheService != null)
			{
				// Asks the service for the named cache file; the LOADED broadcast for it refreshes
				// the menus.
				audioCacheService.requestFile ("Podcast25136_cache.dat");

				if (playlist != null)
				{
					AudioItem shownItem = playlist.getItem (trackIndex);
					if (shownItem != null)
					{
						updateCacheStatus (shownItem.uri);

						if (audioService != null)
						{
							// Saved progress is restored only when the player is not on the shown
							// track; otherwise syncPlayerState keeps the seek bar on the live
							// position.
							boolean playing = playlist.isSame (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex);
							if (!playing)
								restoreCachedProgress (shownItem.uri);
						}
						else
						{
							restoreCachedProgress (shownItem.uri);
						}
					}

					updateMenuItems ();
				}
			}
		}

		public void onServiceDisconnected (ComponentName name)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			// An event counts for this screen only if it comes from player type 2, the playlist's
			// current track is the shown one, and that track matches the event item. Any other
			// state event resets the seek bar, shows Play and stops blinking.
			if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals (action))
			{
				String stateStr = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.STATE");
				int type = intent.getIntExtra ("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 0);
				AudioItem eventItem = intent.getParcelableExtra ("net.mivorio.dev459376.app637025.extra.CURRENT_ITEM");
				boolean isShownTrack = (type == 2) &&
					playlist != null && eventItem != null &&
					playlist.getCurrentIndex () == trackIndex &&
					eventItem.matches (playlist.getCurrentItem ());

				if (isShownTrack)
				{
					// STATE must name a PlaybackState constant, because valueOf throws otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateStr);
					setPlayPauseVisibility (state == AudioService.PlaybackState.Playing);

					// Playing resyncs the position and restarts the updater, stops blinking, and
					// prefers a cache status such as DOWNLOADED over plain PLAYING.
					if (state == AudioService.PlaybackState.Playing)
					{
						syncPlayerState ();
						stopBlink ();
						updateStatusText (resolveCacheStatus (getCurrentFile (), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink ();
						updateStatusText (CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar ();
						stopBlink ();
						updateStatusText (resolveCacheStatus (getCurrentFile (), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink ();

						// Buffering is shown only for a remote episode that the cache does not
						// hold.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem (trackIndex);
							if (item != null && item.isRemote ())
							{
								boolean downloaded = audioCacheService != null && audioCacheService.isCached (item.uri);
								if (!downloaded)
									setStatusText (getString (R.string.buffering));
							}
						}
					}

					// Goto visibility is rechecked on Playing, when the service's current track
					// may have moved.
					if (AudioService.PlaybackState.valueOf (stateStr) == AudioService.PlaybackState.Playing)
						updateGotoItem ();
				}
				else
				{
					resetSeekBar ();
					setPlayPauseVisibility (false);
					stopBlink ();
				}
			}
			else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals (action))
			{
				// Position updates apply only to the shown file and are also stored, so
				// restoreCachedProgress can later show the last reported position.
				String file = intent.getStringExtra ("net.mivorio.dev459376.app637025.extra.FILE");

				if (isCurrentFile (file))
				{
					int progress = intent.getIntExtra ("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);

					if (getSeekBar () != null)
					{
						seekBar.setProgress (progress);
						setCurrentTime (TimeFormatter.format (progress));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress (file, progress);
				}
			}
			else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
			}
			else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals (action))
			{
				// Follows the service to its new track unless that track is already shown.
				// showTrack ignores an index with no item.
				int index = intent.getIntExtra ("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", -1);
				if (index != trackIndex)
				{
					showTrack (index);
				}
			}
			else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals (action))
			{
				// Shown as the ERROR status only while the service is bound.
				if (audioService != null)
				{
					updateStatusText (CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * The argument means the player is playing. Then the pause button shows and a tap on the
	 * buttons area pauses; otherwise the play button shows and a tap plays.
	 */
	private void setPlayPauseVisibility (boolean playVisible)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById (R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById (R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById (R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener ((playVisible) ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility ((playVisible) ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility ((playVisible) ? View.VISIBLE : View.GONE);
	}

	/// <summary>
	/// True if the track can be downloaded.
	/// </summary>
	private boolean canDownload (String file)
	{
		// Returns false while no cache is bound. Otherwise any status except QUEUED, DOWNLOADING,
		// DOWNLOADED or PLAYING allows a download, so NONE, PAUSED or ERROR give true.
		boolean result = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus (file);

			result = (
				status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING
			);
		}

		return result;
	}

	private void startPlayback (PlayMode mode)
	{
		// Does nothing unless the shown index is valid in the playlist. The mode is passed in
		// rather than read from playMode, so the Stream menu item can force STREAM.
		if (playlist != null && playlist.isValidIndex (trackIndex))
		{
			// Hands the playlist to the service as player type 2 with auto-start before any PLAY
			// intent, so the TRACK_INDEX in that intent refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;
				audioService.setAutoStart (true);
			}

			AudioItem item = playlist.getItem (trackIndex);
			if (item != null)
			{
				// Local files and assets play at once from the seek bar's position, which is also
				// saved as cache progress.
				if (item.isLocal () || item.isAsset ())
				{
					Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext (), AudioService.class);

					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition ();
					serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);

					if (audioCacheService != null)
						audioCacheService.setProgress (item.uri, position);

					updateStatusText (CacheItem.CacheStatus.PLAYING);

					startPlaybackService (serviceIntent);
				}
				else if (item.trackType.isLive ())
				{
					// Not playable here.
				}
				else if (item.isRemote ())
				{
					// Online item.
					if (audioCacheService != null)
					{
						// A cached copy plays directly. The status reads STREAMING only if the
						// service is already streaming this same file.
						if (audioCacheService.isCached (item.uri))
						{
							// Already downloaded.
							Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext (), AudioService.class);

							serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition ();
							serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);

							audioCacheService.setProgress (item.uri, position);

							if (this.audioService != null && isCurrentFile (this.audioService.getCurrentItem ().uri) && this.audioService.isStreaming ())
								updateStatusText (CacheItem.CacheStatus.STREAMING);
							else
								updateStatusText (CacheItem.CacheStatus.PLAYING);

							startPlaybackService (serviceIntent);
						}
						else if (mode == PlayMode.STREAM)
						{
							// Stream it.
							Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext (), AudioService.class);

							serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition ();
							serviceIntent.putExtra ("net.mivorio.dev459376.app637025.extra.SEEK_TO", position);

							audioCacheService.setProgress (item.uri, position);

							// The label reads PLAYING only when the service already plays this
							// file from a non-streaming source; otherwise it reads STREAMING.
							if (this.audioService != null && isCurrentFile (this.audioService.getCurrentItem ().uri) && !this.audioService.isStreaming ())
								updateStatusText (CacheItem.CacheStatus.PLAYING);
							else
								updateStatusText (CacheItem.CacheStatus.STREAMING);

							startPlaybackService (serviceIntent);
						}
						else if (canDownload (item.uri))
						{
							// Check now if we can write to external storage.
							String fileName = item.uri;

							if (fileName != null && fileName.length () > 0)
							{
								// Otherwise a download with autoplay is started. The DOWNLOADED
								// broadcast with AUTOPLAY then sends the PLAY intent. The seek
								// position is stored first so the episode keeps its shown
								// position.
								if (NetworkUtils.isExternalStorageAvailable ())
								{
									// Download and play it.
									audioCacheService.setProgress (item.uri, getSeekPosition ());

									if (!audioCacheService.download (fileName, false, true))
										Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
								}
								else
									Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
							}
						}
					}
					else
						Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show ();
				}
			}
		}
	}

	/// <summary>
	/// Pause playing the podcast.
	/// </summary>
	private void pausePlayback ()
	{
		// Only the shown track on this playlist is paused. The cache is marked PAUSED before the
		// PAUSE intent goes out.
		if (audioService != null && playlist != null)
		{
			boolean playing = playlist.isSame (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex);

			if (playing)
			{
				// Mark the file as paused.
				if (audioCacheService != null)
				{
					audioCacheService.setStatus (getCurrentFile (), CacheItem.CacheStatus.PAUSED);
				}

				Intent serviceIntent = new Intent ("net.mivorio.dev459376.app637025.audio.action.PAUSE", null, getApplicationContext (), AudioService.class);
				startService (serviceIntent);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, on any track and in any playback state.
	 */
	private boolean isCurrentPlaying ()
	{
		return (audioService != null) && (playlist != null) && playlist.isSame (audioService.getPlaylist ());
	}

	/**
	 * Also requires the service's current track to be the shown one; the playback state is not
	 * checked.
	 */
	private boolean isCurrentTrackPlaying ()
	{
		return (audioService != null) && (playlist != null) && playlist.isSame (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Covers both waiting and active downloads, the states that cancel applies to.
	 */
	private boolean isQueued (String file)
	{
		boolean result = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus (file);

			result = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
		}

		return result;
	}

	private boolean isCurrentFile (String fileName)
	{
		return (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFile ()));
	}

	private void setStatusText (String status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById (R.id.status_text);

		if (statusText != null)
			statusText.setText (status);
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label; every other status shows its
	 * label from getLabel.
	 */
	private void updateStatusText (CacheItem.CacheStatus cacheStatus)
	{
		if (statusText == null)
			statusText = (TextView) findViewById (R.id.status_text);

		if (statusText != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusText.setText ("");
			}
			else
				statusText.setText (cacheStatus.getLabel (this));
		}
	}

	/**
	 * Position in the seek bar's units, or 0 when the view is missing. It is passed as SEEK_TO and
	 * stored as progress.
	 */
	private int getSeekPosition ()
	{
		return (getSeekBar () != null) ? seekBar.getProgress () : 0;
	}

	private void updateCacheStatus (String file)
	{
		if (audioCacheService != null)
		{
			updateStatusText (audioCacheService.getStatus (file));
		}
	}

	private String getCurrentFile ()
	{
		// Returns "" when there is no playlist or no shown track. Every caller that compares a
		// broadcast file name rejects empty names, so "" never matches.
		return (playlist != null && playlist.getItem (trackIndex) != null) ? playlist.getItem (trackIndex).uri : "";
	}

	/**
	 * Only positive stored progress moves the seek bar and the time text; a value of 0 leaves them
	 * unchanged.
	 */
	private void restoreCachedProgress (String fileName)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress (fileName);

			if (progress > 0)
			{
				if (getSeekBar () != null)
				{
					seekBar.setProgress (progress);
					setCurrentTime (TimeFormatter.format (progress));
				}
			}
		}
	}

	/**
	 * Changes visibility and rebuilds the menu only when the value differs. The item shows when
	 * the service holds this playlist, a track is shown, and the playlist's current track is a
	 * different one.
	 */
	private void updateGotoItem ()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible ();
			boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isCurrentPlaying () && !(playlist != null && playlist.getCurrentIndex () == trackIndex));

			if (visible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible (shouldBeVisible);
				supportInvalidateOptionsMenu ();
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache state. The menu is
	 * rebuilt only when some visibility actually changed, since progress broadcasts call this
	 * often. Cancel shows only for status DOWNLOADING.
	 */
	private void updateMenuItems ()
	{
		boolean changed = false;

		if (audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile ();
			AudioItem item = playlist.getItem (trackIndex);
			boolean downloadable = item != null && item.isRemote () && !audioCacheService.isCached (file);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible ();
				boolean shouldBeVisible = downloadable && canDownload (file);

				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible (shouldBeVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible ();
				boolean shouldBeVisible = downloadable && ((audioCacheService != null) && (audioCacheService.getStatus (file) == CacheItem.CacheStatus.DOWNLOADING));

				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible (shouldBeVisible);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible ();
				boolean shouldBeVisible = audioCacheService.isCached (getCurrentFile ());

				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible (shouldBeVisible);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible ())
				{
					downloadItem.setVisible (false);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible ())
				{
					cancelDownloadItem.setVisible (false);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible ())
				{
					deleteItem.setVisible (false);
					changed = true;
				}
			}
		}

		if (changed)
			supportInvalidateOptionsMenu ();
	}

	/**
	 * Does nothing unless the playlist has an item at index. Otherwise that item becomes the shown
	 * track, and every view, the status and the menus are refreshed.
	 */
	private void showTrack (int index)
	{
		if (playlist != null)
		{
			AudioItem shownItem = playlist.getItem (index);
			if (shownItem != null)
			{
				trackIndex = index;

				String title = shownItem.title;
				String dateStr = shownItem.pubDate;
				String description = shownItem.description;

				// A parseable pubDate becomes a span relative to now, at minute resolution with
				// abbreviated units. An unparseable one is shown raw, and a missing one hides the
				// date row.
				if (shownItem.pubDate != null && shownItem.pubDate.length () > 0)
				{
					Date pubDate = DateParser.parse (shownItem.pubDate);
					Date today = new Date ();
					if (pubDate != null)
					{
						dateStr = DateUtils.getRelativeTimeSpanString (pubDate.getTime (), today.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString ();
					}
					else
					{
						dateStr = shownItem.pubDate;
					}
				}
				else
					dateStr = "";

				TextView textBox = (TextView) findViewById (R.id.title_text);
				if (textBox != null)
					textBox.setText (title);

				textBox = (TextView) findViewById (R.id.track_text);
				// The x_of_y string gets the 1-based number and the playlist size; for example,
				// trackIndex 2 in 12 items passes 3 and 12.
				if (trackIndex != -1 && playlist != null)
				{
					int number = trackIndex + 1;
					int count = playlist.size ();
					String trackText = getString (R.string.x_of_y, number, count);

					if (textBox != null)
					{
						textBox.setText (trackText);
						textBox.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (textBox != null)
					{
						textBox.setVisibility (View.GONE);
					}
				}

				textBox = (TextView) findViewById (R.id.date_text);
				if (dateStr != null && dateStr.length () > 0)
				{
					if (textBox != null)
					{
						textBox.setText (dateStr);
						textBox.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (textBox != null)
					{
						textBox.setVisibility (View.GONE);
					}
				}

				textBox = (TextView) findViewById (R.id.description_text);
				if (textBox != null)
				{
					if (description != null)
						textBox.setText (description);
					else
						textBox.setText (getString (R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById (R.id.artist_heading);
				View artistLine = findViewById (R.id.artist_line);
				TextView artist = (TextView) findViewById (R.id.artist_text);

				String artistStr = "";

				if (artistStr.length () > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);

					if (artist != null)
					{
						artist.setText (artistStr);
						artist.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.GONE);

					if (artistLine != null)
						artistLine.setVisibility (View.GONE);

					if (artist != null)
						artist.setVisibility (View.GONE);
				}

				// Status and saved progress come from the cache first. The player sync below
				// overrides them when the service is playing.
				updateCacheStatus (shownItem.uri);

				restoreCachedProgress (shownItem.uri);

				// Show duration text.
				if (shownItem.durationSeconds > 0)
				{
					// The seek bar works in milliseconds here, so 1800 seconds gives a max of
					// 1,800,000, and the int product stays valid up to 2,147,483 seconds. Zero or
					// negative durations keep the previous total and max.
					setTotalTime (TimeFormatter.formatDuration (shownItem.durationSeconds));

					if (getSeekBar () != null)
					{
						seekBar.setMax (shownItem.durationSeconds * 1000);
					}
				}

				updateGotoItem ();
				updateMenuItems ();

				// With the service bound, the buttons, blink and status follow its current
				// playback state.
				if (this.audioService != null)
				{
					// If we're playing, sync the display information with the player.
					setPlayPauseVisibility (this.audioService.isPlaying ());

					AudioService.PlaybackState state = this.audioService.playbackState;

					if (state == AudioService.PlaybackState.Playing)
					{
						syncPlayerState ();
						stopBlink ();
						updateStatusText (resolveCacheStatus (getCurrentFile (), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink ();
						updateStatusText (CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar ();
						stopBlink ();
						updateStatusText (resolveCacheStatus (getCurrentFile (), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink ();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem (trackIndex);
							if (item != null && item.isRemote ())
							{
								boolean downloaded = audioCacheService != null && audioCacheService.isCached (item.uri);
								if (!downloaded)
									setStatusText (getString (R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Used on Stopped and for state events from other tracks.
	 */
	private void resetSeekBar ()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById (R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress (0);

		setCurrentTime ("0:00");
	}

	private void startBlink ()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Stops only once the time view has been found, and leaves it visible so a blink cycle never
	 * ends with the time hidden.
	 */
	private void stopBlink ()
	{
		if (blinkController != null && timeCurrentText != null)
		{
			blinkController.stop();

			timeCurrentText.setVisibility (View.VISIBLE);
		}
	}

	// Sync the seek bar, times and buttons with the player.
	private void syncPlayerState ()
	{
		// Ends true only when the service is playing the shown track, which selects the pause
		// button below.
		boolean playVisible = false;

		// Give us another chance to find these views for later manipulation.
		seekBar = (SeekBar) findViewById (R.id.seekbar);

		// Needs both the view and a bound service; otherwise nothing changes.
		if (seekBar != null && audioService != null)
		{
			boolean playing = false;

			if (playlist != null)
			{
				boolean samePlaylist = playlist.isSame (audioService.getPlaylist ());
				playing = samePlaylist && (audioService.currentTrackIndex == trackIndex);
			}

			// Live values are used only when the player is prepared and on the shown track. The
			// seek bar max then becomes the player's duration, replacing the one set from
			// durationSeconds.
			if (audioService.isPrepared () && playing)
			{
				int duration = audioService.getDuration ();
				seekBar.setMax (duration);

				int progress = audioService.getPosition ();

				if (progress > 0)
				{
					seekBar.setProgress (progress);
					setCurrentTime (TimeFormatter.format (progress));
				}
				else
				{
					seekBar.setProgress (0);
					setCurrentTime ("0:00");
				}

				duration = audioService.getDuration ();
				if (duration > 0)
					setTotalTime (TimeFormatter.format (duration));
				else
					setTotalTime ("0:00");

				if (audioService.isPlaying ())
				{
					// Starts the once-a-second refresh; progressUpdater keeps rescheduling itself
					// while playing.
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
			else
			{
				// Otherwise the seek bar shows the shown episode's cached progress, or 0.
				AudioItem item = (playlist != null) ? playlist.getItem (trackIndex) : null;

				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress (item.uri);

					if (progress > 0)
					{
						seekBar.setProgress (progress);
						setCurrentTime (TimeFormatter.format (progress));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				else
				{
					seekBar.setProgress (0);
				}
			}

			// A user drag seeks the player only when it is on the shown track. The time text and
			// stored progress always follow the drag, so a later play starts from that point
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
			{
				@Override public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						//need to see if current is playing
						boolean playing = playlist != null && (playlist.isSame (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex));

						if (playing)
							audioService.seekTo (progress);

						setCurrentTime (TimeFormatter.format (progress));

						if (audioCacheService != null)
							audioCacheService.setProgress (getCurrentFile (), progress);
					}
				}

				@Override public void onStartTrackingTouch (SeekBar seekBar)
				{
				}

				@Override public void onStopTrackingTouch (SeekBar seekBar)
				{
				}
			});

			if (audioService.isPlaying () && playing)
				playVisible = true;

			setPlayPauseVisibility (playVisible);
		}
	}

	/**
	 * Runs every 1000 ms on the seek bar's queue while the service is playing. A pause or stop
	 * ends the chain until syncPlayerState restarts it. The position is copied only when the
	 * service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		public void run ()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying () || audioService.isPaused ()))
			{
				boolean playing = playlist != null && (playlist.isSame (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex));
				if (playing)
				{
					int progress = audioService.getPosition ();

					if (progress > 0)
					{
						seekBar.setProgress (progress);
						setCurrentTime (TimeFormatter.format (progress));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}

				if (audioService.isPlaying ())
				{
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks the view up lazily; the blink runnable and stopBlink act on the same reference once it
	 * is found.
	 */
	private void setCurrentTime (String text)
	{
		if (this.timeCurrentText == null)
			this.timeCurrentText = (TextView) findViewById (R.id.time_current);

		if (this.timeCurrentText != null)
			this.timeCurrentText.setText (text);
	}

	private void setTotalTime (String text)
	{
		if (this.timeTotalText == null)
			this.timeTotalText = (TextView) findViewById (R.id.time_total);

		if (this.timeTotalText != null)
			this.timeTotalText.setText (text);
	}
}
