/*
 * Delegates key-path resolution, bounds and drawing to a ContentGroup it builds. For blur and
 * shadow effects it uses its own when present, and otherwise those of the b_2 passed in.
 */
package app.animation.layer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.oplus.anim.EffectiveAnimationDrawable;
import com.oplus.anim.model.layer.Layer;
import com.oplus.anim.model.layer.a_2;
import com.oplus.anim.model.layer.b_2;

import java.util.Collections;
import java.util.List;

import content.BlurEffect;
import content.ContentModel;

import effect.ShadowEffect;

import group.ContentGroup;

import keypath.KeyPath;

public class PrecompLayer extends a_2 {

    public final b_2 parentLayer;
    public final ContentGroup contentGroup;

    public PrecompLayer(EffectiveAnimationDrawable engineEffectAnimationDrawable, Layer precompModel, b_2 compModel, com.oplus.anim.a_2 composition) {
        super(engineEffectAnimationDrawable, precompModel);
        this.parentLayer = compModel;
        // The group wraps a container model named "__container" built from the layer's n(), and is
        // given two empty lists as its contents.
        ContentModel content = new ContentModel("__container", precompModel.n(), false);
        this.contentGroup = new ContentGroup(engineEffectAnimationDrawable, this, content, composition);
        this.contentGroup.setContents(Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public void I(KeyPath keyPath, int depth, List<KeyPath> accumulator, KeyPath currentPartialKeyPath) {
        this.contentGroup.resolveChildKeyPath(keyPath, depth, accumulator, currentPartialKeyPath);
    }

    @Override
    public void a(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        super.a(outBounds, parentMatrix, applyParents);
        // The group measures against o, not parentMatrix, and writes into the same outBounds after
        // the superclass call.
        this.contentGroup.getBounds(outBounds, this.o, applyParents);
    }

    @Override
    public void u(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        this.contentGroup.draw(canvas, parentMatrix, parentAlpha);
    }


    @Override
    public BlurEffect w() {
        // super.w() wins when non-null; only otherwise is the parent asked, and the parent may
        // also return null.
        BlurEffect blurEffect = super.w();
        return blurEffect != null ? blurEffect : this.parentLayer.w();
    }

    @Override
    public ShadowEffect y() {
        // Same fallback as w, for the shadow effect.
        ShadowEffect shadowEffect = super.y();
        return shadowEffect != null ? shadowEffect : this.parentLayer.y();
    }
}
