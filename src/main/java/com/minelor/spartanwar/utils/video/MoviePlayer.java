/*
 * Plays a video full screen over the game layout, hiding the GL view while it runs and showing it
 * again when playback completes or is stopped. playMovie replaces any current VideoView with a new
 * one centred in the layout and, when skipping is allowed, adds a skip button that starts at zero
 * size. Touching the video reveals the button and runs a fade-out animation whose end collapses it
 * again, and clicking the button stops the movie. A null video view field is what marks that no
 * movie is playing.
 */
package com.minelor.spartanwar.utils.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

public class MoviePlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		View.OnClickListener, Animation.AnimationListener, View.OnTouchListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "MoviePlayer";
	/**
	 * Non-null only while a movie's view is in the layout; removeVideoView sets it back to null.
	 */
	private VideoView mVideoView = null;
	private ImageButton mSkipBtn = null;
	private Context mContext = null;
	private boolean mHasSkip = false;
	private Animation skipFadeoutAnim = null;
	private RelativeLayout.LayoutParams videoViewLp = null;
	private RelativeLayout.LayoutParams skipBtnLp = null;
	/**
	 * True between the fade animation's start and end callbacks, so onTouch can tell a second tap
	 * during the fade from a first tap.
	 */
	private boolean isAnimating = false;

	public MoviePlayer(Context context) {
		mContext = context;

		videoViewLp = new RelativeLayout.LayoutParams(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());
		videoViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Zero size keeps the button in the layout but unseen and untappable until
		// showSkipBtn(true) widens it to wrap content.
		skipBtnLp = new RelativeLayout.LayoutParams(0, 0);
		skipBtnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		skipBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// On a 1400-pixel-wide screen this gives a right margin of 1400 / 14 = 100 pixels; the
		// bottom margin is a fixed 15 pixels.
		skipBtnLp.rightMargin = DeviceInfo.getScreenWidth() / 14;
		skipBtnLp.bottomMargin = 15;

		skipFadeoutAnim = AnimationUtils.loadAnimation(mContext, R.anim.skip_fadeout_anim);
		// Fill-after holds the faded end state, and onAnimationEnd then collapses the button.
		skipFadeoutAnim.setFillAfter(true);
		skipFadeoutAnim.setAnimationListener(this);

		mSkipBtn = new ImageButton(mContext);
		mSkipBtn.setImageResource(R.drawable.skip);
		mSkipBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mSkipBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.movie_skip_btn_shape));
		mSkipBtn.setOnClickListener(this);
	}

	// used for skip btn
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false when skipping is off or the event is not a press, so those events are not
		// consumed.
		boolean retval = true;
		int action = event.getAction();
		int actionMasked = event.getActionMasked();
		if (!mHasSkip) {
			retval = false;
		} else {
			// ACTION_POINTER_DOWN also counts a second finger landing as a tap.
			if (action == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_DOWN
					|| actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
				// A tap during the fade cancels it and hides the button at once; otherwise the
				// button is shown and the fade restarts.
				if (isAnimating) {
					mSkipBtn.clearAnimation();
					showSkipBtn(false);
				} else {
					showSkipBtn(true);
					mSkipBtn.startAnimation(skipFadeoutAnim);
				}
			} else {
				retval = false;
			}
		}
		return retval;
	}

	@Override
	public void onClick(View v) {
		// Collapses and disables the button before stop removes both views from the layout.
		mSkipBtn.clearAnimation();
		showSkipBtn(false);
		stop();
	}

	@Override
	public void onAnimationStart(Animation animation) {
		isAnimating = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		isAnimating = false;
		// Collapsing also disables the button, so the faded-out button cannot be clicked.
		showSkipBtn(false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	public void playMovie(String path, boolean hasSkip) {
		// Must run before mHasSkip is overwritten, because removeVideoView reads it to decide
		// whether a skip button was added and needs removing.
		removeVideoView();
		mHasSkip = hasSkip;
		addVideoView();
		mVideoView.setVideoPath(path);
		mVideoView.requestFocus();
		mVideoView.start();
		if (GameActivity.gameActivity != null) {
			// Hidden so the video is visible; onCompletion and stop make it visible again.
			GameActivity.gameActivity.mGLView.setVisibility(View.INVISIBLE);
		}
	}

	private void removeVideoView() {
		if (mVideoView != null) {
			if (mHasSkip) {
				if (GameActivity.gameActivity != null) {
					GameActivity.gameActivity.getGameLayout().removeView(mSkipBtn);
				}
			}
			mVideoView.stopPlayback();
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.getGameLayout().removeView(mVideoView);
			}
			mVideoView = null;
			System.gc();
		}
	}

	private void addVideoView() {
		mVideoView = new VideoView(mContext);
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.getGameLayout().addView(mVideoView, videoViewLp);
		}

		mVideoView.setOnTouchListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		if (mHasSkip) {
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.getGameLayout().addView(mSkipBtn, skipBtnLp);
			}
		}
	}

	private void showSkipBtn(boolean isShow) {
		// Assumes the button already has RelativeLayout params, which addVideoView gives it when
		// adding it with skipBtnLp.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSkipBtn.getLayoutParams();
		if (isShow) {
			lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		} else {
			lp.width = 0;
			lp.height = 0;
		}
		mSkipBtn.setLayoutParams(lp);
		mSkipBtn.setEnabled(isShow);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.mGLView.setVisibility(View.VISIBLE);
		}
		removeVideoView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Each error code is only logged; returning false leaves the error unhandled for the
		// player.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			DebugUtil.LogErr(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			DebugUtil.LogErr(TAG, "MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			DebugUtil.LogErr(TAG, "MEDIA_ERROR_UNKNOWN");
			break;
		}
		return false;
	}

	public boolean isMovieFinished() {
		// Also true before the first playMovie and after purge.
		return (mVideoView == null);
	}

	public void pause() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	public void resume() {
		if (mVideoView != null) {
			mVideoView.start();
		}
	}

	public void stop() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.mGLView.setVisibility(View.VISIBLE);
			}
			removeVideoView();
		}
	}

	public void purge() {
		removeVideoView();
		mContext = null;
	}
}
