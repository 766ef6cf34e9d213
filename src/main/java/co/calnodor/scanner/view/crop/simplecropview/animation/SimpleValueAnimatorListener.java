/*
 * Callbacks for an animation's start, each update with a scale value, and its finish.
 */
package co.calnodor.scanner.view.crop.simplecropview.animation;

public interface SimpleValueAnimatorListener {
	public void onAnimationStarted();
	public void onAnimationUpdated(float scale);
	public void onAnimationFinished();
}
