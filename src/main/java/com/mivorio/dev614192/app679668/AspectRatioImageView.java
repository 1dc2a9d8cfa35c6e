/*
 * An ImageView whose onMeasure sizes it to its drawable's aspect ratio. The constructor reads the
 * match flags, an optional ancestor id and two ratios from styled attributes. onMeasure derives
 * the largest content box from the incoming specs minus padding. It may shrink that box to a
 * scaled size of the named ancestor, then turns the drawable's intrinsic size into EXACTLY specs
 * for the matched side or sides.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean matchWidth;
  private final boolean matchHeight;

  // id of an ancestor whose size, scaled by the ratios below,
  // limits the space this view may take
  //
  private final int ratioParentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(
      attrs, ResourceTable.Styleables.AspectRatioImageView, defStyle, 0);
    // Attribute 0 is read as bit flags: bit 1 matches width and bit 2 matches height, so a value
    // of 3 sets both.
    matchWidth = (a.getInt(0, 0) & 1) == 1;
    matchHeight = (a.getInt(0, 0) & 2) == 2;

    // A default of -1 means no ancestor caps the size.
    ratioParentId = a.getResourceId(1, -1);
    widthRatio = a.getFloat(2, 1.0f);
    heightRatio = a.getFloat(3, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    double maxWidth = widthSize;
    double maxHeight = heightSize;
    final int paddingH = getPaddingLeft() + getPaddingRight();
    final int paddingV = getPaddingTop() + getPaddingBottom();
    maxWidth -= paddingH;
    maxHeight -= paddingV;

    // If we are supposed to change the aspect ratio of the
    // imageview then attempt to make it match its parent
    //
    if (ratioParentId != -1) {
      // The ancestor lookup runs only when a ratio differs from 1.0, so with both ratios at 1.0 an
      // ancestor id has no effect.
      if ((widthRatio != 1.0) || (heightRatio != 1.0)) {

        ViewParent view = getParent();
        // The loop ends at the first parent that is not a View, so an id that no ancestor has
        // leaves the limits unchanged.
        while (view instanceof View) {

          if (((View) view).getId() == ratioParentId) {
            ViewGroup.LayoutParams layoutParams = ((View) view).getLayoutParams();
            double w = 0;
            if (layoutParams != null) {
              // Only a positive layout size is a fixed pixel value; otherwise the ancestor's
              // measured width is used. If that is still 0, w ends up 0 or negative and is ignored
              // below.
              if (layoutParams.width > 0) {
                w = layoutParams.width;
              } else {
                w = ((View) view).getMeasuredWidth();
              }
              w = (w * widthRatio) - paddingH;
              double h = 0;
              if (layoutParams.height > 0) {
                h = layoutParams.height;
              } else {
                h = ((View) view).getMeasuredHeight();
              }
              h = (h * heightRatio) - paddingV;

              // The ancestor limit can only lower the maximum, never raise it.
              if ((h > 0) && (maxHeight > h)) {
                maxHeight = h;
              }
              if ((w > 0) && (maxWidth > w)) {
                maxWidth = w;
              }
            }
            // Only the nearest ancestor with the id is used.
            break;
          }
          view = view.getParent();
        }
      }
    }

    final Drawable d = getDrawable();
    if (d == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      double scaleFactor = 1.0;
      if (matchWidth && matchHeight) {
        final double w = d.getIntrinsicWidth();
        final double h = d.getIntrinsicHeight();
        if ((w <= 0) || (h <= 0)) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // Both sides use the smaller scale, so the image fits whole: a 100x50 drawable in a
          // 300x400 box scales by min(3, 8) = 3 to 300x150.
          scaleFactor = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
          // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added back
          // because maxWidth and maxHeight exclude it.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(
              ((int) ((w * scaleFactor) + 0.5)) + paddingH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
              ((int) ((scaleFactor * h) + 0.5)) + paddingV, MeasureSpec.EXACTLY));
        }
      } else if (matchWidth) {
        final double w = d.getIntrinsicWidth();
        if (w <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // The width spec is passed on unchanged; the height follows from maxWidth, so 300 wide
          // with a 100x50 drawable gives 150 plus vertical padding.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
            ((int) ((maxWidth * d.getIntrinsicHeight() / w) + 0.5)) + paddingV,
            MeasureSpec.EXACTLY));
        }
      } else if (matchHeight) {
        final double h = d.getIntrinsicHeight();
        if (h <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // Mirror of the width case: the width is derived from maxHeight and the drawable's
          // ratio, and the height spec is kept.
          super.onMeasure(MeasureSpec.makeMeasureSpec(
            ((int) ((d.getIntrinsicWidth() * maxHeight / h) + 0.5)) + paddingH,
            MeasureSpec.EXACTLY), heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
  }
}
