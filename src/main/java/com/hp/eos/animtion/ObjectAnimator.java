package com.hp.eos.animtion;

/**
 * Animates a named property of a target object, such as "x", "alpha" or "rotation" of a View.
 */
public class ObjectAnimator extends ValueAnimator {

	ObjectAnimator(android.animation.ObjectAnimator target) {
		super(target);
	}

	/**
	 * With one value the property animates from its current value to that one.
	 */
	public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
		return new ObjectAnimator(android.animation.ObjectAnimator.ofFloat(target, propertyName, values));
	}

	@Override
	public ObjectAnimator setDuration(long duration) {
		target.setDuration(duration);
		return this;
	}
}
