/*
 * Resolves the launcher activity from the manifest instead of naming a class, starts it, then
 * starts the intent recorded by the settings click, and saves a PNG of each screen.
 */
package com.dorvevio.aman.womenssafety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher would, in Robolectric: finds the launcher activity, starts
 * it, taps its settings button and starts what the tap asked for, with a screenshot of each screen
 * in target/. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the package declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcherIntent, 0).get(0);
        Activity main = start(launcherIntent.setClassName(launcher.activityInfo.packageName,
                launcher.activityInfo.name));
        screenshot(main, "target/main-screen.png");

        main.findViewById(R.id.settingsButton).performClick();
        // Robolectric only records the intent from startActivity; start builds the activity the
        // intent names.
        Activity settings = start(shadowOf(main).getNextStartedActivity());
        screenshot(settings, "target/settings-screen.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idling runs posted main-looper work so the screenshot shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void screenshot(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The size comes from the decor view as laid out during setup, and createBitmap throws if
        // either side is zero; real pixels come only from the NATIVE graphics mode set on the
        // class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so opening fails if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
