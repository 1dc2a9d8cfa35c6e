/*
 * Base activity of the app's screens. onCreate calls the subclass's setContentView() and then sets
 * up the action bar. onPostCreate resolves colorPrimary, passes it to the swatch hook and may
 * colour the status bar. Tapping home runs navigateUp, which uses ActivityHelper.findParentClass
 * to bring forward the first name from getParentClassNamesArray that is a declared activity of
 * this app. Subclasses steer all of this by overriding the boolean hooks, and onResume logs the
 * screen's type and title.
 */
package com.mivorio.dev614192.app679668;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content view, action bar with Up navigation to the parent screen,
 * toolbar colour hook.
 */
public abstract class MivorioActivity extends FragmentActivity {

    private static final String TAG = "MivorioActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must build their views in setContentView(), because it runs inside
        // super.onCreate, before their own onCreate code goes on.
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null) {
            // Up shows only on detail screens or screens that report a reachable parent; with the
            // toolbar turned off, the whole bar is hidden.
            if (isToolbarEnabled())
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            else
                bar.hide();
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // -1: the icon colour comes from the toolbar theme.
        onToolbarSwatchReady(swatch, -1);
        // The status bar is coloured only when the subclass does not handle window colour itself,
        // a colour was resolved (not -1), and on Lollipop or later, where setStatusBarColor
        // exists.
        if (!getHandleCustomWindowColor() && swatch != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(swatch);
    }

    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Overload with an inflater; it goes straight to the platform's onCreateOptionsMenu, and
     * addBaseItems has no effect here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        // A detail screen only finishes, going back to whatever started it. Other screens first
        // bring the parent forward: CLEAR_TOP finishes the activities above an existing parent
        // instance, and SINGLE_TOP hands that instance the intent instead of creating a new one.
        // With no parent found, Up only finishes.
        if (!isDetailActivity()) {
            Class<?> parent = ActivityHelper.findParentClass(this);
            if (parent != null)
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }

    /**
     * No names by default, so findParentClass finds nothing and Up only finishes.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /** Finds the parent screen that Up returns to. */
    public static class ActivityHelper {

        /**
         * The variant argument plays no part in the answer.
         */
        public boolean isParentReachable(Activity activity, String variant) {
            return findParentClass(activity) != null;
        }

        static Class<?> findParentClass(Activity activity) {
            if (!(activity instanceof MivorioActivity))
                return null;
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // Empty names and the screen's own class are skipped, so Up never relaunches the
                // same screen.
                if (TextUtils.isEmpty(name) || name.equals(activity.getClass().getName()))
                    continue;
                try {
                    // Throws NameNotFoundException unless the name is an activity declared for
                    // this app. The class must then load and be an Activity; the first name that
                    // passes wins, so the order of the names sets their priority.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent))
                        return parent;
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    // not a declared activity of this app: try the next name
                }
            }
            return null;
        }
    }
}
