/*
 * Runs the music features end to end on Robolectric: real WAV files are built in a temporary
 * folder, the app is started on them through Media, and a track is tapped so the player bar, queue
 * and controls can be checked. Most tests share one path: startAndPlaySongA fills the activity
 * field, then the small helpers read views by id and click or pass time, each ending in Media.idle
 * so service starts and posted work are done before the asserts. Time moves only through pass,
 * which advances the main looper clock, so the track lengths of 3 and 2 seconds decide what the
 * queue does. The last tests use PlaybackQueue directly, without any app, to pin down how each
 * mode moves through tracks.
 */
package com.welladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welladex.app.AppSettings;
import com.welladex.app.MyApp;
import com.welladex.base.FullPlayerActivity;
import com.welladex.base.MainActivity;
import com.welladex.image.PictureActivity;
import com.welladex.layout.TracksListActivity;
import com.welladex.model.MediaType;
import com.welladex.model.VideoItem;
import com.welladex.player_music.MusicPlayer;
import com.welladex.player_music.PlaybackQueue;
import com.welladex.submenu.MenuMusicActivity;
import com.welladex.util.FileOpener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * A new folder per test, removed afterwards, so each test builds its own media.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    /**
     * Builds a "Rock" folder with Song A (3 s) and Song B (2 s) of one album, opens the folder and
     * taps Song A, so the player starts on A with B next.
     */
    private void startAndPlaySongA() throws Exception {
        File rock = new File(tmp.getRoot(), "Rock");
        Media.wav(rock, "a.wav", "Song A", "Band", "First", 17, 3);
        Media.wav(rock, "b.wav", "Song B", "Band", "First", 17, 2);
        // A 4 by 4 picture is written into the same folder for the bar's image check.
        try (FileOutputStream out = new FileOutputStream(new File(rock, "cover.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = Media.start(tmp.getRoot()).get();
        // The folder row must be tapped first: the grid then shows that folder's tracks, and the
        // second tap finds Song A there.
        Media.tapRow(list(), "Rock");
        Media.tapRow(list(), "Song A");
    }

    private AbsListView list() {
        // The grid is looked up inside the content view, as other views in the activity may also
        // hold the grid id.
        return (AbsListView) activity.findViewById(R.id.content).findViewById(R.id.grid);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // The shadow records which resource a drawable came from, so icons are compared by
        // resource id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Clicks run through Media.idle so the player service and the bar have handled them before
        // the assert.
        Media.idle();
    }

    private static MusicPlayer player() {
        return MyApp.getInstance().getPlayer();
    }

    private static void pass(int seconds) {
        // Advances the main looper clock and runs what becomes due, then delivers service starts;
        // this is how a track plays to its end in a test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Media.idle();
    }

    @Test
    public void aTappedTrackPlaysWithItsDetailsOnTheBarAndItsRowMarked() throws Exception {
        startAndPlaySongA();

        assertTrue(player().isPlaying());
        assertEquals("Song A", text(R.id.titleSong));
        assertEquals("Band", text(R.id.artistSong));
        assertEquals("First", text(R.id.albumSong));
        // 24000 data bytes at 8000 bytes per second give 3 seconds, shown as 0:03.
        assertEquals("0:03", text(R.id.fullTime));
        assertEquals("0:00", text(R.id.currentTime));
        assertEquals(R.drawable.ic_pause, icon(R.id.play));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageSong)).getDrawable());
        // The grid now lists the folder's tracks in order, and the first row, Song A, is drawn in
        // the playing colour.
        assertEquals(Arrays.asList("Song A", "Song B"), Media.texts(list()));
        TextView playingRow = (TextView) list().getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getResources().getColor(R.color.playing), playingRow.getCurrentTextColor());
    }

    @Test
    public void theControlsReachThePlayerAndTheQueueStopsAtItsEndUnlessRepeating() throws Exception {
        startAndPlaySongA();
        // next, play twice (pause, resume), then prev show that each button reaches the player and
        // the bar follows.
        click(R.id.next);
        assertEquals("Song B", text(R.id.titleSong));
        click(R.id.play);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.prev);
        assertEquals("Song A", text(R.id.titleSong));

        // Song A plays 3 s and Song B 2 s, so 6 s covers both; in normal mode the queue stops at
        // B, which stays on the bar with the play icon.
        pass(6);
        assertFalse(player().isPlaying());
        assertEquals("Song B", text(R.id.titleSong));
        assertEquals(R.drawable.ic_play, icon(R.id.play));

        // With repeat on, B (2 s) ends after 2 of the 3 seconds and the queue wraps to A, which is
        // still playing at 3 s.
        click(R.id.repeat);
        click(R.id.play);
        pass(3);
        assertTrue(player().isPlaying());
        assertEquals("Song A", text(R.id.titleSong));
    }

    @Test
    public void shuffleAndRepeatStepThroughTheFourModesWithTheirIcons() throws Exception {
        startAndPlaySongA();
        // Shuffle and repeat are two separate toggles, so the four modes are the four on/off
        // pairs; each click flips one and its icon.
        click(R.id.shuffle);
        assertEquals(MusicPlayer.Mode.SHUFFLE, player().getMode());
        assertEquals(R.drawable.ic_shuffle_active, icon(R.id.shuffle));
        click(R.id.repeat);
        assertEquals(MusicPlayer.Mode.SHUFFLE_AND_REPEAT, player().getMode());
        assertEquals(R.drawable.ic_repeat_active, icon(R.id.repeat));
        click(R.id.shuffle);
        assertEquals(MusicPlayer.Mode.REPEAT, player().getMode());
        assertEquals(R.drawable.ic_shuffle, icon(R.id.shuffle));
        click(R.id.repeat);
        assertEquals(MusicPlayer.Mode.NORMAL, player().getMode());
        assertEquals(R.drawable.ic_repeat, icon(R.id.repeat));
    }

    @Test
    public void elapsedTimeAdvancesEachSecondAndTheSeekBarMovesPlayback() throws Exception {
        startAndPlaySongA();
        // The seek bar counts seconds: its max is the 3-s length and after 2 s its progress is 2.
        pass(2);
        assertEquals("0:02", text(R.id.currentTime));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(2, seekBar.getProgress());
        assertEquals(3, seekBar.getMax());

        // setProgress does not seek by itself here; the stop-tracking call is what moves playback,
        // to 1 s = 1000 ms.
        seekBar.setProgress(1);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Media.idle();
        assertEquals(1000, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void theVolumePanelSetsKeepsAndMutesTheVolumeAndHidesItself() throws Exception {
        startAndPlaySongA();
        View panel = activity.findViewById(R.id.soundSec);
        // The sound button shows the volume panel.
        click(R.id.sound);
        assertTrue(panel.isShown());

        SeekBar volume = (SeekBar) activity.findViewById(R.id.volumSeekBar);
        // Progress is a percentage: 40 becomes a player volume of 0.4 and is stored both in
        // AppSettings and under the "VOLUME" preference, whose read falls back to 100.
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.4f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
        assertEquals(40, AppSettings.getVolume());
        assertEquals(40, FileOpener.loadInt(activity, "VOLUME", 100));

        ToggleButton mute = (ToggleButton) activity.findViewById(R.id.soundImage);
        // Unchecking the toggle mutes the player and changes the sound icon; checking it restores
        // the kept 40, not 100.
        mute.setChecked(false);
        assertEquals(0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
        assertEquals(R.drawable.ic_sound_off, icon(R.id.sound));
        mute.setChecked(true);
        assertEquals(0.4f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);

        // After 7 s the panel has hidden itself; reopening must bring back full alpha, so a fade
        // at hiding does not leave it transparent.
        pass(7);
        assertFalse(panel.isShown());
        click(R.id.sound);
        assertTrue(panel.isShown());
        assertEquals(1f, panel.getAlpha(), 0);
    }

    @Test
    public void theBarOpensTheQueueTheMenuTheFullPlayerAndThePicture() throws Exception {
        startAndPlaySongA();
        click(R.id.playlist);
        // Robolectric records started activities; each screen is built from its intent by hand.
        Intent queue = shadowOf(activity).getNextStartedActivity();
        assertEquals(TracksListActivity.class.getName(), queue.getComponent().getClassName());
        TracksListActivity tracks = Robolectric.buildActivity(TracksListActivity.class, queue).setup().get();
        Media.idle();
        // The queue screen's list is the first child of its content view; tapping Song B switches
        // the player and closes the screen.
        Media.tapRow((AbsListView) ((android.view.ViewGroup) tracks.findViewById(android.R.id.content)).getChildAt(0), "Song B");
        assertEquals("Song B", player().getQueue().getCurrentTrack().getTitle());
        assertTrue(tracks.isFinishing());

        click(R.id.menuPlayerButton);
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuMusicActivity.class.getName(), menu.getComponent().getClassName());
        // The menu receives the current track's id under "EXTRA_TRACK".
        assertEquals(player().getQueue().getCurrentTrack().getId(), menu.getStringExtra("EXTRA_TRACK"));

        click(R.id.menuFullPlayerButton);
        assertEquals(FullPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.imageSong);
        Intent picture = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(MediaType.MUSIC, picture.getSerializableExtra("EXTRA_TYPE"));
        // The picture screen is built to check it shows the current track's title.
        Activity shown = Robolectric.buildActivity(PictureActivity.class, picture).setup().get();
        assertTrue(Media.texts(shown).contains("Song B"));
    }

    @Test
    public void aClosedScreenLeavesThePlayerToTheShownOneOrToNone() throws Exception {
        // Only the app start is needed, no playback; the test is about who holds the player's
        // listener.
        Media.wav(new File(tmp.getRoot(), "Rock"), "a.wav", "Song A", "Band", "First", 17, 3);
        ActivityController<MainActivity> main = Media.start(tmp.getRoot());
        // Main pauses while the full player opens over it, then they swap back: main restarts and
        // resumes, and the full player is destroyed afterwards.
        main.pause();
        ActivityController<FullPlayerActivity> full = Robolectric.buildActivity(FullPlayerActivity.class).setup();
        main.stop();
        full.pause();
        main.restart().resume();
        full.stop().destroy();
        // With the full player destroyed the listener still belongs to the resumed main screen.
        assertNotNull(player().getListener());
        main.pause().stop().destroy();
        // Once the last screen is destroyed no listener is left on the player.
        assertNull(player().getListener());
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() throws Exception {
        startAndPlaySongA();
        // The same broadcast a device sends when the audio route is about to turn loud (headphones
        // unplugged); playback pauses and the icon returns to play.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Media.idle();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.play));
    }

    private static MediaPlayer mediaPlayer() throws Exception {
        // The player keeps its MediaPlayer private, so it is read through reflection for volume
        // and position checks.
        return Media.field(player(), "mediaPlayer");
    }

    private static VideoItem track(String title) {
        // Only the title is set; the queue tests need nothing else to tell tracks apart.
        VideoItem item = new VideoItem();
        item.setTitle(title);
        return item;
    }

    /**
     * One move in the given mode; null means the queue refused to move.
     */
    private static String step(PlaybackQueue queue, boolean next, MusicPlayer.Mode mode) {
        VideoItem item = next ? queue.moveToNext(mode) : queue.moveToPrevious(mode);
        return item == null ? null : item.getTitle();
    }

    @Test
    public void theQueueStepsByMode() {
        // An empty queue has no current track, and even repeat cannot move in it.
        PlaybackQueue queue = new PlaybackQueue();
        assertNull(queue.getCurrentTrack());
        assertNull(queue.moveToNext(MusicPlayer.Mode.REPEAT));

        // Three tracks starting at index 1, so "b" is current.
        queue.setTracks(Arrays.asList(track("a"), track("b"), track("c")), 1);
        MusicPlayer.Mode normal = MusicPlayer.Mode.NORMAL;
        // b to c; then at the end normal mode returns null and c stays current; repeat wraps to a.
        assertEquals("c", step(queue, true, normal));
        assertNull(step(queue, true, normal));
        assertEquals("c", queue.getCurrentTrack().getTitle());
        assertEquals("a", step(queue, true, MusicPlayer.Mode.REPEAT));
        // Going back from the first track in normal mode returns a again rather than null; with
        // repeat it wraps to the last, c.
        assertEquals("a", step(queue, false, normal));
        assertEquals("c", step(queue, false, MusicPlayer.Mode.REPEAT));

        // Turning shuffle on keeps the current track, c, and puts it first in the new order.
        queue.setShuffled(true);
        assertEquals("c", queue.getCurrentTrack().getTitle());
        // The other two come next in some order, so only the set {a, b} is checked; a third move
        // returns null at the end of the order.
        HashSet<String> rest = new HashSet<>(Arrays.asList(step(queue, true, MusicPlayer.Mode.SHUFFLE),
                step(queue, true, MusicPlayer.Mode.SHUFFLE)));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), rest);
        assertNull(step(queue, true, MusicPlayer.Mode.SHUFFLE));
        // With repeat the shuffled order wraps back to c, its first entry; back from there wraps
        // to the last, one of a or b.
        assertEquals("c", step(queue, true, MusicPlayer.Mode.SHUFFLE_AND_REPEAT));
        String last = step(queue, false, MusicPlayer.Mode.SHUFFLE_AND_REPEAT);
        assertTrue(rest.contains(last));
        // Turning shuffle off keeps whichever track is current.
        queue.setShuffled(false);
        assertEquals(last, queue.getCurrentTrack().getTitle());
    }
}
