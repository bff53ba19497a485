/*
 * Builds the launcher through Robolectric's full lifecycle, checks its header's height against its
 * width, then clicks each tagged button in turn and reads the intent that click started.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher opens, its header keeps the art's 320:120 shape, and each button opens its screen. */
    @Test
    public void launcherOpensEachScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = launcher.findViewById(R.id.launcher_header);
        // The expected height is the width scaled by 120/320 and rounded, with a tolerance of 1
        // pixel; a 320-pixel-wide header passes at any height from 119 to 121.
        assertEquals(Math.round(header.getWidth() * 120 / 320.0), header.getHeight(), 1);

        ViewGroup root = launcher.findViewById(R.id.launcher_root);
        String[] screens = {"Audio286125", "Audio286153", "Audio286160", "Audio286168", "Audio286183"};
        for (String screen : screens) {
            // Buttons are found by a tag equal to the full class name of their screen; if a button
            // loses its tag, findViewWithTag returns null and the click throws a
            // NullPointerException.
            root.findViewWithTag("com.bradator.gurinewsongs." + screen).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals("com.bradator.gurinewsongs." + screen, started.getComponent().getClassName());
        }
    }
}
