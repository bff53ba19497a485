/*
 * Static helpers: getAppNameId reads the label resource from the application info, and getAppName
 * turns any string resource id into text.
 */
package com.bradator.gurinewsongs;

import android.content.Context;

/**
 * The app's name, as the screens show it.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the string resource of the app's label
     */
    static int getAppNameId( Context context ) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName( Context context, int nameResId ) {
        return context.getString( nameResId );
    }
}
