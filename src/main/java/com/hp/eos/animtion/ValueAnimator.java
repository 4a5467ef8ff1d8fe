package com.hp.eos.animtion;

/**
 * Animates a value between the given ones; update listeners read it with getAnimatedValue().
 */
public class ValueAnimator extends Animator {

	/**
	 * Called on every animation frame.
	 */
	public interface AnimatorUpdateListener {
		void onAnimationUpdate(ValueAnimator animation);
	}

	final android.animation.ValueAnimator target;

	ValueAnimator(android.animation.ValueAnimator target) {
		this.target = target;
		bindListeners();
	}

	public static ValueAnimator ofInt(int... values) {
		return new ValueAnimator(android.animation.ValueAnimator.ofInt(values));
	}

	@Override
	android.animation.Animator getTarget() {
		return target;
	}

	@Override
	public ValueAnimator setDuration(long duration) {
		target.setDuration(duration);
		return this;
	}

	public void addUpdateListener(final AnimatorUpdateListener listener) {
		target.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(android.animation.ValueAnimator animation) {
				listener.onAnimationUpdate(ValueAnimator.this);
			}
		});
	}

	public Object getAnimatedValue() {
		return target.getAnimatedValue();
	}
}
