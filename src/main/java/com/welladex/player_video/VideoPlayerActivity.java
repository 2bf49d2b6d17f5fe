/*
 * Plays a list of local video files on a SurfaceView through a MediaPlayer and serves as the
 * player control interface that VideoController drives. onCreate reorders the received list so the
 * chosen item comes first, then builds the playlist strip and the player. Playback starts only
 * when the surface is created, which plays currentVideo unless the activity is stopped. The index
 * position is shared by playlist clicks, fastForward and rewind; each stops and resets the player
 * before loading the next file, and stepping past either end of the list finishes the activity.
 * onStop resets the player and onDestroy releases it.
 */
package com.welladex.player_video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welladex.R;
import com.welladex.adapter.PlaylistAdapter;
import com.welladex.app.PlayerIcons;
import com.welladex.base.AppConfig;
import com.welladex.model.VideoItem;
import com.welladex.submenu.MenuVideoActivity;
import com.welladex.views.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, VideoController.MediaPlayerControl {

    /**
     * Replaced with a new instance on every playVideo call and bound to this activity in
     * onPrepared; it is null until the first playVideo, hence the null checks in onBackPressed and
     * onTouchEvent.
     */
    private VideoController controller;

    private SurfaceHolder surfaceHolder;

    private SurfaceView videoSurface;

    private MediaPlayer mediaPlayer;

    private ArrayList<VideoItem> videos;
    private VideoItem currentVideo;

    private HorizontalListView playlistView;

    private PlaylistAdapter playlistAdapter;

    /**
     * Index into the reordered videos list, so 0 is always the item the user picked when opening
     * the player.
     */
    private int position;
    /**
     * Pixel size of the display, read once in onCreate for the orientation current at that moment.
     */
    private int screenWidth;
    private int screenHeight;

    private boolean autoPlay = true;
    private boolean looping;
    /**
     * True between onStop and onResume; while set, the completion listener does not advance and
     * surfaceCreated does not start playback.
     */
    private boolean stopped;
    /**
     * Selects which size the next toggleScreenMode call applies: the screen size when true, the
     * video's own size when false.
     */
    private boolean fullscreen = false;

    /**
     * Grows the params only while width is at most screenHeight and height at most screenWidth,
     * adding deltaHeight to width and deltaWidth to height; e.g. zoom on 1000x600 with a 1080x1920
     * screen passes (100, 75) and yields 1075x700.
     */
    private void resizeParams(LayoutParams lp, int deltaWidth, int deltaHeight) {
        if (lp.width <= screenHeight && lp.height <= screenWidth) {
            lp.width += deltaHeight;
            lp.height += deltaWidth;
        }
    }

    /**
     * Expects a resolution of the form "width_height": "1920_1080" requests landscape, "720_1280"
     * portrait, and a square size returns without a request. Zero or negative sizes return early.
     * Empty or unparsable text, or an API level below Jelly Bean, falls through to landscape.
     */
    private void applyOrientation(VideoItem video) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //read video resolution
            String resolution = video.getResolution();
            if (!TextUtils.isEmpty(resolution)) {

                try {
                    String[] arr = resolution.split("_");
                    int width = Integer.valueOf(arr[0]);
                    int height = Integer.valueOf(arr[1]);
                    if (width <= 0 || height <= 0) return;
                    if (width > height) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (height > width) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The player must be idle, either newly created or after stopAndReset, before setDataSource. A
     * missing file shows a toast and closes the activity. The failure toast reads currentVideo, so
     * callers assign currentVideo before calling this.
     */
    private void playVideo(VideoItem video) {
        controller = new VideoController(this, video);
        try {
            applyOrientation(video);
            String path = video.getPath();

            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepare();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.cannot_play_video) + "\n" + currentVideo.getTitle(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the playlist highlight to the current position and redraws the strip.
     */
    private void refreshPlaylist() {
        playlistAdapter.setSelectedPosition(position);
        playlistAdapter.notifyDataSetChanged();
    }

    private void readScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenHeight = size.y;
        screenWidth = size.x;
    }

    @Override
    public void stopPlayback() {
    }

    /**
     * If the controller is showing, one press hides it and also hides the playlist. Otherwise a
     * visible playlist is hidden, and the activity exits only when neither is visible.
     */
    @Override
    public void onBackPressed() {
        if (controller != null && controller.isShowing()) {
            controller.hide();
        } else if (playlistView.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        playlistView.setVisibility(View.GONE);
    }

    /**
     * Returns the player to the idle state so a new data source can be set on it.
     */
    private void stopAndReset() {
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    public void previous() {
        // Jumps back 10 seconds (10000 ms) from the current position.
        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
    }

    @Override
    public void setVolume(int percent) {
        // Maps a 0–100 percentage to the player's 0.0–1.0 gain, e.g. 50 becomes 0.5, applied
        // equally to both channels.
        float volume = (float) (percent / 100.0);
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void toggleRepeat(ImageView imageView) {
        looping = !looping;
        imageView.setImageResource(looping ? PlayerIcons.repeatOn : PlayerIcons.repeatIcon);
        if (mediaPlayer != null) mediaPlayer.setLooping(looping);
    }

    @Override
    public void showMenu(VideoItem videoItem) {
        // The menu receives only the item's id, under the key EXTRA_TRACK.
        startActivity(new Intent(this, MenuVideoActivity.class).putExtra("EXTRA_TRACK", videoItem.getId()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        readScreenSize();

        videos = getIntent().getParcelableArrayListExtra("EXTRA_VIDEOS");
        // Index of the chosen item in the incoming list, defaulting to the first one.
        position = getIntent().getIntExtra("EXTRA_POSITION", 0);

        // changing list order
        if (videos.size() > 1) {
            // Rotates the list so the chosen item leads, e.g. [A,B,C,D] with position 2 becomes
            // [C,D,A,B]. Both subList views are copied into the new list before videos is
            // reassigned.
            List<VideoItem> fromChosen = videos.subList(position, videos.size());
            List<VideoItem> beforeChosen = videos.subList(0, position);
            // create new list
            videos = new ArrayList<>();
            videos.addAll(fromChosen);
            videos.addAll(beforeChosen);
        }
        position = 0;

        setContentView(R.layout.activity_video_player);

        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        playlistView = (HorizontalListView) findViewById(R.id.hlv);

        playlistAdapter = new PlaylistAdapter(this, videos);
        playlistView.setAdapter(playlistAdapter);

        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener's own position parameter shadows the field, so the field is set
                // explicitly through the outer instance.
                VideoPlayerActivity.this.position = position;
                currentVideo = videos.get(VideoPlayerActivity.this.position);
                // Stopping and resetting first is required because setDataSource only works on an
                // idle player.
                stopAndReset();
                playVideo(currentVideo);
                playlistView.setVisibility(View.GONE);
                refreshPlaylist();
            }
        });

        playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens the item's menu without changing what is currently playing.
                VideoItem videoItem = videos.get(position);
                showMenu(videoItem);
                return true;
            }
        });

        surfaceHolder = videoSurface.getHolder();
        // Registering here makes surfaceCreated start the first playback once the surface exists.
        surfaceHolder.addCallback(this);

        // Must be set before surfaceCreated runs, because that callback plays currentVideo.
        currentVideo = videos.get(position);

        mediaPlayer = new MediaPlayer();


        // Registered only if autoNext is on when the activity is created. After the last video,
        // fastForward finishes the activity.
        if (AppConfig.autoNext) mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!stopped) {
                    fastForward();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Reset before release so the player is idle when its resources are freed.
        stopAndReset();
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Connects the new controller to this activity's playback methods, anchors it to the
        // surface container, then starts playback.
        controller.setMediaPlayer(this);
        controller.setAnchorView((RelativeLayout) findViewById(R.id.videoSurfaceContainer));
        mediaPlayer.start();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0, since only local files are played.
        return 0;
    }

    @Override
    protected void onResume() {
        stopped = false;
        super.onResume();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    protected void onStop() {
        mediaPlayer.getCurrentPosition();

        // Set before the reset so that neither the completion listener nor a later surfaceCreated
        // starts playback while the activity is in the background.
        stopped = true;
        // The surface goes with the screen; surfaceCreated plays the current video again on return.
        stopAndReset();
        super.onStop();
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display is attached before playVideo, so the prepared player renders onto this
            // surface.
            mediaPlayer.setDisplay(holder);
            if (!stopped) {
                playVideo(currentVideo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.cannot_play_video) + "\n" + currentVideo.getTitle(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch brings up the controls. Returning false leaves the event unconsumed.
        if (controller != null) controller.showDefault();
        return false;
    }

    @Override
    public void showPlaylist() {
        playlistView.setVisibility(playlistView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Fullscreen fills the screen, swapping the stored width and height when not in portrait. The
     * other mode uses the video's pixel size. If the video size is still 0, the params stay as
     * they are, but the flag and icon still flip.
     */
    @Override
    public void toggleScreenMode(ImageView imageView) {
        LayoutParams lp = videoSurface.getLayoutParams();
        if (fullscreen) {
            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                lp.width = screenWidth;
                lp.height = screenHeight;
            } else {
                lp.width = screenHeight;
                lp.height = screenWidth;
            }
        } else {
            //find videosize by video
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            if (videoWidth > 0 && videoHeight > 0) {
                lp.width = videoWidth;
                lp.height = videoHeight;
            }
        }

        videoSurface.setLayoutParams(lp);
        fullscreen = !fullscreen;
        if (imageView != null)
            imageView.setImageResource(fullscreen ? R.drawable.ic_screen_toggle_full : R.drawable.ic_screen_toggle_small);
    }

    @Override
    public void unzoom() {
        LayoutParams lp = videoSurface.getLayoutParams();
        // Shrinks only while both sides exceed 200 px. A wide surface loses 100 in width and 75 in
        // height (800x450 becomes 700x375). A tall one loses 75 in width and 100 in height, and a
        // square one loses 100 on each side.
        if (lp.width > 200 && lp.height > 200) {
            if (lp.width > lp.height) {
                lp.width -= 100;
                lp.height -= 75;
            } else {
                lp.width = lp.width < lp.height ? lp.width - 75 : lp.width - 100;
                lp.height -= 100;
            }
            videoSurface.setLayoutParams(lp);
        }
    }

    @Override
    public void zoom() {
        LayoutParams lp = videoSurface.getLayoutParams();
        // Until a screen-mode toggle sets pixel sizes, the params hold match_parent: start from the drawn size.
        if (lp.width < 0 || lp.height < 0) {
            lp.width = videoSurface.getWidth();
            lp.height = videoSurface.getHeight();
        }
        if (lp.width > lp.height) resizeParams(lp, 100, 75);
        else if (lp.width < lp.height) resizeParams(lp, 75, 100);
        else resizeParams(lp, 100, 100);
        videoSurface.setLayoutParams(lp);
    }

    @Override
    public void fastForward() {
        // if need last or first track - finish activity
        if (++position < videos.size()) {
            stopAndReset();
            currentVideo = videos.get(position);
            playVideo(currentVideo);
            refreshPlaylist();
        } else {
            stopAndReset();
            finish();
        }
    }

    @Override
    public void rewind() {
        // Decrementing from 0 gives -1, so rewinding from the first video finishes the activity.
        if (--position >= 0) {
            stopAndReset();
            currentVideo = videos.get(position);
            playVideo(currentVideo);
            refreshPlaylist();
        } else {
            stopAndReset();
            finish();
        }
    }

    @Override
    public void next() {
        // Jumps forward 10 seconds (10000 ms) from the current position.
        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 10000);
    }

    @Override
    public void toggleRotation(ImageView imageView) {
        // Requests the opposite of the current orientation; the icon argument is not changed here.
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
