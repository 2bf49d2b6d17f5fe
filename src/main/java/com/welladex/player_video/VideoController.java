/*
 * Builds an overlay of playback controls that sits at the bottom of an anchor ViewGroup and passes
 * every user action to a MediaPlayerControl. setAnchorView inflates the layout through makeView
 * and initViews, which look up the controls and wire their listeners, and setMediaPlayer supplies
 * the player that nearly every handler checks for null before use. show attaches the view to the
 * anchor once an anchor is set, then posts FADE_OUT and SHOW_PROGRESS messages to a handler. That
 * handler either hides the view or refreshes the seek bar and time labels about once a second
 * while the video plays. The volume panel, brightness dialog, key handling and seek dragging share
 * the shown and dragging flags with this refresh loop.
 */
package com.welladex.player_video;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welladex.R;
import com.welladex.app.AppSettings;
import com.welladex.app.PlayerIcons;
import com.welladex.model.VideoItem;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoController extends FrameLayout implements View.OnClickListener{
	// Contains all of the buttons and playlist button, menu interactions
	public interface MediaPlayerControl {
		void next();
		void previous();
		void seekTo(int i);
		int getDuration();
		int getCurrentPosition();
		void toggleScreenMode(ImageView screenToggle);
		void unzoom();
		void zoom();
		void setVolume(int volume);
		void showPlaylist();
		void showMenu(VideoItem item);
		void toggleRotation(ImageView rotateButton);
		void start();
		void toggleRepeat(ImageView repeatBtn);
		void pause();
		void stopPlayback();
		void rewind();
		void fastForward();
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
	}


	private MediaPlayerControl mediaPlayer;
	private Context context;
	private ViewGroup anchorView;
	/**
	 * Inflated layout, null until makeView runs; updatePausePlay does nothing while it is null.
	 */
	private View rootView = null;
	private ToggleButton soundToggle;
	private RelativeLayout soundPanel;
	private ImageButton repeatButton, menuButton, playlistButton, unzoomButton, 
	zoomButton, rotateButton, pauseButton, prevButton, nextButton, rewButton, 
	ffwdButton, soundButton, screenButton;
	private TextView durationView, positionView, titleView;
	private ImageButton brightnessButton;
	private SeekBar progressBar, volumeBar;
	/**
	 * The constructor sets seekButtonsEnabled and buttonVisibilityFixed to true, so the visibility
	 * branches in initViews are skipped. shown tracks whether this view is attached to the anchor,
	 * and dragging is true while the user holds the progress thumb.
	 */
	private boolean seekButtonsEnabled, buttonVisibilityFixed, shown, dragging, seekButtonsShown;
	private Formatter formatter;
	private StringBuilder timeBuilder;
	private VideoItem item;
	private OnClickListener nextListener,prevListener;
	private ImageButton optionalNextButton, optionalPrevButton;
	private ContentResolver resolver;
	private Window window;
	/**
	 * Brightness on the system 0 to 255 scale; replaced by the current system value each time the
	 * dialog opens.
	 */
	int brightness = 30;

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * controller, and every control it touches must belong to that thread.
	 */
	private Handler handler = new MessageHandler(this);

	/**
	 * Holds the controller weakly, so queued delayed messages do not keep a discarded controller
	 * reachable.
	 */
	private static class MessageHandler extends Handler{
		private final WeakReference<VideoController> controllerRef;

		MessageHandler(VideoController controller){
			controllerRef = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg){
			VideoController controller = controllerRef.get();
			if (null != controller){
				int pos;
				// Messages are dropped until a player has been set.
				if (controller.mediaPlayer == null) {
					return;
				}
				switch (msg.what){
				case FADE_OUT:
					controller.hide();
					break;
				case SHOW_PROGRESS:
					pos = controller.updateProgress();
					if (!controller.dragging && controller.shown && controller.mediaPlayer.isPlaying()) {
						Message message = obtainMessage(SHOW_PROGRESS);
						// Aligns the next tick to the next whole second of playback: at position
						// 12345 the delay is 1000 - 345 = 655 ms, so the labels change close to
						// 13000. The loop stops while dragging, hidden or paused, and show or
						// onStopTrackingTouch restart it.
						sendMessageDelayed(message, 1000 - (pos % 1000));
					}
					break;
				}
			}
		}
	}

	public  VideoController(Context context, VideoItem item) {
		super(context);
		this.item = item;
		this.context = context;
		seekButtonsEnabled = true;
		buttonVisibilityFixed = true;
		Log.i("VideoControllerView", "VideoControllerView");
	}

	/**
	 * Reads item's title, so item must be non-null. Every button lookup here expects the ids of
	 * video_player_media_controller.
	 */
	private void initViews(View v) {
		titleView = (TextView) v.findViewById(R.id.title);
		titleView.setText(item.getTitle());
		playlistButton = (ImageButton) v.findViewById(R.id.playlist);
		playlistButton.setImageResource(PlayerIcons.playlistIcon);
		menuButton = (ImageButton) v.findViewById(R.id.menu);
		rotateButton = (ImageButton) v.findViewById(R.id.rotateScreen);
		screenButton =(ImageButton) v.findViewById(R.id.toggleScreeen);
		zoomButton = (ImageButton) v.findViewById(R.id.zoom);
		unzoomButton = (ImageButton) v.findViewById(R.id.unzoom);
		menuButton.setImageResource(PlayerIcons.menuIcon);
		repeatButton = (ImageButton) v.findViewById(R.id.repeat);
		repeatButton.setImageResource(PlayerIcons.repeatIcon);

		progressBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
		// initAudioControls sets the progress bar's drawables, so progressBar has to be looked up
		// before this call.
		initAudioControls(v);

		//buttons at bottom
		pauseButton = (ImageButton) v.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setImageResource(PlayerIcons.pauseIcon);
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(mPauseListener);
		}

		ffwdButton = (ImageButton) v.findViewById(R.id.ffwd);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(mFfwdListener);
			if (!buttonVisibilityFixed) {
				ffwdButton.setVisibility(seekButtonsEnabled ? View.VISIBLE : View.GONE);
			}
		}

		rewButton = (ImageButton) v.findViewById(R.id.rew);
		if (rewButton != null) {
			rewButton.setOnClickListener(mRewListener);
			if (!buttonVisibilityFixed) {
				rewButton.setVisibility(seekButtonsEnabled ? View.VISIBLE : View.GONE);
			}
		}

		nextButton = (ImageButton) v.findViewById(R.id.nextButton);
		if (optionalNextButton != null && !buttonVisibilityFixed && !seekButtonsShown) {
			optionalNextButton.setVisibility(View.GONE);
		}

		prevButton = (ImageButton) v.findViewById(R.id.prevButton);
		if (optionalPrevButton != null && !buttonVisibilityFixed && !seekButtonsShown) {
			optionalPrevButton.setVisibility(View.GONE);
		}

		if (progressBar != null) {
			progressBar.setOnSeekBarChangeListener(mSeekListener);
			// The bar works in thousandths of the duration; updateProgress and mSeekListener both
			// convert with this 1000 scale.
			progressBar.setMax(1000);
		}

		durationView = (TextView) v.findViewById(R.id.time);
		positionView = (TextView) v.findViewById(R.id.time_current);
		timeBuilder = new StringBuilder();
		// formatter writes into timeBuilder, which is why formatTime clears the builder before
		// each format.
		formatter = new Formatter(timeBuilder, Locale.getDefault());

		// These clicks all go through onClick(View), which picks the player action by view id.
		menuButton.setOnClickListener(this);
		playlistButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
		screenButton.setOnClickListener(this);
		zoomButton.setOnClickListener(this);
		unzoomButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);

		installPrevNextListeners();
	}

	/**
	 * 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". Hours appear only
	 * when non-zero. The builder is shared with formatter, so it is cleared on every call.
	 */
	private String formatTime(int timeMs) {
		// Integer division drops partial seconds, so 999 ms shows as "00:00".
		final int totalSeconds = timeMs / 1000;
		
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		timeBuilder.setLength(0);
		return hours > 0 ? 
				formatter.format("%d:%02d:%02d", hours, minutes, seconds)
				.toString() : formatter.format("%02d:%02d", minutes, seconds)
				.toString();
	}

	// initialize audio control buttons
	private void initAudioControls(View v){

		// Sets up a volume panel that opens from the sound button and fades out by itself, a mute
		// toggle, and the brightness button.
		soundButton = (ImageButton) v.findViewById(R.id.sound);
		soundButton.setImageResource(PlayerIcons.soundOnIcon);
		soundPanel = (RelativeLayout) v.findViewById(R.id.soundSec);
		volumeBar = (SeekBar) v.findViewById(R.id.volumSeekBar);
		soundToggle = (ToggleButton) v.findViewById(R.id.soundImage);

		brightnessButton = (ImageButton) v.findViewById(R.id.brightness);
		brightnessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBrightnessDialog();
			}
		});

		/*
		 * Animates the audio panel's alpha, then hides the panel
		 */
		final ObjectAnimator soundAnimator = ObjectAnimator.ofFloat(soundPanel,
				"alpha", 
				1f, 0f)
				.setDuration(1000);
		// After the fade the panel is hidden and its alpha put back to 1, so the next time it
		// opens it is fully opaque.
		soundAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				soundPanel.setVisibility(View.GONE);
				soundPanel.setAlpha(1f);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		// Fades the panel only if it is still visible, since the user may have closed it during
		// the 5 second wait.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				if (soundPanel.getVisibility() == View.VISIBLE) {
					soundAnimator.start();
				}
			}
		};

		/*
		 * Sets OnClick listener for soundButton
		 */
		soundButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				if (soundPanel.getVisibility() == View.GONE) {
					soundPanel.setVisibility(View.VISIBLE);
					// Removing before posting leaves at most one pending fade, so repeated opens
					// restart the 5 second countdown.
					handler.removeCallbacks(r);
					handler.postDelayed(r, 5000);
				} else {
					// Closing by hand hides the panel at once, with no fade.
					soundPanel.clearAnimation();
					soundPanel.setVisibility(View.GONE);
				}
			}
		});

		volumeBar.setMax(100);

		volumeBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lifting the finger starts the 5 second countdown again. Pressing cancels any
				// running fade, keeps the panel visible and drops the pending fade, so the panel
				// stays while the user drags. Returning false lets the SeekBar still handle the
				// touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.postDelayed(r, 5000);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					soundPanel.clearAnimation();
					soundAnimator.cancel();
					soundPanel.setVisibility(View.VISIBLE);
					handler.removeCallbacks(r);
				}
				return false;
			}
		});

		// Saved volume on the same 0 to 100 scale as the bar's max.
		int vol = AppSettings.getVolume();

		volumeBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Saves only when the user lets go, not on every step. Setting the toggle fires
				// its listener, so dragging to 0 unchecks it, and the player is muted and the
				// sound-off icon shown.
				AppSettings.VolumeStore.saveVolume(context, progress);
				soundToggle.setChecked(progress != 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs on every change, including the setProgress call below, so the player's
				// volume follows the bar directly.
				mediaPlayer.setVolume(progress);
			}
		});

		volumeBar.setProgress(vol);

		soundToggle
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Unmuting restores the saved volume rather than reading the bar; the two
					// match once onStopTrackingTouch has saved the value.
					int volume = AppSettings.getVolume();
					mediaPlayer.setVolume(volume);
					soundToggle.setButtonDrawable(PlayerIcons.soundOnIcon);
					soundButton.setImageResource(PlayerIcons.soundOnIcon);
				} else {
					mediaPlayer.setVolume(0);
					soundButton.setImageResource(PlayerIcons.soundOffIcon);
					soundToggle.setButtonDrawable(PlayerIcons.soundOffIcon);
				}
			}
		});

		soundToggle.setButtonDrawable(PlayerIcons.soundOnIcon);

		int progressDrawableId = PlayerIcons.seekBarProgressDrawable;
		int thumbDrawableId = PlayerIcons.seekBarThumb;
		Resources res = getResources();

		// Both bars share the same progress and thumb drawable resources.
		progressBar.setProgressDrawable(res.getDrawable(progressDrawableId));
		volumeBar.setProgressDrawable(res.getDrawable(progressDrawableId));

		progressBar.setThumb(res.getDrawable(thumbDrawableId));
		volumeBar.setThumb(res.getDrawable(thumbDrawableId));
	}

	/**
	 * Only turns buttons off and never back on; setEnabled calls this afterwards, so what the
	 * player cannot do overrides setEnabled(true).
	 */
	private void disableUnavailable() {
		if (mediaPlayer == null) {
			return;
		}

		try {
			if (pauseButton != null && !mediaPlayer.canPause()) {
				pauseButton.setEnabled(false);
			}

			if (rewButton != null && !mediaPlayer.canSeekBackward()) {
				rewButton.setEnabled(false);
			}

			if (ffwdButton != null && !mediaPlayer.canSeekForward()) {
				ffwdButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
		}
	}

	/**
	 * Returns the position in ms, or 0 with no player or while dragging, so the user's thumb is
	 * not moved under the finger.
	 */
	private int updateProgress() {
		if (mediaPlayer == null || dragging) {
			return 0;
		}
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (progressBar != null) {
			if (duration > 0) {
				// Uses long math because 1000 * position overflows int past about 2147483 ms.
				// Example: position 30000 and duration 120000 give 250. With a duration of 0 or
				// less the bar is left unchanged.
				long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
			}
			final int percent = mediaPlayer.getBufferPercentage();
			// Turns 0 to 100 percent into the bar's 0 to 1000 scale.
			progressBar.setSecondaryProgress(percent * 10);
		}

		if (durationView != null) {
			durationView.setText(formatTime(duration));
		}
		if (positionView != null) {
			positionView.setText(formatTime(position));
		}
		return position;
	}
	// seeks the player and updates the time when the user
	// drags the seekbar
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// One hour keeps the controller from fading during the drag, and removing
			// SHOW_PROGRESS stops the refresh loop from fighting the thumb.
			show(3600000);

			dragging = true;
			handler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (mediaPlayer == null) {
				return;
			}

			// Skips changes made by setProgress in updateProgress, which would otherwise seek to
			// the position just read.
			if (!fromuser) {
				return;
			}

			// Inverse of updateProgress: progress 250 with duration 120000 seeks to 30000 ms. The
			// player seeks on every move, not only on release.
			long newposition = ((long) mediaPlayer.getDuration() * progress) / 1000L;
			mediaPlayer.seekTo((int) newposition);
			if (positionView != null) {
				positionView.setText(formatTime((int) newposition));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// dragging must be cleared first, or updateProgress would return early without
			// refreshing the labels.
			dragging = false;
			updateProgress();
			updatePausePlay();
			show(3000);

			// Restarts the once-a-second refresh loop that onStartTrackingTouch stopped.
			handler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	/**
	 * Toggles pause/resume
	 */
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doPauseResume();
			show(3000);
		}
	};

	/**
	 * Fires stopPlayback()
	 */
	private  OnClickListener stopListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			doStop();
			show(3000);
		}
	};

	// rewind button
	private OnClickListener mRewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}
			
			// How far to jump is left to the player; unlike the pause button, this does not extend
			// the controller's timeout.
			mediaPlayer.rewind();
		}
	};

	// fast-forward button
	private OnClickListener mFfwdListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}
			mediaPlayer.fastForward();
		}
	};

	/**
	 * Pauses or resumes playback
	 */
	private void doPauseResume() {
		if (mediaPlayer == null) {
			return;
		}

		// Flips the current state, then updates the icon to match.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		updatePausePlay();
	}

	private void doStop(){
		if (mediaPlayer == null)
			return;
		else
			mediaPlayer.stopPlayback();
	}

	/**
	 * sets next, previous button onClick listeners
	 */
	private void installPrevNextListeners() {
		// Each optional button is enabled only when it has a listener to call.
		if (optionalNextButton != null) {
			optionalNextButton.setOnClickListener(nextListener);
			optionalNextButton.setEnabled(nextListener != null);
		}

		if (optionalPrevButton != null) {
			optionalPrevButton.setOnClickListener(prevListener);
			optionalPrevButton.setEnabled(prevListener != null);
		}
	}

	protected View makeView() {
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the layout root's layout params, so setAnchorView
		// supplies its own when adding the view.
		rootView = inflate.inflate(R.layout.video_player_media_controller, null);

		initViews(rootView);

		return rootView;
	}

	/**
	 * Handler message codes: FADE_OUT hides the controller, SHOW_PROGRESS refreshes progress and
	 * reschedules itself.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	/**
	* Shows the controller and hides it after the timeout
	* @param timeout- Delay in milliseconds, 0 keeps it shown
	*/
	public void show(int timeout) {
		// The shown check keeps the view from being added twice to the anchor, since adding a view
		// that already has a parent throws.
		if (!shown && anchorView != null) {
			updateProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}
			disableUnavailable();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			anchorView.addView(this, layoutParams);
			shown = true;
		}
		updatePausePlay();
		updateLayout();
		// cause the progress bar to be updated
		handler.sendEmptyMessage(SHOW_PROGRESS);

		// A nonzero timeout replaces any queued fade, so the latest call wins: show(3000) at 0 ms
		// followed by show(3000) at 2000 ms hides at 5000 ms.
		Message msg = handler.obtainMessage(FADE_OUT);
		if (timeout != 0) {
			handler.removeMessages(FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	* Shows the controller for the default timeout
	*/
	public void showDefault() {
		show(3000); // show for 3000 milliseconds = 3 seconds
	}

	public boolean isShowing() {
		return shown;
	}

	/**
	 * Stops the refresh loop and clears shown, so the next show attaches the view again.
	 */
	public void hide() {
		if (anchorView == null) {
			return;
		}

		try {
			anchorView.removeView(this);
			handler.removeMessages(SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		shown = false;
	}

	// Handles keyboard events
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player, every key is consumed and nothing happens.
		if (mediaPlayer == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// True only for the first press, not for auto-repeat or key-up, so holding space toggles
		// once. The handled keys still consume their up events.
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				doPauseResume();
				show(3000);
				if (pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				updatePausePlay();
				show(3000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePausePlay();
				show(3000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Volume keys go to normal dispatch and do not reshow the controller.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key keeps the controller visible for 3 seconds and is then dispatched
		// normally.
		show(3000);
		return super.dispatchKeyEvent(event);
	}

	public void updatePausePlay() {
		if (rootView == null || pauseButton == null || mediaPlayer == null) {
			return;
		}

		// Shows the action the button will take: a pause icon while playing, a play icon
		// otherwise.
		if (mediaPlayer.isPlaying()) {
			pauseButton.setImageResource(PlayerIcons.pauseIcon);
		} else {
			pauseButton.setImageResource(PlayerIcons.playIcon);
		}
	}

	public void updateLayout() {
	}
	// opens brightness dialog, triggered by brightnessButton
	public void showBrightnessDialog()
	{
		// The cast below requires context to be an Activity. The SeekBar uses 0 to 255 to match
		// the system brightness setting.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		SeekBar seek = new SeekBar(context);
		seek.setMax(255);
		seek.setKeyProgressIncrement(1);
		alert.setTitle("Brightness");
		alert.setView(seek);
		resolver = context.getContentResolver();
		window = ((Activity)context).getWindow();
		// If writing is not allowed, this opens the system screen for granting it. The writes in
		// the try block then throw, which ends in the toast and no dialog.
		hasWriteSettingsPermission();
		try
		{
			// stops system from changing brightness automatically
			Settings.System.putInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			// Loads the current system brightness so the dialog opens at the screen's present
			// level.
			brightness = Settings.System.getInt(
					resolver, 
					Settings.System.SCREEN_BRIGHTNESS);

			seek.setProgress(brightness);
		}
		catch (Exception e)
		{
			Toast.makeText(context, "No Permission", Toast.LENGTH_SHORT).show();

			Log.e("Error", "Cannot access system brightness\n" + e.toString());
			e.printStackTrace();

			return;
		}

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.i("VideoControllerView","Value of : "  + progress);

				// Keeps brightness at least 20 so the screen is never fully dark: progress 10 sets
				// 20, which logs as 7 percent (20 / 255 * 100 = 7.8, truncated).
				if(progress<= 20)
				{
					brightness = 20;
				}
				else {

					brightness = progress;
				}

				float perc = (brightness/(float)255)*100;
				Log.i("--------",(int)perc+" %");

				// Writes the system setting and also this window's override. The window value is a
				// fraction from 0 to 1, so 128 becomes about 0.502.
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);

				WindowManager.LayoutParams layoutpars = window.getAttributes();
				layoutpars.screenBrightness =  brightness / (float)255;
				window.setAttributes(layoutpars);
			}
		});

		alert.create();
		alert.show();
	}

	public boolean hasWriteSettingsPermission()
	{
		// On API 23 and up this reports canWrite and otherwise launches the system grant screen
		// for this package, returning false; below 23 it always returns false. NEW_TASK lets
		// startActivity run from a context that is not an Activity.
		if(Build.VERSION.SDK_INT >=23)
		{

			if (Settings.System.canWrite(context) )
			{
				return true;
			}
			else
			{
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + context.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return false;
			}
		}

		return false;
	}

	// OnClick Handler
	@Override
	public void onClick(View view) {
		// Any click keeps the controller visible for another 3 seconds. The ImageView casts hold
		// because ImageButton extends ImageView.
		showDefault(); // show for 3 seconds after any click
		switch(view.getId()){
		case R.id.playlist:
			if (mediaPlayer != null) mediaPlayer.showPlaylist();
			break;
		case R.id.menu:
			if (mediaPlayer != null) mediaPlayer.showMenu(item);
			break;
		case R.id.rotateScreen:
			if (mediaPlayer != null) mediaPlayer.toggleRotation((ImageView) view);
			break;
		case R.id.toggleScreeen:
			if (mediaPlayer != null) mediaPlayer.toggleScreenMode((ImageView) view);
			break;
		case R.id.zoom:
			if (mediaPlayer != null) mediaPlayer.zoom();
			break;
		case R.id.unzoom:
			if (mediaPlayer != null) mediaPlayer.unzoom();
			break;
		case R.id.repeat:
			if (mediaPlayer != null) mediaPlayer.toggleRepeat((ImageView) view);
			break;
		case R.id.nextButton:
			if (mediaPlayer != null) mediaPlayer.next();
			break;
		case R.id.prevButton:
			if (mediaPlayer != null) mediaPlayer.previous();
			break;
		}
	}

	@Override
	public void onFinishInflate() {
		// Only re-runs initViews when makeView has already built rootView.
		if (rootView != null) {
			initViews(rootView);
		}
		super.onFinishInflate();
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports this class name to accessibility services instead of FrameLayout's.
		event.setClassName(VideoController.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(VideoController.class.getName());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch on the controller and restarts the 3 second timeout.
		show(3000);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(3000);
		// Restarts the timeout but returns false, so the trackball event is not marked handled.
		return false;
	}

	public void setAnchorView(ViewGroup view) {
		anchorView = view;

		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);

		// Clearing the children first means calling this again replaces the controls instead of
		// stacking a second copy.
		removeAllViews();
		View v = makeView();
		addView(v, frameParams);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (ffwdButton != null) {
			ffwdButton.setEnabled(enabled);
		}
		if (rewButton != null) {
			rewButton.setEnabled(enabled);
		}
		if (optionalNextButton != null) {
			// Next and previous stay disabled without a listener, even when enabled is true.
			optionalNextButton.setEnabled(enabled && nextListener != null);
		}
		if (optionalPrevButton != null) {
			optionalPrevButton.setEnabled(enabled && prevListener != null);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		// Runs after the loop so buttons the player cannot support stay disabled.
		disableUnavailable();
		super.setEnabled(enabled);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mediaPlayer = player;
		// Brings the pause icon in line with the new player's state right away.
		updatePausePlay();
		updateLayout();
	}
}
