/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Progress is kept in the volatile status field and, through
 * writeStatus, in shared preferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from other components. A loaded or expanded playlist is published in the static
 * currentPlaylist before its broadcast, and SAVE writes that same playlist. CANCEL is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results by broadcast.
 * 
 * @see IntentService
 */
public class Podcast25135_PlaylistManager extends IntentService {

	/**
	 * Mirror of the stored status, read by broadcastError and onDestroy; volatile because the main
	 * thread reads it while the worker writes it.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process; only setCurrentPlaylist writes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, in error or too old. status
	 * becomes NOT_FOUND, ERROR_LOADING, STALE or FRESH, and on a cancel it stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The clock is read before the load, so time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A maxAge of zero or less turns off the age check, and a negative age,
					// meaning a timestamp later than now, counts as stale. With maxAge one day
					// (86,400,000 ms) and an age of 90,000,000 ms, the result is STALE and null.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						writeStatus(PlaylistManagerStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						writeStatus(PlaylistManagerStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					writeStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistManagerStatus readStoredStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// Same preference file and key that writeStatus uses; a missing key yields UNKNOWN.
		SharedPreferences p = context.getSharedPreferences(
				"net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager",
				Context.MODE_PRIVATE);
		// The stored string must be a PlaylistManagerStatus name, because valueOf throws on anything
		// else.
		if (null != p && p.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(p.getString("STATUS",
					PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells the receiver which failure happened; filename and playlist id are
		// added only when known.
		intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and ends as
		// ERROR_SAVING with an error broadcast, as does an IOException.
		if (null != playlist && null != filename && !"".equals(filename)) {
			writeStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistManagerStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returns early, so the error status below is written only on failure.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		writeStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void writeStatus(PlaylistManagerStatus status) {
		// Field and stored preference are updated together, so in-process readers and the static
		// checks agree.
		this.status = status;
		SharedPreferences p = getSharedPreferences(
				"net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != p) {
			SharedPreferences.Editor e = p.edit();
			if (null != e) {
				e.putString("STATUS", status.name());
				// commit() writes the value synchronously.
				e.commit();
			}
		}
	}

	public Podcast25135_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Podcast25135_PlaylistManager.class.getSimpleName());
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStoredStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = readStoredStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on
		// either one also waits for an expand.
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = readStoredStatus(context);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress is left to
		// finish; a loader or expander that is neither started nor running is left alone.
		if (status != PlaylistManagerStatus.SAVING && null != loader) {
			if (loader.isStarted() || loader.isRunning()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (null != expander) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread, one
	 * Intent at a time. Cancel requests are handled in
	 * {@link #onStartCommand(Intent, int, int)}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
				// Without this extra, a playlist older than one day is treated as stale.
				final long maxAge = intent.getLongExtra(
						"net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					writeStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander check can match an expander left cancelled by an earlier EXPAND
					// in this instance.
					if (cancelled || (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						writeStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status extra tells the receiver why no playlist was produced, for
						// example STALE or NOT_FOUND.
						if (null == playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							if (null != playlist) {
								Intent broadcast = new Intent();
								broadcast.setAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it with getCurrentPlaylist; the status stays FRESH.
								setCurrentPlaylist(playlist);
								broadcast.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistManagerStatus.EXPANDING);
				// Expanding works from the playlist already loaded; without one, it ends as
				// ERROR_EXPANDING with no id.
				Playlist playlist = null, oldplaylist = currentPlaylist;
				if (oldplaylist != null) {
					String oldPlaylistId = oldplaylist.id;
					// The four resource ids default to 0, which names no resource, so callers must
					// supply all of them for getStringArray to succeed.
					int filesId = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving, while a null one passes this test and
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This check runs before any resource is read; a cancel that arrives during
					// the expand is caught by the expander check below.
					if (cancelled) {
						writeStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldplaylist.id);
						return;
					} else {
						if (null != oldplaylist) {
							Resources r = getResources();
							if (null != r) {
								expander = new Playlist.PlaylistExpander(
										oldplaylist.id, oldplaylist.title);
								if (null != expander) {
									String[] files = r
											.getStringArray(filesId);
									String[] titles = r
											.getStringArray(titlesId);
									String[] descriptions = r
											.getStringArray(descriptionsId);
									String[] trackTypes = r
											.getStringArray(trackTypesId);
									// Metadata is copied from the old playlist so that the
									// expanded playlist keeps it.
									expander.author = oldplaylist.author;
									expander.imageUrl = oldplaylist.imageUrl;
									expander.description = oldplaylist.description;
									expander.link = oldplaylist.link;
									Playlist newplaylist = expander
											.expand(files, titles,
													descriptions, trackTypes)
											.build();
									if (null != newplaylist) {
										playlist = newplaylist;
									}
								}
							}
						}
					}
					if (null != expander && expander.isCancelled()) {
						writeStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (null == playlist) {
							writeStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						} else {
							writeStatus(PlaylistManagerStatus.EXPANDED);
							if (null != playlist) {
								Intent broadcast = new Intent();
								broadcast.setAction("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(broadcast);
							}
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				} else {
					writeStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again and then the result; a missing current playlist
				// ends as ERROR_SAVING.
				writeStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the request is queued, so a cancel reaches the running
		// job instead of waiting behind it; the volatile fields carry it to the worker.
		if (null != intent
				&& "net.mivorio.dev459376.app637025.Podcast25135.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still goes to the queue; if it is handled, onHandleIntent matches no
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
