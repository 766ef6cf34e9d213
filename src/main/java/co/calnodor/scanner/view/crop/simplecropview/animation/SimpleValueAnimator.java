/*
 * Interface for an animation that can be started for a given duration, cancelled, observed by
 * listeners, and checked for whether it has started.
 */
package co.calnodor.scanner.view.crop.simplecropview.animation;

public interface SimpleValueAnimator {
	public void startAnimation(long duration);
	public void cancelAnimation();
	public void addAnimatorListener(SimpleValueAnimatorListener listener);
	public boolean isAnimationStarted();
}
