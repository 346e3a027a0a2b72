package com.sylera.music.view.animation;

import android.view.animation.AnimationSet;

/**
 * An animation that moves a menu view in (shown) or out (hidden). The views look at the direction
 * when the animation starts and ends to set their visibility.
 */
public abstract class AbstractInOutAnimationSet extends AnimationSet {
	public enum Direction {
		IN, OUT
	}

	public final Direction direction;

	public AbstractInOutAnimationSet(Direction direction) {
		super(true);
		this.direction = direction;
	}

}
