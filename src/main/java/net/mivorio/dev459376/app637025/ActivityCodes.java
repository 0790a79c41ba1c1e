/*
 * Static lookups tied to the launcher's two arrays. getCode turns a class name into its position
 * in the screens array, and getName turns a position back into the title at the same index of the
 * titles array, so the arrays must stay parallel. getThemeId asks the package manager about the
 * screen that is running.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Looks up what the manifest says about a screen, and the screen's code: its place in the
 * launcher's list (R.array.activity_000_screens), which names it.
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

    /**
     * The code of the screen named className, or -1 when the launcher does not list it.
     */
    public static int getCode(Activity activity, String className) {
        // indexOf gives the first match, and -1 for a name that is not listed; getName then maps
        // -1 to the app's name.
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_screens)).indexOf(className);
    }

    /**
     * The title the launcher lists the screen of this code under; the app's name for a code of
     * no screen.
     */
    public static String getName(Activity activity, int code) {
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        return code >= 0 && code < titles.length ? titles[code] : activity.getString(R.string.app_name);
    }
}
