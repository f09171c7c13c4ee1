package com.selratia.sada_najran;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: it sets the screen's content through the setContentView() hook, shows the
 * title in the framework action bar (hidden when the screen has no toolbar) and takes Up to the
 * parent activity when the parent is reachable. Ads and analytics are not rebuilt: the hooks for
 * them send nothing.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the parent activities; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when Up may go to the parent; it also decides whether the action bar shows the Up
     * arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * False hides the framework action bar in onCreate.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Toolbar colours from an image swatch; -1 means no swatch. This base has no image. */
    protected abstract void onToolbarSwatchReady(int titleTextColor, int swatchBodyTextColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the title and Up state apply to the screen's own
        // layout.
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar() returns null under a theme without an action bar; then nothing here is
        // configured.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Set even when the bar is hidden, so a bar shown later still has the right Up arrow.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screen's options menu, after the screen has added its own items. The flag asks for the
     * base's default items; this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // Only the first parent class name is used, so the array must hold at least one name.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses the parent if it is already in the task and drops the screens above
            // it; finish() then closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may load after a delay; no ads are loaded in this app. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether an activity's theme is of a given kind, by the theme's resource name. */
    public static class ThemeChecker {

        /**
         * Matches by substring and ignores case, so "material" matches any theme whose entry name
         * contains it; a component the package manager can't find gives false.
         */
        public boolean hasTheme(Activity activity, String themeName) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                String name = activity.getResources().getResourceEntryName(theme);
                // Locale.US keeps lower-casing stable under locales such as Turkish.
                return name.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
