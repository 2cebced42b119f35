/*
 * Shows one playlist of audio tracks with player controls and keeps it in step with a bound
 * playback service, a bound cache service and a playlist manager service that loads, expands and
 * saves the list as JSON. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so the screen reacts to broadcasts only in
 * between. Playback broadcasts drive the seek bar, title and buttons, while playlist manager
 * broadcasts replace the playlist and pass it to the playback service. Shuffle and repeat modes
 * are stored in preferences and copied into both playlists.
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
 * The three listener interfaces route control button clicks, row selection and row context menus
 * to this activity; refreshTrackList passes the activity three times to the adapter's constructor.
 */
public class Audio599676 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Null until playerConnection connects and set back to null in onDestroy; binding is
     * asynchronous, so code that can run before the connection checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService result in onStart and again when the connection arrives; onStop
     * unbinds the cache service only while it is true, then clears it together with
     * audioCacheService.
     */
    private boolean cacheBound;
    /**
     * Reached through the cache connection's binder and null before that and after onStop; the
     * cache actions in onContextItemSelected then start the cache service with an intent instead
     * of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on every cache connection and cancelled in onStop; its background loop checks
     * isCancelled before each track, so cancelling stops it at the next track.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows, restored in onCreate, applied by onPrepareDialog after layout, and reset to 0
     * whenever new track info is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of dialog 2 in onPrepareDialog, where a null or
     * empty string hides its section; setTrackInfo fills them and the instance state carries them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up while progress dialog 3 shows; onContextItemSelected
     * sets it, onPrepareDialog reads it to choose the lookup, and it survives recreation as the
     * "GettingTrackInfo" parcelable.
     */
    AudioItem pendingItem;
    /**
     * The running lookup for pendingItem; cancelling dialog 3 or destroying the activity calls
     * cancel(true) on it.
     */
    TrackInfoLoader metadataTask;
    /**
     * A stream URI that hasNewHtml rejects, so onPrepareDialog shows track info at once with an
     * empty status instead of starting an HTML lookup; volatile makes a write from any thread
     * visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists need expanding by the playlist manager; the list then
     * arrives by broadcast instead of being built in onCreate, onRestart reloads or re-expands it,
     * and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item while the menu keeps it; null before the menu is built or when
     * needRefreshAction is false, and then startRefreshAnimation only records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while an animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it then, and the flag is saved so a recreated screen resumes it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is confirmed or cancelled; when restored true,
     * onCreate loads the playlist with a max age of 0 instead of a day, and onPrepareDialog fills
     * dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's copy of the playlist. It is replaced by the playlist manager's result on LOADED
     * and EXPANDED, or by the service's own instance in onServiceConnected when both describe the
     * same playlist, so the two fields can end up holding one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheClient;
    /**
     * The view fields are looked up lazily by their setters; onStop clears titleView and seekBar,
     * and playTrackAt clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource; both share paths use it for the fallback
     * listening_to line when there is no track text.
     */
    int appNameResId = -1;
    /**
     * -1 in both fields means no sound request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PodcastPlayMode playerType = PodcastPlayMode.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar's foreground color; activeColor tints the
     * transport buttons and time labels, inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only while the player connection is live. serviceBinding turns true
     * when onStart or playTrackAt calls bindService and stays true until onStop, so onStart does
     * not bind a second time while a connection is pending, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches gate both which context menu entries are added and whether
     * onContextItemSelected acts on them; shareInMenu decides whether the share options item stays
     * in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * The visibility the next blink tick applies to the elapsed time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; track
     * info results and lookup failures are posted through it before they touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once by whichever of refreshTrackList or onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. Its callback adopts or supplies the playlist and then
     * starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is the in-process LocalBinder; the service instance is
            // taken from its serviceRef.
            Audio599676.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio599676.this.serviceBound = true;
            // Drawn before the playlists are reconciled below, so serviceHoldsCurrentPlaylist here
            // still compares against the screen's own list.
            Audio599676.this.refreshPlayerUi();
            // When the service already holds this playlist in the paused state, the elapsed time
            // starts blinking just as a Paused broadcast would make it.
            if (Audio599676.this.audioService != null && Audio599676.this.serviceHoldsCurrentPlaylist()
                    && Audio599676.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio599676.this.startBlinking();
            }
            // Three cases: the service holds a non-empty copy of the same playlist, so the screen
            // adopts the service's instance with its current track and state; the service holds
            // nothing or an empty list, so it gets the screen's list; or it holds a different
            // non-empty list, which is left untouched so its playback goes on.
            if (Audio599676.this.playlist != null && Audio599676.this.audioService != null) {
                Playlist servicePlaylist = Audio599676.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio599676.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio599676.this.playlist = servicePlaylist;
                        // The same reset of seek position and auto-resume that playTrackAt
                        // performs when it hands a playlist over.
                        Audio599676.this.audioService.pendingSeekPosition = 0;
                        Audio599676.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio599676.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.swapPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio599676.this.audioService.setPlaylist(Audio599676.this.playlist);
                    Audio599676.this.audioService.pendingSeekPosition = 0;
                    Audio599676.this.audioService.setAutoResume(false);
                }
                // An explicit auto-play index wins over starting at track 0, and both requests are
                // cleared so refreshTrackList does not act on them again. Unlike refreshTrackList,
                // this path plays without checking whether the service is already playing.
                if (Audio599676.this.autoPlayTrack >= 0) {
                    Audio599676.this.playTrackAt(Audio599676.this.autoPlayTrack);
                    Audio599676.this.autoPlayTrack = -1;
                    Audio599676.this.startPlaybackPending = false;
                } else if (Audio599676.this.startPlaybackPending) {
                    Audio599676.this.playTrackAt(0);
                    Audio599676.this.startPlaybackPending = false;
                }
            }
            Audio599676.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; serviceBinding stays set, so onStop still calls
            // unbindService for this connection.
            Audio599676.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. Each connection calls switchFile, then loadCache with this
     * screen's cache file name, and only then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio599676.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio599676.this.cacheBound = true;
            Audio599676.this.audioCacheService.switchFile("audio_cache.dat");
            Audio599676.this.audioCacheService.loadCache("Audio599676_cache.dat");
            Audio599676.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field in doInBackground,
            // so it has to be set before execute.
            Audio599676.this.cacheSyncTask.activity = Audio599676.this;
            Audio599676.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect onStop no longer calls unbindService for the cache connection,
            // because it checks cacheBound.
            Audio599676.this.cacheBound = false;
            Audio599676.this.cacheClient = null;
        }
    };
    // Toggles the elapsed time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily and may still be null when the first tick
            // arrives.
            if (Audio599676.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space so the controls do not shift while it blinks.
                Audio599676.this.currentTimeView.setVisibility(
                        Audio599676.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio599676.this.blinkVisible = !Audio599676.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and elapsed label. It reposts itself
     * only while isPlaying is true, so a pause ends the chain and refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio599676.this.audioService != null) {
                if (Audio599676.this.seekBar != null) {
                    int position = Audio599676.this.audioService.getCurrentPosition();
                    // A position of -1 is treated as none: the label shows 0:00, and the seek bar,
                    // which clamps progress below its minimum, shows the start.
                    if (position != -1) {
                        Audio599676.this.seekBar.setProgress(position);
                        Audio599676.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio599676.this.seekBar.setProgress(position);
                        Audio599676.this.setCurrentTime("0:00");
                    }
                    if (Audio599676.this.audioService.isPlaying()) {
                        Audio599676.this.seekBar.postDelayed(Audio599676.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. A title with any of artist, album or year gets them in
     * parentheses, comma separated in that order: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)", while album "B" alone gives "Song (B)". Without a title the URI alone is
     * used. The result always goes through the listening_to string, even when the text stays empty
     * for a null item.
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
                // Only a web URL item gets its URI appended, after a space.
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
     * requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm) and is reused as
     * the permission request code. trackIndex is kept in pendingTrackIndex so
     * onRequestPermissionsResult can finish the job. Both fields go back to -1 whenever the chain
     * ends.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored first so that whichever path ends the chain, the immediate case below, the
        // dialog, or onRequestPermissionsResult, can act on them and then clear them.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With storage access already granted the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and only its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Declining or cancelling drops the pending request, and accepting keeps it
                        // for the permission result.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio599676.this.pendingRequestCode = -1;
                                Audio599676.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio599676.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio599676.this.pendingRequestCode);
                                return;
                            default:
                                Audio599676.this.pendingRequestCode = -1;
                                Audio599676.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio599676.this.pendingRequestCode = -1;
                        Audio599676.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt comes at once; its answer arrives in
            // onRequestPermissionsResult under the same request code, which is how the menu group
            // number travels there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Maps the menu group to the sound type that setRingtoneOfType and getSoundTypeLabel use:
        // group 1 gives type 1 (ringtone), group 2 gives 2 (notification), group 3 gives 4
        // (alarm).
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
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read this screen's playlist JSON file, passing
     * maxAgeMillis as the max-age extra; onCreate passes a day, or 0 while track info is being
     * restored, and onRestart passes a day. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.action.LOAD", null, this,
                Audio599676_PlaylistManager.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599676_playlist.json");
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields read by dialog 2. A status other than the empty one appends a non-empty
     * song title after two line separators, so title "Radio" and song "Tune" show as "Radio", a
     * blank line and "Tune", and builds a five-line block of online state, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so their
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcast;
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
     * Ends the track info lookup: no task and no item is pending any more.
     */
    static void clearTrackInfoState(Audio599676 audio) {
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    /**
     * Runs once every track info field is set: the new text starts at its top.
     */
    static void applyTrackInfoDescription(Audio599676 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog left from an earlier item, so dialog 2 is built afresh.
     */
    static void prepareTrackInfoDisplay(Audio599676 audio) {
        audio.removeDialog(2);
    }

    /**
     * Clears the lookup state at once and posts the dialog work to uiHandler, so it runs on the
     * main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, and the new text
                    // is stored before showDialog(2) so onPrepareDialog reads it.
                    Audio599676.this.removeDialog(3);
                    Audio599676.this.setTrackInfo(item, status);
                    Audio599676.this.trackInfoScrollY = 0;
                    Audio599676.this.showingTrackInfo = true;
                    Audio599676.this.showDialog(2);
                    Audio599676.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor; SEQUENTIAL and any other value
     * reset the drawable and use inactiveColor.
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
     * Applies the mode to the screen's playlist and then to the service's, shuffling each for
     * SHUFFLE. The service's list is shuffled only when hasSameOrder reports an order different
     * from the screen's list, or when the screen has no playlist. Then the icon is redrawn, the
     * mode persisted and a message shown.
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
                // commit writes synchronously, and the stored name is what getShuffleMode reads
                // back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the toolbar toggle in onClick shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses inactiveColor; ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and
     * ALL_TRACKS both end with activeColor from the filter applied after the switch.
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
     * The service is updated before the screen's playlist and the preference, so playback and the
     * next getRepeatMode both see the new mode.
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
     * One listener serves both buttons, so each listener switches on its which argument;
     * cancelling the dialog, for example with back, reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing and our
     * list is the service's.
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
     * Also runs on CacheSyncTask's background thread. It is false without a bound cache service or
     * a file name, and otherwise checks the path the cache service gives for that name.
     */
    boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null lastBadHtml lets any non-null URI through; a null URI always yields false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First stage of a two-stage chain: write settings, then storage. OK opens the system screen
     * for this package with request code 50, and onActivityResult continues with
     * setSoundWithPermission only once canWrite holds; the other button and cancelling drop the
     * pending request.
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
                        Audio599676.this.pendingRequestCode = -1;
                        Audio599676.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixdelin.djmengharapkanmump3"));
                        Audio599676.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio599676.this.pendingRequestCode = -1;
                        Audio599676.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio599676.this.pendingRequestCode = -1;
                Audio599676.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist at
        // all, the new one is handed over directly below.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.debugLog();
                // Callers assign the playlist field to newPlaylist before calling, so both names
                // refer to one object and this compares the service's list with the new one. When
                // they differ and are not even the same playlist, the service keeps its list and
                // nothing is handed over.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by file URI. Example: the index no longer matches and the playing
                    // item sits at 5 in the new list, so 5 becomes current; if it is absent the
                    // index is -1, fails isValidIndex, and the new list keeps its own index.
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
                // The new list takes over the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * One Toast is reused so quick successive messages replace each other instead of queuing.
     */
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
     * -1 means take the primary color of the toolbar theme attribute; without such a theme
     * activeColor keeps its previous value. inactiveColor is the theme's secondary color derived
     * from activeColor, or equals activeColor without a theme. The lookups below then tint each
     * control the layout has.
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
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and the ringtone-only radio check. Each failure shows its own long toast. The
     * result comes back as a SetRingtoneService broadcast.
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
                    // Ringtone type 1 is refused when hasPhoneService() is false, that is,
                    // when the device reports phone type NONE. This matches the menu entry being
                    // hidden in onCreateItemContextMenu.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The setting itself is done by SetRingtoneService from the item, the playlist
                    // folder and the sound type; its outcome comes back as a RINGTONE_SET or ERROR
                    // broadcast.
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

    /**
     * setTotalTime and setCurrentTime look their label up once and skip the update when the layout
     * has none.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the screen's current index even when nothing else can happen. Playback starts only
     * when the adapter has a row at the index and a service reference exists; the playlist is
     * handed over first and the play intent carries TRACK_INDEX. With the service unbound, the
     * same intent is used for bindService and onServiceConnected draws the controls.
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
            // Cleared so setTrackTitle looks the title view up again on its next call.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the UI refresh is left to onServiceConnected.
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
     * "Audio".toLowerCase() gives "audio", so the name is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException, so
     * callers map menu groups first, as setSoundWithPermission and onRequestPermissionsResult do.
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
     * statusText keeps the text even when the view is missing; it is saved with the instance state
     * and compared with no_track by the receivers and refreshPlayerUi.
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
     * The empty playlist template is passed through the static setCurrentPlaylist before the EXPAND
     * intent starts. The intent itself carries only resource ids and the file name. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio599676_PlaylistManager.class);
        // The template carries the same path, update mode, modes and owner as the resource build
        // in onCreate but no tracks; the track arrays travel as resource ids in the intent
        // instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio599676/playlist_1040077_823661_599676";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffle = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.owner = getClass().getName();
        Audio599676_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599676_track_files);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599676_track_titles);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599676_track_descriptions);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599676_track_types);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599676_playlist.json");
        // The manager is asked to save after expanding; the EXPANDED branch of
        // PlaylistManagerReceiver, unlike the LOADED one, does not call savePlaylist itself.
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list view, restores the scroll position, then runs any pending
     * auto-play. It returns early while recyclerView is not yet set.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap the playlist into the existing one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599676));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.swapPlaylist(playlist);
            }
        }
        // getPreferences is the per-activity file, separate from getAppPreferences; listIndex is
        // written by savePlaybackState on each pause and before each refresh.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only when the service is stopped, or paused on a different playlist,
        // since && binds tighter than ||. Example: while another list plays neither test holds and
        // nothing starts; while this list is paused the second test fails and the paused track
        // stays. autoPlayTrack is consumed in every case.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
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
     * A preferences file named after AudioActivity rather than this class; the shuffle and repeat
     * modes live there under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixdelin.djmengharapkanmump3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: the stored preference, which defaults to OFF's name, then the playlist's mode, then
     * the service's, then OFF. The stored string has to be a RepeatMode constant name, as
     * setRepeatMode writes it, because valueOf throws IllegalArgumentException on any other
     * string.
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

    /**
     * Same order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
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
     * The first completely visible row is stored; -1, when no row is fully visible, is stored as
     * 0. The playlist's player state name and current index go into the same commit. Nothing is
     * stored before the layout manager exists.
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
     * True whenever the service holds a playlist that isSame as ours, whether it is playing, paused
     * or stopped.
     */
    private boolean serviceHoldsCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * This returns true when no TelephonyManager is available or the phone type is anything other
     * than PHONE_TYPE_NONE. Devices that report no phone radio get false, which hides and
     * blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the animation, and
            // stopRefreshAnimation collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not ready yet; start once the options menu is created.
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
     * Redraws every control from the service. It does work only when the layout has a seek bar,
     * and full details need the service to hold this screen's playlist.
     */
    private void refreshPlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && serviceHoldsCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the service is prepared only the seek bar resets; duration and position
                // are read only once isPrepared holds.
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no title view, no
                    // text, or the no_track text, so a title set by a broadcast survives: after a
                    // stop left statusText as "", it stays "".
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
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling of progressRunnable.
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each redraw; a user drag seeks only while
                // the service still holds this playlist, but the label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio599676.this.audioService != null) {
                            if (Audio599676.this.serviceHoldsCurrentPlaylist()) {
                                Audio599676.this.audioService.seekTo(progress);
                            }
                            Audio599676.this.setCurrentTime(TimeFormat.format(progress));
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
            // Without a service, without a playlist, or with another playlist in the service, the
            // controls show a disabled, empty player and the rows are redrawn.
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
     * The playlist goes through the manager's static setCurrentPlaylist because the SAVE intent
     * carries only the file name; the answer is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.action.SAVE", null, this,
                Audio599676_PlaylistManager.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", "Audio599676_playlist.json");
        Audio599676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility goes back to VISIBLE because the blinker may have stopped while the label was
     * hidden.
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
     * Negative positions, such as a row that has no position, are ignored.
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
     * The group id encodes the action and the item id carries the row position, and
     * onContextItemSelected reads both back. Group 6, track info, is added only when the row has
     * an item, and the ringtone entry only on a device with phone service.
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
        return getString(R.string.Audio599676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activities that may act as this screen's parent, read from a resource array.
     */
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
     * Request 50 comes from requestWriteSettings. Once write settings is granted the chain moves
     * to the storage step with the saved values; otherwise the pending request is dropped. super
     * still receives every result.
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
     * Play hands the screen's playlist and its current index, or 0 without a playlist, to the
     * service; with no service reference nothing happens. Pause and stop send their actions
     * directly.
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
                // When the service holds this playlist it changes tracks itself; otherwise only
                // the screen's current index moves, without playback, and the rows are redrawn.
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast for each step.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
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
     * The item id is the row position set in onCreateItemContextMenu; -1 goes to super. Every
     * known group returns true, also when a disabled feature or a failed lookup leaves the switch:
     * a plain break inside the inner switch reaches the return after it, and break outer reaches
     * the one at the end.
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
                        // Groups 1 to 3 need write settings first; when it is already held the
                        // storage step runs directly, otherwise requestWriteSettings starts the
                        // two-stage chain.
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
                                // Share text for the chosen row; if describeNowPlaying gave an
                                // empty string, the app name line is used.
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
                            // Download then play: builds a play intent for this row with the
                            // playlist id, the manager's action prefix, the title if any, and a
                            // PendingIntent for the manager's load intent of the same JSON file,
                            // then wraps it in a PendingIntent handed to the cache with the
                            // download. Streams and non-downloadable items are skipped.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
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
                                                Audio599676_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio599676_PlaylistManager.createLoadIntent(this,
                                                "Audio599676_playlist.json");
                                        playIntent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));
                                        // Each play PendingIntent gets a fresh request code from
                                        // PendingIntentIds.nextId(). With flags 0, an existing
                                        // PendingIntent with the same action, component and
                                        // request code would be reused with its old extras, so a
                                        // second download-then-play would start the earlier track
                                        // index.
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With a bound cache service the download is requested
                                            // directly; otherwise the cache service is started
                                            // with a DOWNLOAD intent carrying the same
                                            // PendingIntent as its AUTOPLAY_INTENT.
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
                            // Queues a download without playback, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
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
                            // Cancelling needs the bound cache service; without it the event is
                            // consumed with no effect.
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getTrack(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            // Both groups play the row the same way a row tap does.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause and stop apply only when the row is the current track of the
                            // playlist the service holds; otherwise the event is consumed with no
                            // effect.
                            case 16:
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
                            // Resets progress. For the current track of the service's playlist the
                            // service seeks to 0 and the stored progress for the track key is
                            // cleared; for any other row only the stored progress is cleared,
                            // which needs the cache service. Rows are redrawn only after a reset.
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
                            // Deletes the cached file, directly or through a DELETE intent when
                            // the cache service is not bound.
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
                // Track info: the item is kept in pendingItem and dialog 3 is shown, whose
                // onPrepareDialog starts the lookup.
                AudioItem audioItem = this.playlist.getTrack(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate: inflate the controls, wire the buttons and list, restore saved state,
        // read the auto-play extra, get the playlist from the manager or from resources, then tint
        // the controls.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599676_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file.
            // onToolbarSwatchReady relies on that id.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when dialog 2 was showing or a lookup was pending; either
            // makes the load below use a max age of 0.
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
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;
        // When the manager is idle, an expandable list is loaded from its JSON file and a plain
        // list is built from the resource arrays and shown at once. Example: a fresh start with an
        // expandable list calls startPlaylistLoad with a day, while a restore with the track info
        // dialog open calls it with 0.
        if (!Audio599676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599676_track_types,
                    R.array.Audio599676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio599676/playlist_1040077_823661_599676";
                Playlist.PlaylistBuilder tracksBuilder = builder.loadResources(this, R.array.Audio599676_track_files,
                        R.array.Audio599676_track_titles,
                        R.array.Audio599676_track_descriptions,
                        R.array.Audio599676_track_types);
                tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracksBuilder.shuffle = getShuffleMode();
                tracksBuilder.repeat = getRepeatMode();
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy its result comes later through the receiver. Expandability
            // is read from resources only on a fresh start, since restored state already holds it,
            // and an expansion in progress restarts the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio599676_track_types,
                        R.array.Audio599676_track_files);
            }
            if (Audio599676_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's primary color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view that onPrepareDialog fills; dialog 3 is the
     * indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState look up
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
                        // filling the view and the saved state records the dialog as closed.
                        Audio599676.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio599676.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling has an effect only while a lookup runs: the task is cancelled
                        // with interruption, the state cleared and the dialog removed.
                        if (Audio599676.this.metadataTask != null) {
                            Audio599676.this.metadataTask.cancel(true);
                            Audio599676.this.metadataTask = null;
                            Audio599676.this.pendingItem = null;
                            Audio599676.this.removeDialog(3);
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
     * The share item always shows as an action. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now.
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A late ad load fills the same content ad layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled with interruption and the pending item dropped before
        // the base class tears down.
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
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and player state are saved before the list is rebuilt from
            // resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they fall through to super.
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
            // With a prepared service the text is the listening_to line for its now-playing text,
            // unless that is empty or no_track, plus a space and the URI for a web item; otherwise
            // it comes from the screen's current track. An empty result falls back to the app name
            // line.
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
            // The shuffle entries act and still report unhandled, so super also sees them.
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

    /**
     * Saved on every pause so refreshTrackList can restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2 each section is VISIBLE only when its text is non-empty, and GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling needs both the showing flag and the inflated view; otherwise the dialog
            // keeps its previous content.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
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
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // content height allows the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio599676.this.trackInfoScrollY);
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
            // Dialog 3 chooses the lookup: a stream whose URI differs from lastBadHtml gets an
            // HTML lookup, a stream equal to it shows info at once with an empty status, an asset
            // is read through its asset file descriptor, and anything else gets a remote lookup.
            // Each task reports to a callback built around the item.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Audio599676_ShoutcastInfoCallback callback = new Audio599676_ShoutcastInfoCallback(this, audioItem);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastStatus.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Audio599676_TrackInfoCallback callback = new Audio599676_TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed: folder "tracks" and URI "a.mp3"
                        // open "tracks/a.mp3"; a null or empty folder opens the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for compressed assets, so only uncompressed
                        // tracks reach the task. Failures are reported through
                        // Audio599676_TrackInfoOpenFailure.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the lookup state is cleared before the failure is posted, so
                        // a later lookup can start.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio599676_TrackInfoOpenFailure(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Showing dialog 3 with no pending item, for example after restoring without one,
            // posts Audio599676_TrackInfoUnavailable instead of starting a lookup.
            if (uiHandler != null) {
                uiHandler.post(new Audio599676_TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked radio entries match the stored
        // modes every time.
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
     * Codes 1 to 3 come from setSoundWithPermission; only a granted first result continues, using
     * the stored track index with the mapped type 1, 2 or 4. The pending values are cleared for
     * every code, including ones passed to super.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: after an expansion the list is expanded again, after a save
        // it is loaded with a day's max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status = Audio599676_PlaylistManager.readStatus(this);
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
        // Set when the framework retains a non-configuration instance; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parcelable is written only while a lookup is pending, so a restore without one reads
        // null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise no key
        // is written and onCreate uses 0.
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

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // The player service is bound with a START intent only when no binding exists or is
        // pending; the cache service is bound on every start, since onStop unbinds it whenever it
        // is bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null and registered with the local
        // broadcast manager, so it hears only in-process broadcasts; onStop unregisters and nulls
        // them, so each start registers each receiver once.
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
                    "com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from the service reference held now; onServiceConnected draws them
        // again once a new binding completes.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable lists are saved, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio599676_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding runs when bound or still binding, so a connection that has not arrived yet is
        // released too.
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
        // View references are dropped so the lazy setters find them again after a restart, and the
        // refresh animation and its pending flag are cleared.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color, and the controls bar keeps its own. The foreground color
        // reaches applyThemeColors even when it is -1, where it means fall back to the toolbar
        // theme.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should get the new list is decided before the playlist field is
            // replaced: false when there is no service or it holds another non-null playlist, true
            // when it holds nothing or the same playlist.
            boolean loaded = "com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceUsesPlaylist = true;
            if (loaded) {
                if (Audio599676.this.audioService == null
                        || Audio599676.this.audioService.getPlaylist() != null
                        && !Audio599676.this.audioService.getPlaylist().isSamePlaylist(Audio599676.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                // The stored shuffle and repeat choices replace the loaded list's own modes.
                Playlist.RepeatMode repeatMode = Audio599676.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599676.this.getShuffleMode();
                Playlist loadedPlaylist = Audio599676_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio599676.this.playlist = loadedPlaylist;
                    Audio599676.this.playlist.repeatMode = repeatMode;
                    Audio599676.this.playlist.shuffleMode = shuffleMode;
                    Audio599676.this.syncServicePlaylist(Audio599676.this.playlist);
                    Audio599676.this.refreshTrackList();
                    Audio599676.this.updateModeIcons();
                    // The loaded list is saved back after syncing; the EXPANDED branch leaves
                    // saving to the manager's save-after-expanding request.
                    Audio599676.this.savePlaylist();
                    // serviceUsesPlaylist can be true only with a service reference, so
                    // audioService is non-null here.
                    if (serviceUsesPlaylist) {
                        Audio599676.this.audioService.setPlaylist(Audio599676.this.playlist);
                        Audio599676.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio599676.this.refreshPlayerUi();
                    if (Audio599676.this.audioService != null && Audio599676.this.serviceHoldsCurrentPlaylist()
                            && Audio599676.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio599676.this.startBlinking();
                    }
                }
                return;
            }
            // A missing or unreadable playlist file leads to an expansion from resources.
            if ("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio599676.this.expandPlaylist();
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio599676.this.audioService == null
                        || Audio599676.this.audioService.getPlaylist() != null
                        && !Audio599676.this.audioService.getPlaylist().isSamePlaylist(Audio599676.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio599676.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599676.this.getShuffleMode();
                Playlist expandedPlaylist = Audio599676_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio599676.this.playlist = expandedPlaylist;
                    Audio599676.this.playlist.repeatMode = repeatMode;
                    Audio599676.this.playlist.shuffleMode = shuffleMode;
                    Audio599676.this.syncServicePlaylist(Audio599676.this.playlist);
                    Audio599676.this.refreshTrackList();
                    Audio599676.this.updateModeIcons();
                    if (serviceUsesPlaylist) {
                        Audio599676.this.audioService.setPlaylist(Audio599676.this.playlist);
                        Audio599676.this.audioService.pendingSeekPosition = 0;
                    }
                }
                Audio599676.this.stopRefreshAnimation();
                return;
            }
            // For ERROR only ERROR_EXPANDING has an effect, stopping the animation; a missing
            // status is ignored, and a present one has to be a LoadStatus name for valueOf.
            // PLAYLIST_SAVED needs no action.
            if (!"com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixdelin.djmengharapkanmump3.Audio599676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio599676.this.stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list leaves these controls alone.
            if (!Audio599676.this.serviceHoldsCurrentPlaylist()) {
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.STATE");
                // The STATE extra has to be a PlayerState name. Preparing already shows the pause
                // button and 0:00; Stopped resets and blanks the title unless it shows no_track;
                // Playing redraws everything, which restarts the polling; Paused starts the blink.
                // Rows are redrawn after any state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio599676.this.audioService != null) {
                            Audio599676.this.setTrackTitle(Audio599676.this.audioService.getNowPlayingText());
                        }
                        Audio599676.this.updatePlayPauseButtons(true);
                        Audio599676.this.stopBlinking();
                        if (Audio599676.this.seekBar != null) {
                            Audio599676.this.seekBar.setProgress(0);
                        }
                        Audio599676.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio599676.this.resetSeekBar();
                        Audio599676.this.updatePlayPauseButtons(false);
                        Audio599676.this.stopBlinking();
                        if (Audio599676.this.statusText != null
                                && !Audio599676.this.statusText.equals(Audio599676.this.getString(R.string.no_track))) {
                            Audio599676.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio599676.this.refreshPlayerUi();
                        Audio599676.this.updatePlayPauseButtons(true);
                        Audio599676.this.stopBlinking();
                        break;
                    case Paused:
                        Audio599676.this.updatePlayPauseButtons(false);
                        Audio599676.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio599676.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio599676.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ixdelin.djmengharapkanmump3.extra.SEEK_POSITION", 0);
                    Audio599676.this.seekBar.setProgress(position);
                    Audio599676.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.ixdelin.djmengharapkanmump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped and the
                // title is not no_track, arriving text is replaced by "", keeping the blank title
                // a stop left: stopped with title "" and text "Song" arriving, the title stays "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio599676.this.audioService != null
                            && Audio599676.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio599676.this.statusText != null
                            && !Audio599676.this.statusText.equals(Audio599676.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio599676.this.getString(R.string.no_track);
                }
                Audio599676.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.ixdelin.djmengharapkanmump3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixdelin.djmengharapkanmump3.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio599676.this.setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio599676 activity;

        /**
         * Runs on a worker thread and reads the activity's fields directly. With a service
         * reference it reconciles cache flags with the files on disk, re-queues queued downloads,
         * stops stale playing states and writes the current item's playback state; without one it
         * only reconciles flags and files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once per run, before the loop.
                boolean cacheReadable = NetworkPolicy.isCacheReadable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getTrack(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag without a readable file is cleared. A
                                    // DOWNLOADED item without the flag gets it when its file is
                                    // there, or falls back to NONE. Either change marks the list
                                    // for a redraw.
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
                                // Queued items are re-queued only when downloads are allowed and
                                // the item is downloadable and not a stream; a PLAYING or
                                // STREAMING item that is not the service's current track becomes
                                // STOPPED.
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
                            // This runs for untracked items too; it sets STREAMING or PLAYING
                            // while the service plays, PAUSED while it is paused, and leaves a
                            // current item that is neither as it is.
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
                    // Without a service only the flag and file reconciliation runs; items needing
                    // no change are skipped with continue, so changed stays as it was.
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
            // changed is boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when some cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
