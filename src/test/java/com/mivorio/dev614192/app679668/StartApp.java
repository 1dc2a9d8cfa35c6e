/*
 * Runs one screen of the app as a tool instead of a test: main sets the start.app property and
 * runs this class's single test through JUnit, printing only failure traces. The test opens the
 * chosen screen through AppHost, can tap one row, lays the window out at 480 by 800, prints every
 * visible non-empty text and draws the window into target/<screen>.png.
 */
package com.mivorio.dev614192.app679668;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: the application and the launcher (or the screen
 * named by -Dscreen, with the row given by -Dtap tapped), prints the texts it shows and saves a
 * picture to target/.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.mivorio.dev614192.app679668.StartApp [-Dscreen=Audio204261 [-Dtap=0]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Under an ordinary test run this property is unset, so start returns at once and passes.
        System.setProperty("start.app", "true");
        for (Failure failure : JUnitCore.runClasses(StartApp.class).getFailures())
            System.err.println(failure.getTrace());
        // Exits 0 even when the test failed, so a failure shows only as a trace on stderr; exiting
        // also ends any threads the run left behind.
        System.exit(0);
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("start.app") == null)
            return; // only runs when started through main
        String screen = System.getProperty("screen", "MainActivity");
        // Resolves the name inside this class's package: -Dscreen=Audio204261 loads
        // com.mivorio.dev614192.app679668.Audio204261, and asSubclass throws ClassCastException
        // for a class that is not an Activity.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        AppHost host = new AppHost();
        Activity activity = host.open(cls).get();
        String tap = System.getProperty("tap");
        if (tap != null) {
            // Taps that row of the screen's list, as a person would.
            ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
            // getChildAt counts the rows laid out on screen, not adapter positions; a value that
            // is not a number throws NumberFormatException.
            list.getChildAt(Integer.parseInt(tap)).performClick();
            host.run();
        }
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives every view a settled size before
        // texts are printed and the window is drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/" + screen + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getPath());
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped with all its children, and
     * buttons print too since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
