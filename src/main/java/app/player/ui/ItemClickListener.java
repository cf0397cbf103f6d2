/*
 * Hands the view model's song list to the service as its playlist before loading the tapped index,
 * so the index refers to that list; taps that come before binding are dropped.
 */
package app.player.ui;

import com.selvono.mplayer.MainActivity;

/** Plays the tapped song through the activity's bound MediaService. */
public class ItemClickListener
{
    private final MainActivity activity;

    public ItemClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onItemClick(int position)
    {
        if (activity.isBound)
        {
            activity.mediaService.setPlaylist(activity.viewModel.songs);
            activity.mediaService.loadTrack(position);
        }
    }
}
