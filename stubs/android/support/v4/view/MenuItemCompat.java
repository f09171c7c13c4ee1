/*
 * Stand-in for the support library's MenuItemCompat (not served by any registry), under the short
 * names the app calls: b expands the item's action view (the refresh item's progress), a collapses
 * it. The framework MenuItem does the work.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
