/*
 * Replaces Robolectric's Activity shadow for the four managed-dialog calls. Each call is forwarded
 * through a reflector interface whose methods are marked Direct, so the real framework method runs
 * on the real activity and does not re-enter this shadow.
 */
package com.mivorio.dev614192.app679668;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for Robolectric's handling of an activity's managed dialogs, which keeps its own table:
 * there removeDialog dismisses nothing, onPrepareDialog runs only when a dialog is created, and no
 * dialog outlives a rotation. This lets the framework's own showDialog, dismissDialog and
 * removeDialog run, as on a device.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    /**
     * Robolectric injects the activity being shadowed here, and every reflector call uses it as
     * its target.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // Calling activity.showDialog directly would come back into this shadow and recurse; the
        // Direct method avoids that.
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(Framework.class, activity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    /**
     * Each method must match an Activity signature exactly, because ForType binds the interface to
     * Activity and Direct picks the real method.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
