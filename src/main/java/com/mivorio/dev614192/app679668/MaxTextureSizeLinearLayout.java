package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    /**
     * Constructs a new LinearLayout
     * @param context The application context
     * @param attrs The view attributes
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing the flag lets onDraw read the canvas
        // limits.
        setWillNotDraw(false);
    }

    /**
     * Constructs a new LinearLayout
     * @param context The application context
     * @param attrs The view attributes
     * @param defStyle The default style
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the maximum bitmap size of a hardware-accelerated canvas, then stops further drawing.
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // isHardwareAccelerated needs API 14; limits from software canvases are not recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is needed only once, so later frames skip onDraw.
        setWillNotDraw(true);
    }
}
