// Stand-in for the support library's MultiDex (not served on Maven Central): from API 21 the platform loads
// secondary dex files itself, so install has nothing to do.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /**
     * Empty at every API level; the library only skips the work from API 21.
     */
    public static void install(Context context) {
    }
}
