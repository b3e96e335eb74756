/*
 * Tracks in one static flag whether MainActivity is between its resume and pause callbacks. The
 * flag is shared by every instance and only MainActivity events change it, so other activities
 * coming to the front leave it as it is.
 */
package jp.ne.melriro.messenger;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.ne.melriro.messenger.presentation.activities.MainActivity;

/**
 * Keeps whether MainActivity is resumed, for AppModule.isMainActivityVisible().
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts false, so it reads false until the first MainActivity resume is reported.
     */
    private static boolean mainActivityVisible = false;

    public static boolean isMainActivityVisible() {
        return mainActivityVisible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // instanceof also matches subclasses of MainActivity, so their resume and pause move the
        // flag too.
        if (activity instanceof MainActivity) {
            mainActivityVisible = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            mainActivityVisible = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
