/*
 * Size is a mutable width and height pair that defaults to 1x1. It is updated in place through
 * set, and matches compares it by exact float equality.
 */
package animation2;

/**
 * A simple class holding float width and height values.
 */
public class Size {
  public float width;
  public float height;

  public Size() {
    this(1f, 1f);
  }

  public Size(float width, float height) {
    this.width = width;
    this.height = height;
  }

  /**
   * The exact == comparison means NaN never matches, and values that differ only by rounding also
   * don't match.
   */
  public boolean matches(float width, float height) {
    return this.width == width && this.height == height;
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }

  public void set(float width, float height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return getWidth() + "x" + getHeight();
  }
}
