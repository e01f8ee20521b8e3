/*
 * Paint that can be built with a Porter-Duff transfer mode, keeps alpha within 0 to 255 and
 * ignores text locale changes.
 */
package text.paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.core.math.MathUtils;

public class XfermodePaint extends Paint {


    public XfermodePaint() {
        super();
    }

    public XfermodePaint(int flags) {
        super(flags);
    }

    public XfermodePaint(PorterDuff.Mode mode) {
       setXfermode(new PorterDuffXfermode(mode));
    }

    public XfermodePaint(int flags,PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override
    public void setAlpha(int a) {
        // Out-of-range alpha is clamped before reaching Paint, e.g. 300 becomes 255 and -5 becomes
        // 0.
        super.setAlpha(MathUtils.clamp(a, 0, 255));
    }

    @Override
    public void setTextLocales(LocaleList locales) {
        // Text locales are ignored.
    }

}
