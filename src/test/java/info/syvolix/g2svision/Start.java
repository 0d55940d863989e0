/*
 * Builds one activity under Robolectric as a preview: it sets the Build fields for the chosen
 * device, starts the named screen, prints its visible texts and any dialog still showing, and
 * saves a PNG screenshot. The class is looked up by name in the app package. asSubclass throws
 * ClassCastException if it does not extend Activity.
 */
package info.syvolix.g2svision;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric does the host's part. It builds the screen named by -Dactivity (default
 * MainActivity) on the box named by -Ddevice (default amlogic), prints its visible texts and writes
 * its screenshot to target/screens. Run on its own: mvn test -Dtest=Start. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public final class Start {
    @Test public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        String device = System.getProperty("device", "amlogic");
        TestSupport.device(device);
        Class<? extends Activity> type = Class.forName("info.syvolix.g2svision." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The first read runs off the main thread; its answer is shown once it is back.
        Thread.sleep(1500);
        // A condition that is already true makes waitFor idle the main looper exactly once, which
        // runs the answer posted during the sleep.
        TestSupport.waitFor(() -> true);
        System.out.println("== " + name + " on " + device + (activity.isFinishing() ? " (finished: it hands over to another screen)" : ""));
        View root = activity.getWindow().getDecorView();
        for (String text : TestSupport.texts(root)) System.out.println(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is printed, and only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            for (String text : TestSupport.texts(dialog.getWindow().getDecorView())) System.out.println(text);
        }
        File folder = new File("target/screens");
        folder.mkdirs();
        // Width and height are kept at 1 or more because createBitmap rejects a zero size, which a
        // root that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(folder, name + "-" + device + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            // The quality setting of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== screenshot " + file.getAbsolutePath());
    }
}
