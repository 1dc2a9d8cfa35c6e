/*
 * An ImageView that tints its drawable by applying a colour filter taken from a ColorStateList for
 * the current drawable state. The tint comes from the first attribute of its styleable at
 * inflation, or from setTint later. drawableStateChanged reapplies the colour when the list is
 * stateful, so states such as pressed can change the tint.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        loadAttributes(context, attrs, defaultStyle);
    }

    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        try {
            if (context != null) {
                TintTypedArray tintedAttributes = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceTable.Styleables.TintableImageView, defaultStyle, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read directly as a colour, which may be null.
                int tintResId = tintedAttributes.getResourceId(0, 0);
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = tintedAttributes.getColorStateList(0);
                }
                tintedAttributes.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // ignore
        }
    }

    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        // With a null colour the filter is cleared, but the mode is still stored for later calls.
        tintList = color;
        tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            super.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one colour, so a state change does not need reapplying.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
