/*
 * Hosts the player screen and drives a bound MediaService. Setup runs in order: views are wired in
 * onCreate, setUpPlayer runs once storage permissions are granted, and onStart starts and binds
 * the service. When the binding arrives, onServiceConnected registers LiveData observers that push
 * the service's time, duration, title, cover, play state and playlist requests into the views. The
 * button handlers call the service only while isBound is true, and mediaService and viewModel are
 * the state shared between the permission path and the service path.
 */
package com.selvono.mplayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.ui.GetButtonListener;
import app.player.ui.ItemClickListener;
import app.player.ui.NoButtonListener;
import app.player.ui.SongAdapter;
import app.player.ui.SongsViewModel;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.rordhasproduction.mplayer.R;

import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Log tag used by every Log.d call in this activity.
     */
    public String tag="MainActiviy";
    public ImageView showListButton,previousButton, pauseButton,nextButton,coverImage,helpButton;
    public TextView titleText,timeElapsedText,timeRemainingText;
    public SeekBar seekBar;
    public RecyclerView songListView;
    public RecyclerView.LayoutManager layoutManager;
    public SongAdapter adapter;
    /**
     * These patterns zero-pad the seconds field to two digits and the milliseconds field to three,
     * so time labels keep a fixed width.
     */
    public DecimalFormat secondsFormat=new DecimalFormat("00"),
            millisFormat=new DecimalFormat("000");

    /**
     * Reused for both directions of the list toggle; fill-after keeps the arrow at its rotated end
     * state instead of snapping back.
     */
    public Animation rotateAnimation;
    public AdView adView;
    public InterstitialAd interstitialAd;
    public SongsViewModel viewModel;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        showListButton=findViewById(R.id.btn_show_id);
        titleText=findViewById(R.id.main_title);
        timeElapsedText=findViewById(R.id.timeElapsed_id);
        timeRemainingText=findViewById(R.id.timeRemaining_id);
        coverImage=findViewById(R.id.coverImage_id);
        previousButton=findViewById(R.id.previous_id);
        pauseButton=findViewById(R.id.pause_id);
        nextButton=findViewById(R.id.next_id);
        seekBar=findViewById(R.id.seekBar);
        songListView=findViewById(R.id.listview_id);
        helpButton=findViewById(R.id.img_help);



        // A TextView only scrolls a marquee while it is selected, so this lets long titles scroll.
        titleText.setSelected(true);
        layoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        songListView.setLayoutManager(layoutManager);
        songListView.setHasFixedSize(true);
        // When permissions are missing, this call also fires the system request, and setUpPlayer
        // then runs later from onRequestPermissionsResult.
        if(checkStoragePermission())
            setUpPlayer();

        rotateAnimation=AnimationUtils.loadAnimation(MainActivity.this,R.anim.rotate_half);
        rotateAnimation.setFillAfter(true);



        helpButton.setOnClickListener(this);

        MobileAds.initialize(this,getString(R.string.AppID));
        adView=findViewById(R.id.ad);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //InterstitialAdsetup

        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


        interstitialAd.loadAd(new AdRequest.Builder().build());

        // The interstitial is shown as soon as it finishes loading, not at a chosen point in the
        // UI flow.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                if(interstitialAd.isLoaded())
                    interstitialAd.show();
            }
        });
    }

    /**
     * Must run before the playlistRequest observer fires, because that observer reads
     * viewModel.songs. The list toggle and transport buttons only get listeners here, so they stay
     * inert until permissions are granted.
     */
    public final void setUpPlayer()
    {
        viewModel = ViewModelProviders.of(this).get(SongsViewModel.class);

        showListButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            // Seeking happens once, when the finger lifts, rather than on every progress change
            // while dragging. Progress is in milliseconds because the duration observer sets the
            // bar's max to the track duration.
            @Override
            public void onStopTrackingTouch(SeekBar seek)
            {
                if(isBound)
                    mediaService.seekTo(seek.getProgress());

            }
        });

        nextButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        // The adapter is built from viewModel.songs only after the loader reports true. A later
        // true emission replaces the adapter with a fresh one.
        viewModel.songLoader.loaded.observe(this, loaded -> {
            if(loaded)
            {
                adapter = new SongAdapter(viewModel.songs, this);
                songListView.setAdapter(adapter);
                adapter.clickListener = new ItemClickListener(this);
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        Log.d(tag, "onClick: called");

        switch (view.getId())
        {
            case R.id.btn_show_id:
                // The toggle acts only on VISIBLE and INVISIBLE. If the list were ever GONE,
                // neither branch would match and the click would do nothing.
                if (songListView.getVisibility() == View.VISIBLE)
                {
                    showListButton.startAnimation(rotateAnimation);
                    showListButton.setImageResource(R.drawable.arr_down);
                    songListView.setVisibility(View.INVISIBLE);
                    coverImage.setAlpha(1.0f);
                    titleText.setVisibility(View.VISIBLE);
                } else if (songListView.getVisibility() == View.INVISIBLE)
                {
                    songListView.setVisibility(View.VISIBLE);
                    showListButton.startAnimation(rotateAnimation);
                    showListButton.setImageResource(R.drawable.arr_up);
                    coverImage.setAlpha(0.0f);
                    titleText.setVisibility(View.GONE);
                }
                break;

            case R.id.next_id:

                // playNext returning false means there is no later track, so the user sees a toast
                // instead of a change.
                if (isBound && !mediaService.playNext())
                    Toast.makeText(this, "last song", Toast.LENGTH_SHORT).show();

                break;

            case R.id.pause_id:

                if (isBound)
                {
                    // There are three cases. If playing, it pauses. If the player has no prepared
                    // media, it restores the saved track and offset. Otherwise it resumes the
                    // prepared track.
                    if (mediaService.isPlaying())
                        mediaService.pause();

                    else if (mediaService.mediaPlayer.getDuration() < 1)
                    {
                        // nothing prepared in the player yet: reload the saved track and position
                        mediaService.loadTrack(mediaService.savedTrack);
                        mediaService.seekTo(mediaService.savedPosition);
                    } else
                    {
                        mediaService.play();
                    }
                }
                break;

            case R.id.previous_id:

                if (isBound && !mediaService.playPrevious())
                    Toast.makeText(this, "first song", Toast.LENGTH_SHORT).show();

                break;

            case R.id.img_help:

                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("why ads?");
                builder.setMessage("get the pro version of this app");
                builder.setCancelable(true);
                builder.setNegativeButton(
                        "no",new NoButtonListener(this));
                builder.setPositiveButton("get", new GetButtonListener(this));
                AlertDialog dialog=builder.create();
                dialog.show();

        }
    }

    public MediaService mediaService;
    public boolean isBound=false;

    /**
     * Splits milliseconds into minutes, seconds and milliseconds. For example, 125042 gives ms=42,
     * sec=125, min=2, then sec=5, which displays as "2:05:042".
     */
    public final void setTimeTotal(int millis)
    {
        int ms=millis % 1000;
        int sec=millis  / 1000;
        int min=sec /60;
        sec%=60;
        timeRemainingText.setText(min + ":" +secondsFormat.format(sec)+":" +millisFormat.format(ms));
        Log.d(tag, "setTimeTotal: CALLED");
    }

    /**
     * Every observer is tied to this activity's lifecycle, so updates stop while the activity is
     * not active.
     */
    public ServiceConnection serviceConnection=new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            MediaService.MediaBinder binder=(MediaService.MediaBinder) service;
            mediaService=binder.getService();
            isBound=true;
            Log.d(tag, "onServiceConnected: SERVICE IS BOUND");
            if (isBound)
            {
                // Moves the seek bar with playback and formats the elapsed label the same way
                // setTimeTotal formats the total.
                mediaService.currentTime.observe(MainActivity.this, (currentTime) ->
                {
                    seekBar.setProgress(currentTime);

                    int ms=currentTime % 1000;
                    int sec=currentTime  / 1000;
                    int min=sec /60;
                    sec%=60;
                    timeElapsedText.setText(min + ":" +secondsFormat.format(sec)+":" +millisFormat.format(ms));
                });

                // A new duration marks a newly loaded track, so the bar range, the total label and
                // the title are all refreshed together here.
                mediaService.duration.observe(MainActivity.this, (duration) -> {
                            seekBar.setMax(duration);
                             setTimeTotal(duration);
                            String title = mediaService.getTitle();
                            titleText.setText(title);
                            titleText.setSelected(true);
                            Log.d(tag, "onChanged: OF DURATION AND SO TITLE");
                        });

                            mediaService.coverPath.observe(MainActivity.this, (path) ->
                            {
                                Glide.with(MainActivity.this).load(path).placeholder(R.drawable.img2hd).into(coverImage);

                            });

                mediaService.title.observe(MainActivity.this,(title) -> titleText.setText(title));

                // Swaps the play/pause icon and reports the state change back to the service
                // through its playback callbacks.
                mediaService.playingState.observe(MainActivity.this, (playing) ->
                {

                    if (playing)
                    {
                        pauseButton.setImageResource(R.drawable.playingstate);
                        mediaService.onPlaybackStarted();
                    } else
                    {
                        pauseButton.setImageResource(R.drawable.pausedstate);
                        mediaService.onPlaybackPaused();
                    }
                });

                // The call sits in a try, so any exception from setPlaylist is only printed and
                // the observer continues.
                mediaService.playlistRequest.observe(MainActivity.this, (requested) ->
                {
                            if (requested)
                            {
                                try
                                {
                                    mediaService.setPlaylist(viewModel.songs);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // A zero duration means nothing is prepared yet. The bar then
                                // shows the saved duration and position, so the UI reflects where
                                // playback will resume.
                                if (mediaService.mediaPlayer.getDuration() == 0)
                                {

                                    seekBar.setMax(mediaService.savedDuration);
                                    seekBar.setProgress(mediaService.savedPosition);
                                }
                            }
                        });
            }
        }

        // This only clears the flag; the button handlers check isBound before touching
        // mediaService.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            isBound=false;
        }
    };

    @Override
    public void onBackPressed()
    {
        // The service is stopped only when nothing is playing, so playback started from this
        // screen keeps its service running after the activity is left.
        if(isBound)
        {
            if(!mediaService.isPlaying())
                stopService(new Intent(this, MediaService.class));
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This pairs with the bindService call in onStart and releases this activity's binding to
        // the service.
        unbindService(serviceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Setup runs only once both are granted; a denial is not asked again.
        if(grantResults.length==2 && grantResults[0]==PackageManager.PERMISSION_GRANTED &&
                grantResults[1]==PackageManager.PERMISSION_GRANTED)
            setUpPlayer();
        else
            Toast.makeText(this, "permissions required", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The service is started and not only bound, so it is not tied solely to this binding. The
        // bind then delivers the binder to serviceConnection.
        startService(new Intent(this, MediaService.class));
        bindService(new Intent(this, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(tag, "onStart: called");
    }

    /**
     * Returns true without asking on API levels up to Lollipop. Otherwise it requests both
     * permissions with request code 1 and returns false whenever either is missing. The result
     * then arrives in onRequestPermissionsResult, which ignores the request code and expects the
     * two results in this order.
     */
    public final boolean checkStoragePermission()
    {
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP)
        {
            return true;
        }
        String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        if(ContextCompat.checkSelfPermission(this, permissions[0])!=PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, permissions[1])!=PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, permissions, 1);
            return false;
        }

        return true;

    }
}
