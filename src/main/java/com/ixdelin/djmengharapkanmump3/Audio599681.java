/*
 * Lists one playlist's tracks under a player bar and drives three helpers: a bound AudioService
 * for playback, a bound AudioCacheService for downloads, and Audio599681_PlaylistManager for
 * loading, expanding and saving the list. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters, so service-backed work happens
 * between those calls. The screen keeps its own Playlist and pushes it into the service when
 * playback starts or a loaded list matches. Receivers and the service connection copy the player's
 * state back into the seek bar, time labels and title. Track info is fetched by the tasks that
 * onPrepareDialog(3) starts and is shown in dialog 2, and its text is kept in the trackInfo fields
 * across recreation.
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
 * The third playlist screen: its tracks, the player controls of AudioService and the row actions,
 * with its playlist loaded, expanded and saved by Audio599681_PlaylistManager.
 */
public class Audio599681 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent-class array is
     * non-empty.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last background colour other than -1 that onToolbarSwatchReady received; it is painted
     * onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Set only when the player service connects and cleared in onDestroy; every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * The bound cache service, or null before it connects and after onStop. While it is null, the
     * context menu actions start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once per cache connection; onStop cancels it so it stops walking the playlist after
     * the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the track-info dialog. It is saved with the instance state and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are filled before showDialog(2) and
     * written to the saved state, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up. It is saved as a parcelable and
     * read back in onCreate, where a non-null value marks track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled with interruption when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoader metadataTask;
    /**
     * Compared with an item's URI by hasNewHtml. It is volatile, so a write made on one thread is
     * seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need Audio599681_PlaylistManager to expand them. The list then
     * arrives by broadcast, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps its refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation is wanted. If the menu item does not exist yet,
     * onCreateOptionsMenu starts the animation once it does.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to show track info. The dialog's OK button and cancel clear it,
     * and onPrepareDialog(2) fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's list. After the service connects with a matching list, this may be the
     * service's own instance, so changes to the index and player state are then shared.
     */
    private Playlist playlist;
    private AudioCacheApi cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the application's label resource id; it is passed to AppInfo.getName
     * for share texts.
     */
    int appNameResId = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the row are held here while a
     * permission prompt or the write-settings screen is open. Both return to -1 when the request
     * ends, whichever way it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PodcastPlayMode playerType = PodcastPlayMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * rather than queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors during onCreate, before any icon is tinted
     * with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is true from the bindService call until onStop. Together the two flags stop
     * onStart from binding twice and tell onStop that an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries the item context menu gets and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item stays on the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = true;
    /**
     * Toggled on each blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Lookup results are posted through it, so
     * dialogs change on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra. Whichever of the service
     * connection or refreshTrackList first has both the list and the service consumes it and sets
     * it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Adopts the bound player service and reconciles its playlist with this screen's list before
     * any autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a
            // reference that yields null.
            Audio599681.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio599681.this.serviceBound = true;
            Audio599681.this.refreshPlayerUi();
            // A player paused on this screen's list makes the current-time label blink from the
            // start.
            if (Audio599681.this.audioService != null && Audio599681.this.serviceHoldsCurrentPlaylist()
                    && Audio599681.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio599681.this.startBlinking();
            }
            if (Audio599681.this.playlist != null && Audio599681.this.audioService != null) {
                Playlist servicePlaylist = Audio599681.this.audioService.getPlaylist();
                // If the service already holds tracks, its instance is adopted only when it is the
                // same playlist, so both share one current index. A different non-empty list is
                // left playing, and this screen keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio599681.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio599681.this.playlist = servicePlaylist;
                        Audio599681.this.audioService.pendingSeekPosition = 0;
                        Audio599681.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio599681.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.swapPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service takes this screen's list, with no auto-resume and the seek
                    // position reset.
                    Audio599681.this.audioService.setPlaylist(Audio599681.this.playlist);
                    Audio599681.this.audioService.pendingSeekPosition = 0;
                    Audio599681.this.audioService.setAutoResume(false);
                }
                // A launch-time track wins over startPlaybackPending. Both requests are cleared
                // once acted on, so a later reconnect does not play again.
                if (Audio599681.this.autoPlayTrack >= 0) {
                    Audio599681.this.playTrackAt(Audio599681.this.autoPlayTrack);
                    Audio599681.this.autoPlayTrack = -1;
                    Audio599681.this.startPlaybackPending = false;
                } else if (Audio599681.this.startPlaybackPending) {
                    Audio599681.this.playTrackAt(0);
                    Audio599681.this.startPlaybackPending = false;
                }
            }
            Audio599681.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio599681.this.serviceBound = false;
        }
    };
    /**
     * Adopts the cache service and selects its two cache files. Both must be in place before the
     * CacheSyncTask starts reading cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio599681.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio599681.this.cacheBound = true;
            Audio599681.this.audioCacheService.switchFile("audio_cache.dat");
            Audio599681.this.audioCacheService.loadCache("Audio599681_cache.dat");
            // The task reaches the activity only through this field, so the field is set before
            // execute.
            Audio599681.this.cacheSyncTask = new CacheSyncTask();
            Audio599681.this.cacheSyncTask.activity = Audio599681.this;
            Audio599681.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio599681.this.cacheBound = false;
            Audio599681.this.cacheClient = null;
        }
    };
    /**
     * Each tick flips the current-time label; stopBlinking makes it visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio599681.this.currentTimeView != null) {
                Audio599681.this.currentTimeView.setVisibility(
                        Audio599681.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio599681.this.blinkVisible = !Audio599681.this.blinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and time label in step with playback. It reposts itself every 1000 ms
     * while the service reports playing, and stops on the first run that finds playback paused or
     * stopped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio599681.this.audioService != null) {
                if (Audio599681.this.seekBar != null) {
                    int position = Audio599681.this.audioService.getCurrentPosition();
                    // -1 means no position is known; the label then reads 0:00.
                    if (position != -1) {
                        Audio599681.this.seekBar.setProgress(position);
                        Audio599681.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio599681.this.seekBar.setProgress(position);
                        Audio599681.this.setCurrentTime("0:00");
                    }
                    if (Audio599681.this.audioService.isPlaying()) {
                        Audio599681.this.seekBar.postDelayed(Audio599681.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. The title is followed by any non-empty artist, album and
     * year in brackets, separated by commas, and a web item's URI is added after a space; an item
     * with no title uses its URI. For title Song, artist X, album Y and no year, the inner text is
     * Song (X, Y). The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only web URLs get the URI appended; other items show just the built title.
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a sound request once storage permission is settled. The pending fields are stored
     * first, because the rationale dialog and onRequestPermissionsResult read them later. Codes
     * map to sound types as 1 to 1, 2 to 2 and 3 to 4, so an alarm request from context group 3
     * ends as setRingtoneOfType(row, 4).
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the system asks for a reason to be shown; the permission is
            // then requested only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio599681.this.pendingRequestCode = -1;
                                Audio599681.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio599681.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio599681.this.pendingRequestCode);
                                return;
                            default:
                                Audio599681.this.pendingRequestCode = -1;
                                Audio599681.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio599681.this.pendingRequestCode = -1;
                        Audio599681.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same code, which repeats
            // this mapping.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneOfType(trackIndex, 1);
                break;
            case 2:
                setRingtoneOfType(trackIndex, 2);
                break;
            case 3:
                setRingtoneOfType(trackIndex, 4);
                break;
            default:
                break;
        }
        // Permission was already held, so the request is finished and the pending values are
        // cleared.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio599681_PlaylistManager to load the saved playlist file, passing a maximum age. The
     * outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * onCreate passes 0 while track info is shown or being restored, and a day otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.action.LOAD", null, this,
                Audio599681_PlaylistManager.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599681_playlist.json");
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream item. A status other than the shared empty one adds its
     * song title under the item title after two line breaks. It also adds a five-line block:
     * online or offline, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always emptied.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcast;
        // empty() is compared by reference, so only that exact object counts as no status.
        if (status != null && status != ShoutcastStatus.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + separator + separator + status.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(status.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    status.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    status.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These static helpers let the lookup callback classes in this package update the activity.
     * They clear the running lookup, reset the description scroll, and drop dialog 2 so that the
     * next showDialog(2) builds it again.
     */
    static void clearTrackInfoState(Audio599681 audio) {
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    static void applyTrackInfoDescription(Audio599681 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDisplay(Audio599681 audio) {
        audio.removeDialog(2);
    }

    /**
     * Entry point for stream status results. The lookup fields are cleared at once, while the
     * dialog work is posted to uiHandler so it runs on the main thread. There the progress dialog
     * is removed, the fields are filled, and dialog 2 is shown with its scroll at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio599681.this.removeDialog(3);
                    Audio599681.this.setTrackInfo(item, status);
                    Audio599681.this.trackInfoScrollY = 0;
                    Audio599681.this.showingTrackInfo = true;
                    Audio599681.this.showDialog(2);
                    Audio599681.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential shows the plain icon in the inactive tint; shuffle keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list, to the service's list and to preferences. The service's
     * list is shuffled only when its order differs from this one. When both fields hold the same
     * object, as after the service connection adopted it, the tracks are therefore shuffled once,
     * not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by name under PLAYLIST_MODE, which getShuffleMode reads back with
                // valueOf; commit writes synchronously, before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so its changes show no toast; the toolbar buttons pass a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon inactive, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the plain icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this list, then redraws the icon and saves the name
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Cancelling by back or by touching outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playback is on and the service
     * holds this screen's list, so a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && serviceHoldsCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is empty; otherwise checks whether a file
     * exists at the cache service's path for that name.
     */
    boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog(3) runs the HTML
     * lookup only when this holds.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when the system refuses settings writes. OK opens the system's write-settings page for
     * this package with request code 50, and onActivityResult(50) checks again and, if the write
     * is now allowed, resumes with the stored pending values. Any other outcome clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio599681.this.pendingRequestCode = -1;
                        Audio599681.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixdelin.djmengharapkanmump3"));
                        Audio599681.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio599681.this.pendingRequestCode = -1;
                        Audio599681.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio599681.this.pendingRequestCode = -1;
                Audio599681.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs newPlaylist in the service while keeping the service's place. If the service holds
     * a different playlist, nothing changes. If it holds another object for the same playlist, the
     * current index is carried over. The service list's index is used when its track matches the
     * service's current item; otherwise the item is looked up in newPlaylist, first as an item and
     * then by file URI. Example: service index 4 whose track is the current item gives newPlaylist
     * index 4 when that index is valid.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.debugLog();
                // Compared with the field, which call sites have already set to newPlaylist, so
                // that case skips the index transfer.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getTrack(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, even without an
                // index transfer.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the tint colours and applies them. -1 asks for the toolbar theme's primary colour; with
     * no toolbar theme, the previous active colour stays. The inactive colour starts equal to the
     * active one and, when there is a toolbar theme, becomes that theme's secondary colour for it.
     * Play, pause, transport and time use the active colour, while shuffle and repeat start
     * inactive.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a list exists, that the row is
     * valid, that the track is not a stream and, for ringtones (type 1), that the device has phone
     * service. Each failure shows its own toast. On success, SetRingtoneService receives the item,
     * the list's folder and the type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getTrack(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row through the service. The local index is set first, even when nothing else
     * happens. Playback starts only if the adapter has an item at that index and the service is
     * known. In that case the list is handed over, the play action is sent with the index, and the
     * title view is dropped so it is looked up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When the service is not yet bound, the same play intent is used to bind it, and
            // onServiceConnected redraws the player; otherwise the player is redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm labels. Any other value throws
     * IllegalArgumentException, so callers must convert request code 3 to type 4 first.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no view exists, so the text survives into the saved state
     * and into later refreshes.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks Audio599681_PlaylistManager to rebuild the list from the track resource arrays. Before
     * the intent is sent, a playlist holding only the path, the saved modes and the owner class is
     * placed with setLoadedPlaylist, and SAVE_AFTER_EXPANDING is set. PLAYLIST_EXPANDED or
     * ERROR_EXPANDING later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio599681_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio599681/playlist_1040077_823661_599681";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffle = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.owner = getClass().getName();
        Audio599681_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599681_track_files);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599681_track_titles);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599681_track_descriptions);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599681_track_types);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599681_playlist.json");
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list. The first call creates the adapter, later calls swap the list in,
     * and the scroll position saved by savePlaybackState is restored. When the service is bound,
     * it then handles a pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599681));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.swapPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads as stopped, or paused on another list. A playing service, or
                // one paused on this list, is left alone, and autoPlayTrack is consumed either
                // way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Holds the repeat and shuffle modes; the per-activity getPreferences file holds the list
     * position and the player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixdelin.djmengharapkanmump3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved name first, and OFF when none is stored; valueOf throws
     * IllegalArgumentException for a name no longer in the enum. Because getString returns the
     * default, the list and service fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is) along with the list's player state and
     * current index, so refreshTrackList can scroll back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check most player actions depend on: the service is known, this screen has a list, and
     * the service's list is the same playlist.
     */
    private boolean serviceHoldsCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise refreshAnimating
     * stays true, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the player bar from the service. When the service holds this list, the seek bar is
     * enabled. If the player is also prepared, the bar is set to the duration and current
     * position, the title is replaced only when it is empty or the no_track text, and the progress
     * loop starts while playing. Otherwise the bar is disabled, the times read 0:00, the title
     * becomes no_track, blinking stops and the rows redraw.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call, because onStop clears the field.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && serviceHoldsCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this list; the time
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio599681.this.audioService != null) {
                            if (Audio599681.this.serviceHoldsCurrentPlaylist()) {
                                Audio599681.this.audioService.seekTo(progress);
                            }
                            Audio599681.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to Audio599681_PlaylistManager through setLoadedPlaylist and asks it
     * to save to the playlist file; onRestart later reads the saved status back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.action.SAVE", null, this,
                Audio599681_PlaylistManager.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599681_playlist.json");
        Audio599681_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the current-time view has been found. Otherwise it stops the blinker and
     * leaves the label visible, whatever phase the blink stopped in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row plays through playTrackAt.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the row;
     * onContextItemSelected decodes both. The groups are 6 info, 1 ringtone (only with phone
     * service), 2 notification, 3 alarm and 4 share. Rows outside the list get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getTrack(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599681_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettings. If the grant is now present and a request is
     * pending, the request continues to the storage permission step; otherwise the pending values
     * are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands this list to the service and plays its current
     * index, or 0 without a list. Pause and stop need only a known service. Previous and next go
     * through the service when it holds this list; otherwise they only move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (serviceHoldsCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (serviceHoldsCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes context menu selections, where the group is the action and the item id is the row.
     * Groups 1 to 3 first need the write-settings grant and then storage permission. Group 4
     * shares, group 6 opens the lookup dialog, and groups 11 to 19 cover downloads, playback and
     * cache actions. Handled entries return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean resetDone = false;
                outer: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getTrack(itemId);
                                if (audioItem != null) {
                                    String description = describeNowPlaying(audioItem);
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getName(this, appNameResId))
                                            : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        // Each PendingIntent takes a fresh request code from
                                        // PendingIntentIds, so it does not match, and replace, an
                                        // earlier one that differs only in its extras.
                                        int requestCode = PendingIntentIds.nextId();
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.ixdelin.djmengharapkanmump3.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);
                                        if (this.playlist != null) {
                                            playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_ID",
                                                    this.playlist.id);
                                        }
                                        playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio599681_PlaylistManager.getPackagePrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TITLE", title);
                                        }
                                        // A PendingIntent that starts a playlist load of this
                                        // screen's file travels inside the play intent.
                                        Intent loadIntent = Audio599681_PlaylistManager.createLoadIntent(this,
                                                "Audio599681_playlist.json");
                                        playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service downloads the file and fires
                                            // the play intent itself; otherwise a DOWNLOAD intent
                                            // with AUTOPLAY carries the play intent to
                                            // AudioCacheService.
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.ixdelin.djmengharapkanmump3.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
                                    // Group 12 queues a download without autoplay; streams and
                                    // items that cannot be downloaded are skipped.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.ixdelin.djmengharapkanmump3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the row and then fall through to the
                                // analytics calls below.
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause, stop and reset-progress act on the player only for the
                                // row the service is playing from this list.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.pendingSeekPosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.pendingSeekPosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Group 18 rewinds the playing row to 0 and clears its saved progress
                            // in the cache. For any other row, only the saved progress is cleared,
                            // and only when a cache service is bound.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.pendingSeekPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getTrackKey(itemId), 0);
                                        }
                                        resetDone = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(this.playlist.getTrackKey(itemId), 0);
                                        resetDone = true;
                                    }
                                    if (resetDone) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCacheFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.ixdelin.djmengharapkanmump3.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getTrack(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isStream();
                    // Group 6 stores the item and shows dialog 3; onPrepareDialog(3) starts the
                    // lookup for pendingItem.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order. The base class sets the layout and toolbar; then the
     * player controls are inflated and wired, the list view is built, saved state is restored, and
     * finally the list source is chosen. If the playlist manager is not already busy, an
     * expandable list is loaded through it and a plain list is built at once from resources. If
     * the manager is busy, the result will arrive by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599681_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id from the music_controls layout instead of giving the root
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the dialog and title state. A saved pendingItem marks track info as being
            // restored even if the dialog flag was false.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;
        if (!Audio599681_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599681_track_types,
                    R.array.Audio599681_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio599681/playlist_1040077_823661_599681";
                Playlist.PlaylistBuilder tracksBuilder = builder.loadResources(this, R.array.Audio599681_track_files,
                        R.array.Audio599681_track_titles,
                        R.array.Audio599681_track_descriptions,
                        R.array.Audio599681_track_types);
                tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracksBuilder.shuffle = getShuffleMode();
                tracksBuilder.repeat = getRepeatMode();
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Runs only on a fresh start; after recreation, both flags already came from the
                // saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio599681_track_types,
                        R.array.Audio599681_track_files);
            }
            if (Audio599681_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its layout during creation; onDelayedAdLoad loads it again
        // once creation is done.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colours from the toolbar theme, because onToolbarSwatchReady has not run
        // yet.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the indeterminate progress
     * dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio599681.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio599681.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup with interruption and
                        // removes dialog 3, so it is built afresh next time. With no task running,
                        // nothing is cleared.
                        if (Audio599681.this.metadataTask != null) {
                            Audio599681.this.metadataTask.cancel(true);
                            Audio599681.this.metadataTask = null;
                            Audio599681.this.pendingItem = null;
                            Audio599681.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false for addItems to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and clears the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position and player state first, then rebuilds the list
            // through the playlist manager.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text prefers the service's now-playing text while the service is prepared,
            // plus a web item's URI. Without a prepared service, it describes this list's current
            // track. With no text at all, it names the app.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentTrack());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so refreshTrackList can scroll back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section's heading, rule and text are hidden together when its value
        // is empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the newly set text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio599681.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Audio599681_ShoutcastInfoCallback callback = new Audio599681_ShoutcastInfoCallback(this, audioItem);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastStatus.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Audio599681_TrackInfoCallback callback = new Audio599681_TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the list's folder: folder music and URI
                        // a.mp3 give music/a.mp3, while a null or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio599681_TrackInfoOpenFailure(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, dialog 3 is dismissed and the failure toast is posted.
            if (uiHandler != null) {
                uiHandler.post(new Audio599681_TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Before the menu opens, checks the submenu entries that match the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 map to sound types 1, 2 and 4, as in
     * setSoundWithPermission, and a denial or an empty result array does nothing. The pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable lists. An EXPANDED status from the playlist manager expands the
     * list again, and a SAVED status reloads it with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status = Audio599681_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The dialog's scroll is captured from
     * the view only while track info is showing; otherwise no scroll is saved and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible,
     * and onStop undoes all of it. The player bind is skipped while the service is bound or
     * binding, and each receiver is registered only when its field is null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind's return value becomes cacheBound, so onStop unbinds only when binding
        // actually started.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djmengharapkanmump3.broadcast.STATE_CHANGED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djmengharapkanmump3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixdelin.djmengharapkanmump3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the services are unbound and the receivers removed.
     * The cached view references are cleared so they are found again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio599681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * AndromoActivity.onPostCreate passes colorPrimary and -1, so the controls bar takes the
     * primary colour and applyThemeColors derives the tints from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixdelin.djmengharapkanmump3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixdelin.djmengharapkanmump3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. For a loaded or expanded list, the service keeps receiving
     * this screen's list only if it had no list or held the same playlist as the old one, and that
     * is decided before the field is replaced. The new list then takes the saved modes, is synced
     * into the service and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceUsesPlaylist = true;
            // A missing service also counts as not using the list, which keeps the setPlaylist
            // call below from running without a service.
            if (loaded) {
                if (Audio599681.this.audioService == null
                        || Audio599681.this.audioService.getPlaylist() != null
                        && !Audio599681.this.audioService.getPlaylist().isSamePlaylist(Audio599681.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio599681.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599681.this.getShuffleMode();
                Playlist loadedPlaylist = Audio599681_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio599681.this.playlist = loadedPlaylist;
                    Audio599681.this.playlist.repeatMode = repeatMode;
                    Audio599681.this.playlist.shuffleMode = shuffleMode;
                    Audio599681.this.syncServicePlaylist(Audio599681.this.playlist);
                    Audio599681.this.refreshTrackList();
                    Audio599681.this.updateModeIcons();
                    // Only the loaded case saves here; the expand request was sent with
                    // SAVE_AFTER_EXPANDING.
                    Audio599681.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio599681.this.audioService.setPlaylist(Audio599681.this.playlist);
                        Audio599681.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio599681.this.refreshPlayerUi();
                    if (Audio599681.this.audioService != null && Audio599681.this.serviceHoldsCurrentPlaylist()
                            && Audio599681.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio599681.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resources.
                Audio599681.this.expandPlaylist();
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio599681.this.audioService == null
                        || Audio599681.this.audioService.getPlaylist() != null
                        && !Audio599681.this.audioService.getPlaylist().isSamePlaylist(Audio599681.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio599681.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599681.this.getShuffleMode();
                Playlist expandedPlaylist = Audio599681_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio599681.this.playlist = expandedPlaylist;
                    Audio599681.this.playlist.repeatMode = repeatMode;
                    Audio599681.this.playlist.shuffleMode = shuffleMode;
                    Audio599681.this.syncServicePlaylist(Audio599681.this.playlist);
                    Audio599681.this.refreshTrackList();
                    Audio599681.this.updateModeIcons();
                    if (serviceUsesPlaylist) {
                        Audio599681.this.audioService.setPlaylist(Audio599681.this.playlist);
                        Audio599681.this.audioService.pendingSeekPosition = 0;
                    }
                }
                Audio599681.this.stopRefreshAnimation();
                return;
            }
            if (!"com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    // ERROR_EXPANDING stops the refresh animation; the other statuses change
                    // nothing. valueOf throws for an unknown status name.
                    switch (loadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio599681.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Mirrors player broadcasts onto the bar, but only while the service holds this screen's list;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio599681.this.serviceHoldsCurrentPlaylist()) {
                return;
            }
            // Each state sets the buttons and the blinking; afterwards every row is redrawn.
            if ("com.ixdelin.djmengharapkanmump3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio599681.this.audioService != null) {
                            Audio599681.this.setTrackTitle(Audio599681.this.audioService.getNowPlayingText());
                        }
                        Audio599681.this.updatePlayPauseButtons(true);
                        Audio599681.this.stopBlinking();
                        if (Audio599681.this.seekBar != null) {
                            Audio599681.this.seekBar.setProgress(0);
                        }
                        Audio599681.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress and blanks a real title, but keeps the
                        // no_track text.
                        Audio599681.this.resetSeekBar();
                        Audio599681.this.updatePlayPauseButtons(false);
                        Audio599681.this.stopBlinking();
                        if (Audio599681.this.statusText != null
                                && !Audio599681.this.statusText.equals(Audio599681.this.getString(R.string.no_track))) {
                            Audio599681.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio599681.this.refreshPlayerUi();
                        Audio599681.this.updatePlayPauseButtons(true);
                        Audio599681.this.stopBlinking();
                        break;
                    case Paused:
                        Audio599681.this.updatePlayPauseButtons(false);
                        Audio599681.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio599681.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio599681.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixdelin.djmengharapkanmump3.extra.SEEK_POSITION", 0);
                    Audio599681.this.seekBar.setProgress(position);
                    Audio599681.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real text that arrives while the player is
                // stopped is blanked when the current title is also a real one.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio599681.this.audioService != null
                            && Audio599681.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio599681.this.statusText != null
                            && !Audio599681.this.statusText.equals(Audio599681.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio599681.this.getString(R.string.no_track);
                }
                Audio599681.this.setTrackTitle(nowPlaying);
                return;
            }
            // ERROR shows the message in the title; TRACK_CHANGED changes nothing here.
            if (!"com.ixdelin.djmengharapkanmump3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixdelin.djmengharapkanmump3.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio599681.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this list with the files on disk and with the
     * player state, off the main thread, and redraws the rows once if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599681 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheReadable = NetworkPolicy.isCacheReadable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getTrack(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag needs a readable cache and an existing file, or it
                                // is cleared. A DOWNLOADED record without the flag gets the flag
                                // back when the file exists, and otherwise returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are enqueued again when downloads are allowed. A
                                // PLAYING or STREAMING record on a row that is not the service's
                                // current item of this list becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its record as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getTrack(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; a true result triggers one redraw of all rows.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
