/*
 * Looks up the package's launcher activity from its launch intent instead of naming a class, runs
 * it through Robolectric's full lifecycle, prints the quote text to standard output, then renders
 * the whole window into a bitmap. Native graphics mode makes that drawing produce real pixels.
 */
package com.tellelin.dobrowins.trpquotes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a launcher does, with Robolectric as the Android host: prints the quote
 * on screen and writes target/pill.png. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry; asSubclass rejects anything
        // that is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity to resumed and visible, so the decor view is laid out and
        // has the nonzero size createBitmap needs.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        System.out.println(((TextView) activity.findViewById(R.id.quoteText)).getText());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/pill.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
