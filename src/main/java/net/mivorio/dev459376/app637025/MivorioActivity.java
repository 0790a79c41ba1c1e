/*
 * Drives every screen's start-up in a fixed order. onCreate calls the subclass's setContentView,
 * only then looks up the toolbar, makes it the action bar and shows Up according to
 * isParentReachable. onPostCreate runs after the subclass's onCreate, reads the theme colours and
 * hands them to onToolbarSwatchReady. Up in onOptionsItemSelected uses the nested ActivityHelper,
 * which checks each parent class name against the activities the app declares. Subclasses answer
 * the abstract questions that steer these steps.
 */
package net.mivorio.dev459376.app637025;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the subclass's content view, installs its toolbar as the
 * action bar and shows Up when the parent is reachable. Up returns to the parent (activity 000);
 * a detail screen just closes, which returns to the list that opened it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * One helper shared by all screens; it keeps no state, so sharing it is enough.
     */
    private static final ActivityHelper parentHelper = new ActivityHelper();

    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar view; onPostCreate then
     * colours nothing.
     */
    private Toolbar toolbar;

    /**
     * Answers whether a screen's parent is reachable, from the class names the screen gives in
     * getParentClassNamesArray().
     */
    public static class ActivityHelper {

        /**
         * Gives the first name in the activity's parent array that is an activity of this app
         * other than the activity itself, or null when none is.
         */
        String findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) return null;
            for (String name : names) {
                // Skipping the screen's own class keeps Up from reopening the screen it leaves.
                if (name == null || name.equals(activity.getClass().getName())) continue;
                try {
                    // ComponentName(activity, name) uses this app's package, so getActivityInfo
                    // throws NameNotFoundException for any name the app does not declare.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared in this app: try the next name
                }
            }
            return null;
        }

        /**
         * True when the activity has a parent to go Up to. The theme family only names how the Up
         * arrow is drawn ("material": by the toolbar), which every screen here shares.
         */
        public boolean isReachable(MivorioActivity activity, String themeFamily) {
            return findParent(activity) != null;
        }
    }

    /**
     * setContentView must come first, because findViewById finds the toolbar only in the
     * subclass's layout; the Up flag is set after setSupportActionBar so it applies to that
     * toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, for example with the toolbar disabled and none from the theme, no
        // Up arrow is set.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has run, so its views can take the colours.
        if (toolbar != null) {
            // The background comes from the activity theme, while the text colour comes from the
            // toolbar's own context theme, which can differ from the activity's.
            int background = themeColor(this.getTheme(), R.attr.colorPrimary);
            int text = themeColor(toolbar.getContext().getTheme(), android.R.attr.textColorPrimary);
            if (!getHandleCustomWindowColor()) toolbar.setBackgroundColor(background);
            onToolbarSwatchReady(background, text);
        }
    }

    /**
     * The colour a theme gives an attribute, or -1 (no colour) when it gives none.
     */
    private int themeColor(android.content.res.Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference is followed to its final value before the type is
        // checked.
        if (!theme.resolveAttribute(attr, value, true)) return -1;
        // A plain colour value is returned as it is; otherwise a value pointing to a resource
        // gives that colour state list's default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? getResources().getColorStateList(value.resourceId).getDefaultColor() : -1;
    }

    /**
     * Shows the title string in the toolbar, or as the window title when there is no action bar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleId);
        else setTitle(titleId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items: the activity's own
     * handling runs, and show says whether the menu is displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The activity's own menu handling still runs; the subclass decides what is returned.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here in every case: a detail screen skips the parent lookup and only
        // finishes, while another screen first starts its parent if one is found.
        if (item.getItemId() == android.R.id.home) {
            String parent = isDetailActivity() ? null : parentHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back the parent already on the stack instead of a second one.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The current screen always closes, even when no parent was found.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gets the toolbar's background and text colours once they are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Decides only whether onCreate shows the Up arrow; the target of Up is still chosen by
     * findParent.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the screen colours its window and toolbar itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screen's parent (activity 000), tried in order.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The kind of screen ("Podcast", "Website", ...).
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * When false, onCreate never looks up the toolbar, so no colouring happens and setToolbarTitle
     * may fall back to the window title.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True for a screen opened from a list (an episode): Up closes it and the list shows again.
     */
    protected abstract boolean isDetailActivity();
}
