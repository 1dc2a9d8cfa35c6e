// Stand-in for the support library's MenuItemCompat (not served on Maven Central): only the members this app calls.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
