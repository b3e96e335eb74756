/*
 * Draws an overlay: a translucent FrameLayout holding one centred LinearLayout into which
 * setContent places a single view. The mode decides both the content size and how show and hide
 * animate. Small mode, or multi mode on a tablet, fades the whole view and closes on a tap outside
 * the content; every other case slides and fades. onMeasure records the measured size and
 * recomputes the content size each pass, so setMode, setContentSize and setContent take effect
 * against the current mode. The listener is told of a visibility change when show or hide is
 * called, not when the animation ends.
 */
package jp.ne.melriro.messenger.presentation.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;

/**
 * Popup overlay built on FrameLayout.
 * Supports full-screen, small-screen and multi-screen display modes.
 */

public class PopupView extends FrameLayout {
	private static final String TAG =PopupView.class.getSimpleName();

	private final String DEFAULT_COLOR_BACK		= "#70202020";
	private final String DEFAULT_COLOR_CONTENT	= "#F5F5F5";
	/**
	 * In milliseconds, shared by all three animations.
	 */
	private final int DEFAULT_DURATION			= 300;

	public final static int MODE_FULL_SCREEN	= 200;
	public final static int MODE_SMALL_SCREEN	= 201;
	public final static int MODE_MULTI_SCREEN	= 202;

	public final static int ID_BACKGROUND		= 100;
	public final static int ID_CONTENT			= 101;

	public interface PopupWindowListener {
		public void onChangeWindowVisible(boolean visible);
	}

	/**
	 * Starts as full screen; only setMode changes it.
	 */
	private int mode					= MODE_FULL_SCREEN;
	private boolean tapToClose			= true;
	private boolean isTablet			= false;
	/**
	 * Set while moveWithAnimation or popupContentAnimation runs and cleared in their end
	 * callbacks; popupWithAnimation leaves it untouched.
	 */
	private boolean inAnimation			= false;

	private LinearLayout content;
	private PopupWindowListener listener;

	/**
	 * Both stay 0 until the first onMeasure, so default sizes computed earlier are 0x0 and are
	 * replaced on the next measure.
	 */
	private int width	= 0;
	private int height	= 0;
	/**
	 * MATCH_PARENT is negative, so the positive-size checks in setContentSize treat it as unset
	 * and use the defaults.
	 */
	private int content_width	= LayoutParams.MATCH_PARENT;//DEFAULT value is for fullpage mode
	private int content_height	= LayoutParams.MATCH_PARENT;//DEFAULT value is for fullpage mode


	public PopupView(Context context) {
		super(context);
		init(context, null);
	}

	public PopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * true gives VISIBLE and false gives GONE, whereas hide(false) uses INVISIBLE.
	 */
	public void setVisibility(boolean mode) {
		if (mode) {
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}

	//just like showDialog in fragment
	public void show(boolean animation) {
		Logger.d(TAG, "popupwindow show");
		if (animation) {
			// Fades the whole view for small mode or tablet multi mode; otherwise it slides in.
			if (mode == MODE_SMALL_SCREEN || (mode == MODE_MULTI_SCREEN && isTablet)) {
				popupWithAnimation(true);
			} else {
				moveWithAnimation(true);
			}

		} else {
			this.setVisibility(VISIBLE);
		}
		// Called right away, before any animation has finished.
		if (listener != null) {
			listener.onChangeWindowVisible(true);
		}

	}

	//just like dismissDialog in Fragment
	public void hide(boolean animation) {
		if (animation) {
			if (mode == MODE_SMALL_SCREEN || (mode == MODE_MULTI_SCREEN && isTablet)) {
				popupWithAnimation(false);
			}else{
				moveWithAnimation(false);

			}
		} else {
			// INVISIBLE keeps the view's layout space; the background touch listener then returns
			// false and lets touches through.
			this.setVisibility(INVISIBLE);
		}

		if (listener != null) {
			listener.onChangeWindowVisible(false);
		}
	}

	public void setContent(View content) {
		// Only one content view is kept; any earlier one is removed first.
		if (this.content.getChildCount() > 0) {
			this.content.removeAllViews();
		}
		this.content.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentSize();
	}

	/**
	 * Explicit sizes apply only in small mode and in two-pane multi mode, and only when both are
	 * positive.
	 */
	public void setContentSize(int content_width, int content_height){
		this.content_width = content_width;
		this.content_height = content_height;
		setContentSize();
	}
	public void setMode(int mode){
		// A mode change resets the sizes to MATCH_PARENT so the defaults apply. Setting the same
		// mode keeps them, and an unknown value still resets them but leaves the mode unchanged.
		if(mode != this.mode){
			//when re-displaying popup, must reset content size.
			content_width	= ViewGroup.LayoutParams.MATCH_PARENT;
			content_height	= ViewGroup.LayoutParams.MATCH_PARENT;
		}
		switch (mode) {
			case MODE_SMALL_SCREEN:
			case MODE_MULTI_SCREEN:
			case MODE_FULL_SCREEN:
				this.mode = mode;
				break;
		}
	}
	public int getMode(){return mode;}

	private void init(Context context, AttributeSet attrs) {
		// Read once at construction, so the tablet test is fixed for this view's lifetime.
		if(AppModule.isTablet()){
			isTablet = true;
		}
		// When inflated from XML, the layout params come from the attributes instead.
		if (attrs == null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.setLayoutParams(params);
		}
		this.setBackgroundColor(Color.parseColor(DEFAULT_COLOR_BACK));
		// While visible, every touch is consumed so the views below get none. A finger-up on the
		// background closes the popup only in small or tablet multi mode.
		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (getVisibility() == VISIBLE) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mode == MODE_SMALL_SCREEN || (mode == MODE_MULTI_SCREEN && isTablet)) {
							hide(true);
						}
					}

					return true;
				}
				return false;
			}
		});

		content = new LinearLayout(context);
		content.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		content.setBackgroundColor(Color.parseColor(DEFAULT_COLOR_CONTENT));
		// Consuming touches here keeps taps on the content from reaching the background listener
		// and closing the popup.
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		this.addView(content);
	}

	private void setContentSize() {
		switch (mode) {
			case MODE_FULL_SCREEN:
				content.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
				break;
			case MODE_SMALL_SCREEN:
				if (content_width > 0 && content_height > 0) {
					content.setLayoutParams(new FrameLayout.LayoutParams(content_width, content_height, Gravity.CENTER));
				} else {
					setDefaultContentSize();
				}
				break;
			case MODE_MULTI_SCREEN:
				// With two panes, multi mode is sized like small mode; otherwise it fills the
				// parent.
				if(AppModule.hasTwoPanes()) {
					if (content_width > 0 && content_height > 0) {
						content.setLayoutParams(new FrameLayout.LayoutParams(content_width, content_height, Gravity.CENTER));
					} else {
						setDefaultContentSize();
					}
				}else {
					content.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
				}
				break;
		}
	}
	/**
	 * Integer division runs before multiplying. In multi mode at 1600x1000, the size is
	 * (1600/4)*3=1200 by (1000/8)*7=875. A landscape tablet in small mode derives both sides from
	 * width: 1600 gives 533 by 600. A portrait phone at 1080x1920 gets 648 by 960.
	 */
	private void setDefaultContentSize() {
		FrameLayout.LayoutParams params = null;
		if(mode == MODE_MULTI_SCREEN) {
			if (width > height) {
				params = new FrameLayout.LayoutParams((width / 4) * 3, (height / 8) * 7, Gravity.CENTER);
			} else {
				params = new FrameLayout.LayoutParams((width / 5) * 2, (height / 4) * 3, Gravity.CENTER);
			}
		}else{
			if (width > height) {//landscape
				if (isTablet) {
					params = new FrameLayout.LayoutParams(width / 3, (width / 8) * 3, Gravity.CENTER);
				} else {
					params = new FrameLayout.LayoutParams((width / 5) * 2, (height / 5) * 4, Gravity.CENTER);
				}
			} else {
				if (isTablet) {
					params = new FrameLayout.LayoutParams((width / 5) * 2, (height / 8) * 3, Gravity.CENTER);
				} else {
					params = new FrameLayout.LayoutParams((width / 5) * 3, (height / 2), Gravity.CENTER);
				}
			}
		}
		content.setLayoutParams(params);
	}

	private void popupWithAnimation(final boolean isVisible) {
		AlphaAnimation anime = null;

		// For a show, the view becomes visible when the fade starts; for a hide, it becomes GONE
		// only at the end, so it stays visible during the fade.
		if (isVisible) {
			anime = new AlphaAnimation(0, 1);
			anime.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					PopupView.this.setVisibility(VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

		} else {
			anime = new AlphaAnimation(1.1f, 0);
			anime.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					PopupView.this.setVisibility(GONE);
				}
			});
		}
		anime.setDuration(DEFAULT_DURATION);
		anime.setInterpolator(new DecelerateInterpolator());

		PopupView.this.startAnimation(anime);
	}

	//fade animation applied to the content only
	private void popupContentAnimation(final boolean isVisible) {
		// Fades only the content holder; the translucent background is not animated.
		inAnimation = true;
		AlphaAnimation anime;
		if (isVisible) {
			anime = new AlphaAnimation(0, 1);
		} else {
			anime = new AlphaAnimation(1.1f, 0);
		}
		anime.setDuration(DEFAULT_DURATION);
		anime.setInterpolator(new DecelerateInterpolator());
		anime.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				inAnimation = false;
			}
		});

		content.startAnimation(anime);
	}

	private void moveWithAnimation(final boolean isVisible) {
		inAnimation = true;
		// The shared interpolator and the set's duration apply to both the fade and the slide.
		AnimationSet as = new AnimationSet(true);
		as.setDuration(DEFAULT_DURATION);
		as.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation anime;
		if(isVisible){
			anime = new AlphaAnimation(0,1);
			// getDimension returns pixels, so the content starts one action-bar height lower and
			// slides up to its final place.
			TranslateAnimation tranAnime = new TranslateAnimation(0, 0, getResources().getDimension(R.dimen.action_bar_size), 0);
			as.addAnimation(tranAnime);
		}else{
			anime = new AlphaAnimation(1,0);

		}
		as.addAnimation(anime);
		as.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(isVisible) {
					PopupView.this.setVisibility(VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(!isVisible){
					// Hiding sets GONE only at the end, so the fade stays visible; inAnimation is
					// then cleared.
					PopupView.this.setVisibility(GONE);
				}
				inAnimation = false;
			}
		});
		this.startAnimation(as);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Gets the MeasureSpecs (size & mode) specified on the parameters
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		// Recomputes the content size on every measure pass using the newly read width and height,
		// so rotation and resizing refresh the default sizes.
		setContentSize();
		this.setMeasuredDimension(width, height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setPopupWindowListener(PopupWindowListener listener) {
		this.listener = listener;
	}
}
