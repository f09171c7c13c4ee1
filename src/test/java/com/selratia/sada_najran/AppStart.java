/*
 * Starts the app's launcher activity inside Robolectric and reports what it shows. The launch
 * intent is resolved through the package manager, and the activity is built and set up. Queued
 * main-looper work is run next, then the decor view's visible text is printed and the window is
 * drawn at 480 by 800 into a PNG. The screenshot path is relative, so the file lands under the
 * directory the test runs from.
 */
package com.selratia.sada_najran;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The host's part of starting the app under Robolectric (run by the README's start command):
 * resolves the MAIN/LAUNCHER activity from the manifest, starts it, prints the text on its screen
 * and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Takes the first match; if the manifest declares no launcher activity the list is empty
        // and this line throws, failing the run.
        String name = found.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // The same launch intent is handed over so the activity sees the action and category it
        // would get from the launcher; setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs work posted during startup before the text is read, so views filled in by queued
        // callbacks show up.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        printText(root);
        // The view is measured and laid out at exactly the bitmap's 480 by 800 before drawing, so
        // the picture fills the bitmap at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth-first walk that skips a hidden view together with all its children and prints the text
     * of each non-empty TextView, indented by two spaces.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
