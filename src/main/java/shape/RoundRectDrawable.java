/*
 * Drawable that fills a pill shape, a rounded rectangle with corner radius half its height, then
 * paints an overlay rectangle whose colour fades in with a progress value. The outline is built
 * only by updateClipPath, so draw shows no fill until that has run. When RomVersionChecker reports
 * 1 the outline is OplusPathAdapter's smooth round rect; otherwise it comes from
 * PathRoundRectHelper. Each setter stores its value and invalidates, so the next draw uses it.
 */
package shape;

import android.animation.ArgbEvaluator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.oplus.graphics.OplusPathAdapter;

import graphics.PathRoundRectHelper;

import platform.RomVersionChecker;

public class RoundRectDrawable extends Drawable {

    public final static ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public int fillColor;
    public int overlayColor;
    public float overlayProgress = 0;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public OplusPathAdapter pathAdapter;
    public RectF clipRect;
    public final Rect overlayBounds = new Rect();

    public RoundRectDrawable() {
        // pathAdapter and clipRect exist only when this check held at construction; updateClipPath
        // relies on it giving the same answer later.
        if (isOplusPlatform()) {
            pathAdapter = new OplusPathAdapter(clipPath, 1);
            clipRect = new RectF();
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public Path getClipPath() {
        return clipPath;
    }

    public final boolean isOplusPlatform() {
        return RomVersionChecker.getRomVersion() == 1;
    }

    public void updateClipPath(Rect bound) {
        if (isOplusPlatform()) {
            clipRect.set(bound);
            clipPath.reset();
            // The radius is half the height: a 200×60 bound gets 30-pixel radii, making both ends
            // semicircles.
            pathAdapter.addSmoothRoundRect(clipRect, clipRect.height() / 2, clipRect.height() / 2, Path.Direction.CCW);
        } else {
            float radius = (bound.bottom - bound.top) * 0.5f;
            clipPath.reset();
            PathRoundRectHelper.addRoundRectPath(clipPath, new RectF(bound), radius, true, true, true, true);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (isOplusPlatform()) {
            // The clip floods the shape with the fill colour; save and restore confine the clip so
            // the overlay below is not clipped.
            canvas.save();
            canvas.clipPath(clipPath);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            canvas.drawColor(fillPaint.getColor());
            canvas.restore();
        } else {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            canvas.drawPath(clipPath, fillPaint);
        }
        // ArgbEvaluator blends from 0, fully transparent, to overlayColor: progress 0 shows
        // nothing and progress 1 shows overlayColor. The rect is drawn over the fill and stays
        // empty until setOverlayBounds is called.
        overlayPaint.setColor((int) colorEvaluator.evaluate(overlayProgress, 0, overlayColor));
        canvas.drawRect(overlayBounds, overlayPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because both the rounded corners and the overlay leave pixels
        // partly covered.
        return PixelFormat.TRANSLUCENT;
    }

    public void setOverlayColor(int color) {
        overlayColor = color;
        invalidateSelf();
    }


    public void setFillColor(int color) {
        fillColor = color;
        invalidateSelf();
    }

    public void setOverlayProgress(float progress) {
        overlayProgress = progress;
        invalidateSelf();
    }

    public void setOverlayBounds(Rect bounds) {
        overlayBounds.set(bounds);
        invalidateSelf();
    }
}
