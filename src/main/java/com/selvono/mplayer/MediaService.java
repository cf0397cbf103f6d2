/*
 * Plays a playlist handed in by the bound screen through one MediaPlayer and publishes title,
 * cover, duration, playing state and position as LiveData. Completion moves to the next track or,
 * at the list's end, sets playingState false. Between onPlaybackStarted and onPlaybackPaused a
 * main-thread tick republishes the position every 100 ms; pausing also stores track, position and
 * duration in preferences, which onCreate reads back into the saved fields.
 */
package com.selvono.mplayer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import app.player.ui.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Plays the playlist in a service that outlives the screen, and keeps the last spot played. */
public class MediaService extends Service
{
    public MediaPlayer mediaPlayer;
    public final MutableLiveData<Integer> currentTime = new MutableLiveData<>(), duration = new MutableLiveData<>();
    public final MutableLiveData<String> title = new MutableLiveData<>(), coverPath = new MutableLiveData<>();
    public final MutableLiveData<Boolean> playingState = new MutableLiveData<>(), playlistRequest = new MutableLiveData<>();
    /**
     * Spot read from preferences in onCreate, 0 when none was saved; onPlaybackPaused is what
     * writes it.
     */
    public int savedTrack, savedPosition, savedDuration;

    private List<Song> playlist = new ArrayList<>();
    /**
     * -1 until a track loads, so playNext then loads index 0 and playPrevious refuses.
     */
    private int track = -1;
    private SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 100 ms until removed; onPlaybackStarted removes it before posting so
     * only one chain runs.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            currentTime.setValue(mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, 100);
        }
    };

    public class MediaBinder extends Binder
    {
        public MediaService getService()
        {
            return MediaService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(player -> {
            if (!playNext())
                playingState.setValue(false);
        });
        preferences = getSharedPreferences("player", MODE_PRIVATE);
        savedTrack = preferences.getInt("track", 0);
        savedPosition = preferences.getInt("position", 0);
        savedDuration = preferences.getInt("duration", 0);
        // A new service has no playlist: the bound screen is asked for its songs.
        playlistRequest.setValue(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new MediaBinder();
    }

    @Override
    public void onDestroy()
    {
        // The tick must stop before release because it reads the player's position.
        handler.removeCallbacks(tick);
        mediaPlayer.release();
        super.onDestroy();
    }

    public void setPlaylist(List<Song> songs)
    {
        playlist = songs;
    }

    public void loadTrack(int index)
    {
        // An out-of-range index, including any index on an empty playlist, leaves the current
        // track as it was.
        if (index < 0 || index >= playlist.size())
            return;
        Song song = playlist.get(index);
        try
        {
            // reset lets a new source be set from any state; if preparing fails, track and the
            // LiveData keep their old values.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.path);
            mediaPlayer.prepare();
        } catch (IOException e)
        {
            return;
        }
        track = index;
        mediaPlayer.start();
        title.setValue(song.title);
        coverPath.setValue(song.cover);
        duration.setValue(mediaPlayer.getDuration());
        playingState.setValue(true);
    }

    public String getTitle()
    {
        // Valid only once a track has loaded, as track is -1 before that.
        return playlist.get(track).title;
    }

    public void play()
    {
        mediaPlayer.start();
        playingState.setValue(true);
    }

    public void pause()
    {
        mediaPlayer.pause();
        playingState.setValue(false);
    }

    public boolean isPlaying()
    {
        return mediaPlayer.isPlaying();
    }

    public void seekTo(int millis)
    {
        mediaPlayer.seekTo(millis);
        // currentTime is set at once so observers need not wait for the next tick.
        currentTime.setValue(millis);
    }

    public boolean playNext()
    {
        // False at the last track, which the completion listener turns into playingState false.
        if (track + 1 >= playlist.size())
            return false;
        loadTrack(track + 1);
        return true;
    }

    public boolean playPrevious()
    {
        if (track < 1)
            return false;
        loadTrack(track - 1);
        return true;
    }

    public void onPlaybackStarted()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void onPlaybackPaused()
    {
        handler.removeCallbacks(tick);
        // apply writes in the background; a later service's onCreate reads these keys back.
        preferences.edit().putInt("track", track).putInt("position", mediaPlayer.getCurrentPosition())
                .putInt("duration", mediaPlayer.getDuration()).apply();
    }
}
