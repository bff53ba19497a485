/*
 * Resolves the launcher from the manifest, builds it with Robolectric and, when the screen
 * property is set, clicks the tagged button and builds the activity that click asked for. Device
 * runs only after the last activity is set up, and that activity's window is what gets drawn and
 * saved.
 */
package com.bradator.gurinewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: starts the app as Android does, under Robolectric. The launcher is
 * found through its manifest entry and created; with -Dscreen=Audio2861xx its button for that
 * screen is clicked and the screen is opened. The app's services run as Device plays them. The
 * window shown last is written to
 * target/&lt;name&gt;.png. Run it with: mvn test -Dtest=StartApp [-Dscreen=Audio286125]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no activity answers the launcher intent; with several, the first one
        // listed is used.
        ResolveInfo launcherInfo = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcherInfo.activityInfo.packageName, launcherInfo.activityInfo.name);
        Device device = new Device();
        // setup() takes the activity through create, start, resume and visible, so its window is
        // laid out and has a size to draw.
        Activity shown = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // With no view tagged, for example com.bradator.gurinewsongs.Audio286125,
            // findViewWithTag returns null and the click throws.
            shown.getWindow().getDecorView().findViewWithTag("com.bradator.gurinewsongs." + screen).performClick();
            // Robolectric only records the started intent and does not launch it; if the click
            // started nothing this is null.
            Intent opened = shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        }
        device.run();
        View window = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + shown.getClass().getName() + "; its window is in " + png.getAbsolutePath());
    }
}
