/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, sound settings
 * and a track-info dialog for it by talking to several services. The playlist comes from one of
 * two places. It is either built at once from resource arrays, or requested from
 * Podcast25135_PlaylistManager with load, expand and save intents; PlaylistManagerReceiver then
 * takes the finished list from the manager's static current-playlist slot. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers, and onStop saves,
 * cancels the cleanup task, unbinds and unregisters, so the service fields are only filled between
 * those calls. The shared playlist field is handed to the service, the list adapter and the
 * manager, and isSame checks decide whether playback events concern this screen.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * The activity itself is the adapter's item-click and context-menu listener, so each row tap or
 * long press arrives here as a list position. A tap goes to onItemClick; a long press builds its
 * menu in onCreateContextMenu, and the choice is handled in onContextItemSelected.
 */
public class Podcast25135 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected void setContentView() {
		// Installs audio_main as the content view; ids looked up later with findViewById, such as
		// recycler, track_title and time_current, are searched in this layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ActivityHelper shared by all instances, passing the fixed key
		// "material" as it stands.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed label handed to the base class for analytics.
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds a string describing the given track in the form
	 * <pre> title (artist, album, date) uri</pre>
	 * wrapped in the "listening to" text.
	 *
	 * @param playingItem The item to describe.
	 * @return A string describing the track.
	 */
	private String buildNowPlayingText(final AudioItem playingItem) {
		// Starts empty, so a null item or an item with neither title nor uri still ends up as the
		// listening_to text with an empty argument.
		String description = "";
		if (playingItem != null) {
			String title = playingItem.title;
			String uri = playingItem.uri;
			if (title != null && title.length() > 0) {
				String detail = "";
				String artist = playingItem.artist;
				boolean haveArtist = (artist != null && artist.length() > 0);
				String album = playingItem.album;
				boolean haveAlbum = (album != null && album.length() > 0);
				String date = playingItem.pubDate;
				boolean haveDate = (date != null && date.length() > 0);
				// Parentheses are added only when at least one detail exists, and the details join
				// with ", " in the fixed order artist, album, date; artist "Ann" and album "Live"
				// with no date give " (Ann, Live)", while only a date gives " (<date>)" with no
				// leading comma.
				if (haveArtist || haveAlbum || haveDate) {
					detail += " (";
					if (haveArtist) {
						detail += artist;
						if (haveAlbum) {
							detail += ", " + album;
						}
						if (haveDate) {
							// The stored date string is parsed by DateParser and shown as a date
							// with an abbreviated month and no time; the same formatting is
							// repeated in the album-only and date-only branches.
							String dateStr = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_MONTH);
							detail += ", " + dateStr;
						}
					} else if (haveAlbum) {
						detail += album;
						if (haveDate) {
							String dateStr = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_MONTH);
							detail += ", " + dateStr;
						}
					} else if (haveDate) {
						String dateStr = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_MONTH);
						detail += dateStr;
					}
					detail += ")";
					title += detail;
				}
				// title is non-empty at this point, so exactly one space separates it from the
				// uri; string concatenation turns a null uri into the text "null".
				if (title.length() > 0) {
					title += " ";
				}
				title += uri;
				description = title;
			} else {
				// Without a title, the description is just the uri, or stays empty when the uri is
				// null or empty too.
				String url = playingItem.uri;
				if (url != null && url.length() > 0) {
					description = playingItem.uri;
				}
			}
		}
		// Every path ends here, so the returned text is always the listening_to format string with
		// the built description as its argument.
		description = getString(R.string.listening_to, description);
		return description;
	}

	private void requestStoragePermissionAndSave(int permRequestCode, final int itemId) {
		// The target is stored first because the answer arrives later, in a dialog click or in
		// onRequestPermissionsResult, and both read these fields instead of the parameters.
		pendingRequestCode = permRequestCode;
		pendingItemId = itemId;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog is shown first and only its
			// OK button goes on to the system prompt; that prompt reuses the stored request code
			// so onRequestPermissionsResult can switch on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel, any other button, and a cancel of the dialog all drop
								// the pending request; -1 is the no-request marker that
								// onActivityResult checks.
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast25135.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, confirmListener, cancelListener);
			} else {
				// No rationale needed, so the system prompt is shown directly and its outcome
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
			}
		} else {
			// Permission is already held, so the sound is set right away; request codes 1, 2 and 3
			// map to the ringtone, notification and alarm types.
			switch (permRequestCode) {
				case RINGTONE_REQUEST_CODE:
					setAsSound(itemId, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setAsSound(itemId, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setAsSound(itemId, android.media.RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared once the work is done, so a later write-settings result cannot replay this
			// request.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a non-empty grant array whose first entry is granted calls setAsSound, with the
		// item kept in pendingItemId; a denial just falls through to the reset below.
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Request codes this screen did not issue are passed to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending fields are cleared for every request code, including those handed to super.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is the return from the system write-settings screen opened by
		// requestWriteSettingsPermission. resultCode is not read; canWriteSettings is asked again
		// instead, so the decision rests on the actual grant.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					// With write-settings granted, the stored request goes on to the storage
					// permission check.
					requestStoragePermissionAndSave(pendingRequestCode, pendingItemId);
				}
			} else {
				// Settings access is still missing, so the pending sound request is dropped.
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		// super runs for every request code, the write-settings one included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to load the stored playlist.
	 *
	 * @param maxAge Maximum age for the stored playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// The action string selects the load operation in Podcast25135_PlaylistManager.
		// PlaylistManagerReceiver listens for its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
		// broadcasts, and the second one starts a fresh expand.
		Intent manageIntent = new Intent("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.LOAD", null, Podcast25135.this, Podcast25135_PlaylistManager.class);
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// maxAge limits how old the stored file may be. onCreate passes one day normally and 0
		// while a track-info dialog is shown or being fetched; onRestart passes one day.
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(manageIntent);
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart through its which argument;
		// cancelling the dialog without a button goes to cancelListener instead.
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Shows the track info dialog with a full description of the track and stream, if available.
	 *
	 * @param item          The AudioItem describing the track.
	 * @param shoutcastInfo The ShoutcastInfo describing the stream, if any. May be null.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Clearing the task and the pending item marks the fetch as finished, so
		// onSaveInstanceState stops saving the item and a cancel of the wait dialog no longer
		// finds a task to stop.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (uiHandler != null) {
			// The dialog work is posted to uiHandler, which was created with the activity, so it
			// runs on that thread whatever thread calls this method; when uiHandler is null
			// nothing is shown.
			uiHandler.post(new Runnable() {
				public void run() {
					// The wait dialog is removed, not just dismissed, so the next showDialog
					// builds it again and onPrepareDialog starts a new fetch.
					removeDialog(DIALOG_WAIT_TINY);
					// A value equal by reference to what ShoutcastInfo.empty() returns counts as
					// no stream info, like null, and leaves the stream section blank.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (shoutcastInfo.getStreamName().length() > 0) {
							// With a stream name, the title becomes the item title, a blank line,
							// then the stream name.
							trackInfoTitle = item.title + separator + separator + shoutcastInfo.getStreamName();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds a five-line block: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, joined by the
						// platform line separator.
						trackInfoShoutcast =
								(shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
										separator +
										getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
										separator +
										getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
										separator +
										getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
										separator +
										getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those three sections; only the title, stream and description sections
					// can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Fresh info always opens scrolled to the top; only a restored state brings a
					// nonzero offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo has to be true before showDialog, because onPrepareDialog
					// fills the view only while it is set.
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode on the service and playlist, stores it, and shows an optional message.
	 *
	 * @param repeatMode The new mode.
	 * @param toastText  A status message to be displayed. May be null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The mode is pushed to the service, the local playlist and preferences, each only when it
		// is available.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Saved in a preferences file chosen by name, not this activity's own getPreferences file,
		// under REPEAT_MODE as the enum name; commit writes it before returning.
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev459376.app637025.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				// One Toast is kept and reused, so a new message replaces the text of the last one
				// instead of creating another toast.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns true if the specified track info location is new, false if it matches the
	 * last malformed reply.
	 *
	 * @param location The location to check.
	 * @return True if it hasn't been seen as bad before, false otherwise.
	 */
	private boolean isNewTrackInfo(String location) {
		// lastBadHtml is restored from saved state in onCreate; a null location is never reported
		// as new.
		return (location != null && !location.equals(lastBadHtml));
	}

	private boolean cachedFileExists(String uri) {
		// True only when the cache service is bound, the uri is non-empty, and a file exists on
		// disk at the path the cache gives for that uri.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	private static String getTimeText(int timeInMs) {
		return TimeFormatter.format(timeInMs);
	}

	private void setStatusText(String text) {
		// The text is kept in statusText so onSaveInstanceState can save it. The view is looked up
		// lazily and fetched again after playItemAt and onStop set the field to null.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Lazy lookup, as in setStatusText; when the view is missing the update is skipped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the service's place in it when both lists
		// describe the same content. Nothing happens while the service is unbound or newPlaylist
		// is null.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service still holds the old local playlist itself, the index step is
				// skipped. Otherwise the service's list must be the same as the new one, or the
				// method returns and the service keeps its own list.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise that item is looked up in the new list, first
					// as an item and then by uri; if a reorder moved it from index 3 to index 5,
					// playback stays on it at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A lookup that finds nothing gives -1, which is not a valid index, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service; onCreateContextMenu reads
				// playlist.state to choose between the Play, Pause and Stop entries.
				newPlaylist.state = audioService.playbackState;
			}
			// Reached when the service has no playlist or the checks above passed; PLAYER_TYPE is
			// set on each handover, as in the rest of this class.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		// Uses the same pending-field pattern as the storage request. OK opens the system
		// write-settings page, and onActivityResult moves on to the storage step once access is
		// granted.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings page at this app's own entry.
						Uri packageUri = Uri.parse("package:net.mivorio.dev459376.app637025");
						intent.setData(packageUri);
						// Request code 50 routes the return to the WRITE_SETTINGS_REQUEST_CODE
						// branch of onActivityResult.
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, confirmListener, cancelListener);
	}

	private void playItemAt(int index) {
		// The index is set on the local playlist first, so the playlist handed to the service
		// below already points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is read through the adapter, so index must be an adapter position; recyclerView
		// is set in onCreate before any play can happen.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null) {
			playItem = adapter.getItem(index);
		}
		// Nothing is sent while the service is unbound or the adapter has no item at that
		// position.
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoStart(true);
			// The play action and target class are taken from the bound service object itself.
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, Podcast25135.this, audioService.getClass());
			audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// Saved progress of 0 or more is passed as SEEK_TO; a negative value sends no seek
				// extra.
				int pos = audioCacheService.getProgress(playItem.uri);
				if (pos >= 0) {
					audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.SEEK_TO", pos);
				}
			}
			startService(audioIntent);
			// Forces setStatusText to look the title view up again next time.
			trackTitleView = null;
			// Also binds when not yet bound, and marks the bind as starting so startAudioService
			// does not bind a second time before onServiceConnected runs.
			if (!audioServiceBound) {
				audioServiceStarting = true;
				bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the specified item as ringtone, alarm, or notification sound, depending on type.<br/>
	 * Only works for items in the current playlist.
	 *
	 * @param position Index of the item in the playlist.
	 * @param type     One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setAsSound(int position, int type) {
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live tracks are refused with a toast naming the sound type.
					if (item.trackType.isLive()) {
						String typeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having telephony. Only a reported
						// phone type of NONE blocks the ringtone type; notification and alarm
						// sounds still go ahead.
						boolean hasTelephony = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasTelephony && type == android.media.RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Podcast25135.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The work itself runs in SetRingtoneService, which gets the item, the
							// playlist folder and the type; SetRingtoneReceiver is registered for
							// its RINGTONE_SET and ERROR broadcasts.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the localized name for the sound type specified.
	 *
	 * @param type Sound type.
	 * @return The localized name for the sound type.
	 * @throws IllegalArgumentException if type is not one of RingtoneManager.TYPE_RINGTONE, NOTIFICATION, or ALARM.
	 */
	private String getSoundTypeName(int type) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		// setAsSound is only reached with those three, mapped from request codes 1 to 3.
		String name = null;
		switch (type) {
			case android.media.RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case android.media.RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void startPlaylistExpand() {
		// Sends an EXPAND request to the playlist manager and shows the progress spinner.
		Intent manageIntent = new Intent("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25135_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_STORAGE_KEY;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "net.mivorio.dev459376.app637025.Podcast25135_Episode";
		// The built playlist, with its folder, modes and item class, is put into the manager's
		// static current-playlist slot before the service is started, so it is in place when the
		// EXPAND request is sent.
		Podcast25135_PlaylistManager.setCurrentPlaylist(builder.build());
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25135_track_files);
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25135_track_titles);
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25135_track_descriptions);
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25135_track_types);
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The request names the four track resource arrays and the same file that loadPlaylist and
		// savePlaylist use, and asks for a save after expanding.
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(manageIntent);
		// The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR
		// broadcast with status ERROR_EXPANDING.
		showProgress();
	}

	private void refreshList() {
		// The adapter is created once; later calls only swap in the current playlist and cache
		// store, so the RecyclerView keeps a single adapter.
		if (recyclerView != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter == null) {
				// The activity is passed as both the item-click and context-menu listener.
				// audioCacheService may still be null here; the cache connection supplies it later
				// through setCacheStore.
				adapter = new PlaylistAdapter(this, Podcast25135.this, Podcast25135.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25135);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}
			// Scrolls back to the listIndex saved by savePlaylistState, or to 0 when none was
			// saved.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// pendingRefresh starts playback from the top when the service is stopped, or paused
			// on a different playlist; the flag is cleared either way, so this fires at most once.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSame = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playItemAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Supplies the shuffle mode for playlists built in onCreate and startPlaylistExpand and for
	 * those received in PlaylistManagerReceiver.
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

	private void savePlaylistState() {
		// Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus
		// the playlist's state name and current index, in this activity's private preferences.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes before returning, so the values are stored by the time onPause
					// or the refresh action goes on.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds a playlist that isSame as this one.
		// AudioServiceReceiver ignores broadcasts otherwise, and prev and next fall back to moving
		// the local index.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Below API 23 (M) write-settings access is not a runtime grant, so it is treated as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private void showProgress() {
		// When the refresh item exists the spinner is shown at once and no flag is kept; otherwise
		// progressShowing records the request so onCreateOptionsMenu can show it once the item is
		// found.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	private void hideProgress() {
		// Clearing the flag also stops a later onCreateOptionsMenu from showing the spinner again.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressShowing = false;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static slot, not the intent; only the file
		// name goes in as an extra.
		Intent manageIntent = new Intent("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.SAVE", null, Podcast25135.this, Podcast25135_PlaylistManager.class);
		manageIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast25135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manageIntent);
	}

	private void startAudioService() {
		// The two flags prevent a second bind while one is in flight; onServiceConnected sets
		// audioServiceBound and onStop clears both.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent audioIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.START", null, Podcast25135.this, AudioService.class);
			audioIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", PLAYER_TYPE);
			// Binds only, with no startService; the START action and player type travel in the
			// bind intent.
			bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	private void startCleanupTask() {
		// A new task is made on each call, and the field keeps the latest one so onStop can cancel
		// it. Both service connections call this method, so more than one pass can run over a
		// screen's lifetime.
		cleanupTask = new CacheCleanupTask();
		if (cleanupTask != null) {
			cleanupTask.execute();
		}
	}

	@Override
	public void onItemClick(int pos) {
		// Negative positions such as NO_POSITION (-1) are ignored.
		if (pos >= 0) {
			Intent audioIntent = new Intent(Podcast25135.this, Podcast25135_Episode.class);
			// CLEAR_TOP brings back an episode screen already in the back stack instead of
			// stacking another one.
			audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			audioIntent.putExtra("TRACK_INDEX", pos);
			// The episode screen gets the playlist through the manager's static slot and the
			// position through the TRACK_INDEX extra.
			Podcast25135_PlaylistManager.setCurrentPlaylist(playlist);
			IntentStarter intentStarter = new IntentStarter(Podcast25135.this, audioIntent);
			// The start is handed to AdLoader.showInterstitial wrapped in an IntentStarter, rather
			// than started here directly.
			AdLoader.showInterstitial(Podcast25135.this, intentStarter);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		// Each entry uses its action constant as the group id and the list position as the item
		// id; onContextItemSelected reads both back. Invalid positions get no menu.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// First branch: items that play without a network fetch, meaning no item, a
				// non-remote item, a local item, or one already cached. The else branch handles
				// remote items that are not cached and offers download, stream and playback
				// controls by cache status.
				if (item == null || !item.isRemote() || item.isLocal() || audioCacheService.isCached(item.uri)) {
					// The current track requires both that the service holds this playlist and
					// that pos is its current index.
					boolean currentTrack = (audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos));
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this exact track is already playing.
					if (!currentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_PLAY, pos, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_PAUSE, pos, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_STOP, pos, 0, R.string.audio_context_menu_stop);
						}
						// Rewind is offered for the current track once its position is past 0, and
						// for other tracks when the cache holds saved progress above 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int cachedPosition = audioCacheService.getProgress(item.uri);
						if (cachedPosition > 0) {
							menu.add(CONTEXT_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(CONTEXT_DELETE, pos, 0, R.string.audio_context_menu_delete);
					}
				} else {
					CacheItem.CacheStatus status = null;
					// downloadEnabled is a static flag that starts true, and no code in this class
					// changes it.
					if (downloadEnabled) {
						boolean queueDownload = false;
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(item.uri);
							// Download entries appear only when the item is not queued,
							// downloading, downloaded or playing. Download-and-play is also hidden
							// while the item streams; plain Download is not.
							if (status != CacheItem.CacheStatus.QUEUED &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING) {
								queueDownload = true;
							}
						}
						if (queueDownload) {
							boolean isStreaming = (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING);
							if (!isStreaming) {
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY, pos, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = false;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(item.uri);
						isDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
					}
					// Cancel download is offered only while the status is DOWNLOADING.
					if (isDownloading) {
						menu.add(CONTEXT_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean offerStream = false;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(item.uri);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing, so a queued item can still be streamed.
						if (status != CacheItem.CacheStatus.STREAMING &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING) {
							offerStream = true;
						}
					}
					if (offerStream) {
						menu.add(CONTEXT_STREAM, pos, 0, R.string.audio_context_menu_stream);
					}
					// Here the service's own isPlaying and isPaused flags decide Pause and Stop,
					// while the first branch reads playlist.state.
					boolean currentTrack = ((audioService != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos));
					if (currentTrack && audioService.isPlaying()) {
						menu.add(CONTEXT_PAUSE, pos, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_STOP, pos, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int cachedPosition = audioCacheService.getProgress(item.uri);
						if (cachedPosition > 0) {
							menu.add(CONTEXT_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
			}
			// Share is added for every valid position, whatever the cache state.
			if (shareEnabled) {
				menu.add(CONTEXT_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills its children and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog content from showTrackInfo until onPrepareDialog shows
	 * it, and they are saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	static private boolean downloadEnabled = true;
	/**
	 * Stays -1 until onCreate reads this class's code from ActivityCodes; the share paths use it
	 * to name the screen.
	 */
	int activityCode = -1;

	/**
	 * Folder given to every playlist built for this screen.
	 */
	private static final String PLAYLIST_STORAGE_KEY = "Podcast25135/podcast_playlist_637025_459376_25135";
	/**
	 * File named in the load, expand and save requests to the playlist manager.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast25135_playlist.json";
	/**
	 * Cache file requested when the cache service binds; the LOADED broadcast carrying this name
	 * starts a cleanup pass.
	 */
	private static final String CACHE_FILENAME = "Podcast25135_cache.dat";

	/**
	 * Passed to the audio service with each playlist handover and play request.
	 */
	private static final int PLAYER_TYPE = 2;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_TINY = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_PROGRESS_SHOWING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, so the values must
	 * stay distinct.
	 */
	public static final int CONTEXT_RINGTONE = 1;
	public static final int CONTEXT_NOTIFICATION = 2;
	public static final int CONTEXT_ALARM = 3;
	public static final int CONTEXT_SHARE = 4;
	public static final int CONTEXT_TRACK_INFO = 6;

	public static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	public static final int CONTEXT_DOWNLOAD = 12;
	public static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	public static final int CONTEXT_STREAM = 14;
	public static final int CONTEXT_PLAY = 15;
	public static final int CONTEXT_PAUSE = 16;
	public static final int CONTEXT_STOP = 17;
	public static final int CONTEXT_REWIND = 18;
	public static final int CONTEXT_DELETE = 19;

	/**
	 * Permission request codes: 1 to 3 also pick the sound type, and 50 marks the return from the
	 * write-settings screen.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * -1 means no request is pending; the two fields are always set together and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Created on first use in setRepeatMode and reused for later messages.
	 */
	private Toast toast = null;

	private int lastPlayedPosition = -536870913;
	private int lastSeekPosition = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It is replaced by manager broadcasts, built in onCreate, or
	 * swapped for the service's own instance on connect, and it is shared with the adapter and the
	 * service.
	 */
	private Playlist playlist;
	/**
	 * Cleared in onCreate; when set, refreshList or onServiceConnected starts the first track and
	 * clears it again.
	 */
	private boolean pendingRefresh;
	private MenuItem refreshMenuItem;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioServiceBound is set in onServiceConnected; audioServiceStarting covers the time between
	 * bindService and that callback.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * cacheBindRequested covers the time between bindService and the cache onServiceConnected,
	 * which sets cacheServiceBound.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private CacheCleanupTask cleanupTask;
	private AudioCacheStore cacheStore;

	private String statusText;
	private boolean progressShowing;

	private boolean ringtoneSelectable = false;
	private boolean notificationSelectable = false;
	private boolean alarmSelectable = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean shareMenuVisible = true;
	private boolean configChanging;
	/**
	 * True when the track resources need expanding. The playlist then comes from the manager, is
	 * re-requested in onRestart, and is saved in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Item whose info is being fetched; a non-null value marks a fetch in progress and is saved
	 * across recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; kept so cancelling the wait dialog or onDestroy can stop it.
	 */
	BaseInfoTask trackInfoTask;
	/**
	 * Last location whose info was rejected; isNewTrackInfo compares against it, and it is saved
	 * across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be open; OK or cancel clears it, and it is saved across
	 * recreation.
	 */
	boolean showingTrackInfo;

	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	private boolean blinkState = false;
	/**
	 * Created along with the activity, so runnables posted to it run on the thread that created
	 * the activity.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Each run flips the time label between visible and invisible. It does nothing until the time
	 * view has been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time label, then reposts itself one second
	 * later while the service is playing, so it stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position is known; the bar is set to -1 and the label shows
					// 0:00.
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTimeText(getTimeText(position));
					} else {
						progressSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Set in onCreate from the default display's rotation; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Background pass that checks cache entries against files on disk and against what the audio
	 * service is playing. It returns whether any entry changed, so onPostExecute redraws the list
	 * once for all changes.
	 */
	final class CacheCleanupTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] notused) {
			boolean itemStateChanged = false;
			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per pass.
				boolean cleanupEnabled = NetworkUtils.isCleanupEnabled();
				boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so item.matches compares each entry against that empty item.
					boolean activePlaylist = playlist.isSame(audioService.getPlaylist());
					AudioItem currentItem = (activePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					// The loop checks isCancelled on each step, so a cancel from onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Pinned entries whose downloaded file is gone are evicted.
								if (cacheItem.cached && !(cleanupEnabled && cachedFileExists(uri))) {
									// With cleanupEnabled false the bracketed test is false, so
									// every cached entry loses its cached flag, whether or not its
									// file exists.
									audioCacheService.setCached(uri, false);
									itemStateChanged = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are downloaded when auto-download is on, except
								// items that are not remote or are live.
								if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.trackType.isLive()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) && (!activePlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									itemStateChanged = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves its status as it was. The status is set
							// even when the item had no cache entry.
							if (activePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										itemStateChanged = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										itemStateChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									itemStateChanged = true;
								}
							}
						}
					}
				} else {
					// Without the service only the cached flag is checked; statuses are left
					// alone.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).cached
									&& !(cleanupEnabled && cachedFileExists(uri))) {
								audioCacheService.setCached(uri, false);
								itemStateChanged = true;
							}
						}
					}
				}
			} else {
				itemStateChanged = false;
			}
			return itemStateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemStateChanged = (Boolean) result;
			// A cancelled task never touches the list; otherwise a single notifyDataSetChanged
			// covers every change.
			if (!isCancelled() && itemStateChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25135_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when item content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the screen code as not yet read.
		if (activityCode == -1) {
			activityCode = ActivityCodes.getCode(this, getClass().getName());
		}
		boolean gettingInfo = false;
		String statusText = null;
		// Restores the dialog text, status text and menu flags. A saved pendingTrackItem means an
		// info fetch was in progress, which sets the max age used below to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				this.setStatusText(statusText);
			}
			progressShowing = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}
		// Cleared on every create, so no automatic first-track start is carried over from a
		// previous instance.
		pendingRefresh = false;

		// When the manager is already busy no new load is sent. The expandable check runs only on
		// first creation, because otherwise its value was restored from the bundle.
		if (Podcast25135_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25135_track_types, R.array.Podcast25135_track_files);
			}
			// The spinner comes back only for an expand in progress, not for a plain load.
			if (Podcast25135_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		} else {
			// The manager is idle, so the track resources decide whether the playlist has to come
			// from it.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25135_track_types, R.array.Podcast25135_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// One day as the maximum age normally, 0 while a track-info dialog is showing or
				// being fetched.
				long maxAge = (!this.showingTrackInfo && !gettingInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				// Not expandable: the playlist is built right here from the four resource arrays
				// and shown at once, with no trip through the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = PLAYLIST_STORAGE_KEY;
				builder = builder.withResources(this,
						R.array.Podcast25135_track_files,
						R.array.Podcast25135_track_titles,
						R.array.Podcast25135_track_descriptions,
						R.array.Podcast25135_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "net.mivorio.dev459376.app637025.Podcast25135_Episode";
				playlist = builder.build();
				Podcast25135.this.refreshList();
			}
		}
		// While this screen is in front, the hardware volume keys control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, adContainer);
		// The rotation is recorded once, when the activity is created.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built once per id until removeDialog; the content is filled in onPrepareDialog on each
		// show.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Closing with OK or by cancel clears showingTrackInfo, so the
								// dialog is not saved as open.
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
			case DIALOG_WAIT_TINY:
				// The wait dialog only shows a spinner; its onPrepareDialog step starts the fetch.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With a fetch running, cancelling stops it with interruption, clears the
						// pending item and removes the dialog; with no task, the cancel only
						// closes the dialog and pendingTrackItem is kept.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_WAIT_TINY);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When shareMenuVisible is set, the share item is forced into the toolbar with an icon;
		// otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping the refresh item lets showProgress swap in the spinner, and a spinner request
		// made before the menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any info fetch and drops the service reference; unbinding already happened in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.share:
				String description = "";
				// The share text prefers the active service: the listening_to text with its title,
				// a space, then the current uri. Title "Ep 3" and uri "ep3.mp3" give
				// listening_to("Ep 3") + " ep3.mp3". A title equal to the no_track text is left
				// out.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						description += getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playingItem = playlist.getCurrentItem();
					description = buildNowPlayingText(playingItem);
				}
				// When no track describes the share, the text names the screen instead, so
				// the shared text is never just empty.
				if (description.length() == 0) {
					String screenTitle = ActivityCodes.getName(this, activityCode);
					description = getString(R.string.listening_to, screenTitle);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can scroll back when
				// the new list arrives.
				savePlaylistState();
				startPlaylistExpand();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen at the current track only when the service holds this
				// playlist and an index is set; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean currentPlaylist = playlist.isSame(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (currentPlaylist && currentTrack != -1) {
						Intent gotoIntent = new Intent(Podcast25135.this, Podcast25135_Episode.class);
						gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gotoIntent.putExtra("TRACK_INDEX", currentTrack);
						Podcast25135_PlaylistManager.setCurrentPlaylist(playlist);
						Podcast25135.this.startActivity(gotoIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast25135.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		// Unhandled ids, including both shuffle items, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and player state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on each pause, so refreshList can restore the scroll position after recreation.
		savePlaylistState();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so the info view is refilled from the trackInfo fields each
		// time, including after recreation.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (heading, line and text) is shown only when its text is
				// non-empty, and set to GONE otherwise so it takes no space; album, year, stream
				// and description below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text height is
						// known, and restores the saved trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WAIT_TINY) {
			// Preparing the wait dialog starts the fetch for pendingTrackItem; each path ends in
			// showTrackInfo, which closes the wait dialog and opens the info dialog.
			final AudioItem lastItem = this.pendingTrackItem;
			if (lastItem != null) {
				// Live items fetch stream info for their uri unless that location matches
				// lastBadHtml, in which case the dialog opens at once with empty stream info.
				if (lastItem.trackType.isLive()) {
					String location = lastItem.uri;
					if (isNewTrackInfo(location)) {
						this.pendingTrackItem = lastItem;
						BaseInfoTask.Listener infoListener = new BaseInfoTask.Listener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(lastItem, info);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(infoListener);
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(location);
					} else {
						showTrackInfo(lastItem, ShoutcastInfo.empty());
					}
				} else {
					// For files and assets the listener ignores the fetched info, so the dialog
					// always opens with empty stream info and shows only the item's title and
					// description.
					this.pendingTrackItem = lastItem;
					BaseInfoTask.Listener infoListener = new BaseInfoTask.Listener() {
						@Override
						public void onResult(ShoutcastInfo info) {
							showTrackInfo(lastItem, ShoutcastInfo.empty());
						}
					};
					// Assets are opened through the AssetManager, prefixed with the playlist
					// folder when one is set: folder "a" and uri "b.mp3" open "a/b.mp3".
					if (lastItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String uri = lastItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor descriptor = this.getAssets().openFd(uri);
							assetTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							Podcast25135.this.trackInfoTask = null;
							Podcast25135.this.pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(Podcast25135.DIALOG_WAIT_TINY);
										showTrackInfo(lastItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(infoListener);
						this.trackInfoTask = fileTask;
						fileTask.execute(lastItem.uri);
					}
				}
			} else {
				// No pending item: the wait dialog is closed and the title line shows the no_track
				// text.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Podcast25135.DIALOG_WAIT_TINY);
							setStatusText(getString(R.string.no_track));
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the service holds this playlist and an index is
		// set; supportInvalidateOptionsMenu calls on connect and on playlist arrival run this
		// again.
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSame(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoMenuItem.setVisible(currentPlaylist && currentTrack != -1);
			} else {
				gotoMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is requested again according to the manager's stored
		// status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
		// status sends nothing.
		if (this.playlistExpandable) {
			AdLoader.resume();
			PlaylistManagerStatus status = Podcast25135_PlaylistManager.readStoredStatus(Podcast25135.this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistManagerStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a fetch in progress stores the item; onCreate treats its presence as a fetch in
		// progress.
		if (this.pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is read only while the info dialog is shown; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_PROGRESS_SHOWING, progressShowing);
		outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Order: play mode from preferences, bind the audio service, bind the cache service, then
		// register the receivers. Each step is guarded, so a second onStart without onStop does
		// not bind or register twice.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// cacheBindRequested covers the gap until the cache onServiceConnected sets
		// cacheServiceBound.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.START", null, Podcast25135.this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			// Cache broadcasts drive list redraws, auto-play after a download, delete toasts and a
			// cleanup pass once the cache file is loaded.
			IntentFilter cacheFilter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}
		if (this.audioServiceReceiver == null) {
			// Audio broadcasts update the list, the seek bar and the status text, but only while
			// the service plays this playlist.
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev459376.app637025.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			// Manager broadcasts deliver loaded or expanded playlists and error statuses.
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Podcast25135_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		// The cleanup pass is cancelled first, since it uses the services that are unbound below.
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}
		// Unbinds even when the bind is only starting, because bindService was already called;
		// both flags reset so the next onStart binds again.
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		// The adapter drops its cache store before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped, to be looked up again, and the spinner flag is cleared so a
		// later menu build does not show it.
		trackTitleView = null;
		progressSeekBar = null;
		hideProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no color was given, so the last real color is kept.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		Intent intent;
		// The item id carries the list position and the group id the action, as set in
		// onCreateContextMenu.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case CONTEXT_PLAY:
					playItemAt(position);
					break;
				case CONTEXT_ALARM:
					// The sound entries need write-settings access first; when it is already held,
					// the storage-permission step follows directly.
					if (Podcast25135.this.alarmSelectable) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(ALARM_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
						}
					}
					break;
				case CONTEXT_RINGTONE:
					if (Podcast25135.this.ringtoneSelectable) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(RINGTONE_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
						}
					}
					break;
				case CONTEXT_NOTIFICATION:
					if (Podcast25135.this.notificationSelectable) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(NOTIFICATION_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
						}
					}
					break;
				case CONTEXT_SHARE:
					// Share describes the chosen row's item, not the playing one; the screen-name
					// text is used only when the description comes out empty.
					if (shareEnabled) {
						intent = null;
						String description = "";
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								description = buildNowPlayingText(selectedItem);
								if (description.length() == 0) {
									String screenTitle = ActivityCodes.getName(this, activityCode);
									description = getString(R.string.listening_to, screenTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_STOP:
					// Stop, pause and rewind reach the service only for the track it is currently
					// playing from this playlist.
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSame(audioService.getPlaylist());
						boolean currentTrack = (currentPlaylist && playlist.isCurrent(position));
						if (currentTrack) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case CONTEXT_PAUSE:
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSame(audioService.getPlaylist());
						boolean currentTrack = (currentPlaylist && playlist.isCurrent(position));
						if (currentTrack) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case CONTEXT_REWIND:
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSame(audioService.getPlaylist());
						boolean currentTrack = (currentPlaylist && playlist.isCurrent(position));
						boolean resetPosition = false;
						if (currentTrack) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(true);
							// Rewinding the current track seeks the player to 0 and zeroes its
							// saved progress; for other tracks only the saved progress is zeroed.
							// Either way the list is redrawn.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(position);
								audioCacheService.setProgress(uri, 0);
							}
							resetPosition = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setProgress(uri, 0);
							resetPosition = true;
						}
						if (resetPosition) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_DELETE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Calls the cache service directly when it is bound, and otherwise
							// starts it with a DELETE intent; its DELETED broadcast shows a toast
							// for items in this playlist.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent deleteIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				case CONTEXT_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Only remote, non-live items can be downloaded; the third download
							// argument matches the AUTOPLAY extra sent when the service is not
							// bound.
							if (selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				// Same as Download but with autoplay on; AudioCacheServiceReceiver starts playback
				// when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
				case CONTEXT_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case CONTEXT_CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
					}
					break;
				case CONTEXT_STREAM:
					// Stream uses the same playItemAt path as Play.
					playItemAt(position);
					break;
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Live and non-live items take the same path here; the wait dialog's
							// onPrepareDialog step tells them apart.
							if (selectedItem.trackType.isLive()) {
								pendingTrackItem = selectedItem;
								showDialog(DIALOG_WAIT_TINY);
							} else {
								pendingTrackItem = selectedItem;
								showDialog(DIALOG_WAIT_TINY);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's result directly and skip handled = true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			// A NO_POSITION id is not a list row, so the item goes to the base class.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the whole local playlist to the service and starts at its current
				// index, or at 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next drive the service when it plays this playlist; otherwise they only
				// move the local current index and redraw the list.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app637025.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev459376.app637025.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change only redraws the list.
			if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Auto-play happens only for uris found in this playlist, and uses the index found
				// there.
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOf(uri);
					}
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								// A bound service is prepared with this playlist first; the PLAY
								// intent targets AudioService by class, and startAudioService then
								// binds if no bind is in place or starting.
								audioService.setPlaylist(playlist);
								audioService.playerType = PLAYER_TYPE;
								audioService.setAutoStart(true);
							}
							Intent playIntent = new Intent("net.mivorio.dev459376.app637025.audio.action.PLAY", null, Podcast25135.this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev459376.app637025.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev459376.app637025.extra.PLAYER_TYPE", PLAYER_TYPE);
							startService(playIntent);
							startAudioService();
						}
					}
				}
			} else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOf(uri);
						if (index != -1) {
							Toast.makeText(Podcast25135.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the load of this screen's cache file starts a cleanup pass; the list is
				// redrawn now and again if the pass changes anything.
				String path = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
				if (path != null && path.equals(CACHE_FILENAME)) {
					cleanupTask = new CacheCleanupTask();
					if (cleanupTask != null) {
						cleanupTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR".equals(action)) {
				// Error text from the cache service is shown as it is, and empty text shows
				// nothing.
				String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast25135.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service with the old
				// list: true when the service has no playlist or holds the same one.
				boolean updateAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
				// Every received list gets repeat OFF and the shuffle mode from getShuffleMode.
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast25135_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Order: carry the service's position over, show the list, then write the
					// loaded list back through savePlaylist.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list could be loaded, so the list is built again by expansion.
				startPlaylistExpand();
			} else if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast25135_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Same steps as a load, except that nothing is saved here; the expand request
					// already asked for a save.
					syncServicePlaylist(playlist);
					refreshList();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden whether or not a playlist came back.
				hideProgress();
			} else if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only the ERROR_EXPANDING status hides the spinner; other error statuses
					// change nothing here.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is read from the binder's serviceReference; the null check below
			// covers a missing one.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			//update playlist if needed
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service adopts this screen's playlist. A service already holding the
				// same list wins: its instance replaces the local one, so the screen, adapter and
				// service share one object.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(true);
				} else if (playlist.isSame(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A cleanup pass runs on each connect, now that the current item and playback
				// state can be read.
				Podcast25135.this.startCleanupTask();
				if (pendingRefresh) {
					playItemAt(0);
					pendingRefresh = false;
				}
			}
			// The menu is rebuilt so go-to-current-track reflects the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service plays this screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// Handle various intents that we might receive from the
			// audio playback service.
			if ("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev459376.app637025.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					// The seek bar and time label follow the broadcast position, or 0 when the
					// extra is missing.
					int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app637025.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);
					setCurrentTimeText(getTimeText(seekPosition));
				}
			} else if ("net.mivorio.dev459376.app637025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev459376.app637025.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev459376.app637025.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
				// An error message replaces the title text and is saved with it across recreation.
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Asks the cache service to load CACHE_FILENAME; its LOADED broadcast later starts
			// another cleanup pass.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestFile(CACHE_FILENAME);
			if (audioService != null) {
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSame(servicePlaylist)) {
						audioService.setAutoStart(true);
					}
				}
			}
			// The adapter gets the bound cache as its store.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			// A cleanup pass also runs on this connect, alongside the one started after the cache
			// file loads.
			Podcast25135.this.startCleanupTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On an unexpected disconnect the adapter stops using the cache, while
			// audioCacheService itself keeps its last value.
			cacheServiceBound = false;
			cacheStore = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};
}
