/*
 * Base screen for any activity that shows the music player bar. onCreate looks up the bar's views,
 * styles them, sends every control tap through one click listener and builds the sound panel.
 * Play, pause, skip, repeat and shuffle are never applied here directly; they go as action intents
 * to MyPlayerService. State comes back two ways. onResume installs a PlayerListener on the
 * app-wide player that fills the bar with progress, buffering and track details. A broadcast
 * receiver repaints the repeat and shuffle icons. Both read the single MusicPlayer owned by MyApp.
 */
package com.welladex.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welladex.R;
import com.welladex.app.AppSettings;
import com.welladex.app.MyApp;
import com.welladex.app.PlayerIcons;
import com.welladex.folders.FoldersFragment2;
import com.welladex.model.MediaType;
import com.welladex.model.VideoItem;
import com.welladex.image.PictureActivity;
import com.welladex.util.FileOpener;
import com.welladex.utils.PlayerHolder;
import com.welladex.layout.TracksListActivity;
import com.welladex.player_music.MusicPlayer;
import com.welladex.player_music.MyPlayerService;
import com.welladex.player_music.PlaybackQueue;
import com.welladex.player_music.PlayerListener;
import com.welladex.submenu.MenuMusicActivity;

public abstract class AbstractPlayerActivity extends BaseActivity {


    /**
     * Set in onCreate. getPlayer, showAlbumArt and the listener swap in onResume and onDestroy all
     * need it, so none of them may run before onCreate.
     */
    private MyApp app;

    protected ImageView songImage;
    private ImageButton menuPlayerButton;
    private ImageButton fullPlayerButton;
    private TextView currentTimeText;
    private TextView fullTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private TextView titleText;
    private TextView artistText;
    private TextView albumText;
    private ImageButton playlistButton;
    private ImageButton soundButton;

    protected PlayerHolder playerHolder;
    /**
     * The listener this screen installed on the shared player. onDestroy compares against it so
     * that it only removes its own listener.
     */
    private PlayerListener playerListener;
    protected LinearLayout playerBar;
    private SeekBar volumeSeekBar;
    private ToggleButton soundToggle;
    private RelativeLayout soundSection;
    /**
     * Created at the end of onCreate, after setupSoundPanel. This works because the panel's
     * callbacks only use it on later user events.
     */
    private Handler handler;

    /**
     * Package-private, so subclasses must live in com.welladex.base.
     */
    AbstractPlayerActivity() {
        Log.i("------", "PlayerActivity: here");
    }

    /**
     * Needs playerHolder from onCreate. The bitmap is looked up by the track's artist name and
     * album id, not by the track itself.
     */
    protected void showAlbumArt(VideoItem track) {
        songImage.setImageBitmap(playerHolder.getAlbumArt(track.getArtistName(), track.getAlbumId()));
    }

    /**
     * Wires the sound panel, both seek bars and the mute toggle. soundButton must already be
     * assigned when this runs, because a click listener is attached to it here.
     */
    protected void setupSoundPanel() {
        this.soundSection = (RelativeLayout) findViewById(R.id.soundSec);
        // Fades the panel out over one second; the end listener then hides it.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this.soundSection, "alpha", 1.0F, 0.0F).setDuration(1000L);

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AbstractPlayerActivity.this.soundSection.setVisibility(View.GONE);
                // Alpha is put back to fully opaque so the next time the panel is shown it is not
                // left invisible at the end of the fade.
                AbstractPlayerActivity.this.soundSection.setAlpha(1.0F);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });

        // Hides the sound panel if it is still shown
        final Runnable runnable = new Runnable() {
            // Only start the fade-out if the panel was not already hidden by a second tap on the
            // sound button.
            public void run() {
                if (AbstractPlayerActivity.this.soundSection.getVisibility() == View.VISIBLE)
                    animator.start();
            }
        };
        this.soundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A tap on a hidden panel shows it and schedules the auto-hide 5 s later; a tap on
                // a shown panel hides it at once.
                if (AbstractPlayerActivity.this.soundSection.getVisibility() == View.GONE) {
                    AbstractPlayerActivity.this.soundSection.setVisibility(View.VISIBLE);
                    AbstractPlayerActivity.this.handler.removeCallbacks(runnable);
                    AbstractPlayerActivity.this.handler.postDelayed(runnable, 5000L);
                    return;
                }
                soundSection.clearAnimation();
                soundSection.setVisibility(View.GONE);
            }
        });
        // Volume runs from 0 to 100. The stored volume and player volume use the same scale.
        this.volumeSeekBar = (SeekBar) findViewById(R.id.volumSeekBar);
        this.volumeSeekBar.setMax(100);

        this.volumeSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release the five-second auto-hide is scheduled again. Returning false in both
                // branches lets the seek bar still handle the drag itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.postDelayed(runnable, 5000L);
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    soundSection.clearAnimation();
                    // Cancelling a running Animator also fires onAnimationEnd, which sets the
                    // panel to GONE. That is why VISIBLE is set again right after, and the pending
                    // hide is dropped while the finger is down.
                    animator.cancel();
                    soundSection.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(runnable);
                }
                return false;
            }
        });


        int volume = AppSettings.getVolume();

        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is saved only when the drag ends. A release at 0 unchecks the toggle,
                // which sets the mute icons. A release at, say, 40 checks it, which reapplies the
                // saved 40 to the player.
                int volume = seekBar.getProgress();
                AppSettings.VolumeStore.saveVolume(AbstractPlayerActivity.this, volume);
                soundToggle.setChecked(volume != 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes too. So the setProgress(volume) below pushes the
                // stored volume into the player, unless that volume is 0, in which case progress
                // does not change and no call is made.
                getPlayer().setVolume(progress);
            }
        });
        this.volumeSeekBar.setProgress(volume);

        this.soundToggle = ((ToggleButton) findViewById(R.id.soundImage));
        this.soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unmuting restores the saved volume rather than the bar's current position.
                // Muting sets the player to 0 but leaves the bar where it is.
                if (isChecked) {
                    getPlayer().setVolume(AppSettings.getVolume());
                    soundToggle.setButtonDrawable(PlayerIcons.soundOnIcon);
                    soundButton.setImageResource(PlayerIcons.soundOnIcon);
                    return;
                }
                getPlayer().setVolume(0);
                soundButton.setImageResource(PlayerIcons.soundOffIcon);
                soundToggle.setButtonDrawable(PlayerIcons.soundOffIcon);
            }
        });
        // The toggle starts with the sound-on icon whatever its checked state, until the first
        // change repaints it.
        this.soundToggle.setButtonDrawable(PlayerIcons.soundOnIcon);


        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds, because onTrackChanged sets the max to the track length
                // in seconds, while seekTo takes milliseconds. Releasing at 37 seeks to 37000.
                getPlayer().seekTo(seekBar.getProgress() * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in seconds; seek only every tenth second while dragging
                if (fromUser && progress % 10 == 0) {
                    getPlayer().seekTo(progress * 1000);
                }

            }
        });

        int progressDrawableId = PlayerIcons.seekBarProgressDrawable;
        int thumbDrawableId = PlayerIcons.seekBarThumb;

        Resources resources = this.getResources();

        seekBar.setProgressDrawable(resources.getDrawable(progressDrawableId));
        volumeSeekBar.setProgressDrawable(resources.getDrawable(progressDrawableId));

        seekBar.setThumb(resources.getDrawable(thumbDrawableId));
        volumeSeekBar.setThumb(resources.getDrawable(thumbDrawableId));

    }


    /**
     * Returns the app-wide player shared by every screen. It is not owned by this activity.
     */
    protected MusicPlayer getPlayer() {
        return this.app.getPlayer();
    }

    /**
     * Field initialisers run before onCreate, so this listener exists when onCreate attaches it.
     * Views not named in the switch, such as playerBar, fall through to default and do nothing.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            AbstractPlayerActivity activity = AbstractPlayerActivity.this;
            // Read before the switch. It may be null when nothing is queued, so only the cases
            // that need a track check for it.
            final VideoItem item = activity.getPlayer().getQueue().getCurrentTrack();
            switch (view.getId()) {
                default:
                    break;
                case R.id.play:
                    activity.startService(new Intent(activity, MyPlayerService.class).setAction("com.media_player_and_manager.player.toggle_play"));
                    break;

                case R.id.prev:
                    activity.startService(new Intent(activity, MyPlayerService.class).setAction("com.media_player_and_manager.player.prev"));
                    break;

                case R.id.next:
                    activity.startService(new Intent(activity, MyPlayerService.class).setAction("com.media_player_and_manager.player.next"));
                    break;

                case R.id.repeat:
                    activity.startService(new Intent(activity, MyPlayerService.class).setAction("com.media_player_and_manager.player.repeat"));
                    // The mode is read right after the intent is sent, and the icon shown is the
                    // opposite repeat state. NORMAL or SHUFFLE shows the active repeat icon;
                    // REPEAT or SHUFFLE_AND_REPEAT shows the plain one.
                    switch (activity.getPlayer().getMode()) {

                        case NORMAL:
                        case SHUFFLE:
                            repeatButton.setImageResource(R.drawable.ic_repeat_active);
                            break;

                        case REPEAT:
                        case SHUFFLE_AND_REPEAT:
                            repeatButton.setImageResource(PlayerIcons.repeatIcon);
                            break;
                    }
                    break;

                case R.id.shuffle:
                    activity.startService(new Intent(activity, MyPlayerService.class).setAction("com.media_player_and_manager.player.shuffle"));
                    // Same scheme for shuffle. NORMAL or REPEAT shows the active shuffle icon; the
                    // two shuffle modes show the plain one.
                    switch (activity.getPlayer().getMode()) {

                        case NORMAL:
                        case REPEAT:
                            shuffleButton.setImageResource(R.drawable.ic_shuffle_active);
                            break;

                        case SHUFFLE:
                        case SHUFFLE_AND_REPEAT:
                            shuffleButton.setImageResource(PlayerIcons.shuffle);
                            break;
                    }
                    break;

                case R.id.menuPlayerButton:
                    if (item == null) {
                        break;
                    }
                    // Only the track id is passed to the menu screen. The track is refreshed after
                    // the screen has been started.
                    activity.startActivity(new Intent(activity, MenuMusicActivity.class).putExtra("EXTRA_TRACK", item.getId()));
                    item.refresh();
                    break;
                case R.id.menuFullPlayerButton:
                    if (item == null) {
                        break;
                    }
                    activity.startActivity(new Intent(activity, FullPlayerActivity.class));
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // After opening the full player, the fragment in the main container is asked
                    // to handle back, and the click returns early if it is a BaseFragment.
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.main);
                    if ((fragment instanceof FoldersFragment2) && ((BaseFragment) fragment).handleBack()) {
                        return;
                    }
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).handleBack();
                        return;
                    }
                    break;

                case R.id.playlist:
                    // With CLEAR_TOP, if the track list is already in the task, the activities
                    // above it are closed instead of a second copy being opened.
                    activity.startActivity(new Intent(activity, TracksListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;

                case R.id.imageSong:
                    if (item == null) {
                        break;
                    }
                    // The whole track object goes in the extra, so VideoItem has to be Parcelable
                    // or Serializable for this putExtra call to compile.
                    activity.startActivity(new Intent(activity, PictureActivity.class).putExtra("EXTRA_TRACK", item).putExtra("EXTRA_TYPE", MediaType.MUSIC));
                    break;
            }

        }
    };

    public LinearLayout getPlayerBar() {
        return this.playerBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after super.onCreate, so the layout must already be set by
        // then.
        super.onCreate(savedInstanceState);

        app = MyApp.getInstance();
        playerHolder = app.getPlayerHolder();

        playerBar = (LinearLayout) findViewById(R.id.playerBar);
        FileOpener.applyStyle(this.playerBar);

        this.menuPlayerButton = (ImageButton) findViewById(R.id.menuPlayerButton);
        this.fullPlayerButton = (ImageButton) findViewById(R.id.menuFullPlayerButton);
        this.playButton = (ImageButton) findViewById(R.id.play);
        this.nextButton = (ImageButton) findViewById(R.id.next);
        this.prevButton = (ImageButton) findViewById(R.id.prev);

        this.shuffleButton = (ImageButton) findViewById(R.id.shuffle);
        this.repeatButton = (ImageButton) findViewById(R.id.repeat);
        this.soundButton = (ImageButton) findViewById(R.id.sound);

        this.currentTimeText = (TextView) findViewById(R.id.currentTime);
        this.fullTimeText = (TextView) findViewById(R.id.fullTime);

        this.titleText = (TextView) findViewById(R.id.titleSong);
        this.albumText = (TextView) findViewById(R.id.albumSong);
        this.artistText = (TextView) findViewById(R.id.artistSong);

        // consume clicks on the player area
        findViewById(R.id.player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        this.songImage = (ImageView) findViewById(R.id.imageSong);
        this.playlistButton = (ImageButton) findViewById(R.id.playlist);

        this.playButton.setOnClickListener(controlClickListener);
        this.nextButton.setOnClickListener(controlClickListener);
        this.prevButton.setOnClickListener(controlClickListener);
        this.shuffleButton.setOnClickListener(controlClickListener);
        this.repeatButton.setOnClickListener(controlClickListener);
        this.playlistButton.setOnClickListener(controlClickListener);
        this.playerBar.setOnClickListener(controlClickListener);
        this.songImage.setOnClickListener(controlClickListener);
        this.menuPlayerButton.setOnClickListener(controlClickListener);
        // Only the full-player button is null-checked. Every other view looked up here must exist
        // in the subclass layout.
        if (this.fullPlayerButton != null) {
            this.fullPlayerButton.setOnClickListener(controlClickListener);
        }

        this.titleText.setTextColor(PlayerIcons.titleColor);
        this.playButton.setImageResource(PlayerIcons.playIcon);
        this.menuPlayerButton.setImageResource(PlayerIcons.menuIcon);
        this.playlistButton.setImageResource(PlayerIcons.playlistIcon);
        this.soundButton.setImageResource(PlayerIcons.soundOnIcon);

        this.shuffleButton.setImageResource(PlayerIcons.shuffle);
        this.repeatButton.setImageResource(PlayerIcons.repeatIcon);
        this.nextButton.setImageResource(PlayerIcons.next);
        this.prevButton.setImageResource(PlayerIcons.prev);


        setupSoundPanel();

        // Paired with unregisterReceiver in onDestroy. Each ACTION_UPDATE_PLAYER_BAR broadcast
        // repaints the repeat and shuffle icons.
        registerReceiver(updateReceiver, playerUpdateFilter);

        this.handler = new Handler();
    }

    /**
     * Initialised as fields, so both exist before onCreate registers them.
     */
    private IntentFilter playerUpdateFilter = new IntentFilter("ACTION_UPDATE_PLAYER_BAR");
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateModeButtons();
        }
    };

    @Override
    public void onDestroy() {
        unregisterReceiver(updateReceiver);
        // A screen that opens later installs its own listener; this one goes with this screen.
        if (getPlayer().getListener() == playerListener) {
            app.setPlayerListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh listener is installed on every resume, replacing whatever another screen set.
        // This way the visible screen is the one that receives player events.
        app.setPlayerListener(playerListener = new PlayerListener() {

            @Override
            public void onStopped() {
                playButton.setImageResource(PlayerIcons.playIcon);
            }

            @Override
            public void onPaused() {
                playButton.setImageResource(PlayerIcons.playIcon);
            }

            @Override
            public void onPauseRequested() {
                // A pause request is sent back through the service, the same path the buttons use,
                // instead of pausing the player directly.
                startService(new Intent(AbstractPlayerActivity.this, MyPlayerService.class)
                        .setAction("com.media_player_and_manager.player.pause"));
            }

            @Override
            public void onProgress(int seconds) {
                currentTimeText.setText(FileOpener.formatTime(seconds));
                seekBar.setProgress(seconds);
            }

            @Override
            public void onBufferingUpdate(int percent) {
                // Scales a percentage to the bar's seconds range. For example, 50 percent of a
                // 240-second max gives 120.
                int progress = (int) (percent / 100f * seekBar.getMax());
                seekBar.setSecondaryProgress(progress);
            }

            @Override
            public void onTrackChanged(VideoItem item) {
                // Also reached from onResume when the queue has no current track. The bar then
                // keeps its old contents.
                if (item == null) {
                    return;
                }

                MyApp.getInstance().setCurrentTrackId(item.getId());
                currentTimeText.setText(FileOpener.formatTime(0));
                fullTimeText.setText(FileOpener.formatDuration(item.getDuration()));
                seekBar.setProgress(0);
                // The max is set in seconds, which is what the main seek bar's seek maths and
                // onProgress rely on.
                seekBar.setMax(item.getDurationSeconds());

                if (getPlayer() != null) {
                    if (getPlayer().isPlaying()) {
                        playButton.setImageResource(PlayerIcons.pauseIcon);
                    } else {
                        playButton.setImageResource(PlayerIcons.playIcon);
                    }
                }

                item.refresh();
                showAlbumArt(item);
                titleText.setText(item.getTitle());
                albumText.setText(item.getAlbumName());
                artistText.setText(item.getArtistName());
                Intent intent = new Intent("ACTION_UPDATE_PLAYING_ROW");
                // Lets other screens highlight the row of the track now playing.
                sendBroadcast(intent);

                updateModeButtons();
            }

            @Override
            public boolean onStarted() {
                playButton.setImageResource(PlayerIcons.pauseIcon);
                return true;
            }
        });

        // Calls the new listener once by hand, so the bar shows the current track and play state
        // without waiting for the next player event.
        final PlaybackQueue queue = getPlayer().getQueue();
        if (queue != null) {
            final VideoItem videoItem = queue.getCurrentTrack();
            playerListener.onTrackChanged(videoItem);
        }

        updateModeButtons();
    }

    /**
     * Maps each of the four player modes to a repeat icon and a shuffle icon, each either active
     * or plain. It is used on resume, on track change and on every bar-update broadcast.
     */
    private void updateModeButtons() {
        switch (getPlayer().getMode()) {

            case NORMAL:
                repeatButton.setImageResource(PlayerIcons.repeatIcon);
                shuffleButton.setImageResource(PlayerIcons.shuffle);
                break;

            case REPEAT:
                repeatButton.setImageResource(R.drawable.ic_repeat_active);
                shuffleButton.setImageResource(PlayerIcons.shuffle);
                break;

            case SHUFFLE:
                repeatButton.setImageResource(PlayerIcons.repeatIcon);
                shuffleButton.setImageResource(R.drawable.ic_shuffle_active);
                break;

            case SHUFFLE_AND_REPEAT:
                repeatButton.setImageResource(R.drawable.ic_repeat_active);
                shuffleButton.setImageResource(R.drawable.ic_shuffle_active);
                break;
        }

    }
}
