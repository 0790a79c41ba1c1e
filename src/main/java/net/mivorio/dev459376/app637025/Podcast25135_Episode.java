/*
 * Shows one podcast episode from the playlist held by Podcast25135_PlaylistManager and controls
 * its playback through AudioService and its download and cache state through AudioCacheService.
 * onStart loads the playlist, binds both services and registers three broadcast receivers; onStop
 * saves the cache file, unbinds and unregisters, so each start pairs with one stop. The two
 * ServiceConnections reconcile the activity's playlist with the service's and restore stored
 * progress. Broadcasts from the audio service, the cache service and the file downloader are acted
 * on only when they name the shown episode, matched by its URI or by the playlist's current item.
 * The seek bar, time labels, status text, play and pause buttons, options menu and context menu
 * all derive from the shared fields playlist, trackIndex, audioService and audioCacheService.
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
 * Activity that shows a single podcast episode and controls its playback and download.
 */
public class Podcast25135_Episode extends MivorioActivity {

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent can
	 * be reached, passing the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Static switch for downloading: onPrepareOptionsMenu and onCreateContextMenu offer download
	 * entries only while it is true.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate fills it from ActivityCodes.getCode.
	 */
	int activityCode = -1;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * True only after onServiceConnected received a non-null service; cleared by
	 * onServiceDisconnected and onStop.
	 */
	private boolean audioServiceBound;
	/**
	 * Set as soon as a bind is requested, before the asynchronous connection arrives, so onStart
	 * does not bind a second time; onStop clears it together with audioServiceBound.
	 */
	private boolean audioServiceStarting;
	/**
	 * Null before the connection, after a disconnect and after onStop, so every use below checks
	 * it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * May be swapped for the service's own Playlist instance when both are the same list, so the
	 * current index is then shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode, -1 when none; showTrack sets it only for an index the playlist
	 * resolves to an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, hence the null checks wherever visibility changes.
	 */
	private MenuItem goToItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private boolean shareEnabled = true;
	/**
	 * Default for the Play button; onStart overwrites it with
	 * PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created on the activity's thread; used to delay the status shown after a cached file is
	 * deleted.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Flipped by the blink runnable on each tick, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Tint for the controls and labels; setAccentColor replaces it from the toolbar swatch or the
	 * theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Same pair of flags as for the audio service: bound after connection, requested as soon as
	 * bindService is called.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	//region event handlers and subroutines

	//region service binding and subroutines
	//**************************************************************************************************
	// Service binding and related functions

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// implement toggle behavior for Play button (and Pause)
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Play uses the mode from preferences; the context menu's Stream entry calls playTrack
			// with STREAM instead.
			playTrack(playMode);
		}
	}
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the service is on this playlist and on the shown
			// track.
			pausePlayback();
		}
	}
	/**
	 * Kept in fields so updatePlayButtons can swap the buttons container's click handler between
	 * play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connection the activity's playlist is reconciled with the service's: an empty service
	 * playlist takes ours, an equal one replaces ours so both share state, a busy service on
	 * another list is left alone, and any other case gets ours.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// Update our state to reflect the service and its status
			if (audioService != null) {

				// Set before syncPlaybackUi, which reads audioService to fill the seek bar and
				// buttons.
				audioServiceBound = true;
				syncPlaybackUi();

				if (playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// Player type 2 marks the playlist as set by this screen; the branch below
						// and AudioServiceReceiver accept a service playlist or event only with
						// that type.
						audioService.playerType = 2;
					} else if (playlist.isSame(svcPlaylist)) {
						playlist = svcPlaylist;
					} else if (svcPlaylist.state == AudioService.PlaybackState.Preparing
							|| svcPlaylist.state == AudioService.PlaybackState.Playing
							|| svcPlaylist.state == AudioService.PlaybackState.Paused) {
						// Empty on purpose: the service keeps playing its own list, and this
						// screen keeps its own playlist object.
						;  // Don't change playlist because audioService is currently playing a different playlist
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The menu is rebuilt so Go-to and download items reflect the playlist just
					// reconciled.
					supportInvalidateOptionsMenu();

					// When the service is paused on the shown track, blinking stops so the current
					// time stays steadily visible.
					if (audioService != null
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						// Check whether track index and file matches
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				} else { // there's no existing playlist, populate from audioService
					// No playlist yet, so the service's is adopted only when it was set by player
					// type 2 and its itemClassName equals this class name, or this class name
					// contains its id.
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.playerType == 2) {
						String activityClassName = getClass().getName();
						if (activityClassName.equals(svcPlaylist.itemClassName)
							|| activityClassName.contains(svcPlaylist.id)) {
							playlist = svcPlaylist;
							// Shows the episode the service is on, which also sets trackIndex.
							showTrack(playlist.getCurrentIndex());
						}
					}

				}
			}
		}

		// Called when the connection with the service disconnects
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	//**************************************************************************************************
	// Cache Service binding and related functions


	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Update our state to reflect the service and its status
			if (audioCacheService != null) {
				// Load the serialized file cache.
				audioCacheService.requestFile("Podcast25135_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Status text is refreshed for the shown episode now that the cache can
						// answer.
						refreshCacheStatus(currentItem.uri);
						if (audioService != null) {
							//	Check whether track index and file matches
							boolean isPlaying = false;
							// Stored progress is restored only when the service is not already on
							// this track; otherwise the live position from syncPlaybackUi and
							// progressRunnable is shown.
							if (playlist.isSame(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex) {
								isPlaying = true;
							}
							if (!isPlaying) {
								restoreCachedProgress(currentItem.uri);
							}
						} else {
							restoreCachedProgress(currentItem.uri);
						}
					}
					// Download, cancel and delete visibility depend on cache state that is only
					// now available.
					updateDownloadMenuItems();
				}
			}
		}

		// Called when the connection with the service disconnects
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	//**************************************************************************************************
	// Other functions for AudioService

	/**
	 * Starts playback of the selected track, streaming or downloading it according to the play mode.
	 */
	private void playTrack(PlayMode playMode) {
		// Does nothing without a playlist or when trackIndex is outside it, e.g. the -1 of no
		// shown episode.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra
				// refers to the same list; auto-start is switched on.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				// Play flags: local file / downloaded track
				if (currentItem.isLocal() || currentItem.isAsset()) {
					Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
					// Seek position is the seek bar's progress in milliseconds, matching the max
					// that showTrack sets to durationSeconds * 1000.
					int seekPos = getSeekPosition();
					playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) audioCacheService.setProgress(currentItem.uri, seekPos);
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					launchService(playIntent);
				}
				// Unplayable tracks are not played
				else if (currentItem.trackType.isLive()) {
					// Empty on purpose: live tracks are not started from here.
					;
				}
				// Downloadable flag
				else if (currentItem.isRemote()) {
					// Downloaded or in Cache
					if (audioCacheService != null) {
						// Every remote path needs the cache service; without it only the toast at
						// the end is shown, even for streaming.
						if (audioCacheService.isCached(currentItem.uri)) {
							Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(currentItem.uri, seekPos);
							// The label reads STREAMING when the service is already streaming this
							// very file, PLAYING otherwise.
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								showCacheStatus(CacheItem.CacheStatus.STREAMING);
							} else {
								showCacheStatus(CacheItem.CacheStatus.PLAYING);
							}
							launchService(playIntent);
						} else // not downloaded
						{
							if (playMode == PlayMode.STREAM) {
								Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								playIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(currentItem.uri, seekPos);
								// The mirror case: PLAYING when the service already plays this
								// file from a local copy, STREAMING otherwise.
								if (audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& !audioService.isStreaming()) {
									showCacheStatus(CacheItem.CacheStatus.PLAYING);
								} else {
									showCacheStatus(CacheItem.CacheStatus.STREAMING);
								}
								launchService(playIntent);
							}
							else {
								// Download the file unless it is already queued, downloading or downloaded
								if (canDownload(currentItem.uri)) {
									String fileUrl = currentItem.uri;
									if (fileUrl != null && fileUrl.length() > 0) {
										if (NetworkUtils.isExternalStorageAvailable()) {
											// The seek position is stored first so playback after
											// the download can resume from it.
											audioCacheService.setProgress(currentItem.uri, getSeekPosition());
											// Third argument true, as in the download-and-play
											// context entry whose intent fallback sets AUTOPLAY
											// true; a false result means the request was refused
											// and a toast says so.
											if (!audioCacheService.download(fileUrl, false, true)) {
												Toast.makeText(Podcast25135_Episode.this,
														getString(R.string.error_unable_to_start_download),
														Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(Podcast25135_Episode.this,
													getString(R.string.error_external_storage_not_available),
													Toast.LENGTH_LONG).show();
										}

									}
								}
							}
						}
					} else {
						Toast.makeText(Podcast25135_Episode.this,
								getString(R.string.error_unable_to_access_cache),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Start the audio service with the intent and bind to it if not yet bound
	private void launchService(Intent intent) {
		// startService runs first so the service keeps running after this screen unbinds;
		// bindService is issued only while unbound, and when already bound the UI is synced at
		// once because no new connection callback will come.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceStarting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	//endregion service binding and subroutines
	//**************************************************************************************************

    private void pausePlayback() {
        // Pausing applies only when the service holds this playlist and is on the shown track; the
        // cache status is set to PAUSED before the PAUSE intent goes out.
        if (audioService != null && playlist != null) {
			if (playlist.isSame(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                startService(new Intent("net.mivorio.dev459376.app637025.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
		// Views are looked up lazily, so calls before or after layout changes still find them.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null ) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			// The whole buttons container toggles: it pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

	/**
	 * True when the service holds this same playlist, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}
	/**
	 * Adds the track check: the service's current index must equal the shown trackIndex.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	private String getCurrentFileUri() {
		// Returns "" without a playlist or a shown track. isCurrentFile() treats "" as no match, so
		// broadcasts are ignored then.
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
	}
    /**
     * Counts both QUEUED and DOWNLOADING as pending; false without a cache service.
     */
    private boolean isQueued(String fileUrl) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
			return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return false;
	}
	private boolean isCurrentFile(String fileUrl) {
		// A null or empty URI never matches, even when getCurrentFileUri also returns "".
		return !(fileUrl == null || fileUrl.length() == 0) && fileUrl.equals(getCurrentFileUri());
	}
	/**
	 * True for any status other than the four listed, including NONE, CANCELLED and ERROR; false
	 * when the cache service is not bound.
	 */
	private boolean canDownload(String fileUrl)	{
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
			return status != CacheItem.CacheStatus.QUEUED
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING;
		}
		return false;
	}
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			// STOPPED and READY clear the label; every other status shows its localized label.
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
				statusView.setText(status.getLabel(this));
			}
			else {
				statusView.setText("");
			}
		}
	}
	private void setStatusText(String message)	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	/**
	 * Leaves the label unchanged when the cache service is not bound.
	 */
	private void refreshCacheStatus(String fileUrl) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(fileUrl));
		}
	}
	/**
	 * Only a positive stored position is applied; 0 leaves the seek bar and time label as they
	 * are.
	 */
	private void restoreCachedProgress(String fileUrl) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUrl);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}
    private int getSeekPosition() {
        // Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
	//**************************************************************************************************
	// EVENT HANDLERS
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentTrack =
							playlist != null
									&& playlist.isSame(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						// Position is in milliseconds, e.g. 90000 places the thumb at 90000 of a
						// 1,800,000 max for a 1800-second episode.
						int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						} else {
							// A position of 0 or below resets the bar and shows 0:00.
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// Update every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick sets the current-time label visible or invisible from blinkOn and then flips it,
	 * so successive ticks alternate; the tick rate lies in BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer (new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				 if (blinkOn)
				 	currentTimeView.setVisibility(View.VISIBLE);
				 else
				 	currentTimeView.setVisibility(View.INVISIBLE);
				 blinkOn =! blinkOn;
			}
		}
	});
	private void stopBlink() {
		if (blinkTimer != null) blinkTimer.stop();
	}
	private void startBlink() {
		// Blinking needs the time label; startBlink forces it visible right after starting so the
		// cycle begins in the shown state.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setAccentColor(int accentColor) {
		// -1 means derive the accent from the theme: the contrast colour of the toolbar theme's
		// colour; if the attribute resolves to 0, the previous accent is kept.
		if (accentColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
			}
		} else {
			this.accentColor = accentColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// SRC_IN tints the play and pause icons with the accent, and the five text views below
		// take it as text colour.
		if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(this.accentColor);
	}


	/**
	 * Update the UI based on whether the playlist is also the playing playlist
	 */
	private void syncPlaybackUi() {
		// Looked up again on every call, because onStop drops the seek bar reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = playlist != null
					&& playlist.isSame(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;

			// Live values are used only when the service is prepared and on this exact track;
			// otherwise the position stored in the cache is shown.
			if (audioService.isPrepared() && isCurrentTrack) {
				// Max and progress are both in the service's millisecond units, replacing the
				// estimate showTrack set from durationSeconds.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the once-a-second progress polling while the service plays.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Get cached track progress
				AudioItem currentItem = null;
				// Without a cache service or item the bar goes to 0 but the time label is left as
				// it was.
				if (playlist != null) currentItem = playlist.getItem(trackIndex);
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

            // Enable drag-to-seek
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack =
                                playlist != null
                                        && playlist.isSame(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
						if (audioCacheService != null) audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            });
            // Pause is shown only when the service is playing this track; otherwise Play.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	/**
	 * Used when playback stops or another track takes over: bar to 0 and label to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Handles audio service broadcasts; STATE_CHANGED is applied only when it comes from player
	 * type 2 and its item matches the playlist's current item, which must also be the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 0);
				AudioItem eventCurrentItem = intent.getParcelableExtra("net.mivorio.dev459376.app637025.extra.CURRENT_ITEM");
				if (playerType == 2
						&& playlist != null
						&& eventCurrentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& eventCurrentItem.matches(playlist.getCurrentItem())) {
					// The STATE extra is the name of an AudioService.PlaybackState constant.
					AudioService.PlaybackState eventPlaybackState = AudioService.PlaybackState.valueOf(state);
					boolean isPlaying = eventPlaybackState == AudioService.PlaybackState.Playing;
					updatePlayButtons(isPlaying);
					if (eventPlaybackState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlink();
						// resolveCacheStatus lets a recorded cache status override the plain
						// PLAYING label.
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
					} else
					if (eventPlaybackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else
					if (eventPlaybackState == AudioService.PlaybackState.Stopped) {
						// On stop the bar returns to 0 and the time label blinks.
						resetProgress();
						startBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					} else
					if (eventPlaybackState == AudioService.PlaybackState.Preparing) {
						// While preparing, a remote file that is not cached is buffering from the
						// network, so the label says so.
						startBlink();
						if (playlist != null) {
							AudioItem selectedTrack = playlist.getItem(trackIndex);
							if (selectedTrack != null && selectedTrack.isRemote()
									&& (audioCacheService == null || audioCacheService.isCached(selectedTrack.uri) == false)) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Go-to visibility can change once a track really plays.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// If the currently playing track is not for this playlist
					resetProgress();
					updatePlayButtons(false);
					startBlink();
				}
			} else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates count only for the shown file; the new position is also stored
				// in the cache.
				String fileUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					if (audioCacheService != null) audioCacheService.setProgress(fileUri, position);
				}
			} else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)) {
				// Show the new track
				int eventTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", -1);
				// Follows the service to its new track; an index the playlist cannot resolve
				// leaves the screen unchanged.
				if (eventTrackIndex != trackIndex) {
					showTrack(eventTrackIndex);
				}
			} else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound to the service.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Prefers the cache's own status and falls back to uiStatus when it is NONE or the cache
	 * service is not bound; e.g. a DOWNLOADED file that starts playing shows DOWNLOADED, an
	 * unknown one shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus uiStatus) {
		CacheItem.CacheStatus cacheStatus = audioCacheService != null
				? audioCacheService.getStatus(fileUri)
				: CacheItem.CacheStatus.NONE;
		return cacheStatus == CacheItem.CacheStatus.NONE ? uiStatus : cacheStatus;
	}

	/**
	 * Handles downloader broadcasts for the shown file only, matched by FROM_URI against
	 * getCurrentFileUri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("net.mivorio.dev459376.app637025.extra.PROGRESS_BYTES", 0);
					long maximum = intent.getLongExtra("net.mivorio.dev459376.app637025.extra.TOTAL_BYTES", 0);
					// A known total gives "x of y" text and a progress bar; 0 means the size is
					// unknown and only the received byte count is shown.
					if (maximum > 0) {
						setStatusText(TimeFormatter.formatProgress(
								context, progress, maximum,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Scaled by toProgressUnits before the int casts for the ProgressBar. Raw byte
						// counts above 2,147,483,647 would not fit in an int.
						progress = TimeFormatter.toProgressUnits(progress);
						maximum = TimeFormatter.toProgressUnits(maximum);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax((int)maximum);
							downloadProgress.setProgress((int) progress);
							// The bar hides once progress reaches the maximum, e.g. 50 of 50
							// units.
							downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatByteSize(
								context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					// Menu items follow the download's changing status.
					updateDownloadMenuItems();
				}
			} else	if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					// Cancelled or failed downloads remove the progress bar.
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();
				}
			}
			else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
					// A non-empty error message is shown in full; otherwise the generic ERROR
					// label.
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts; apart from LOADED, each acts only when its URI equals the
	 * shown file's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
				// Only the load of this podcast's cache file refreshes the menu; other cache files
				// are ignored.
				if (filename != null && filename.equals("Podcast25135_cache.dat")) {
					updateDownloadMenuItems();
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			}
			else	if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// Hide progress bar
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					// Modify action items
					updateDownloadMenuItems();
					boolean resumePlayback = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
					if (resumePlayback) {
						// Start playback of downloaded file
						Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheItem.CacheStatus.PLAYING);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							// -1 marks "no service position": the service is not on this track. The
							// status is then updated without touching the stored position.
							int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
							if (progress != -1)
								audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.PLAYING);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
						}
						playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
						launchService(playIntent);
					}
					else {
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							// Same -1 rule as above: with the service elsewhere only the status
							// becomes DOWNLOADED.
							int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
							if (progress != -1)
								audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// Show the deleted status for a while, then the current status
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					// Add Toast notification
					Toast.makeText(Podcast25135_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else	if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String cacheStatusName = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATUS");
					if (cacheStatusName != null) {
						// The STATUS extra is the name of a CacheItem.CacheStatus constant.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusName);
						showCacheStatus(cacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
			// The playlist comes from the manager only when none is held, so a playlist taken from
			// the service survives a restart.
			playlist = Podcast25135_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A kept trackIndex wins over the launching intent's TRACK_INDEX extra.
            if(trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// If the service is not bound, bind to it
		if (!audioServiceBound && !audioServiceStarting) {
			// Set before the asynchronous bind so a repeated onStart before the connection arrives
			// does not bind twice.
			audioServiceStarting = true; // Update starting flag
			Intent startIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			startIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then reconciles the playlist.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// If the cache service is not bound, bind to it
		if (!cacheServiceBound && !cacheBindRequested) {
			// Same guard for the cache service bind.
			cacheBindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register Receiver
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
			iFilter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
			iFilter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
			iFilter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter iFilter = new IntentFilter("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, iFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter iFilter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
			iFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, iFilter);
			}
		}

		// With the services not yet connected this only finds the seek bar; the connection
		// callbacks sync the rest.
		syncPlaybackUi();
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A -1 background leaves the control and header backgrounds unchanged.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout allMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (allMusicControls != null)
				allMusicControls.setBackgroundColor(toolbarColor);
			LinearLayout currentControls = (LinearLayout) findViewById(R.id.episode_header);
			if (currentControls != null)
				currentControls.setBackgroundColor(toolbarColor);
		}
		// A -1 text colour is passed through, so setAccentColor falls back to the theme.
		setAccentColor(textColor);
	}

	@Override
    protected void onStop() {
        super.onStop();
		// The cache is saved directly when bound, otherwise through a SAVE_CACHE intent under the
		// same file name.
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast25135_cache.dat");
		else {
			Intent saveCacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", "Podcast25135_cache.dat");
			startService(saveCacheIntent);
		}

		// Unbind from the service
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}

		// Unbind from the Cache service
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// View references are dropped; later calls look them up again.
		statusView = null;
		seekBar = null;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	//endregion



	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	//region setup
	//**************************************************************************************************
	// SETUP



	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared helper.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_episode_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	//endregion setup


	//region overrides
	//**************************************************************************************************
	// OVERRIDES

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls, restores the shown index and applies styling; the playlist is loaded
		// in onStart.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25135_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container all open the same context menu.
            registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		if (activityCode == -1) {
			// Computed once per instance.
			activityCode = ActivityCodes.getCode(this, "net.mivorio.dev459376.app637025.Podcast25135");
		}

		// Restore state members from saved instance
		if (savedInstanceState != null) {
			// At this point a fresh instance has no playlist, so the restored index is shown later
			// by onStart, which loads the playlist and calls showTrack(trackIndex).
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25135_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads load into the content ad layout.
		AdLoader.loadAds(this, layout);

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the theme's accent color
		setAccentColor(-1);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // Save the current track index in case the system kills the activity
        savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see the new extras.
			setIntent(intent);

			Playlist currentPlaylist = Podcast25135_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				// The manager's playlist replaces the held one only when it has one.
				playlist = currentPlaylist;
			}

			// Without a TRACK_INDEX extra the shown episode stays as it is.
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}

		}
	}

	@Override
	public void onBackPressed() {

		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Items are kept so visibility can change later without waiting for onPrepareOptionsMenu.
		goToItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem= menu.findItem(R.id.delete);

		// With sharing on, Share is always shown on the toolbar with the share icon; otherwise it
		// is removed.
		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
            case R.id.preferences:
                Intent podcastPreferencesIntent = new Intent(Podcast25135_Episode.this, PodcastPreferences.class);
                startActivity(podcastPreferencesIntent);
                return true;

			case R.id.stop:
				// Stop is sent only when the service holds this playlist, whichever track it is
				// on.
				if (isPlayingCurrentPlaylist()) {
					Intent stopIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.download:
				// Plain download, no autoplay; without a bound cache service the request goes out
				// as a DOWNLOAD intent with the same extras.
				if (audioCacheService != null) {
					// Plain download with no autoplay, the same as the Download context item.
					audioCacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel needs the bound cache service; otherwise nothing happens.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case R.id.rewind:
				if (isPlayingCurrentPlaylist()) {
					// Rewind resets the service position and the stored progress of the playlist's
					// current item; the seek bar resets only when that item is the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					Intent deleteIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					// Go-to jumps to the playlist's current index; -1 means none is set and a
					// toast says so.
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(Podcast25135_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast25135_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.share:

				// Share text is the episode title, then artist, album and date in parentheses
				// where present, then the URI; e.g. artist "A" and album "B" give "Title (A, B)
				// uri".
				String title = getTitle().toString();
				String contentString = "";

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						contentString = currentItem.title;
						boolean hasArtist = currentItem.artist != null && currentItem.artist.length() > 0;
						boolean hasAlbum = currentItem.album != null && currentItem.album.length() > 0;
						boolean hasDate = currentItem.pubDate != null && currentItem.pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							contentString += " (";
							if (hasArtist) {
								contentString += currentItem.artist;
								if (hasAlbum) {
									contentString += ", " + currentItem.album;
								}
								if (hasDate) {
									// The date is added only when DateParser can read it,
									// formatted as an abbreviated date.
									Date date = DateParser.parse(currentItem.pubDate);
									if (date != null) {
										contentString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

							}
							else if (hasAlbum) {
								contentString += currentItem.album;
								if (hasDate) {
									Date date = DateParser.parse(currentItem.pubDate);
									if (date != null) {
										contentString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(currentItem.pubDate);
								if (date != null) {
									contentString += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							contentString += ")";
						}
						contentString += " ";
						contentString += currentItem.uri;
					}
				} else {
					// Without a playlist the window title is shared instead; with a playlist but
					// no item the text stays empty.
					contentString = title;
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text through
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, contentString));
				startActivity(intent);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called before the menu gets displayed. Menu would be updated to reflect the current state of
	 * the audio service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to shows only when the service holds this playlist with a current index set that
		// differs from the shown one.
		if (goToItem != null) {
			boolean visible = false;
			if (audioService != null) {
				// Show GoTo menu item only for current playlist, and only if current track is set.
				if (playlist != null) {
					visible = (audioService != null)
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.getCurrentIndex() != -1
							&& playlist.getCurrentIndex() != trackIndex;
				}
			}
			goToItem.setVisible(visible);
		}
        // Download items need downloads enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUri();
			// Set Download menu item's visibility
			AudioItem selectedItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item whose file is not cached yet.
			boolean isDownloadable = selectedItem != null
					&& selectedItem.isRemote()
					&& audioCacheService.isCached(fileUrl) == false;
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(fileUrl));
			// Set Cancel Download menu item's visibility
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueued(fileUrl));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
		}
		else {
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

	/**
	 * Changes Go-to visibility and rebuilds the menu only when visibility actually differs, so
	 * frequent playing events cause no needless rebuilds.
	 */
	private void updateGotoMenuItem() {
		if (goToItem != null) {
			boolean visible = goToItem.isVisible();
			boolean shouldVisible =
					(audioService != null)
							&& trackIndex != -1
							&& isPlayingCurrentPlaylist()
							&& (playlist != null && playlist.getCurrentIndex() != trackIndex);
			if (visible != shouldVisible) {
				goToItem.setVisible(shouldVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates download, cancel and delete items after broadcasts, and rebuilds the menu once at
	 * the end only if any changed; unlike onPrepareOptionsMenu it ignores downloadEnabled and
	 * shows Cancel only while DOWNLOADING, not while QUEUED.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUri();
			// Set Download menu item's visibility
			AudioItem selectedItem = playlist.getItem(trackIndex);
			boolean isDownloadable = selectedItem != null
					&& selectedItem.isRemote()
					&& audioCacheService.isCached(fileUrl) == false;
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldVisible = isDownloadable && canDownload (fileUrl);
				if (visible != shouldVisible) {
					downloadItem.setVisible(shouldVisible);
					menuChanged = true;
				}
			}
			// Set Cancel Download menu item's visibility
			if (cancelDownloadItem != null)	{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldVisible = isDownloadable && audioCacheService != null
						&& audioCacheService.getStatus(fileUrl) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != shouldVisible) {
					cancelDownloadItem.setVisible(shouldVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)	{
				boolean visible = deleteItem.isVisible();
				boolean shouldVisible = audioCacheService.isCached(getCurrentFileUri());
				if (visible != shouldVisible) {
					deleteItem.setVisible(shouldVisible);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		// One rebuild covers all three items.
		if (menuChanged) supportInvalidateOptionsMenu();
	}

	// Adds the item to the context menu unless it is already there
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		// Adding only when absent keeps an id from appearing twice in one menu.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * Builds the context menu from playback and cache state; without a bound cache service and a
	 * playlist only the header is set. Item ids 11 to 19 match the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				// A remote, uncached episode gets download, cancel and stream entries; any other
				// episode gets play, pause and stop.
				if (selectedItem != null && selectedItem.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
					if (downloadEnabled && canDownload(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String fileUrl = getCurrentFileUri();
					// Streaming is offered only while the file is not already streaming, downloading or playing
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
						canStream = status != CacheItem.CacheStatus.STREAMING
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING
								&& status != CacheItem.CacheStatus.PAUSED;
					}
					if (canStream) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// Play appears unless this track is already playing.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				// Rewind is offered only when the seek bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete is offered for any cached file, whatever branch ran above.
				if (audioCacheService.isCached(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				if (audioCacheService != null) {
					// Download and play: the autoplay flag is true here, in the direct call and in
					// the intent fallback alike.
					audioCacheService.download(getCurrentFileUri(), false, true);
				} else {
					Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				return true;

			case 12:
				if (audioCacheService != null) {
					// Plain download, the same as the options menu item.
					audioCacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case 14:
				// Stream forces STREAM whatever the preferred mode.
				playTrack(PlayMode.STREAM);
				return true;

			case 15:
				// Play uses the mode from preferences.
				playTrack(playMode);
				return true;

			case 16:
				if (isPlayingCurrentTrack()) {
					// Pause is sent only when the service is on the shown track.
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlayingCurrentPlaylist()) {
					Intent stopIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case 18:
				// Rewind follows the same rules as the options menu item.
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					Intent deleteIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

	}

	/**
	 * Lazy lookup; onStop clears the field so it is found again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Both time setters look up their view once and then reuse it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Shows the episode at index, or does nothing when the playlist cannot resolve it, leaving
	 * trackIndex unchanged.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				// Set first, because the helpers below find the file through getCurrentFileUri,
				// which reads trackIndex.
				this.trackIndex = index;

				String title = selectedItem.title;
				String description = selectedItem.description;

				String dateForDisplay = "";
				String dateText = selectedItem.pubDate;
				if (dateText != null && dateText.length() > 0) {
					// Parse the episode date and show it relative to now
					Date date = DateParser.parse(dateText);
					Date now = new Date();
					if (date != null) {
						// A parsed date is shown relative to now at minute granularity with
						// abbreviated month; an unparsable date is shown as its raw text.
						dateForDisplay = DateUtils.getRelativeTimeSpanString(date.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						dateForDisplay = dateText;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);

				String trackText = "";
				// Show track count if trackIndex is set
				if (trackIndex != -1 && playlist != null) {
					// Counting is 1-based for display, e.g. index 2 in a playlist of 10 gives 3
					// and 10.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateForDisplay != null && dateForDisplay.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateForDisplay);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description string.
					if (description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistValueView = (TextView) findViewById(R.id.artist_text);

				String artistText = "";
				// With artistText empty, the else branch hides the artist heading, line and value
				// views.
				if (artistText.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistValueView != null) {
						artistValueView.setText(artistText);
						artistValueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistValueView != null) artistValueView.setVisibility(View.GONE);
				}

				// Cache status and stored progress are shown before any live service values below
				// replace them.
				refreshCacheStatus(selectedItem.uri);
				restoreCachedProgress(selectedItem.uri);

				// Set duration
				if (selectedItem.durationSeconds > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(selectedItem.durationSeconds));
					if (getSeekBar() != null) {
						// The seek bar max is in milliseconds, e.g. 1800 seconds gives 1,800,000.
						seekBar.setMax(selectedItem.durationSeconds * 1000);
					}
				}

				// Both menu refreshes depend on trackIndex, which now names this episode.
				updateGotoMenuItem();
				updateDownloadMenuItems();

				if (audioService != null) {
					// Buttons and status mirror the service's current state, with the same
					// per-state steps as the STATE_CHANGED handler.
					updatePlayButtons(audioService.isPlaying());

					AudioService.PlaybackState playbackState = audioService.playbackState;
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem selectedTrack = playlist.getItem(trackIndex);
							if (selectedTrack != null && selectedTrack.isRemote()
									&& (audioCacheService == null || audioCacheService.isCached(selectedTrack.uri) == false)) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}
	//endregion overrides

}
