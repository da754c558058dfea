/*
 * Runs the watch screen under Robolectric with native graphics rather than asserting anything. It
 * prints the visible texts, saves a PNG of the screen to target/watch.png, then keeps the activity
 * alive for watch.seconds (default 1) so a phone can use the config page, printing the texts
 * whenever they change.
 */
package io.dsh.watch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the watch app as its host would: mvn -q test -Dtest=StartWatch -Dwatch.seconds=120 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWatch {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = c.get().getWindow().getDecorView();
        String shown = texts(screen);
        System.out.println(shown);
        Bitmap bm = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/watch.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For example, -Dwatch.seconds=120 keeps polling for 120000 ms, five times a second, and
        // each idle runs posted updates such as the save status.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("watch.seconds", 1);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = texts(screen);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println(shown);
            }
            Thread.sleep(200);
        }
        c.destroy();
    }

    /**
     * Walks the views depth-first: each TextView yields its text plus a newline, groups
     * concatenate their children in order, and any other view yields an empty string.
     * MainActivityTest reuses it.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
