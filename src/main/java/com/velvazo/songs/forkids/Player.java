/*
 * Plays songs bundled as app assets, shows each song's lyrics and animates the screen while music
 * runs. The adapter's song list supplies the current songModel. play() lazily builds a MediaPlayer
 * for it, and the completion listener chains setNextSong, stop and onTrackPlay so playback
 * continues by itself. Buttons and, on Android O and later, notification broadcasts all go through
 * the Playable methods, which share mp, playing, songModel and the song lists. stop() must release
 * mp after songModel changes, because play() only loads a new file when mp is null.
 */
package com.velvazo.songs.forkids;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvazo.songs.forkids.Services.CreateNotification;
import com.velvazo.songs.forkids.Services.OnClearFromRecentService;
import com.velvazo.songs.forkids.Services.Playable;
import com.velvovik.sdk.AdError;
import com.velvovik.sdk.AdStatusHandler;
import com.velvovik.sdk.AdViewListener;
import com.velvovik.sdk.CASBannerView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Implementing Playable lets the notification receiver below and the on-screen buttons drive
 * playback through the same onTrack methods.
 */
public class Player extends Activity implements View.OnClickListener, Playable {
    private Model songModel;
    private ArrayList<Model> songsListArray;
    private ArrayList<Model> shuffleSongsListArray;
    /**
     * Static, so its value outlives this Activity instance within the process. When true,
     * long-press liking is disabled.
     */
    public static boolean likeList = false;
    private ListPrefAdapter adapter;
    private SongsTextList sondsList;

    /**
     * A null value means no track is loaded. play() creates it, stop() and onDestroy release it
     * and set it back to null, and pause() keeps it so play() resumes from the same position.
     */
    private MediaPlayer mp = null;
    private TextView storyName = null;
    private TextView storyText = null;
    private TextView storyTime = null;
    private TextView songText;
    private SeekBar seekBar=null;
    private Button btPlay = null;
    private Button btSongsList = null;
    private Button btTextUp, btTextDown, btShowPlayer;
    private SharedPreferences preferens;
    private SharedPreferences.Editor ed;
    private String key_id = "";
    private ScrollView scrlollText;
    private LinearLayout admobView = null;
    private LinearLayout mPlayer;

    private AdView adView = null;
    /**
     * Starts at -1 so the first setText always counts as a song change and scrolls the lyrics to
     * the top.
     */
    private int old_story_namber = -1;
    /**
     * Read by the broadcast receiver, the play button and the note animation listeners to decide
     * between pausing and playing, and whether the notes keep flying.
     */
    private boolean playing = false;

    /**
     * onClick keeps isLooping and randomSong from both being true. Turning either one on switches
     * the other off.
     */
    private boolean isLooping = false;
    private boolean randomSong = false;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Position in shuffleSongsListArray. It is reset to 0 when shuffle is switched on and whenever
     * the list is rebuilt.
     */
    private int posSuffle = 0;
    private boolean play_SFX = true;

    private SoundPool sp;
    private int soundImgOn, soundImgGone, soundSwipeUp, soundStart;

    private ImageView songImg;
    private ImageView sun;
    private ImageView noteDo, noteRe, noteMi;

    private Button btLoop, btRndSong, btLikeSong, btLikeList;

    private FrameLayout textSize;

    private Animation animImg, animSun, anim2;

    private final Handler handler = new Handler();
    private Runnable updTime = null;

    int hour, min = 20, timer;

    private final int TIME_DIALOG_ID = 0;
    /**
     * Set by the first back press and cleared 1200 ms later, so only a second press within that
     * window closes the Activity.
     */
    private boolean doubleBackToExitPressedOnce = false;


    private AnimationSet setDo;
    private AnimationSet setRe;
    private AnimationSet setMi;
    /**
     * Radius in pixels that each note flies from its start point, computed once in onCreate.
     */
    private int distance;

    private GridView songsList;

    private CASBannerView bannerView;

    public Player()
    {
    }


    /**
     * Handles the notification button broadcasts registered in onCreate. The "actionname" extra
     * picks the command. "actionplay" toggles on the playing flag, and unknown values fall through
     * the switch and do nothing.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getExtras().getString("actionname");
            switch (action){
                case "actionprevious":
                    onTrackPrevious();
                    break;
                case "actionplay":
                    if(playing){
                        onTrackPause();
                    }
                    else{
                        onTrackPlay();
                    }
                    break;
                case "actionnext":
                    onTrackNext();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load layout for activity
        setContentView(R.layout.play_layout);
        // Keeps the display on while this Activity is shown, so lyrics stay readable during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferens = getSharedPreferences("preferens", MODE_PRIVATE);
        ed = preferens.edit();
        // When false, playSound does nothing, so every interface effect is muted.
        play_SFX = preferens.getBoolean("SFX", true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        bannerView = findViewById(R.id.bannerView);
        bannerView.setManager(StartActivity.manager);

        // load KEY id from StartActivity
        parsKeyID();

        setBunner();

        // The pool allows a single stream. The four effects are loaded once here and played
        // through playSound.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundImgOn = sp.load(this, R.raw.img_on, 1);
        soundImgGone = sp.load(this, R.raw.img_off, 1);
        soundSwipeUp = sp.load(this, R.raw.sw_puk, 1);
        soundStart = sp.load(this, R.raw.swipe, 1);
        playSound(soundStart);

        adapter = new ListPrefAdapter(this, preferens);

        songsList = findViewById(R.id.songsList);
        songsList.setAdapter(adapter.getAdapter());
        songsList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // Tapping a song re-reads the adapter's current array, because the grid may show the full
        // list or only the liked list. stop() comes before onTrackPlay so mp is null and play()
        // loads the tapped song instead of resuming the old one. The note sets are then rebuilt
        // with fresh random directions.
        songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                songModel = (Model)parent.getItemAtPosition(position);
                songsListArray = adapter.getAdapter().getSongsArray();
                stop();
                onTrackPlay();
                createAnimation(setDo, 0);
                createAnimation(setRe, 1);
                createAnimation(setMi, 2);
                playing = true;
            }
        });

        // A long press toggles the like flag only in the full list. It updates the row's heart and
        // sets the player's heart button from the pressed model. It returns false in like-list
        // mode, so the press is not consumed there.
        songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!likeList) {
                    Model model = (Model) parent.getItemAtPosition(position);
                    model.swichLikeSong();
                    ((ImageView) (view.findViewById(R.id.likeSong))).setImageResource(model.getLikeSongDraw());
                    if (model.isLikeSong()) btLikeSong.setBackgroundResource(R.drawable.hart_on);
                    else btLikeSong.setBackgroundResource(R.drawable.hart_off);
                    return true;
                }
                return false;
            }
        });
        sondsList = new SongsTextList(getApplicationContext());

        // The channel and receiver exist only on Android O and later. onDestroy unregisters under
        // the same condition, so the two checks must stay in step. On Tiramisu and later the
        // receiver is not exported, so only broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, new IntentFilter("TRACKS_TRACKS"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, new IntentFilter("TRACKS_TRACKS"));
            }
            startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        animImg = AnimationUtils.loadAnimation(this, R.anim.start_play);
        animSun = AnimationUtils.loadAnimation(this, R.anim.rotate_sun);

        // Sets the fly radius to a quarter of the display height. For example, a 1920-pixel screen
        // gives 1920/2 = 960, times 0.5 = 480 px.
        distance = (int) ((getWindowManager().getDefaultDisplay().getHeight() / 2) * 0.5);

        anim2 = AnimationUtils.loadAnimation(Player.this, R.anim.danse_buttons);
        storyName = findViewById(R.id.storyName);
        storyTime = findViewById(R.id.storyTime);
        storyText = findViewById(R.id.songText);
        // The saved size is in sp, with a default of 16. The text-size buttons write it back as a
        // float.
        storyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, preferens.getFloat("textSize", 16f));

        seekBar = findViewById(R.id.seekBar);
        // Returning false lets the SeekBar still handle the drag itself, while every touch event
        // also seeks the player.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                return false;
            }
        });

        textSize = findViewById(R.id.text_size);
        mPlayer = findViewById(R.id.mp_player);
        songsList = findViewById(R.id.songsList);
        scrlollText = findViewById(R.id.scrollText);
        songText = findViewById(R.id.songText);
        // The Activity starts with the song grid shown and the lyrics hidden.
        showPlayList();
        // Note animation.
        sun = findViewById(R.id.sun);
        noteDo = findViewById(R.id.note_do);
        noteRe = findViewById(R.id.note_re);
        noteMi = findViewById(R.id.note_mi);

        // Each note drawable gets its own random tint, multiplied over the original colours.
        noteDo.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);
        noteRe.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);
        noteMi.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);

        // true makes the translate and scale in each set share one interpolator.
        setDo = new AnimationSet(true);
        setRe = new AnimationSet(true);
        setMi = new AnimationSet(true);
        createAnimation(setDo, 0);
        createAnimation(setRe, 1);
        createAnimation(setMi, 2);

        // When a note's flight ends, the set is rebuilt with a new random direction and colour.
        // While playing is true it restarts, so the notes loop for as long as music plays.
        // Otherwise the note is cleared back to rest.
        setDo.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                createAnimation(setDo, 0);
                noteDo.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);
                if (playing) noteDo.startAnimation(setDo); else {
                    noteDo.clearAnimation();
                    createAnimation(setDo, 0);
                }

            }
        });
        setRe.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                createAnimation(setRe, 1);
                noteRe.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);
                if (playing) noteRe.startAnimation(setRe); else {
                    noteRe.clearAnimation();
                    createAnimation(setRe, 1);
                }
            }
        });
        setMi.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                createAnimation(setMi, 2);
                noteMi.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);
                if (playing) noteMi.startAnimation(setMi); else {
                    noteMi.clearAnimation();
                    createAnimation(setMi, 2);
                }
            }
        });

        songImg = findViewById(R.id.songImg);
        btPlay = findViewById(R.id.bt_play);
        Button btPrevious = findViewById(R.id.bt_previous);
        Button btNext = findViewById(R.id.bt_next);
        btTextUp = findViewById(R.id.bt_text_size_up);
        btTextDown = findViewById(R.id.bt_text_size_down);
        btLoop = findViewById(R.id.bt_loop_song);
        btRndSong = findViewById(R.id.bt_rnd_song);
        btLikeSong = findViewById(R.id.bt_like_song);
        btLikeList = findViewById(R.id.bt_like_list);
        btShowPlayer = findViewById(R.id.bt_hide_show_player);
        btSongsList = findViewById(R.id.bt_songs_list_text);
        btTextUp.setOnClickListener(this);
        btTextDown.setOnClickListener(this);
        btPlay.setOnClickListener(this);
        btPrevious.setOnClickListener(this);
        btNext.setOnClickListener(this);
        btLoop.setOnClickListener(this);
        btRndSong.setOnClickListener(this);
        btLikeSong.setOnClickListener(this);
        btLikeList.setOnClickListener(this);
        sun.setOnClickListener(this);
        btShowPlayer.setOnClickListener(this);
        // A long press toggles the player panel both ways. A short press (onClick) can only hide
        // it.
        btShowPlayer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if(mPlayer.getVisibility()== View.VISIBLE){
                    mPlayer.setVisibility(View.GONE);
                }
                else{
                    mPlayer.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        btSongsList.setOnClickListener(this);

        // The shuffled copy is made once here and rebuilt only in refreshSongsAdapter, so shuffle
        // order stays fixed until the list changes.
        songsListArray = adapter.getAdapter().getSongsArray();
        shuffleSongsListArray = (ArrayList<Model>) songsListArray.clone();
        Collections.shuffle(shuffleSongsListArray);

        // The adapter's list must be non-empty here, because get(0) on an empty list throws.
        songModel = songsListArray.get(0);

        // mp is still null at this point, so setText shows the model's stored song time rather
        // than a playback position.
        setText();
    }

    // funtion for get random rgb color
    private int getRandomColor() {
        // Each channel is Math.random() * 250 truncated to an int, so it falls in 0..249.
        return Color.rgb((int) (Math.random() * 250), (int) (Math.random() * 250), (int) (Math.random() * 250));
    }

    // creating speed and delay animation
    private void createAnimation(AnimationSet set, int delay) {
        set.getAnimations().clear();
        double rand = Math.random() * 2 * Math.PI;
        int x = (int) (Math.cos(rand) * distance);
        int y = (int) (Math.sin(rand) * distance);
        Animation translate = new TranslateAnimation(0, x, 0, y);
        translate.setStartOffset(delay * 300);
        translate.setDuration(1000);
        Animation scale = new ScaleAnimation(1, 1.40f, 1, 1.40f, 50, 50);
        scale.setStartOffset(delay * 300);
        scale.setDuration(1000);
        set.addAnimation(translate);
        set.addAnimation(scale);
    }

    /**
     * Called after switching between the full and liked lists. It rebinds the grid, rebuilds the
     * shuffle copy from the new array, resets posSuffle and points songModel at the first song of
     * the new list.
     */
    private void refreshSongsAdapter() {
        songsList.setAdapter(adapter.getAdapter());
        songsList.invalidate();

        songsListArray = adapter.getAdapter().getSongsArray();
        shuffleSongsListArray.clear();
        shuffleSongsListArray = (ArrayList<Model>) songsListArray.clone();
        Collections.shuffle(shuffleSongsListArray);

        posSuffle = 0;
        songModel = songsListArray.get(0);
    }

    @SuppressLint("SetTextI18n")
    private void setText(){
        // getsNo() is zero-based, so the label adds 1. For example, sNo 4 shows as "5. " plus the
        // name.
        storyName.setText(songModel.getsNo()+1 + ". "+ songModel.getSongName());
        storyTime.setText(songModel.getSongTime());
        // Lyrics are looked up by the song's own number, not its position in the grid, so they
        // stay correct in the filtered liked list.
        storyText.setText(adapter.getSongTextArray().get(songModel.getsNo()));

        // The scroll resets only when the song changes. setText runs every second during playback,
        // and this check stops it from snapping the lyrics back each time.
        if (songModel.getsNo() != old_story_namber) {
            old_story_namber = songModel.getsNo();
            scrlollText.scrollTo(0, 0);
        }
        // Shows position/duration as minutes:seconds with no zero padding. For example, 65000 ms
        // gives 1 minute and 65 - 60 = 5 seconds, shown as "1:5".
        if(mp != null) {
            double finalTime = mp.getDuration();
            double startTime = mp.getCurrentPosition();
            storyTime.setText(
                    String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) startTime)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
                            + "/"
                            + String.format("%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) finalTime)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
            );
        }
        else{
            storyTime.setText(songModel.getSongTime());
        }
        songImg.setImageResource(songModel.getSongResID());

        // The heart button always follows the current song's like state after any refresh.
        if(songModel.isLikeSong()) btLikeSong.setBackgroundResource(R.drawable.hart_on); else btLikeSong.setBackgroundResource(R.drawable.hart_off);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_rnd_song:
                // Turning shuffle on also turns loop off and restarts the shuffle order from its
                // first entry.
                if(randomSong){
                    btRndSong.setBackgroundResource(R.drawable.tb_rnd_off);
                }
                else {
                    btRndSong.setBackgroundResource(R.drawable.tb_rnd_on);
                    btLoop.setBackgroundResource(R.drawable.tb_loop_off);
                    isLooping = false;
                    posSuffle = 0;
                }
                randomSong = !randomSong;
                Toast.makeText(this, "Случайное проигрывание", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_loop_song:
                if(isLooping){
                    btLoop.setBackgroundResource(R.drawable.tb_loop_off);
                }
                else {
                    btLoop.setBackgroundResource(R.drawable.tb_loop_on);
                    btRndSong.setBackgroundResource(R.drawable.tb_rnd_off);
                    randomSong = false;
                }
                isLooping = !isLooping;
                Toast.makeText(this, "Повтор композиции", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_like_list:
                // The mode is flipped first and flipped back if the adapter reports an empty
                // array, so the mode changes only when that list has songs.
                likeList = !likeList;
                if(adapter.getAdapter().getSongsArray().size() > 0){
                    if(!likeList) btLikeList.setBackgroundResource(R.drawable.like_list_off);
                    else btLikeList.setBackgroundResource(R.drawable.like_list_on);
                    playSound(soundSwipeUp);
                    refreshSongsAdapter();
                }else{
                    Toast.makeText(getApplicationContext(), "Список пуст. Добавте песен", Toast.LENGTH_SHORT).show();
                    likeList = !likeList;
                }
                break;
            case R.id.bt_songs_list_text:
                mFirebaseAnalytics.logEvent("show_text", new Bundle());
                playSound(soundImgGone);
                hideShowPlayList();
                break;
            case R.id.bt_play:
                // The button toggles on the playing flag. Starting plays the image animation and
                // calls onTrackPlay, which resumes mp if it exists.
                if (playing) {
                    onTrackPause();
                } else {
                    songImg.startAnimation(animImg);
                    onTrackPlay();
                    playing = true;
                }
                break;
            case R.id.bt_previous:
                onTrackPrevious();
                break;
            case R.id.bt_next:
                onTrackNext();
                break;
            case R.id.bt_text_size_up:
                // Sizes are handled in sp through pxToDp and step up by 1 to a largest value of
                // 33, after which the next press wraps to 10. The value is only put into the
                // editor here; it is written to disk when onDestroy calls apply.
                if(pxToDp(storyText.getTextSize()) <=32) storyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, pxToDp(storyText.getTextSize())+1);
                else storyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                ed.putFloat("textSize", pxToDp(storyText.getTextSize()));
                break;
            case R.id.bt_text_size_down:
                // Decreases by 1 while the size is at least 10, so the smallest reachable size is
                // 9.
                if(pxToDp(storyText.getTextSize()) >=10) {
                    storyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, pxToDp(storyText.getTextSize()) - 1);
                    ed.putFloat("textSize", pxToDp(storyText.getTextSize()));
                }
                break;
            case R.id.bt_hide_show_player:
                // A short press only hides the panel. Showing it again needs the long press set up
                // in onCreate.
                if(mPlayer.getVisibility() == View.VISIBLE) mPlayer.setVisibility(View.GONE);
                else Toast.makeText(this, "Необходимо длительное нажатие кнопки", Toast.LENGTH_SHORT).show();
                break;
            case R.id.sun:
                // Tapping the sun re-tints the song image, but only while music plays.
                if (playing) {
                    songImg.getDrawable().setColorFilter(getRandomColor(), PorterDuff.Mode.MULTIPLY);
                }
                break;
        }
    }

    /**
     * Switches between the song grid and the lyrics view. The two helpers below always set the
     * four views to opposite states.
     */
    void hideShowPlayList() {
        if (songsList.getVisibility() == View.VISIBLE) hidePlayList();
        else
            showPlayList();
    }

    private void hidePlayList() {
        songText.setVisibility(View.VISIBLE);
        scrlollText.setVisibility(View.VISIBLE);
        textSize.setVisibility(View.VISIBLE);
        songsList.setVisibility(View.GONE);
    }

    private void showPlayList() {
        songText.setVisibility(View.GONE);
        scrlollText.setVisibility(View.GONE);
        textSize.setVisibility(View.GONE);
        songsList.setVisibility(View.VISIBLE);
    }

    /**
     * Divides by the density ratio densityDpi/160. For example, at 480 dpi the ratio is 3, so 48
     * px becomes 16. Font scaling is not taken into account.
     */
    public float pxToDp(float px) {
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Picks the song that follows a finished track. In sequence it advances and wraps, so index 4
     * of 5 goes to 0. Looping leaves songModel unchanged. If songModel is missing from the list,
     * indexOf gives -1 and sequence moves to index 0. Shuffle then overrides the choice by
     * stepping posSuffle through the shuffled copy, wrapping to 0 at its end.
     */
    private void setNextSong() {
        int i = songsListArray.indexOf(songModel);
        if (!isLooping) {
            ++i;
            if (i >= songsListArray.size()) songModel =  songsListArray.get(0);
            else songModel = songsListArray.get(i);
        }

        if(randomSong){
            if((posSuffle + 1) < shuffleSongsListArray.size())songModel = shuffleSongsListArray.get(++posSuffle);
            else {
                posSuffle = 0;
                songModel = shuffleSongsListArray.get(posSuffle);
            }
        }
    }
    /**
     * Plays at 0.4 volume on both channels, priority 0, no loop, normal rate.
     */
    private void playSound(int number) {
        if (play_SFX) sp.play(number, 0.4f, 0.4f, 0, 0, 1.0f);
    }

    /* fanction for playin song*/
    public void play(){
        try {
            btPlay.setBackgroundResource(R.drawable.mp_pause);
            songImg.startAnimation(animImg);
            sun.startAnimation(animSun);
            noteDo.startAnimation(setDo);
            noteRe.startAnimation(setRe);
            noteMi.startAnimation(setMi);

            if (mp != null){
                mp.start();
            } else {
                mp = new MediaPlayer();
                AssetFileDescriptor afd = getAssets().openFd(songModel.getsNo()+".aac");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                seekBar.setMax(mp.getDuration());
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        setNextSong();
                        stop();
                        onTrackPlay();
                    }
                });
            }
        } catch(Exception e) {
            // Any failure in loading or starting is only logged. The progress updater below still
            // runs afterwards.
            Log.d("result", "key CAN NOT load mp3 ");
        }
        startPlayProgressUpdater();
    }
    /*fanction for stop playing*/
    private void stop() {
        sun.clearAnimation();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            btPlay.setBackgroundResource(R.drawable.mp_play);
            playing = false;
        }
        setText();
        seekBar.setProgress(0);
    }
    /* pause playing */
    private void pause() {
        sun.clearAnimation();

        setText();
        if (mp != null) {
            mp.pause();
            btPlay.setBackgroundResource(R.drawable.mp_play);
            playing = false;
        }
    }
    /* updeting seekBar while playing */
    public void startPlayProgressUpdater() {
        if (mp != null) {
            seekBar.setProgress(mp.getCurrentPosition());
            handler.postDelayed(new Runnable() {public void run() {startPlayProgressUpdater();}}, 1000);
        }
        else {
            stop();
        }
        setText();
    }
    /* after moving seekBar fanction chenging playing momment */
    private void seekChange(View v){
        if(mp != null) {
            SeekBar seekBar = (SeekBar) v;
            mp.seekTo(seekBar.getProgress());
        }
    }

    /* fanction readin KEY ID from Start activity */
    private void parsKeyID() {
        key_id = StartActivity.keyID;
    }

    /**
     * Sets up the banner only when a network is connected and StartActivity allows ads. The banner
     * becomes visible only after an ad loads.
     */
    private void setBunner() {
        if (checkInternetConnection() && StartActivity.show_ads) {
            bannerView.setAutoloadEnabled(true);
            bannerView.setAdListener(new AdViewListener() {
                @Override
                public void onAdViewLoaded(CASBannerView casBannerView) {
                    bannerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdViewFailed(CASBannerView casBannerView, AdError adError) {

                }

                @Override
                public void onAdViewPresented(CASBannerView casBannerView, AdStatusHandler adStatusHandler) {

                }

                @Override
                public void onAdViewClicked(CASBannerView casBannerView) {

                }
            });
        }
    }

    /**
     * Returns false when there is no active network.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager ic = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return ic.getActiveNetworkInfo() != null && ic.getActiveNetworkInfo().isAvailable() && ic.getActiveNetworkInfo().isConnected();
    }
    @Override
    public void onDestroy() {
        ed.putString("likeSongList", adapter.getStringFromLikeSongsArray());
        ed.apply();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }

        if (adView != null) {
            adView.destroy();
        }
        sp.release();
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.cancelAll();
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        if (songsList.getVisibility() != View.VISIBLE) {
            showPlayList();
            return;
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 1200);
    }

    NotificationManager notificationManager;
    /**
     * Low importance keeps the channel's notifications silent. The stored manager is reused by
     * onDestroy to cancel them.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CreateNotification.CHANNEL_ID, "KOD Dev", NotificationManager.IMPORTANCE_LOW);
            notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null){
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    @Override
    public void onTrackPrevious() {
        playSound(soundImgGone);
        int i = songsListArray.indexOf(songModel);
        --i;
        if (i < 0)
            songModel = songsListArray.get(songsListArray.size() - 1);
        else
            songModel = songsListArray.get(i);
        stop();
        CreateNotification.createNotification(this, songModel,  R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    public void onTrackPlay() {
        CreateNotification.createNotification(this, songModel, R.drawable.ic_pause_black_24dp);
        play();
        playing = true;
    }

    @Override
    public void onTrackPause() {
        CreateNotification.createNotification(this, songModel, R.drawable.ic_play_arrow_black_24dp);
        pause();
        playing = false;
    }

    @Override
    public void onTrackNext() {
        playSound(soundImgOn);
        int i = songsListArray.indexOf(songModel);
        ++i;
        if (i >= songsListArray.size()) songModel = songsListArray.get(0);
        else songModel = songsListArray.get(i);
        stop();
        CreateNotification.createNotification(this, songModel,  R.drawable.ic_play_arrow_black_24dp);
    }
}
