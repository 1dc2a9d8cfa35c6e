/*
 * Keeps each custom view's attribute ids in one array. The number before each name in the comments
 * is its array index, which is the index a TypedArray from obtainStyledAttributes uses for that
 * attribute, so reordering an array shifts every later index.
 */
package com.mivorio.dev614192.app679668;

/**
 * Attribute sets of the custom views, in index order: each array lists the app's attr ids in the
 * order the views read them with obtainStyledAttributes.
 */
public final class ResourceTable {

    private ResourceTable() {
    }

    public static final class Styleables {
        // 0 matchDimension, 1 ratioParent, 2 xRatio, 3 yRatio
        public static final int[] AspectRatioImageView = {R.attr.matchDimension, R.attr.ratioParent, R.attr.xRatio, R.attr.yRatio};
        // 0 animationDuration
        public static final int[] SlidingPanel = {R.attr.animationDuration};
        // 0 tint
        public static final int[] TintableImageView = {R.attr.tint};

        private Styleables() {
        }
    }
}
