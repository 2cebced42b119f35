/*
 * Drives one MediaPlayer over the tracks of one Playlist. Commands arrive as start intents handled
 * in onStartCommand, or from the playlist managers through the static onPlaylistLoaded, which
 * reaches the live service through instance and moves onto the main-thread handler. play builds a
 * fresh player for each track, prepares it asynchronously and starts it from the prepared
 * callback. At completion the playlist decides whether to advance, and errors stop playback. Each
 * state change is copied into the playlist and broadcast, a one-second position loop runs only
 * while Playing, and losing audio focus pauses playback, which may later resume.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. Screens bind it with the START action and
 * start it with the actions its get*Action methods return; it reports its state, the now-playing
 * text, the position, track changes and errors as local broadcasts.
 */
public class AudioService extends Service {

    /**
     * The STATE extra of STATE_CHANGED is the constant's name.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    /**
     * Set in onCreate and cleared in onDestroy; volatile because the static callbacks read it from
     * worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds.
     */
    public int pendingSeekPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Set when playback was paused for a passing loss of audio focus, so it resumes when focus
     * comes back; a user's own pause or stop clears it through setAutoResume(false).
     */
    private boolean autoResume;
    /**
     * The id of a playlist that PLAY asked for but that has not loaded yet; it is cleared when
     * that playlist arrives or when its load intent is cancelled. pendingTrackIndex is the track
     * to start at that point.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /**
     * Listeners and posted runnables all run on the main thread, so these fields are read and
     * written from a single thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself only while Playing, so pause or stop ends it without
            // removing the callback.
            if (playerState == PlayerState.Playing) {
                Intent broadcast = newBroadcast("broadcast.POSITION_CHANGED");
                broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
                broadcastManager.sendBroadcast(broadcast);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && playerState == PlayerState.Paused) {
                    resume();
                }
                autoResume = false;
            } else if (playerState == PlayerState.Playing) {
                pause();
                autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so static callbacks that arrive from now on find no service.
        instance = null;
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Actions are compared with the get*Action strings; no action or an unknown one does
        // nothing, and START_NOT_STICKY keeps the system from recreating the service only to
        // deliver a null intent.
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            // A null id, or the id of the playlist already held, plays the index from the current
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is asked for: it is loaded first and played once it arrives
                // through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    // Without a load intent the request stays pending until some other load of
                    // that id reaches onPlaylistLoaded.
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // The load can no longer happen, so the request is dropped rather than left
                    // waiting.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // NEXT plays only when the playlist reports that it moved; otherwise the player is
            // left as it is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Called by the playlist managers on their worker threads after a fresh load. A play request
     * that waits for this playlist starts it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted runnable uses a single service even if instance
        // changes in the meantime.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist that a waiting request asked for, and only if it has
                    // tracks, replaces the current one; any other load is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId) && loaded.size() > 0) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the expanded playlist; a play request that waits for it
     * is served as by onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getDuration() {
        // prepared is true only between onPrepared and the next release, so player is never null
        // when it is read here.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.trackType.isStream();
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared; a start position for a track still loading goes
        // through pendingSeekPosition.
        if (prepared) {
            player.seekTo(position);
        }
    }

    /**
     * Plays the track at index, or resumes it when it is the paused current track. An index
     * outside the playlist plays the current track, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current index, or to 0 when that is negative.
            // With a current index of 3, index 99 plays track 3; with -1 it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getTrack(index);
        // All four checks must hold to resume in place; otherwise the track is reloaded from the
        // start, even when it is already playing.
        if (playerState == PlayerState.Paused && prepared && playlist.isCurrentIndex(index) && item.isSameTrack(currentItem)) {
            resume();
            return;
        }
        // Releasing first keeps a single MediaPlayer alive and resets prepared to false until the
        // new one is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                // The seek comes before resume, so playback begins at the requested point.
                if (pendingSeekPosition > 0) {
                    mediaPlayer.seekTo(pendingSeekPosition);
                }
                pendingSeekPosition = 0;
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                failed(item);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastManager.sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder "dj" and uri "a.mp3" open
                // "dj/a.mp3", while a null or empty folder opens the uri as is.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(getSource(item));
            }
            // Preparing is broadcast before prepareAsync, and the prepared callback later moves
            // the state to Playing through resume.
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(item);
        }
    }

    /**
     * A downloaded copy in the shared cache plays instead of the remote file.
     */
    static String getSource(AudioItem item) {
        // Only the map registered under "audio_cache.dat" is consulted, and only while it is
        // registered. The cached path is used only if its file still exists on disk, so an entry
        // whose file was deleted falls back to the remote uri.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.hasFile(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            return cacheMap.getPath(item.uri);
        }
        return item.uri;
    }

    private void resume() {
        // The result of the focus request is not checked, so playback starts either way.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setPlayerState(PlayerState.Playing);
        // Removing before posting keeps a single position loop when resume runs while a tick is
        // already queued.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Pausing from any other state does nothing, and audio focus is kept while paused.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Focus is given up only here, not on pause.
        audioManager.abandonAudioFocus(focusListener);
        setPlayerState(PlayerState.Stopped);
    }

    /**
     * Stops first, so that the error text stays as the screens' title.
     */
    private void failed(AudioItem item) {
        stop();
        broadcastError(getString(R.string.unable_to_play, item.title != null ? item.title : item.uri));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared is false after every release.
        prepared = false;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent broadcast = newBroadcast("broadcast.STATE_CHANGED");
        broadcast.putExtra(PREFIX + "extra.STATE", state.name());
        // PLAYER_TYPE is always 0 from this service.
        broadcast.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast("broadcast.ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(PREFIX + action);
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list it to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
