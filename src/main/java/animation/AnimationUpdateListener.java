/*
 * Callback that receives the Animator2 whenever it reports an update.
 */
package animation;

public interface AnimationUpdateListener {
    void onAnimationUpdate(Animator2 animator);
}
