/*
 * Callback pair notified when an Animator2 starts and ends.
 */
package animation;

public interface AnimationListener {
    void onAnimationStart(Animator2 animator);

    void onAnimationEnd(Animator2 animator);
}
