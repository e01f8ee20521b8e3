/*
 * Draws one bitmap, scaled by ScaleUtils.getScale(), under the given parent matrix and alpha, and
 * reports bounds from the asset's size. The bitmap comes from getBitmap, which prefers a callback
 * value over p.F(q.m()) and then over the asset. Callbacks for the color filter and the bitmap are
 * installed through c and read on every u call.
 */
package app.animation.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.oplus.anim.EffectiveAnimationDrawable;
import com.oplus.anim.f0_2;
import com.oplus.anim.model.layer.Layer;
import com.oplus.anim.model.layer.a_2;
import com.oplus.anim.p_2;

import animation2.ValueCallback;

import keyframe.KeyframeAnimation;
import keyframe.ValueCallbackAdapter;

import text.paint.XfermodePaint;

import utils.ScaleUtils;

public class ImageLayer extends a_2 {

    public final Paint paint = new XfermodePaint(3);
    public final Rect srcRect = new Rect();
    public final Rect dstRect = new Rect();
    /**
     * Looked up once from the drawable with the layer's m(); when null, u draws nothing and a
     * leaves outBounds as the superclass set it.
     */
    public final f0_2 asset;

    @Nullable
    public KeyframeAnimation colorFilterCallback;

    @Nullable
    public KeyframeAnimation bitmapCallback;

    public ImageLayer(EffectiveAnimationDrawable engineEffectAnimationDrawable, Layer layer) {
        super(engineEffectAnimationDrawable, layer);
        this.asset = engineEffectAnimationDrawable.N(layer.m());
    }

    /**
     * Returns the first non-null of three sources, in this order: bitmapCallback's value, p.F for
     * q.m(), then the asset's a(); a callback yielding null falls through instead of hiding the
     * image.
     */
    @Nullable
    public final Bitmap getBitmap() {
        if (this.bitmapCallback != null) {
            Bitmap bitmap = (Bitmap) this.bitmapCallback.getValue();
            if (bitmap != null) {
                return bitmap;
            }
        }

        String filename = q.m();
        Bitmap bitmap = p.F(filename);
        if (bitmap != null) {
            return bitmap;
        } else {
            return this.asset != null ? this.asset.a() : null;
        }
    }

    @Override
    public void a(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        super.a(outBounds, parentMatrix, applyParents);
        if (this.asset != null) {
            float density = ScaleUtils.getScale();
            // Size is e() by c() times density, e.g. 100 by 50 at density 2 gives 200 by 100, and
            // the result is then mapped through o.
            outBounds.set(0.0F, 0.0F, this.asset.e() * density, this.asset.c() * density);
            this.o.mapRect(outBounds);
        }
    }

    @Override
    public <T> void c(T property, @Nullable ValueCallback<T> callback) {
        super.c(property, callback);
        // Only K and N are handled here; a null callback clears the override, so getBitmap falls
        // back to its other sources.
        if (property == p_2.K) {
            if (callback == null) {
                this.colorFilterCallback = null;
            } else {
                this.colorFilterCallback = new ValueCallbackAdapter(callback);
            }
        } else if (property == p_2.N) {
            if (callback == null) {
                this.bitmapCallback = null;
            } else {
                this.bitmapCallback = new ValueCallbackAdapter(callback);
            }
        }
    }

    @Override
    public void u(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        Bitmap bitmap = this.getBitmap();
        if (bitmap != null && !bitmap.isRecycled() && this.asset != null) {
            float density = ScaleUtils.getScale();
            this.paint.setAlpha(parentAlpha);
            if (this.colorFilterCallback != null) {
                this.paint.setColorFilter((ColorFilter) this.colorFilterCallback.getValue());
            }

            // save and restore keep the concat of parentMatrix from affecting later drawing on the
            // canvas.
            canvas.save();
            canvas.concat(parentMatrix);
            this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Destination size comes from the asset when p.O() is true, otherwise from the
            // bitmap's pixels; both are scaled and truncated to int, e.g. 33 at density 1.5 gives
            // 49.
            if (p.O()) {
                this.dstRect.set(0, 0, (int) (this.asset.e() * density), (int) (this.asset.c() * density));
            } else {
                this.dstRect.set(0, 0, (int) ((float) bitmap.getWidth() * density), (int) ((float) bitmap.getHeight() * density));
            }

            canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.paint);
            canvas.restore();
        }

    }
}
