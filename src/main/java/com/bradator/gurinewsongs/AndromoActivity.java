/*
 * Subclasses fill in the hooks, and the base runs them in a fixed order. onCreate calls
 * setContentView() and then sets up the action bar. onPostCreate reads the toolbar colours from
 * the theme, passes them to onToolbarSwatchReady and then calls onDelayedAdLoad. Up presses are
 * handled in onOptionsItemSelected, which starts the first class from getParentClassNamesArray()
 * and finishes this screen. The defaults give no parent, so a subclass must override both
 * isParentReachable and getParentClassNamesArray for Up to appear and work.
 */
package com.bradator.gurinewsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the screen's layout through the setContentView() hook, gives the
 * action bar its title and an Up button when the parent screen is reachable, and tells the screen
 * the toolbar's colours once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, the first class its getParentClassNamesArray() names, is
     * an activity of this app.
     */
    public static class NavigationChecker {

        /**
         * @param style the navigation style the screen was made for; every style has Up
         */
        public boolean isReachable( AndromoActivity activity, String style ) {
            // isReachable is false for a null or empty parent list. It is also false when no
            // activity with the first class name resolves in this app's package, so a listed class
            // that isn't declared hides Up.
            final String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && new Intent().setClassName( activity, parents[0] ).resolveActivity( activity.getPackageManager() ) != null;
        }
    }

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * Defaults for the subclass hooks. Of these, the base itself reads only isToolbarEnabled,
     * isParentReachable and getParentClassNamesArray.
     */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the screen is set up, for an ad that waits until then. */
    public void onDelayedAdLoad() {
    }

    /**
     * @param backgroundColor the toolbar's colour, -1 for none
     * @param foregroundColor the colour of the toolbar's text
     */
    protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor ) {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            if ( isToolbarEnabled() ) {
                // With a visible toolbar, the Up arrow follows isParentReachable, checked once
                // here. When the toolbar is disabled, the whole action bar is hidden instead.
                actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // The foreground colour is read in a context themed with the toolbar_theme resource, so it
        // matches the toolbar's text rather than the activity's own theme. The background is the
        // activity's colorPrimary.
        final int theme = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );
        onToolbarSwatchReady( ThemeAttributes.getColor( this, R.attr.colorPrimary ),
                ThemeAttributes.getActiveColor( ThemeAttributes.getThemedContext( this, theme ) ) );
        onDelayedAdLoad();
    }

    protected void setToolbarTitle( int titleResId ) {
        setTitle( titleResId );
    }

    /**
     * Ends the screen's onCreateOptionsMenu(Menu) once it has added its items.
     *
     * @param showMenu false to keep the screen's own items only; the base adds none
     * @return true, to show the menu
     */
    public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean showMenu ) {
        return true;
    }

    /**
     * Up returns to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home && isParentReachable() ) {
            // isParentReachable has already proven the array non-empty, so index 0 exists.
            // CLEAR_TOP brings an existing parent instance forward and drops the screens above it,
            // and finish removes this one as well.
            startActivity( new Intent().setClassName( this, getParentClassNamesArray()[0] ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
