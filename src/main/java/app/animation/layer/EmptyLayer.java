/*
 * Layer that never paints and reports an empty rectangle: its a override lets the superclass run,
 * then zeroes outBounds, and its u override is empty.
 */
package app.animation.layer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.oplus.anim.EffectiveAnimationDrawable;
import com.oplus.anim.model.layer.Layer;
import com.oplus.anim.model.layer.a_2;

public class EmptyLayer extends a_2 {

    public EmptyLayer(EffectiveAnimationDrawable engineEffectAnimationDrawable, Layer layer) {
        super(engineEffectAnimationDrawable, layer);
    }

    @Override
    public void a(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        super.a(outBounds, parentMatrix, applyParents);
        // Runs after the super call, so whatever the superclass wrote into outBounds is discarded.
        outBounds.set(0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public void u(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
    }
}
