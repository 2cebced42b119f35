/*
 * Shows a list of audio tracks and lets the user play them through a bound AudioService, cache
 * them through AudioCacheService, and load, expand or save the playlist through
 * Audio599540_PlaylistManager. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it. Between those calls the receivers and the service
 * connections keep the title, seek bar, time labels, play/pause buttons and list rows in step with
 * the service. Most control updates first check whether the service is playing this activity's
 * playlist, so broadcasts about any other playlist leave this screen alone. Shuffle and repeat
 * modes are stored in shared preferences and written to both this playlist and the service's.
 * Context-menu entries set a track as a system sound after permission steps, share it, cache it,
 * or show its details through progress dialog 3 and info dialog 2.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the player buttons and both row callbacks of its
 * PlaylistAdapter, so row taps and row context menus come back to this activity.
 */
public class Audio599540 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts (state, position, now-playing text, track
     * change and error), which onStart registers and onStop unregisters.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The guard uses serviceHoldsCurrentPlaylist, so nothing updates while the service is
            // unbound or is playing a different playlist. Without it, events for another playlist
            // would overwrite this screen's seek bar and title.
            if (!serviceHoldsCurrentPlaylist()) return;
            if ("com.ixdelin.djmengharapkanmump3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.STATE");
                // The extra must hold the exact name of a PlayerState constant. valueOf throws for
                // any other string, and it also throws when the extra is absent.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and sets the
                    // position display to zero before the first position broadcast arrives.
                    // stopProgressBlink leaves the time label visible if it was blinking from an
                    // earlier pause.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the stopped state looks the view up
                        // again before it resets it.
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // The title is blanked only when it does not already show the no-track
                        // string, so that message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerControls reads duration and position again and, while the
                    // service reports playing, schedules progressUpdater to run every second.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Pausing makes the current-time label blink. Every other state calls
                    // stopProgressBlink, which stops the blinker and makes the label visible
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that each row's play state
                // follows the service. This assumes recyclerView was set in onCreate.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) rva.notifyDataSetChanged();
            } else if ("com.ixdelin.djmengharapkanmump3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlayerControls sets from the service's duration. A missing extra
                    // counts as 0.
                    int position = intent.getIntExtra("com.ixdelin.djmengharapkanmump3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.ixdelin.djmengharapkanmump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string, so the title view is
                // never left empty by this broadcast.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Keep the status text blank while the player is stopped.
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        // The current title is compared with the no-track string so that a message
                        // already showing "no track" is replaced with that string again rather
                        // than with blank text.
                        if (state == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixdelin.djmengharapkanmump3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixdelin.djmengharapkanmump3.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title. If the extra is missing, the
                // current title stays.
                String text = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist row with the
     * files on disk and, when the audio service is bound, with its live player state. The activity
     * field must be set before execute, as cacheServiceConnection does. The result tells
     * onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads and updates. It is
         * assigned right after construction.
         */
        Audio599540 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true whenever a record's flag or state is written, so the list is redrawn
            // only when something changed.
            boolean updatedList = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When cacheReadable is false, every existence check below fails. Cached flags are then
                // cleared and DOWNLOADED entries are reset to NONE.
                boolean cacheReadable = NetworkPolicy.isCacheReadable();
                // Downloads that were left QUEUED are resubmitted only while this returns true.
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // True when the service is playing this activity's playlist. Only then is its
                    // current item used, so a row is marked as playing only for that playlist.
                    boolean forPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If this is the current playlist, get the current item
                    AudioItem audioItem = forPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel(true) ends it
                    // between rows.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getTrack(index);
                        if (item == null) continue;
                        // The track's uri is the key for every lookup and update on the cache
                        // service.
                        String fileName = item.uri;
                        boolean isCurrent = item.isSameTrack(audioItem);
                        // If we have an entry for this item
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A record flagged cached whose file is gone (or whose cache is
                            // unreadable) loses the flag. Example: the flag is set but the cache
                            // path file was deleted, so the flag is cleared and the list is marked
                            // for redraw.
                            if (cacheItem.cached) {
                                boolean fExists = cacheReadable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (!fExists) {
                                    // If flag is set and item does not exist, clear flag
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    updatedList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If state indicates item is downloaded
                                boolean fExists = cacheReadable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                // A DOWNLOADED record whose file exists but was not flagged gets
                                // the flag. One whose file is missing goes back to NONE. Both
                                // cases count as a change.
                                if (fExists) {
                                    // If item exists but flag not set, set it
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    // If item does not exist, clear state
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                                updatedList = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record is sent to the download queue again only for a
                            // downloadable track that is not a stream, and only while downloads
                            // are allowed.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else {
                                // A record still marked PLAYING or STREAMING for a row that is not
                                // the service's current track in this playlist is set to STOPPED.
                                // Example: row 3 still says PLAYING but the service has moved to
                                // row 5, so row 3 becomes STOPPED.
                                if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if(!forPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                        updatedList = true;
                                    }
                                }
                            }
                        }
                        // If we're playing this item
                        if (forPlaylist && isCurrent) {
                            // The current row of the playing playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. In
                            // any other service state its record is left as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
                                }
                                updatedList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                                updatedList = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only file existence is reconciled. QUEUED and
                    // playing states are left untouched because there is no player state to
                    // compare them with.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getTrack(index);
                        if (item == null) continue;
                        String fileName = item.uri;
                        // If we have an entry for this item
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.cached) {
                                boolean fExists = cacheReadable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (!fExists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    updatedList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If state indicates item is downloaded
                                boolean fExists = cacheReadable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (fExists) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                                updatedList = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result, and onPostExecute casts it back to
            // Boolean.
            return updatedList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && updateList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. The new playlist is not carried in the intent: it
     * is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service is
                // bound and either has no playlist or holds the same playlist as the old one, and
                // it decides the final hand-off to the service further down.
                boolean playlistIsCurrent =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences, so a loaded playlist takes on the user's
                // current shuffle and repeat settings rather than the ones saved in its file.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio599540_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The labelled block lets the code skip the service update when the service
                    // holds an unrelated playlist and go straight on to refreshing the screen.
                    syncService:
                    if (audioService != null && newPlaylist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            Playlist.debugLog();
                            // When the two playlists are not identical but are the same playlist,
                            // the service's current track is looked for in the new list so that
                            // playback position in the list carries over.
                            if(!currentPlaylist.isIdentical(playlist)) {
                                if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                                    break syncService;
                                }
                                // Example: the service is on index 4 and track 4 still matches its
                                // current item, so newIndex stays 4. If the index is -1 or the
                                // track differs, the item is searched for in the new list, first
                                // as an item and then by uri. If it is still not found, the new
                                // list's current index is left unchanged.
                                int newIndex = currentPlaylist.getCurrentIndex();
                                if (newIndex == -1
                                        || !AudioItem.isSame(currentPlaylist.getTrack(newIndex), audioService.getCurrentItem())) {
                                    AudioItem cai = audioService.getCurrentItem();
                                    if (cai != null) {
                                        newIndex = newPlaylist.indexOf(cai);
                                        if (newIndex == -1) {
                                            newIndex = newPlaylist.indexOfFile(cai.uri);
                                        }
                                    } else {
                                        newIndex = -1;
                                    }
                                }
                                // Set new playlist to the current item
                                if (newPlaylist.isValidIndex(newIndex)) {
                                    newPlaylist.setCurrentIndex(newIndex);
                                }
                            }
                            // The new playlist takes on the service's player state, so its rows
                            // show play, pause or stop as the service currently reports.
                            newPlaylist.playerState = audioService.getPlayerState();
                        }
                        // The service is given the new playlist whenever it is bound and no
                        // unrelated playlist stopped the block, and the pending seek resets to the
                        // start.
                        audioService.setPlaylist(newPlaylist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, with the modes applied above, is written back through
                    // the manager's SAVE action.
                    savePlaylist();
                    // When the old playlist was the one in the service, the service receives the
                    // activity's playlist, which is now the new one, with its pending seek set to
                    // zero.
                    if(playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlayerControls();
                    // If this playlist is paused in the service, the time label starts blinking
                    // again after the controls refresh.
                    if(audioService != null && serviceHoldsCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(progressBlinker != null) progressBlinker.start();
                    }
                }
            } else if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is built from the resource
                // arrays with an EXPAND request.
                expandPlaylist();
            } else if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case follows the loaded case, except that it does not call
                // savePlaylist, because expandPlaylist already asks the manager to save after
                // expanding. It also stops the refresh spinner even when no playlist arrived.
                boolean playlistIsCurrent =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio599540_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncService:
                    if (audioService != null && newPlaylist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            Playlist.debugLog();
                            if(!currentPlaylist.isIdentical(playlist)) {
                                if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                                    break syncService;
                                }
                                int newIndex = currentPlaylist.getCurrentIndex();
                                if (newIndex == -1
                                        || !AudioItem.isSame(currentPlaylist.getTrack(newIndex), audioService.getCurrentItem())) {
                                    AudioItem cai = audioService.getCurrentItem();
                                    if (cai != null) {
                                        newIndex = newPlaylist.indexOf(cai);
                                        if (newIndex == -1) {
                                            newIndex = newPlaylist.indexOfFile(cai.uri);
                                        }
                                    } else {
                                        newIndex = -1;
                                    }
                                }
                                // Set new playlist to the current item
                                if (newPlaylist.isValidIndex(newIndex)) {
                                    newPlaylist.setCurrentIndex(newIndex);
                                }
                            }
                            newPlaylist.playerState = audioService.getPlayerState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // This runs whether or not a playlist was delivered, so the spinner started by
                // expandPlaylist always ends.
                stopRefreshAnimation();
            } else if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status extra must be the exact name of a LoadStatus constant, or valueOf
                    // throws.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion has a spinner running, started by
                            // expandPlaylist, so only that case stops it.
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.djmengharapkanmump3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixdelin.djmengharapkanmump3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The list of tracks. onCreate sets it before anything else uses it, and many methods call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Tint for the active controls. applyThemeColors replaces it when the toolbar theme attribute
     * resolves or when a toolbar swatch color is given.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect. playTrack reads it to
     * decide whether it needs to bind.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding twice
     * while a connection is pending, and it makes onStop unbind even before the connection
     * arrives.
     */
    private boolean bindRequested = false;
    private boolean shareMenuVisible = true;
    private int lastRotation = -1;
    /**
     * Remembers that the refresh spinner should run once the refresh menu item exists.
     * startRefreshAnimation sets it when the menu is not built yet, and onCreateOptionsMenu
     * replays it. It is kept across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu entry is kept. onCreateOptionsMenu removes the entry when this is
     * false.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Whether the track arrays can be expanded by the playlist manager. It decides between loading
     * through the manager and building the list in place, and it gates the saves and reloads in
     * onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and compared with
     * the no-track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Scroll offset of the description in the info dialog. It is captured in onSaveInstanceState
     * and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int appNameResId = -1;
    /**
     * The track whose info is being fetched and the task fetching it. showTrackInfo, the progress
     * dialog's cancel listener and onDestroy all clear them, and pendingItem is saved so a fetch
     * can be restarted after recreation.
     */
    AudioItem pendingItem;
    TrackInfoLoader pendingTask;
    boolean trackInfoShowing;
    /**
     * Volatile because track info tasks may read or change it off the UI thread. hasNewInfoHtml
     * compares a track uri against it.
     */
    volatile String lastInfoHtml;
    private android.widget.Toast toast;
    private AudioCacheApi cacheClient;
    /**
     * This screen's playlist. It is replaced when the manager delivers a new one or when the
     * service already holds the same playlist, and it may be null until loading finishes.
     */
    private Playlist playlist;
    private static boolean defaultFlag = true;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean retainingInstance;
    /**
     * Requests that the first track be played once both the playlist and the service are ready.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshPlaylistAdapter or onServiceConnected uses it up and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * One static checker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A negative position, such as the no-position value -1, is ignored. Any other position plays
     * that row.
     */
    @Override
    public void onItemSelected(int position) {
        if(position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getTrack(position);
        if (item != null)     {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only where hasPhoneService finds telephony, matching the
        // check setAsSound makes before setting a ringtone.
        if(ringtoneOptionEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationOptionEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmOptionEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareOptionEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    private int toolbarColor;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599540_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the string material.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if(audioService != null) {
                // Before playing, the service is handed this playlist and its seek is reset, so
                // play starts at this playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX", (playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (serviceHoldsCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if(rva != null) rva.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (serviceHoldsCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if(rva != null) rva.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // setPlaylistMode shows the matching toast.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) return super.onContextItemSelected(item);
        switch(item.getGroupId()) {
            case 1: {// ringtone
                if(ringtoneOptionEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {// notification sound
                if(notificationOptionEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {// alarm sound
                if(alarmOptionEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {// share
                if(shareOptionEnabled) {
                    // Share builds a plain-text ACTION_SEND from the row's listening text. With no
                    // playlist or no item at that row, it shows an error and falls through to
                    // return true without sharing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getTrack(position);
                        if (ai != null) {
                            String listeningText = getListeningText(ai);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Cache and play: only for downloadable, non-stream items. The play intent carries the
            // row index, playlist id, manager action prefix, title, and a PendingIntent that loads
            // this playlist's file. Each PendingIntent takes a fresh request code so that one does
            // not replace another.
            case 11: {// cache and play
                if (playlist == null) break;
                AudioItem ai = playlist.getTrack(position);
                if (ai == null || !ai.isDownloadable() || ai.trackType.isStream()) break;
                // Get an intent to play the item
                int requestCode = PendingIntentIds.nextId();
                String name = ai.title;
                Intent intentPlay = new Intent("com.ixdelin.djmengharapkanmump3.audio.action.PLAY", null, this, AudioService.class);
                intentPlay.putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX", position);
                intentPlay.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intentPlay.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_ID", playlist.id);
                }
                intentPlay.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio599540_PlaylistManager.getActionPrefix());
                if (name != null && !name.isEmpty()) {
                    intentPlay.putExtra("com.ixdelin.djmengharapkanmump3.extra.TITLE", name);
                }
                // The load intent targets the same file name that loadPlaylist and savePlaylist
                // use, so firing it reloads this screen's saved playlist.
                Intent intentLoadPlaylist = Audio599540_PlaylistManager.createLoadIntent(this, "Audio599540_playlist.json");
                intentPlay.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.nextId(), intentLoadPlaylist, 0));
                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intentPlay, 0);
                if (playIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When the cache service is bound it downloads directly with the play
                // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                // with the same request.
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(ai.uri, false, true, playIntent);
                } else {
                    // Ask the cache service to download the file
                    Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", true);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 12: {// Just cache
                if (playlist == null) break;
                AudioItem ai = playlist.getTrack(position);
                if (ai == null || !ai.isDownloadable() || ai.trackType.isStream()) break;
                // Cache only: the same download without a play intent, queued directly when the
                // service is bound or sent with AUTOPLAY false otherwise.
                if(audioCacheService != null) {
                    audioCacheService.enqueueDownload(ai.uri);
                } else {
                    // Ask the cache service to download the file
                    Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: {// cancel cache
                if (playlist == null) break;
                // Cancelling needs the bound cache service. Without it the request is silently
                // ignored.
                if (audioCacheService == null) break;
                AudioItem ai = playlist.getTrack(position);
                if (ai == null) break;
                audioCacheService.cancelDownload(ai.uri);
                break;
            }
            case 6: {// track info
                if (playlist == null) break;
                AudioItem ai = playlist.getTrack(position);
                if (ai == null) break;
                boolean fRemote = ai.trackType.isStream();
                // The chosen item is kept in pendingItem, and showing progress dialog 3 makes
                // onPrepareDialog start the lookup for it.
                pendingItem = ai;
                showDialog(3);
                break;
            }
            case 16: {// pause
                if (audioService == null) break;
                if (playlist == null) break;
                // Pause, stop and restart act on the service only when it holds this playlist and
                // the tapped row is its current index. Auto-resume is turned off so the player
                // does not restart by itself.
                boolean fPos = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if(fPos) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {// stop
                if (audioService == null) break;
                if (playlist == null) break;
                boolean fPos = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if(fPos) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {// restart current track
                // Restart sets the playing row back to zero in the player and in the cache
                // service's stored progress. For any other row only the stored progress is reset,
                // which needs the cache service. Either way the list is redrawn when something
                // changed.
                boolean fNeedSync = false;
                if (audioService == null) break;
                if (playlist == null) break;
                boolean fPos = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if(fPos) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    fNeedSync = true;
                    // Stored progress is keyed by getTrackKey rather than by uri.
                    if (audioCacheService != null) audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        fNeedSync = true;
                    }
                }
                if (fNeedSync) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }
            case 19: {// clear cache
                if (playlist == null) break;
                AudioItem ai = playlist.getTrack(position);
                if (ai == null) break;
                if(audioCacheService != null) {
                    audioCacheService.deleteCacheFile(ai.uri);
                } else {
                    // Ask the cache service to delete the file
                    Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", ai.uri);
                    startService(intent);
                }
                break;
            }
            case 14:
            // Groups 14 and 15 both play the row, the same as tapping it.
            case 15: {// play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599540_activity_title);
        // The player controls are inflated from a stub. With NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        // If the stub cannot inflate, it is hidden. The findViewById calls below then return null
        // and the null checks skip those buttons.
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewInflated = viewStub.inflate();
            if(viewInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButtons;
        imageButtons = findViewById(R.id.prev);
        if (imageButtons != null) imageButtons.setOnClickListener(this);
        imageButtons = findViewById(R.id.next);
        if (imageButtons != null) imageButtons.setOnClickListener(this);
        imageButtons = findViewById(R.id.indicator_shuffle);
        if (imageButtons != null) imageButtons.setOnClickListener(this);
        imageButtons = findViewById(R.id.indicator_repeat);
        if (imageButtons != null) imageButtons.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so notifyDataSetChanged does not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameResId == -1) appNameResId = AppInfo.getNameResId(this);
        boolean fGettingTrackInfo = false;
        // Restores the info dialog state, the title text and the refresh flags. A saved pending
        // item counts as an info fetch in progress, which changes the load age below.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            fGettingTrackInfo = trackInfoShowing;
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) fGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            // -1 means no autoplay. Otherwise refreshPlaylistAdapter or onServiceConnected plays
            // that row once both playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested with a
        // maximum age, and a fixed one is built from the resource arrays at once. When a load is
        // running, its broadcast will deliver the playlist: a fresh start only recomputes the
        // flags, and a running expansion gets its spinner.
        if (!Audio599540_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599540_track_types,
                    R.array.Audio599540_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is in milliseconds, a day here. It drops to 0 while
                // the track info dialog is being restored or fetched.
                loadPlaylist(trackInfoShowing || fGettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions and types) and gets the stored shuffle and repeat modes and this
                // class name as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio599540/playlist_1040077_823661_599540";
                Playlist.PlaylistBuilder loaded = builder.loadResources(this,
                        R.array.Audio599540_track_files,
                        R.array.Audio599540_track_titles,
                        R.array.Audio599540_track_descriptions,
                        R.array.Audio599540_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffle = getShuffleMode();
                loaded.repeat = getRepeatMode();
                loaded.owner = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the restored flags are kept. They are recomputed from the arrays
            // only on a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio599540_track_types,
                        R.array.Audio599540_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Audio599540_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation is read once when the activity is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 means no swatch color, so applyThemeColors takes its primary color from the toolbar
        // theme.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its fields and scroll view.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        trackInfoShowing = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }
                        )
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch (interrupting it if
                        // running), drops the pending item, and removes dialog 3 so the next
                        // request builds a new one. With no task pending, cancel does nothing
                        // here.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio599540.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // refreshMenuItem is set to null when refresh is removed, so startRefreshAnimation then
        // only records the request.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String listeningTo = "";
                // While the service is prepared, the shared text uses its now-playing title,
                // unless that title is the no-track string, and then appends the current item's
                // uri for web URLs. Otherwise it uses this playlist's current track. If both give
                // nothing, it names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isWebUrl()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentTrack());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Refresh first saves the scroll position and current track and then re-expands the
            // playlist from its resources, which also starts the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(trackInfoShowing && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artist != null) artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(album != null) album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out. A scroll made before layout would land at the top.
                        if (scroll != null) scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(description != null) description.setVisibility(View.GONE);
                }
            }
            return;
        } else if(id == 3) {
            // Streams fetch their status page only when hasNewInfoHtml says the uri differs from
            // lastInfoHtml. Otherwise the info shows at once with an empty status.
            final AudioItem item = pendingItem;
            if(item != null) {
                if (item.trackType.isStream()) {
                    if (hasNewInfoHtml(item.uri)) {
                        pendingItem = item;
                        LoadListener loadListener = new LoadListener(this, item);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(loadListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    // Asset items are read through an AssetFileDescriptor. Other non-stream items
                    // go to the remote task with their uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String baseFileName = item.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                baseFileName = baseFolder + '/' + baseFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(baseFileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // Execute on the UI thread
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackDialogTask(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, an error task is posted to the UI thread instead of
                // starting a lookup.
                if (uiHandler != null) {
                    uiHandler.post(new UnableToGetTrackInfoTask(this));
                }
            }
            return;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem modeOption = modeMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if(modeOption != null) modeOption.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem modeOption = modeMenu.findItem(id);
                if(modeOption != null) modeOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes are the context menu types 1 to 3. An empty result means the request was
     * interrupted, so nothing is set.
     * The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each permission type maps to a sound type for setAsSound: 1 to 1 (ringtone), 2 to 2
        // (notification) and 3 to 4 (alarm).
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status = Audio599540_PlaylistManager.readStatus(this);
            if(status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the info dialog is showing, because only then does
        // its scroll view hold a useful value.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayMode(this);
        if(!audioServiceBound) {
            if(!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on every start. Each connection reloads its cache and starts
        // a new CacheSyncTask.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.djmengharapkanmump3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.djmengharapkanmump3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // At this point the service is usually not connected yet, so the controls show no track
        // until onServiceConnected refreshes them again.
        refreshPlayerControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio599540_PlaylistManager.isSaving(this)) savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when the bind was only requested, because bindService was already
        // called for it.
        if(audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again. A null seekBar also ends the
        // progressUpdater chain at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int backSwatch, int titleSwatch) {
        if(backSwatch != -1) {
            toolbarColor = backSwatch;
            LinearLayout controls;
            controls = findViewById(R.id.music_controls);
            if(controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleSwatch);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Permission type (1 to 3) and row waiting for an asynchronous permission result, with -1
     * meaning none. Every result, refusal or cancel sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from stored preferences in every onStart.
     */
    private PodcastPlayMode streamType = PodcastPlayMode.STREAM;
    /**
     * Builds the share line for a track. Example: title Song, artist Band, album Live gives Song
     * (Band, Live). With only a year Y it gives Song (Y). A web URL is appended after a space.
     * With no title the uri is used instead, and a null item leaves the text empty. The result is
     * always passed through the listening_to format string.
     */
    private String getListeningText(AudioItem ai) {
        String text = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean fArtist = artist != null && artist.length() > 0;
                boolean fAlbum = album != null && album.length() > 0;
                boolean fYear = year != null && year.length() > 0;

                // Inside the brackets the parts follow the order artist, album, year, separated by
                // a comma and a space, and only the non-empty ones appear.
                if(fArtist || fAlbum || fYear) {
                    title += " (";
                    if(fArtist) {
                        title += artist;
                        if(fAlbum) {
                            title += ", " + album;
                        }
                        if(fYear) {
                            title += ", " + year;
                        }
                    } else {
                        if(fAlbum) {
                            title += album;
                            if(fYear) {
                                title += ", " + year;
                            }
                        } else {
                            if(fYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if(ai.isWebUrl()) {
                    if(title.length() > 0) title += " ";
                    title += ai.uri;
                }
                text = title;
            } else {
                title = ai.uri;
                if(title != null && title.length() > 0) {
                    text = ai.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }
    /**
     * Stores the type and row first, because the rationale dialog and onRequestPermissionsResult
     * read them later. If storage writing is already granted, the sound is set at once. Otherwise
     * a rationale is shown when the system asks for one, and the request code is the type so the
     * result can be mapped back.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio599540.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Type 3 (alarm) becomes sound type 4 here, the same mapping that
            // onRequestPermissionsResult uses.
            switch(type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }
    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds: onCreate passes
     * 0 while track info is being restored and a day otherwise, and onRestart passes a day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.LOAD",
                null, this,
                Audio599540_PlaylistManager.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599540_playlist.json");
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Ends the track info lookup: no task and no item is pending any more.
     */
    static void clearTrackInfoState(Audio599540 audio) {
        audio.pendingTask = null;
        audio.pendingItem = null;
    }

    /**
     * Runs once every track info field is set: the new text starts at its top.
     */
    static void applyTrackInfoDescription(Audio599540 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog left from an earlier item, so dialog 2 is built afresh.
     */
    static void prepareTrackInfoDisplay(Audio599540 audio) {
        audio.removeDialog(2);
    }
    /**
     * May be called by info tasks off the UI thread, so all view work is posted to uiHandler. The
     * posted code removes progress dialog 3, fills the info fields, and shows dialog 2 with its
     * scroll back at the top.
     */
    void showTrackInfo(
            final AudioItem item, final ShoutcastStatus status) {
        pendingTask = null;
        pendingItem = null;
        // Execute on the UI thread
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public final void run() {
                                   Audio599540.this.removeDialog(3);

                                   String shoutcastStr = "";

                                   // A status that is null or is the same object as
                                   // ShoutcastStatus.empty() counts as no stream status, and the
                                   // title is then just the item title.
                                   if(status != null && status != ShoutcastStatus.empty()) {
                                       final String newLine = System.getProperty("line.separator");
                                       String title = status.getSongTitle();
                                       // When the stream reports a song, the title becomes the
                                       // item title, a blank line, and then the song title.
                                       if(title.length() > 0) {
                                           title = item.title
                                                   + newLine + newLine + status.getSongTitle();
                                       } else {
                                           title = item.title;
                                       }
                                       Audio599540.this.trackInfoTitle = title;

                                       // The status block is five lines: online or offline (a
                                       // streamStatus of 0 means offline), current and unique
                                       // listeners, peak, maximum and bitrate, each line taken
                                       // from a format string.
                                       shoutcastStr = Audio599540.this.getString(status.streamStatus == 0
                                                           ? R.string.metadata_status_offline
                                                           : R.string.metadata_status_online
                                                   ) + newLine
                                                   + Audio599540.this.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newLine
                                                   + Audio599540.this.getString(R.string.metadata_peak_listeners, status.peakListeners) + newLine
                                                   + Audio599540.this.getString(R.string.metadata_max_listeners, status.maxListeners) + newLine
                                                   + Audio599540.this.getString(R.string.metadata_bitrate, status.bitrate);
                                   } else {
                                       Audio599540.this.trackInfoTitle = item.title;
                                   }

                                   Audio599540.this.trackInfoShoutcast = shoutcastStr;
                                   Audio599540.this.trackInfoArtist = "";
                                   Audio599540.this.trackInfoAlbum = "";
                                   Audio599540.this.trackInfoYear = "";
                                   // Artist, album and year are blanked because this path has no
                                   // tag data, so onPrepareDialog hides those sections.
                                   Audio599540.this.trackInfoDescription = item.description;
                                   Audio599540.this.trackInfoScrollY = 0;
                                   Audio599540.this.trackInfoShowing = true;
                                   Audio599540.this.showDialog(2);
                                   Audio599540.this.hasNewInfoHtml(item.uri);
                               }
                           }
            );
        }
    }
    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, shuffling both when
     * turned on. The service's list is shuffled only when its order differs from this one. The
     * mode is stored with commit, which writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If both lists already share the same order after the local shuffle, the
                // service's list is left as it is.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastString != null && toastString.length() > 0) showToast(toastString);
    }
    /**
     * Any mode other than SHUFFLE is drawn as sequential, with the shuffle icon and the secondary
     * tint. SHUFFLE keeps the drawable and takes the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the repeat mode to the service and this playlist, updates the icon, and stores the
     * mode name under REPEAT_MODE. A null or empty toast string shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastString != null && toastString.length() > 0) showToast(toastString);
    }
    /**
     * OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint. The last color filter set is the
     * one that applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                default:
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says it is
     * playing and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean playing = state && serviceHoldsCurrentPlaylist();
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
    }
    /**
     * True for any non-null string that differs from lastInfoHtml. The callers pass a track uri. A
     * null string never counts as new.
     */
    private boolean hasNewInfoHtml(String html) {
        return html != null && !html.equals(lastInfoHtml);
    }
    /**
     * Stores the type and row, then asks before opening the system write-settings screen for this
     * package with request code 50. The answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixdelin.djmengharapkanmump3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }
    /**
     * One Toast is reused, so a quick series of mode changes replaces its text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private void setTotalTimeText(String timeString) {
        if(timeTotalView == null) timeTotalView = findViewById(R.id.time_total);
        if(timeTotalView != null) timeTotalView.setText(timeString);
    }
    /**
     * Picks the primary color from the swatch or, for -1, from the toolbar theme. The secondary
     * tint is derived from that theme when it resolves. Play, pause, previous, next and the time
     * and title texts take the primary color, and the shuffle and repeat indicators take the tint.
     */
    private void applyThemeColors(int swatchColor) {
        if(swatchColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            primaryColor = swatchColor;
        }
        // The tint starts equal to the primary color and changes only when the theme attribute
        // resolves.
        tintColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }

        ImageView image;
        image = findViewById(R.id.play);
        if(image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.pause);
        if(image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text;
        text = findViewById(R.id.track_title);
        if(text != null) text.setTextColor(primaryColor);
        text = findViewById(R.id.time_current);
        if(text != null) text.setTextColor(primaryColor);

        image = findViewById(R.id.prev);
        if(image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.next);
        if(image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.indicator_shuffle);
        if(image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_repeat);
        if(image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if(text != null) text.setTextColor(primaryColor);
    }
    /**
     * The sound type is 1 (ringtone), 2 (notification) or 4 (alarm). External storage must be
     * mounted, streams are refused, and a ringtone also needs telephony. The work itself is done
     * by SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(index) ? playlist.getTrack(index) : null;
            if (item != null) {
                if (item.trackType.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Check whether we have a phone service. If we don't, and the user requesting
                // a ringtone, show an error and abort.
                if(!hasPhoneService() && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // An invalid or empty row index ends at the could-not-get-item toast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The time view is looked up on first use and cached. stopProgressBlink does nothing until
     * this has found the view.
     */
    private void setCurrentTimeText(String timeString) {
        if(timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if(timeCurrentView != null) timeCurrentView.setText(timeString);
    }

    /**
     * Marks the row current in this playlist, then hands the playlist to the service and starts
     * playing that index. A missing service or item leaves only the index change. If the service
     * is not bound yet, the play intent doubles as the bind intent.
     */
    private void playTrack(int index) {
        if(playlist != null) playlist.setCurrentIndex(index);
        RecyclerView.Adapter rva = recyclerView.getAdapter();
        // The item is read through the adapter, so the index must be within the adapter's list.
        AudioItem ai = (rva != null) ? ((PlaylistAdapter)rva).getItem(index) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }
    /**
     * Always returns audio_event, the lower-cased category followed by _event.
     */
    private static String getAnalyticsEventName() {
        String analyticsCategory = "Audio";
        return analyticsCategory.toLowerCase() + "_event";
    }
    /**
     * Maps the sound types 1, 2 and 4 to their display names. Any other type throws
     * IllegalArgumentException, so callers must pass a mapped type, never the permission type 3.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }
    /**
     * Puts an empty playlist, with the current modes and owner, in the manager's static holder. It
     * then sends EXPAND with the four resource array ids and the playlist file name, and asks the
     * manager to save afterwards. The PLAYLIST_EXPANDED broadcast brings back the filled list.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio599540_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio599540/playlist_1040077_823661_599540";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffle = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.owner = getClass().getName();
        Audio599540_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599540_track_files);
        intent.putExtra(
                "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599540_track_titles);
        intent.putExtra(
                "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599540_track_descriptions);
        intent.putExtra(
                "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599540_track_types);

        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599540_playlist.json");
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the row
     * saved by savePlaybackState. It then serves a pending autoplay request if the playlist and
     * service are both ready.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) return;
        RecyclerView.Adapter rva;
        if(recyclerView.getAdapter() == null) {
            rva = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio599540);
            recyclerView.setAdapter(rva);
        } else {
            rva = (PlaylistAdapter)recyclerView.getAdapter();
            if(rva != null) ((PlaylistAdapter)rva).swapPlaylist(playlist);
        }

        // The scroll position comes from this activity's own preferences, not from the shared file
        // that getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // An autoplay row plays only when the service is stopped, or paused on another
            // playlist. It is used up either way. Example: the service is paused on this playlist,
            // so nothing plays but autoPlayTrack becomes -1.
            if(autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
            } else return;
            autoPlayPending = false;
        }
    }
    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixdelin.djmengharapkanmump3.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist or service mode is used only when
     * getPrefs returns null. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null) {
            if(playlist != null) return playlist.repeatMode;
            if(audioService != null) return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallbacks and the same valueOf
     * rule as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if(audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * preferences, together with the playlist's player state and current index when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Central test for whether the service is playing this activity's playlist. It is false when
     * either side is null.
     */
    private boolean serviceHoldsCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Before Android M, writing system settings needed no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Expands the refresh item's action view to show the spinner. If the menu has not been built
     * yet, it records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
    /**
     * Collapses the spinner if the menu exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }
    /**
     * Rebuilds the seek bar, the time labels, the title and the buttons from the service. When the
     * service is missing or holds another playlist, everything resets to a disabled no-track
     * state. Otherwise the seek bar is enabled, and a prepared player supplies duration, position
     * and title.
     */
    private void refreshPlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            // This reset also stops the blinking and redraws the list, so rows do not keep a play
            // state from another playlist.
            if(audioService == null || !serviceHoldsCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String defaultText = getString(R.string.no_track);
                setTrackTitle(defaultText);
                stopProgressBlink();
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null) rva.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            // The seek bar's maximum is the service duration, so positions in broadcasts and drags
            // use the same units.
            if(audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title comes from the service only when no title is showing yet, so a message
                // already on screen, such as an error, is kept.
                if(trackTitleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
                String timeString;
                if(duration != -1) {
                    timeString = TimeFormat.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);

                // Playing starts the progressUpdater chain after one second. Each run reschedules
                // itself while playback continues.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only changes made by the user seek the player, and only while the service holds this
            // playlist. The time label follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if(serviceHoldsCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the controls, and
     * makes the playlists agree. An empty service gets this playlist. A service already holding
     * the same playlist has its instance adopted here and in the adapter. Then any pending
     * autoplay starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder must be a LocalBinder, or the cast throws.
            Audio599540.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            Audio599540.this.audioServiceBound = true;
            Audio599540.this.refreshPlayerControls();
            boolean playlistIsCurrent = (audioService != null && serviceHoldsCurrentPlaylist());
            if (playlistIsCurrent && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(progressBlinker != null) progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist serverPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this playlist with its seek
                // reset and auto-resume off.
                if(serverPlaylist == null || serverPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serverPlaylist)) {
                    playlist = serverPlaylist;
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if (rva != null) ((PlaylistAdapter) rva).swapPlaylist(serverPlaylist);
                }
                // An explicit autoplay row wins over the row 0 request, and both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio599540.this.audioServiceBound = false;
        }
    };
    /**
     * On connect, the cache service loads this activity's cache data, and a new CacheSyncTask
     * reconciles the playlist rows with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Audio599540.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio599540.this.cacheServiceBound = true;
            // switchFile runs before loadCache, and each is given its own file name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio599540_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio599540.this;
            cacheSyncTask.execute();
        }
        // Disconnecting clears only the bound flag and the cache client. audioCacheService itself
        // is cleared in onStop.
        public void onServiceDisconnected(ComponentName arg0) {
            Audio599540.this.cacheServiceBound = false;
            cacheClient = null;
        }
    };
    /**
     * The manager's SAVE action reads the playlist from its static holder, so the holder is set
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.SAVE",
                null, this,
                Audio599540_PlaylistManager.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599540_playlist.json");
        Audio599540_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Stopping the blink also makes the label visible, so it never stays hidden after a pause. The
     * call does nothing until setCurrentTimeText has found the view.
     */
    private void stopProgressBlink() {
        if(progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    private boolean blinkVisible;
    /**
     * Created with the thread that builds the activity, so runnables posted from info tasks run on
     * the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Moves the seek bar and the time label to the service position once a second. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) return;
            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The runnable posts itself again only while the service is playing and seekBar is
                // set. Pausing, stopping, or onStop setting seekBar to null ends the chain.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
