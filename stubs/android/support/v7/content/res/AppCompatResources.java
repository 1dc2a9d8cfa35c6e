// Stand-in for the support library's AppCompatResources (not served on Maven Central): only the members this app calls.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;

public class AppCompatResources {

    @SuppressWarnings("deprecation")
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColorStateList(resId);
        // Below API 23 the library inflates and caches the list itself, resolving theme
        // attributes.
        return context.getResources().getColorStateList(resId);
    }
}
