/*
 * Checks three custom views under Robolectric. It measures an aspect-ratio image view against a
 * 200 by 100 drawable under AT_MOST limits, with and without an ancestor that narrows the limit.
 * It checks that a tintable image view follows its pressed state and drops its filter when the
 * tint is cleared. It checks that the texture-size layout copies canvas limits into the static
 * BitmapLimits fields only when the canvas is hardware accelerated. ratioView builds each ratio
 * view from attributes, and measure applies the limits.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * A fully set-up activity gives every view here its context, and each test instance builds its
     * own.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * match always goes to matchDimension; ratioParent and xRatio are added together only when
     * parentId is non-null, so xRatio is never set without a parent id.
     */
    private AspectRatioImageView ratioView(String match, String parentId, String xRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, match);
        if (parentId != null)
            b.addAttribute(R.attr.ratioParent, parentId).addAttribute(R.attr.xRatio, xRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, b.build());
        ColorDrawable drawable = new ColorDrawable(0xff000000);
        drawable.setBounds(0, 0, 200, 100);
        // The overrides fix the intrinsic size at 200 by 100, a 2:1 ratio, and every measured size
        // asserted below follows from that ratio.
        view.setImageDrawable(new android.graphics.drawable.InsetDrawable(drawable, 0) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        return view;
    }

    /**
     * Both specs are AT_MOST, so width and height are upper limits the view may fill, not exact
     * sizes.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawableAndTheAncestorLimit() {
        // With both dimensions matched and a 300 by 300 limit, the width takes all 300 and the
        // height follows 2:1 at 150.
        AspectRatioImageView both = ratioView("width|height", null, null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Matching width only: a 300 limit gives 150 high even though 1000 would be allowed.
        AspectRatioImageView width = ratioView("width", null, null);
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());

        // Matching height only: a 50 limit gives 100 wide.
        AspectRatioImageView height = ratioView("height", null, null);
        measure(height, 1000, 50);
        assertEquals(100, height.getMeasuredWidth());

        // An ancestor 400 wide with xRatio 0.5 narrows the 300 limit to 200.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView limited = ratioView("width|height", "@android:id/button1", "0.5");
        // The ancestor gets its id only after the view is built, so the ancestor has to be found
        // at measure time, not in the constructor.
        ancestor.setId(android.R.id.button1);
        ancestor.addView(limited);
        measure(limited, 300, 300);
        // Half of the ancestor's 400 is 200, which is below the 300 spec, so the width is 200 and
        // the height follows at 100.
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByStateAndClears() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet().build());
        view.setImageDrawable(new ColorDrawable(0xff000000));
        // A ColorStateList takes the first state set that matches, so the empty set, placed last,
        // serves every state except pressed.
        ColorStateList tint = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{0xffff0000, 0xff0000ff});
        view.setTint(tint, PorterDuff.Mode.SRC_IN);
        // Before any press, the filter carries the second, default color.
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // A null list removes the filter altogether rather than keeping the last color.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsFromAHardwareCanvasOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        // BitmapLimits is static and shared, so maxWidth is zeroed first; otherwise the next
        // assertion could not tell that nothing was written.
        BitmapLimits.maxWidth = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, attrs);
        // A canvas backed by a bitmap is not hardware accelerated, so onDraw must leave the limits
        // alone.
        software.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, BitmapLimits.maxWidth);
        assertTrue(software.willNotDraw());

        // This canvas reports itself as hardware accelerated with limits of 4096 by 2048, and both
        // values are expected to reach BitmapLimits.
        new MaxTextureSizeLinearLayout(activity, attrs).onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
    }
}
