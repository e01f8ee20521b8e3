/*
 * Fills a rectangle of layer.q() by layer.p() with the color layer.o(). a maps that rectangle
 * through o for bounds, while u maps its four corners through parentMatrix and fills the resulting
 * quadrilateral. The fill's alpha combines parent alpha, the color's own alpha and the layer
 * opacity. A color filter callback is installed through c for property K.
 */
package app.animation.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.oplus.anim.EffectiveAnimationDrawable;
import com.oplus.anim.model.layer.Layer;
import com.oplus.anim.model.layer.a_2;
import com.oplus.anim.p_2;

import animation2.ValueCallback;

import keyframe.KeyframeAnimation;
import keyframe.ValueCallbackAdapter;

import text.paint.XfermodePaint;

public class SolidLayer extends a_2 {

    public final RectF rect = new RectF();
    public final Paint paint = new XfermodePaint();
    /**
     * Four corners as x,y pairs, running from the origin around to (0, p()), rewritten and mapped
     * on each draw.
     */
    public final float[] points = new float[8];
    public final Path path = new Path();
    public final Layer layer;

    @Nullable
    public KeyframeAnimation colorFilterCallback;

    public SolidLayer(EffectiveAnimationDrawable engineEffectAnimationDrawable, Layer layer) {
        super(engineEffectAnimationDrawable, layer);
        this.layer = layer;
        // setColor on the next line sets the alpha again from the color, and u recomputes alpha
        // before every draw.
        this.paint.setAlpha(0);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(layer.o());
    }

    @Override
    public void a(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        super.a(outBounds, parentMatrix, applyParents);
        this.rect.set(0.0F, 0.0F, (float) this.layer.q(), (float) this.layer.p());
        this.o.mapRect(this.rect);
        outBounds.set(this.rect);
    }

    @Override
    public <T> void c(T property, @Nullable ValueCallback<T> callback) {
        super.c(property, callback);
        if (property == p_2.K) {
            if (callback == null) {
                this.colorFilterCallback = null;
            } else {
                this.colorFilterCallback = new ValueCallbackAdapter(callback);
            }
        }

    }

    @Override
    public void u(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        // A fully transparent layer color skips all drawing, including the color filter update.
        int alpha = Color.alpha(this.layer.o());
        if (alpha != 0) {
            int opacity = this.x.getOpacity() == null ? 100 : ((Integer) this.x.getOpacity().getValue()).intValue();
            float alphaFraction = (float) alpha / 255.0F;
            // Missing opacity counts as 100. Example: parent alpha 255, color alpha 255 and
            // opacity 30 give 1 × 1 × 0.3 × 255 = 76.5, truncated to 76.
            int finalAlpha = (int) ((float) parentAlpha / 255.0F * (alphaFraction * opacity / 100.0F) * 255.0F);
            this.paint.setAlpha(finalAlpha);
            if (this.colorFilterCallback != null) {
                this.paint.setColorFilter((ColorFilter) this.colorFilterCallback.getValue());
            }

            // Skipped when the product truncates to 0, such as with opacity 0, though the paint
            // has already been updated.
            if (finalAlpha > 0) {
                this.points[0] = 0.0F;
                this.points[1] = 0.0F;
                this.points[2] = (float) this.layer.q();
                this.points[3] = 0.0F;
                this.points[4] = (float) this.layer.q();
                this.points[5] = (float) this.layer.p();
                this.points[6] = 0.0F;
                this.points[7] = (float) this.layer.p();
                // Mapping the corners here, rather than concatenating on the canvas, leaves the
                // path in canvas coordinates.
                parentMatrix.mapPoints(this.points);
                this.path.reset();
                this.path.moveTo(this.points[0], this.points[1]);
                this.path.lineTo(this.points[2], this.points[3]);
                this.path.lineTo(this.points[4], this.points[5]);
                this.path.lineTo(this.points[6], this.points[7]);
                this.path.lineTo(this.points[0], this.points[1]);
                this.path.close();
                canvas.drawPath(this.path, this.paint);
            }

        }
    }
}
