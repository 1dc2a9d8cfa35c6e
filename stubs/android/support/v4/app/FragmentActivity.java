// Stand-in for the support library's FragmentActivity (not served on Maven Central): only the members this app calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** Hook for the object kept across a configuration change; null by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Empty here; the library's version forwards results to the requesting fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
