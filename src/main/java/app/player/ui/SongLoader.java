/*
 * Queries MediaStore for music rows sorted by title and appends a Song for each to the caller's
 * list, with a cover URI built from the album id, then reports success or failure through loaded.
 */
package app.player.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

/** Reads the device's music from MediaStore; loaded tells whether the read went through. */
public class SongLoader
{
    public final MutableLiveData<Boolean> loaded = new MutableLiveData<>();

    public void load(ContentResolver resolver, List<Song> songs)
    {
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID};
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE))
        {
            if (cursor == null)
            {
                // A null cursor counts as a failed load and leaves the list untouched.
                loaded.setValue(false);
                return;
            }
            while (cursor.moveToNext())
                songs.add(new Song(cursor.getString(0), cursor.getString(1),
                        "content://media/external/audio/albumart/" + cursor.getLong(2)));
            loaded.setValue(true);
        } catch (SecurityException e)
        {
            // Without storage permission the query throws, and the load is reported as failed.
            loaded.setValue(false);
        }
    }
}
