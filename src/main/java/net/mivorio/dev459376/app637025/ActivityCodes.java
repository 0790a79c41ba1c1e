package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Looks up what the manifest says about a screen.
 */
public final class ActivityCodes {

    private ActivityCodes() {
    }

    /**
     * The theme resource the screen runs with (its own or the application's), or -1 when the
     * screen is not declared.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
