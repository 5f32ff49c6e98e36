/*
 * Starts one activity from its manifest entry under Robolectric, then reads its recycler rows and
 * player controls into printed lines and draws its window into a PNG. The screen name comes from a
 * system property and is both the activity's simple class name in this package and the stem of the
 * screenshot file. Host must be set up before the activity is started, and the views are read only
 * after Host.pass.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: `mvn -q test -Dtest=StartScreen -Dscreen=Audio456265` starts the named screen the way
 * the launcher does, from the manifest's launcher intent, lets it settle, prints what it shows and
 * writes a screenshot to target/&lt;screen&gt;.png. Robolectric is the host; this does the host's
 * part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the run falls back to Audio456265.
        String screen = System.getProperty("screen", "Audio456265");
        Host.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        // A null ResolveInfo means the package manager knows no activity for this name. The
        // assertion then fails with the screen's name instead of a NullPointerException on the
        // next line.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull(screen + " is not a launcher activity of the manifest", info);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Host.start(cls);
        Host.pass(500);
        RecyclerView list = activity.findViewById(R.id.recycler);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        // Only the rows the RecyclerView has laid out are its children, so rows scrolled past the
        // screen's height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.description));
        }
        System.out.println("Controls: " + text(root, R.id.track_title) + " | " + text(root, R.id.time_current)
                + " / " + text(root, R.id.time_total));

        // The bitmap takes the decor view's laid-out size. Creating a bitmap with a width or
        // height of 0 throws, so the window must have been measured by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project folder when Maven
        // runs the test.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    /**
     * A missing view gives an empty string, so screens without one of these ids still print their
     * other lines.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
