/*
 * Stand-in: the screens start and stop the refresh item's progress display under an obfuscated
 * name that support library 28.0.0 does not hold. This class holds only the two members they call
 * and hands them on to MenuItemCompat: the refresh item's action view is its progress display.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Shows the progress display in place of the item. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Shows the item again. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
