package com.sylera.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.sylera.music.view.animation.AbstractInOutAnimationSet;

/**
 * A path menu button. It is hidden while the menu is closed; AnimationControlUtils shows it as its
 * in animation starts, and it hides itself when any other animation (out, click, not click) is
 * over.
 */
public class InOutImageButton extends ImageButton {
	private Runnable mHide = new Runnable() {
		@Override
		public void run() {
			// Those animations fill after, so their last frame holds until the button is hidden
			clearAnimation();
			setVisibility(View.INVISIBLE);
		}
	};

	public InOutImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void startAnimation(Animation animation) {
		removeCallbacks(mHide);
		super.startAnimation(animation);
		if (!(animation instanceof AbstractInOutAnimationSet)
				|| ((AbstractInOutAnimationSet) animation).direction == AbstractInOutAnimationSet.Direction.OUT) {
			postDelayed(mHide, animation.computeDurationHint());
		}
	}

}
