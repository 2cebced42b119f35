/*
 * Loads, expands and saves playlists on the IntentService worker thread, one action intent at a
 * time, and reports each outcome as a local broadcast. Each step records a LoadStatus both in a
 * field and in SharedPreferences, so other components can poll progress through the static readers
 * without binding. The static currentPlaylist links the actions: a load sets it, an expand uses it
 * as the template and replaces it, and a save writes it out. A cancel intent is caught in
 * onStartCommand on the main thread, so it can interrupt the loader or expander while the worker
 * is still busy.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599676_PlaylistManager extends IntentService
{

	public static final String EXTRA_FILENAME   = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance within the process; the worker thread sets it
	 * and the package-level accessors read it from other code.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio599676_PlaylistManager() {
		super("Audio599676_PlaylistManager");
	}

	/**
	 * Returns null for a stale, failed, missing or cancelled load, and the caller tells these
	 * apart by status. The time is taken before the load, so the load's own duration is not
	 * counted. For example, with a one-day limit (86400000 ms) and a stored timestamp two days
	 * old, age is 172800000, which is over the limit, so the status is STALE. A limit of zero or
	 * less turns the age check off. A timestamp in the future gives a negative age, which also
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, pathname);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check; an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String pathname) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio599676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathname);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * getActionPrefix returns a constant literal, so calling it in these static initializers is
	 * fine even though it is declared below them.
	 */
	public static final String ACTION_LOAD      = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND    = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE      = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL    = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  =
		"com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS   =
			"com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ERROR                =
			getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED     =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS      = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix() {
		return "com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.";
	}

	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
		"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty pathname, or an IOException all end as ERROR_SAVING with an
	 * error broadcast. Only a successful save returns early, with a saved broadcast carrying the
	 * pathname.
	 */
	private void savePlaylist(Playlist playlist, String pathname) {
		if (playlist != null && pathname != null && !"".equals(pathname)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				// Loader wasn't created, can't really save
				return;
			}
			try {
				loader.save(this, pathname);
				setStatus(LoadStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, pathname);
				broadcaster.sendBroadcast(saved);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(pathname, null);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that names no LoadStatus
	 * constant would make valueOf throw IllegalArgumentException.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus readStatus = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				readStatus = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		LoadStatus loadStatus = readStatus(c);
		return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		LoadStatus loadStatus = readStatus(c);
		return loadStatus == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		LoadStatus loadStatus = readStatus(c);
		return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so any component calling readStatus after this returns sees the
	 * new value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status goes into the broadcast so receivers can tell which kind of failure
	 * happened; the pathname and id extras are added only when they are given.
	 */
	private void broadcastError(String pathname, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (pathname != null) {
			error.putExtra(EXTRA_FILENAME, pathname);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast the worker sends depends on this being set here before any intent is
		// handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; only a load still in
		// progress is marked cancelled.
		if (status != LoadStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String pathname = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is a day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (pathname != null && !"".equals(pathname)) {
					Playlist loadedPlaylist = loadPlaylist(pathname, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// during the load wins even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(pathname, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loaded.putExtra(EXTRA_FILENAME, pathname);
							loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(loaded);
						}
					} else {
						// Covers the stale, not-found and error cases; the status extra tells
						// receivers which one it was.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, this.status.name());
						notLoaded.putExtra(EXTRA_FILENAME, pathname);
						broadcaster.sendBroadcast(notLoaded);
					}
				} else {
					// A missing or empty pathname fails at once, without touching the store.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(pathname, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expanding needs a loaded playlist. Its id, title, creator, info, annotation and
				// image are copied to the result.
				Playlist hintTemplate = currentPlaylist;
				// Without a loaded or expanded playlist there is no template, so the expand fails
				// with no id in the error.
				if (hintTemplate != null) {
					String playlistId = hintTemplate.id, pathname = null;
					// A missing extra leaves id 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save;
					pathname = intent.getStringExtra(EXTRA_FILENAME);
					// A null pathname passes the empty check. If the save flag is set,
					// savePlaylist then rejects the null and reports ERROR_SAVING after the expand
					// has already succeeded.
					save = !"".equals(pathname) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// Handles a cancel that arrived before this expand started.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, hintTemplate.id);
						return;
					} else {
						if (hintTemplate != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(hintTemplate.id, hintTemplate.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
									expander.creator = hintTemplate.creator;
									expander.info = hintTemplate.info;
									expander.annotation = hintTemplate.annotation;
									expander.image = hintTemplate.image;
									expanded = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					}
					// The expander is cancelled from onStartCommand on the main thread, so this
					// catches a cancel that arrived while addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent currentlyExpanded = new Intent();
							currentlyExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							currentlyExpanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE, or another EXPAND,
							// works from the expanded result.
							currentPlaylist = expanded;
							currentlyExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(currentlyExpanded);
						}
						if (save) {
							// Runs only after the expanded broadcast has been sent, so receivers
							// see the expansion before the saved or error broadcast.
							savePlaylist(expanded, pathname);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The playlist saved is whatever the last load or expand left; if there was none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.
						getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
