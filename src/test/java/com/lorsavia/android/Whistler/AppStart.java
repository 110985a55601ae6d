/*
 * Gives a runnable snapshot of the app: the test builds the chosen activity through Robolectric
 * and advances the main looper. It then walks the window's view tree for visible text and draws
 * that tree, with any showing dialog centred on top, into a bitmap saved as a PNG.
 */
package com.lorsavia.android.Whistler;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in its Robolectric host (SplashActivity, or the activity named by
 * -Dactivity=...), lets it run, then prints the text on screen and writes target/screen.png.
 * Run with: mvn -B -q test -Dtest=AppStart [-Dactivity=LorsaviaTabActivity]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "SplashActivity");
        // Class.forName throws if the name matches no class in the activities package, and
        // asSubclass throws ClassCastException if the class is not an Activity; either fails the
        // test.
        Class<? extends Activity> type = Class.forName("com.lorsavia.android.Whistler.activities." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // runFor steps the looper clock in 100 ms slices, so 8000 ms is 80 slices with a 20 ms
        // real sleep each, about 1.6 s of wall time.
        runFor(8000);
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collectText(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " ==\n" + text);
        // createBitmap rejects a zero size, so a window not yet laid out still gets a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // A 480 by 800 screen and a 400 by 200 box give an offset of (40, 300).
            canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    /**
     * Depth first in child order; a view that is not VISIBLE is skipped with all its children, and
     * empty text adds no line.
     */
    static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
