/*
 * Gets the app label from its string resource, so the current locale applies, or from the package
 * manager when the manifest gives a literal label.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;

/**
 * The application's label, used in the "listening to" text.
 */
public final class LabelResolver {

    private LabelResolver() {
    }

    /** The label's string resource, 0 when the label is a literal. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        // Without a resource id, loadLabel gives the manifest label, or the package name when
        // there is none.
        return labelId > 0 ? context.getString(labelId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
