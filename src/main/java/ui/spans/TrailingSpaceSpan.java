package ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * A {@link ReplacementSpan} that draws its text unchanged but reserves the
 * width of one extra space after it.
 */
public class TrailingSpaceSpan extends ReplacementSpan {

    @Override
    public void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(
            Paint paint,
            CharSequence text,
            int start,
            int end,
            Paint.FontMetricsInt fm) {
        // Width is the text plus one space measured with the same paint, truncated to int. Draw
        // never paints that space, so it stays blank.
        return (int) (paint.measureText(text, start, end) + paint.measureText(" "));
    }
}
