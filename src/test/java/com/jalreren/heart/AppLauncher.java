/*
 * Resolves this app's launcher activity the way the system does, builds it through Robolectric and
 * reports what a user would see. The decor view is walked once to print its visible texts and
 * drawn once into a bitmap saved as a PNG, so both outputs show the same settled screen.
 */
package com.jalreren.heart;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the stand-ins, opens the launcher activity as the system would, prints the texts
 * on its screen and draws it to target/screen.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends RunningHosts {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Limiting the MAIN/LAUNCHER query to this package keeps resolveActivity from picking
        // another app's entry point.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
        // Making the intent explicit gives the built activity the resolved component in its
        // getIntent(), as a real launch would.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() carries the activity through create, start, resume and its first layout; the
        // unchecked cast is needed because Class.forName returns Class<?>.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), main).setup().get();
        idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.activityInfo.name);
        print(screen);
        // The bitmap takes the decor view's laid-out size; the class's native graphics mode is
        // what lets draw() produce real pixels here.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path is resolved against the working directory, and the target directory
        // must already exist or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== drawn to " + png.getAbsolutePath());
    }

    /**
     * Pre-order, depth-first walk: a view that is not visible is skipped along with all its
     * children, because the return comes before the recursion. A Button is a TextView, so one
     * check covers both, and buttons print inside square brackets; empty texts print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
