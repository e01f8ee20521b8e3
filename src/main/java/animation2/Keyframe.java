/*
 * Keyframe holds one segment of an animated property: a start and end value, the frame span they
 * cover and either one interpolator or a pair of per-axis interpolators. getStartProgress and
 * getEndProgress turn that frame span into fractions of the composition's duration, and cache the
 * results in startProgress and endProgress. containsFrame tests its argument against those
 * fractions. The float and int getters unbox the start and end values once and cache them, using
 * fixed numbers to mean "not yet converted". A keyframe built without a composition always reports
 * the full 0 to 1 range.
 */
package animation2;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;

/**
 * Data class to hold each key frame.
 */
public class Keyframe<T> {

  public final LottieComposition composition;

  @Nullable
  public final T startValue;
  @Nullable
  public T endValue;
  public final Interpolator interpolator;
  @Nullable
  public final Interpolator interpolatorX;
  @Nullable
  public final Interpolator interpolatorY;

  public final float startFrame;
  /**
   * A null endFrame means the segment runs to the end of the composition, so getEndProgress gives
   * 1.
   */
  public Float endFrame;

  /**
   * Float.MIN_VALUE means the progress has not been computed yet. A progress that really equals it
   * is recomputed on each call, with the same result.
   */
  public float startProgress = Float.MIN_VALUE;
  public float endProgress = Float.MIN_VALUE;

  /**
   * This number means the value has not been converted yet. The same applies to the int fields
   * below.
   */
  public float startValueFloat = -3.9876458E06f;
  public float endValueFloat = -3.9876458E06f;

  public int startValueInt = 784923401;
  public int endValueInt = 784923401;

  public PointF startValuePoint = null;
  public PointF endValuePoint = null;

  /**
   * Only the single interpolator is set here; the per-axis interpolators stay null.
   */
  public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                  @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
    this.composition = composition;
    this.startValue = startValue;
    this.endValue = endValue;
    this.interpolator = interpolator;
    this.interpolatorX = null;
    this.interpolatorY = null;
    this.startFrame = startFrame;
    this.endFrame = endFrame;
  }

  /**
   * Only the per-axis interpolators are set here; interpolator stays null.
   */
  public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                  @Nullable Interpolator interpolatorX,
                  @Nullable Interpolator interpolatorY,
                  float startFrame, @Nullable Float endFrame) {
    this.composition = composition;
    this.startValue = startValue;
    this.endValue = endValue;
    this.interpolator = null;
    this.interpolatorX = interpolatorX;
    this.interpolatorY = interpolatorY;
    this.startFrame = startFrame;
    this.endFrame = endFrame;
  }

  public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                  @Nullable Interpolator interpolator,
                  @Nullable Interpolator interpolatorX,@Nullable Interpolator interpolatorY,
                  float startFrame, @Nullable Float endFrame) {
    this.composition = composition;
    this.startValue = startValue;
    this.endValue = endValue;
    this.interpolator = interpolator;
    this.interpolatorX = interpolatorX;
    this.interpolatorY = interpolatorY;
    this.startFrame = startFrame;
    this.endFrame = endFrame;
  }

  // Keyframe without a composition that holds a single value.
  public Keyframe(@Nullable T value) {
    this.composition = null;
    this.startValue = value;
    this.endValue = value;
    this.interpolator = null;
    this.interpolatorX = null;
    this.interpolatorY = null;
    // These frame bounds are never read for progress here, because a null composition makes the
    // progress getters return 0 and 1.
    this.startFrame = Float.MIN_VALUE;
    this.endFrame = Float.MAX_VALUE;
  }

  public Keyframe(@Nullable T startValue, @Nullable T endValue) {
    composition = null;
    this.startValue = startValue;
    this.endValue = endValue;
    interpolator = null;
    interpolatorX = null;
    interpolatorY = null;
    startFrame = Float.MIN_VALUE;
    endFrame = Float.MAX_VALUE;
  }

  /**
   * The copy keeps no composition, interpolators or frames, so it is static and spans progress 0
   * to 1.
   */
  public Keyframe<T> withValues(T startValue, T endValue) {
    return new Keyframe<>(startValue, endValue);
  }

  /**
   * This is true only for keyframes built by the constructors that take no interpolator, or where
   * every interpolator passed was null.
   */
  public boolean isStatic() {
    return interpolator == null && interpolatorX == null && interpolatorY == null;
  }

  public boolean containsFrame(float frame) {
    // The range is half-open, so a value equal to the end progress belongs to the next keyframe.
    return frame >= getStartProgress() && frame < getEndProgress();
  }

  public float getStartProgress() {
    if (composition == null) {
      return 0f;
    }
    if (startProgress == Float.MIN_VALUE) {
      // For example, a composition starting at frame 0 with 60 frames and a startFrame of 30 gives
      // 0.5.
      startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
    }
    return startProgress;
  }

  public float getEndProgress() {
    if (composition == null) {
      return 1f;
    }
    if (endProgress == Float.MIN_VALUE) {
      if (endFrame == null) {
        endProgress = 1f;
      } else {
        // Continuing that example, an endFrame of 45 spans 15 frames, which is 0.25 of the
        // duration, so endProgress is 0.75. getStartProgress may compute and cache startProgress
        // as a side effect.
        float durationFrames = endFrame - startFrame;
        float durationProgress = durationFrames / composition.getDurationFrames();
        endProgress = getStartProgress() + durationProgress;
      }
    }
    return endProgress;
  }

  public float getStartValueFloat() {
    if (startValueFloat == -3.9876458E06f) {
      // Unboxing requires startValue to be a Float. A null value throws NullPointerException.
      startValueFloat = (float) startValue;
    }
    return startValueFloat;
  }

  public float getEndValueFloat() {
    if (endValueFloat == -3.9876458E06f) {
      endValueFloat = (float) endValue;
    }
    return endValueFloat;
  }

  public int getStartValueInt() {
    if (startValueInt == 784923401) {
      // startValue must be an Integer; a null value throws NullPointerException when unboxed.
      startValueInt = (int) startValue;
    }
    return startValueInt;
  }

  public int getEndValueInt() {
    if (endValueInt == 784923401) {
      endValueInt = (int) endValue;
    }
    return endValueInt;
  }

  @Override
  public String toString() {
    return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue + ", startFrame=" + startFrame + ", endFrame=" + endFrame + ", interpolator=" + interpolator + '}';
  }
}
