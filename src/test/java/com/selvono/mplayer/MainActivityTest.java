/*
 * Robolectric tests that drive the launcher activity against a test media provider and a simulated
 * player. start fills the provider's titles, registers each song's path with ShadowMediaPlayer at
 * LENGTH ms, binds a real MediaService instance to the app, builds the activity and runs pending
 * main-looper work. Tests then click views, answer permission requests and advance the looper
 * clock with idle, and check views, toasts, dialogs and the service's player. titles is static and
 * replaced by each start, so the provider answers for the latest call.
 */
package com.selvono.mplayer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rordhasproduction.mplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * 125034 ms is 2 min, 5 s and 34 ms, shown as 2:05:034 in the remaining-time text.
     */
    static final int LENGTH = 125034;
    /** The device's songs, each LENGTH ms long; null: MediaStore answers no cursor. */
    static String[] titles;

    /**
     * Row values are placed by position, so the caller must ask for title, path and album id in
     * that order, as SongLoader does.
     */
    public static class MediaStore extends ContentProvider
    {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
        {
            // A null cursor makes SongLoader report a failed load.
            if (titles == null) return null;
            MatrixCursor cursor = new MatrixCursor(columns);
            // Index i gets album id i + 1, so the second song's cover URI ends in albumart/2.
            for (int i = 0; i < titles.length; i++) cursor.addRow(new Object[]{titles[i], "/music/" + titles[i], i + 1});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The README's start: MainActivity launched from the manifest, with the system's part done. */
    static MainActivity start(boolean granted, String... songs) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        titles = songs;
        // Registered under the media authority, so the app's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // A null song array registers no paths, while titles stays null so the provider returns no
        // cursor.
        for (String title : songs == null ? new String[0] : songs)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + title), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        DataSource idle = DataSource.toDataSource("idle");
        ShadowMediaPlayer.addMediaInfo(idle, new ShadowMediaPlayer.MediaInfo(0, 0));
        // Each player created from now on gets the zero-length idle source, so a player no track
        // has loaded into still has a data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(idle));
        MediaService service = Robolectric.setupService(MediaService.class);
        // Registering the binder makes the activity's bindService connect to this instance, whose
        // onCreate has already read any spot saved by an earlier start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest and must be MainActivity or a subclass; setup
        // runs the lifecycle through resume.
        MainActivity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
        // Runs work posted during setup before the test looks at the activity.
        idle(0);
        return activity;
    }

    static void idle(long millis)
    {
        // Advances the paused main looper's clock, running each task due by then, including the
        // service's 100 ms tick.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(MainActivity activity, int position)
    {
        // The row must be laid out already; the click goes through the adapter's listener.
        activity.songListView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    /** The system's answer to the latest permission request: the user's choice for both. */
    static void answer(MainActivity activity, int choice)
    {
        // Both entries get the same choice because two permissions are requested.
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{choice, choice});
        // Delivers the result to the activity's latest permission request, as the system dialog
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle(0);
    }

    /** Playback time moves on with the host's frames: a position is checked to within a tick. */
    static void near(int expected, int actual)
    {
        // Accepts expected up to expected + 99, one tick period.
        assertTrue(actual >= expected && actual < expected + 100);
    }

    static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    static int image(ImageView view)
    {
        // Compares drawables by the resource id they were created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void start() throws Exception
    {
        MainActivity activity = start(true, "a");
        assertNotNull(activity.adView);
        assertTrue(activity.isBound);
        assertNotNull(activity.viewModel);
        // Nothing is launched when both permissions are already granted.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionsAskedAndRequired() throws Exception
    {
        MainActivity activity = start(false, "a");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked);
        // Denial shows a toast, leaves viewModel unset and asks no further time.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("permissions required", ShadowToast.getTextOfLatestToast());
        assertNull(activity.viewModel);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A fresh start asks again; the shadow grant and the granted answer are both given, as a
        // real grant changes both.
        activity = start(false, "a");
        shadowOf(activity.getApplication()).grantPermissions(asked);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // The service connected before the songs were read: the tap hands them to it.
        tap(activity, 0);
        assertTrue(activity.mediaService.isPlaying());
    }

    @Test
    public void showAndHideList() throws Exception
    {
        MainActivity activity = start(true, "a");
        // The first click shows the list over a hidden cover and title; the second restores them.
        activity.showListButton.performClick();
        assertEquals(View.VISIBLE, activity.songListView.getVisibility());
        assertEquals(R.drawable.arr_up, image(activity.showListButton));
        assertEquals(0f, activity.coverImage.getAlpha(), 0);
        assertEquals(View.GONE, activity.titleText.getVisibility());
        activity.showListButton.performClick();
        assertEquals(View.INVISIBLE, activity.songListView.getVisibility());
        assertEquals(R.drawable.arr_down, image(activity.showListButton));
        assertEquals(1f, activity.coverImage.getAlpha(), 0);
        assertEquals(View.VISIBLE, activity.titleText.getVisibility());
    }

    @Test
    public void backPressStopsServiceOnlyWhenNothingPlays() throws Exception
    {
        MainActivity activity = start(true, "a");
        // Each pause-button click toggles playback: back while playing keeps the service, back
        // after pausing stops it.
        activity.pauseButton.performClick();
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStoppedService());
        activity.pauseButton.performClick();
        activity.onBackPressed();
        assertEquals(MediaService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void songListShowsTheDevicesSongs() throws Exception
    {
        MainActivity activity = start(true, "b", "a", "c");
        // Rows keep provider order b, a, c because the test provider ignores the sort argument.
        assertEquals(3, activity.songListView.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], text(activity.songListView.getChildAt(i)));
        // An empty song list gives an adapter with no rows; a null cursor gives no adapter.
        assertEquals(0, start(true).adapter.getItemCount());
        assertNull(start(true, (String[]) null).adapter);
    }

    @Test
    public void tapPlaysTheSong() throws Exception
    {
        MainActivity activity = start(true, "a", "b");
        tap(activity, 1);
        assertTrue(activity.mediaService.isPlaying());
        assertEquals("b", text(activity.titleText));
        // Right after the tap nothing has elapsed, so the remaining time is the full LENGTH.
        assertEquals("2:05:034", text(activity.timeRemainingText));
    }

    @Test
    public void playAndPause() throws Exception
    {
        MainActivity activity = start(true, "a");
        activity.pauseButton.performClick();
        assertTrue(activity.mediaService.isPlaying());
        assertEquals(R.drawable.playingstate, image(activity.pauseButton));
        activity.pauseButton.performClick();
        assertFalse(activity.mediaService.isPlaying());
        assertEquals(R.drawable.pausedstate, image(activity.pauseButton));
        activity.pauseButton.performClick();
        assertTrue(activity.mediaService.isPlaying());
    }

    @Test
    public void nextAndPreviousWithTitleAndCover() throws Exception
    {
        MainActivity activity = start(true, "a", "b");
        tap(activity, 0);
        activity.previousButton.performClick();
        // Previous is refused with a toast at index 0, as next is at the last index.
        assertEquals("first song", ShadowToast.getTextOfLatestToast());
        activity.nextButton.performClick();
        assertEquals("b", text(activity.titleText));
        // Song b is the second row, so its album id is 2.
        assertEquals("content://media/external/audio/albumart/2", activity.mediaService.coverPath.getValue());
        assertEquals(R.drawable.img2hd, image(activity.coverImage));
        activity.nextButton.performClick();
        assertEquals("last song", ShadowToast.getTextOfLatestToast());
        activity.previousButton.performClick();
        assertEquals("a", text(activity.titleText));
    }

    static void seek(MainActivity activity, int millis)
    {
        activity.seekBar.setProgress(millis);
        // The stop-tracking callback is called by hand, as a real drag would end with it.
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
        idle(0);
    }

    @Test
    public void timesFollowPlaybackAndSongsGoOn() throws Exception
    {
        MainActivity activity = start(true, "a", "b");
        tap(activity, 0);
        // Ticks move the seek bar with playback; after 61000 ms the elapsed text shows 1:01 plus
        // the leftover milliseconds.
        idle(61000);
        int at = activity.seekBar.getProgress();
        near(61000, at);
        assertEquals(String.format("1:01:%03d", at - 61000), text(activity.timeElapsedText));
        // The end of a moves playback to b; the end of b, the last song, shows the paused image.
        idle(LENGTH);
        assertEquals("b", text(activity.titleText));
        idle(LENGTH);
        assertEquals(R.drawable.pausedstate, image(activity.pauseButton));
    }

    @Test
    public void seekBarSeeksAndLastSpotIsKept() throws Exception
    {
        MainActivity activity = start(true, "a", "b");
        tap(activity, 1);
        seek(activity, 60000);
        activity.pauseButton.performClick();
        // The position at pause is the spot the next starts must show.
        int spot = activity.mediaService.mediaPlayer.getCurrentPosition();
        near(60000, spot);
        activity.onBackPressed();
        // A start in which nothing plays keeps the spot for the next one.
        for (int i = 0; i < 2; i++)
        {
            activity = start(true, "a", "b");
            // Both starts show the saved track's length and spot while nothing plays.
            assertEquals(LENGTH, activity.seekBar.getMax());
            assertEquals(spot, activity.seekBar.getProgress());
        }
        // Playing after a restore loads the saved track b and resumes near the saved spot.
        activity.pauseButton.performClick();
        idle(0);
        assertEquals("b", text(activity.titleText));
        near(spot, activity.mediaService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void helpDialogOffersTheProVersion() throws Exception
    {
        MainActivity activity = start(true, "a");
        activity.helpButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("why ads?", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals("get the pro version of this app", text(dialog.findViewById(android.R.id.message)));
        // The negative button only dismisses; the positive one opens the app store page for the
        // package name plus .pro.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        activity.helpButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.rordhasproduction.mplayer.pro", store.getDataString());
    }
}
