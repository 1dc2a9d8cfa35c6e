// Stand-in for the support library's ActivityCompat (not served on Maven Central): only the members this app calls.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only FragmentActivity subclasses get results here; the library calls back any
                // activity implementing OnRequestPermissionsResultCallback.
                if (activity instanceof FragmentActivity)
                    ((FragmentActivity) activity).onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }
}
