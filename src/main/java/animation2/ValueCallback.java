package animation2;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.value.LottieFrameInfo;

/**
 * Allow users to override property values at {@link Keyframe} resolution.
 */
public class ValueCallback<T> {
  /**
   * Animation this callback is attached to.
   */
  public BaseKeyframeAnimation<?, T> callback;
  // Reusable frame info instance to avoid allocations.
  public final LottieFrameInfo<T> helper = new LottieFrameInfo<>();
  @Nullable public T value = null;

  public ValueCallback() { }

  /**
   * Create a ValueCallback with a static value. This will cause getValue to
   * always return the passed value regardless of the Keyframe being painted.
   */
  public ValueCallback(@Nullable T value) {
    this.value = value;
  }

  /**
   * Override this to dynamically change the value being set.
   */
  @Nullable
  public T getValue(LottieFrameInfo<T> frameInfo) {
    // Default returns the fixed value, which stays null for the no-argument constructor.
    return value;
  }

  /**
   * Fills the reusable frame info and returns the value for it.
   */
  @Nullable
  public final T getValueInternal(
      float startFrame, float endFrame, T startValue, T endValue, float linearKeyframeProgress,
      float interpolatedKeyframeProgress, float overallProgress) {
    // helper is shared across calls, so the LottieFrameInfo handed to getValue is overwritten on the
    // next call and must not be kept.
    return getValue(
        helper.set(startFrame, endFrame, startValue, endValue, linearKeyframeProgress,
            interpolatedKeyframeProgress, overallProgress));
  }

  /**
   * Attaches the animation this callback belongs to.
   */
  public final void setCallback(BaseKeyframeAnimation<?, T> animation) {
    this.callback = animation;
  }
}
