package com.sylera.music.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * Brings a view back from nothing to its full size. The caller may set a shared interpolator.
 */
public class ResetAnimationSet extends AnimationSet {

	public ResetAnimationSet(long duration) {
		super(true);
		addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(0.0f, 1.0f));
		setDuration(duration);
	}

}
