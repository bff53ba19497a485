/*
 * Static helpers that resolve attributes against a context's theme, lay another theme over a
 * context, and derive on and off colours from textColorPrimary.
 */
package com.bradator.gurinewsongs;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * @return the resource an attribute of the theme refers to, 0 when it has none
     */
    static int getResourceId( Context context, int attr ) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
    }

    /**
     * @return the colour an attribute of the theme gives
     */
    static int getColor( Context context, int attr ) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute( attr, value, true );
        // An attribute that points at a resource is loaded through the theme; otherwise the
        // value's raw data, such as an inline colour, is returned. An unresolved attribute leaves
        // the new TypedValue at its zero defaults, giving 0.
        return value.resourceId != 0 ? context.getResources().getColor( value.resourceId, context.getTheme() ) : value.data;
    }

    /**
     * @return the context with the theme laid over its own
     */
    static Context getThemedContext( Context context, int theme ) {
        // Theme 0 means none, and the context is returned unchanged.
        return theme != 0 ? new ContextThemeWrapper( context, theme ) : context;
    }

    /**
     * @return the theme's colour for text and controls that are on
     */
    static int getActiveColor( Context themed ) {
        return getColor( themed, android.R.attr.textColorPrimary );
    }

    /**
     * @return the active colour faded, for controls that are off
     */
    static int getInactiveColor( Context themed, int activeColor ) {
        // Keeps the RGB bits and replaces the alpha byte with 0x61, e.g. 0xff202020 becomes
        // 0x61202020.
        return ( activeColor & 0x00ffffff ) | 0x61000000;
    }
}
