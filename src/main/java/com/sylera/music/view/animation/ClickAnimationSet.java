package com.sylera.music.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * The chosen menu button grows and fades away. The listener set in animationListener just before
 * the set is created is told when it ends.
 */
public class ClickAnimationSet extends AnimationSet {
	public static Animation.AnimationListener animationListener;

	public ClickAnimationSet(long duration) {
		super(true);
		addAnimation(new ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1.0f, 0.0f));
		setDuration(duration);
		setFillAfter(true);
		setAnimationListener(animationListener);
	}

}
