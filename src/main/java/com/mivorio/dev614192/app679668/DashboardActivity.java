/*
 * Top-level screen base: with isParentReachable false, the action bar shows no Up arrow unless a
 * subclass reports itself a detail activity.
 */
package com.mivorio.dev614192.app679668;

/**
 * Base of the app's top-level screens, which have no parent to go up to.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isParentReachable() {
        return false;
    }
}
