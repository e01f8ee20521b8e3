/*
 * Mask layer that reapplies its stored radius on every draw, so a change to the public radius
 * field takes effect on the next draw.
 */
package app.ripple;

import android.graphics.Canvas;

import app.drawable.BaseRippleDrawable;

public class RippleMaskDrawable extends BaseRippleDrawable {

    public int radius;

    public RippleMaskDrawable(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        setRadius(this.radius);
        super.draw(canvas);
    }
}
