/*
 * Collects stroked paths, each with its own paint carrying a colour, stroke width and shadow
 * layer, and renders them together into a new transparent bitmap of the fixed width and height.
 * The two lists are index-aligned: addShadowPath appends to both, render reads entry i of each,
 * and clear empties both.
 */
package solvovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class PathShadowRenderer {
    public List<Paint> shadowPaints = new ArrayList();
    public List<Path> shadowPaths = new ArrayList();
    public int height;
    public int width;

    public PathShadowRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addShadowPath(float shadowRadius, float shadowDx, float shadowDy, int shadowColor, int color,
                              float strokeWidth, Path path) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        this.shadowPaints.add(paint);
        this.shadowPaths.add(path);
    }

    public Bitmap render() {
        // Each call creates a new bitmap; a zero or negative width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // Draws into an offscreen layer covering the whole bitmap, with no paint applied when it
        // is composited.
        int saveLayer = canvas.saveLayer(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), null);
        for (int i = 0; i < this.shadowPaths.size(); i++) {
            // An entry with a null path or a null paint is skipped.
            if (!(this.shadowPaths.get(i) == null || this.shadowPaints.get(i) == null)) {
                // Each clip is restored after its path, so a path is drawn only inside itself.
                int save = canvas.save();
                // The stroke is centred on the path, so clipping to the path keeps only the inner
                // half of the stroke and the part of the shadow that falls inside it.
                canvas.clipPath(this.shadowPaths.get(i));
                canvas.drawPath(this.shadowPaths.get(i), this.shadowPaints.get(i));
                canvas.restoreToCount(save);
            }
        }
        // Composites the layer into the bitmap.
        canvas.restoreToCount(saveLayer);
        return bitmap;
    }

    public void clear() {
        List<Paint> paints = this.shadowPaints;
        if (paints != null) {
            paints.clear();
        }
        List<Path> paths = this.shadowPaths;
        if (paths != null) {
            paths.clear();
        }
    }
}
