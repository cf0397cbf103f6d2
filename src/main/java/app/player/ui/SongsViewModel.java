/*
 * Keeps the song list across activity recreation and fills it once, synchronously, when
 * constructed; songLoader.loaded tells observers whether that read worked.
 */
package app.player.ui;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;

public class SongsViewModel extends AndroidViewModel
{
    public final List<Song> songs = new ArrayList<>();
    public final SongLoader songLoader = new SongLoader();

    public SongsViewModel(@NonNull Application application)
    {
        super(application);
        songLoader.load(application.getContentResolver(), songs);
    }
}
