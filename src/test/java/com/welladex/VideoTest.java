/*
 * Drives the video player under Robolectric: each test writes two 30-second clips into a temporary
 * Clips folder, starts the main screen, taps one clip on the Files page and builds the player from
 * the Intent that tap produced. The player's private mediaPlayer and controller fields are read by
 * reflection, and Robolectric's shadow media player reports playback state. The main looper's
 * clock is advanced to fire timed hides and clip ends. The tests cover clip order, the activity
 * lifecycle, the controller buttons, volume, zoom, the playlist strip and brightness.
 */
package com.welladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welladex.base.MainActivity;
import com.welladex.player_video.VideoController;
import com.welladex.player_video.VideoPlayerActivity;
import com.welladex.submenu.MenuVideoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are set by open and used by every helper; screen lets a test pause, stop, restart and
     * destroy the same player.
     */
    private VideoPlayerActivity player;
    private ActivityController<VideoPlayerActivity> screen;

    /**
     * Taps the video on the Files page and opens the player the tap asks for.
     */
    private VideoPlayerActivity open(String title, boolean deleteFirst) throws Exception {
        File clips = new File(tmp.getRoot(), "Clips");
        // The tests treat both as 30-second clips, c wider than tall and d taller than wide, which
        // later orientation, 31-second waits and the 00:30 total time rely on.
        Media.mp4(clips, "c.mp4", 640, 360, 30000);
        Media.mp4(clips, "d.mp4", 360, 640, 30000);
        MainActivity main = Media.start(tmp.getRoot()).get();
        main.onOptionsItemSelected(new RoboMenuItem(2));
        Media.idle();
        Media.tapRow((AbsListView) main.findViewById(R.id.grid), title);
        // Robolectric records started activities instead of launching them, so the Intent is taken
        // from the main activity's shadow and the player is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Deleting after the row was listed and tapped, but before the player is built, leaves an
        // Intent that names a missing file.
        if (deleteFirst) {
            new File(clips, title + ".mp4").delete();
        }
        screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        player = screen.get();
        createSurface();
        return player;
    }

    private void createSurface() {
        // The fake holder does not report creation by itself, so every callback the player
        // registered is told the surface exists; tests call this after open and after a restart
        // before checking that the clip plays.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.videoSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Media.idle();
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // Reads the private field by name, so renaming it in the player breaks these helpers at
        // run time, not at compile time.
        return Media.field(player, "mediaPlayer");
    }

    private VideoController controller() throws Exception {
        return Media.field(player, "controller");
    }

    private void touch() {
        // A single down event at (10, 10) is how the tests bring up the controller, so they touch
        // before reading the title from it.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Media.idle();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        Media.idle();
    }

    private static void pass(int seconds) {
        // Advances the main looper's clock and runs what was posted within that time, which
        // reaches the 3-second controller hide, the 7-second panel hide and the end of a 30-second
        // clip without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String title() throws Exception {
        return ((TextView) controller().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theChosenVideoPlaysThenTheNextInItsOrientationAndTheEndCloses() throws Exception {
        open("c", false);
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        touch();
        assertEquals("c", title());

        // 31 seconds passes the end of c, so completion moves playback on to d, which also turns
        // the screen to portrait.
        pass(31);
        touch();
        assertEquals("d", title());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        // d is the last clip, so its end finishes the activity instead of wrapping round to c.
        pass(31);
        assertTrue(player.isFinishing());
        // The decoder is held before destroy so the END check is made on the instance that played.
        MediaPlayer decoder = mediaPlayer();
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(decoder).getState());
    }

    @Test
    public void leavingTheScreenStopsTheVideoAndComingBackPlaysIt() throws Exception {
        open("c", false);
        screen.pause().stop();
        assertFalse(mediaPlayer().isPlaying());
        // The count is taken before coming back, so the check below shows that resuming adds no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        screen.restart().resume();
        createSurface();
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aMissingFileSaysSoAndCloses() throws Exception {
        open("c", true);
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void theControllerShowsOnATouchAndDrivesPlayback() throws Exception {
        open("c", false);
        touch();
        assertTrue(controller().isShowing());
        // Three seconds without input are enough for the controller to hide itself.
        pass(3);
        assertFalse(controller().isShowing());

        touch();
        click(R.id.pause);
        assertFalse(mediaPlayer().isPlaying());
        // The icon is checked by the resource it was created from, so the pause button must switch
        // to ic_play while paused.
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) player.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId());
        click(R.id.pause);
        assertTrue(mediaPlayer().isPlaying());

        SeekBar progress = (SeekBar) player.findViewById(R.id.mediacontroller_progress);
        // Reports a user move to 500; landing at 15000 in the 30000 ms clip means the bar spans 0
        // to 1000 (500 / 1000 × 30000).
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
        Media.idle();
        assertEquals(15000, mediaPlayer().getCurrentPosition());
        assertEquals("00:15", ((TextView) player.findViewById(R.id.time_current)).getText().toString());
        assertEquals("00:30", ((TextView) player.findViewById(R.id.time)).getText().toString());
        // The next and previous buttons seek by 10 seconds: 15000 + 10000 = 25000, then back to
        // 15000.
        click(R.id.nextButton);
        assertEquals(25000, mediaPlayer().getCurrentPosition());
        click(R.id.prevButton);
        assertEquals(15000, mediaPlayer().getCurrentPosition());

        // ffwd and rew change clips rather than seek: d after ffwd, then c again after rew.
        click(R.id.ffwd);
        touch();
        assertEquals("d", title());
        click(R.id.rew);
        touch();
        assertEquals("c", title());

        // Back works in layers: the first press hides the controller, the next closes the playlist
        // strip, and only a further press finishes the activity.
        player.onBackPressed();
        assertFalse(controller().isShowing());
        click(R.id.playlist);
        player.onBackPressed();
        assertFalse(player.findViewById(R.id.hlv).isShown());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void volumeMuteAndRepeat() throws Exception {
        open("c", false);
        touch();
        click(R.id.sound);
        assertTrue(player.findViewById(R.id.soundSec).isShown());
        SeekBar volume = (SeekBar) player.findViewById(R.id.volumSeekBar);
        // Progress 50 gives a left volume of 0.5, so the bar's maximum is 100; unchecking
        // soundImage then mutes to 0 whatever the bar shows.
        volume.setProgress(50);
        assertEquals(0.5f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
        ((ToggleButton) player.findViewById(R.id.soundImage)).setChecked(false);
        assertEquals(0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);

        click(R.id.repeat);
        assertTrue(mediaPlayer().isLooping());
        assertEquals(R.drawable.ic_repeat_active, shadowOf(((ImageView) player.findViewById(R.id.repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.repeat);
        assertFalse(mediaPlayer().isLooping());

        View panel = player.findViewById(R.id.soundSec);
        // After 7 seconds the panel is GONE, and reopening it must show it at full alpha, so
        // whatever hid it must not leave its alpha lowered.
        pass(7);
        assertEquals(View.GONE, panel.getVisibility());
        touch();
        click(R.id.sound);
        assertTrue(panel.isShown());
        assertEquals(1f, panel.getAlpha(), 0);
    }

    @Test
    public void screenModeZoomAndRotationResizeAndTurnThePicture() throws Exception {
        open("d", false);
        touch();
        View surface = player.findViewById(R.id.videoSurface);
        // The params object is fetched once and read after each click, so these checks depend on
        // the player changing this same object rather than setting a new one.
        ViewGroup.LayoutParams picture = surface.getLayoutParams();
        int drawnWidth = surface.getWidth();
        int drawnHeight = surface.getHeight();
        assertTrue(drawnWidth > 0 && drawnHeight > 0);
        click(R.id.zoom);
        assertTrue(picture.width >= drawnWidth && picture.height >= drawnHeight);
        // Two toggles reach the mode whose width matches the window's decor view and whose icon is
        // ic_screen_toggle_small.
        click(R.id.toggleScreeen);
        click(R.id.toggleScreeen);
        int width = player.getWindow().getDecorView().getWidth();
        assertEquals(width, picture.width);
        assertEquals(R.drawable.ic_screen_toggle_small, shadowOf(((ImageView) player.findViewById(R.id.toggleScreeen)).getDrawable()).getCreatedFromResId());
        // Each unzoom narrows the picture by 75 pixels: the button gives width - 75, the direct
        // call another 75, and after layout the drawn width is width - 150.
        click(R.id.unzoom);
        assertEquals(width - 75, picture.width);
        player.unzoom();
        Media.idle();
        assertEquals(width - 150, surface.getWidth());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        click(R.id.rotateScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void thePlaylistStripPlaysATappedVideoAndLongPressOpensItsMenu() throws Exception {
        open("c", false);
        touch();
        click(R.id.playlist);
        AdapterView<?> strip = (AdapterView<?>) player.findViewById(R.id.hlv);
        assertTrue(strip.isShown());
        // Position 1 is d; choosing it closes the strip, and the touch afterwards shows d's title.
        strip.performItemClick(null, 1, 1);
        Media.idle();
        assertFalse(strip.isShown());
        touch();
        assertEquals("d", title());

        strip.getOnItemLongClickListener().onItemLongClick(strip, null, 0, 0);
        Intent menu = shadowOf(player).getNextStartedActivity();
        assertEquals(MenuVideoActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getStringExtra("EXTRA_TRACK") != null);
    }

    @Test
    public void brightnessNeverGoesBelowTwentyAndAnUnreadableSettingSaysNoPermission() throws Exception {
        open("c", false);
        touch();
        // No brightness value is stored yet, so the first click gives the No Permission toast and
        // no dialog.
        click(R.id.brightness);
        assertEquals("No Permission", ShadowToast.getTextOfLatestToast());

        Settings.System.putInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        click(R.id.brightness);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seek = (SeekBar) shadowOf(dialog).getView();
        assertEquals(128, seek.getProgress());
        // A move to 5 is raised to the floor of 20, which is written to the system setting and
        // applied to the window as 20 / 255, about 0.078.
        seek.setProgress(5);
        assertEquals(20, Settings.System.getInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(20 / 255f, player.getWindow().getAttributes().screenBrightness, 0.001);
    }
}
