/*
 * A JUnit method serves as the entry point so that Robolectric supplies the Android classes, and
 * the server is stopped only after the text dump.
 */
package com.driver.jolt.joltdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.DriverApiServer;

/**
 * The app's start command (see README): starts the server replacement on the app's port, runs the
 * launcher activity under Robolectric and prints which screen shows and its visible text. Not part
 * of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DriverApiServer server = DriverApiServer.start(8089, "stubs/server-data.json");
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling runs main-thread work posted during setup so its text appears in the dump.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        printVisibleText(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * A view that is not VISIBLE ends the walk for its whole subtree, so text inside a hidden
     * group is never printed.
     */
    private static void printVisibleText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint; a missing hint becomes the string "null" through
            // String.valueOf and is dropped below.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.isEmpty() && !"null".equals(shown)) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printVisibleText(group.getChildAt(i));
            }
        }
    }
}
