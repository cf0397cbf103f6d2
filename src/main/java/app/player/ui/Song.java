/*
 * Holds one track's display title, file path and cover URI string, all final.
 */
package app.player.ui;

public class Song
{
    public final String title, path, cover;

    public Song(String title, String path, String cover)
    {
        this.title = title;
        this.path = path;
        this.cover = cover;
    }
}
