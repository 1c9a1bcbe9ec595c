/*
 * Runs the app from its launcher entry against the stub server the base class starts. It opens
 * Splash, answers the permission request as granted, then follows each screen the current one
 * starts until none starts another within two seconds of looper time. It prints the visible texts
 * of the final screen and renders its window to a PNG at the fixed 360x640 dp size set in the
 * configuration.
 */
package com.obvaza.adminv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaza.adminv2.pages.Splash;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** The host's start: the stub server, then the launcher's Splash; prints the screen reached and draws it to target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ServerTest {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Pausing after setup leaves the activity ready to receive the permission result before it
        // is resumed.
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup().pause();
        Intent asked = shadowOf(splash.get()).getNextStartedActivity(); // the system's permission dialog: the user allows
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        shadowOf(splash.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        Activity screen = splash.resume().get();
        idle(Duration.ofSeconds(2));
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // Each started intent becomes a real activity, found by its component class name and
            // given that intent, so the screen sees the extras the app sent.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle(Duration.ofSeconds(2));
        }
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn: target/start.png");
    }

    private static void print(View view) {
        // A hidden view is skipped with its whole subtree; a text view prints its text, or its
        // hint in brackets when the text is empty.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
