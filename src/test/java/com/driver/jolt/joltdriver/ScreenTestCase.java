package com.driver.jolt.joltdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.common.MainAppContainer;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers for tests that drive the app's screens: delayed refreshes, dialogs, tabs and list rows. */
public abstract class ScreenTestCase extends AppTestCase {

    /** The latest dialog still showing that holds the given view, or null. */
    protected static Dialog dialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Waits for a dialog with the button, then clicks the button. */
    protected static void press(int buttonId) {
        waitUntil("a dialog with its button", () -> dialogWith(buttonId) != null);
        dialogWith(buttonId).findViewById(buttonId).performClick();
    }

    /** Waits for a message box (or store instructions) whose text contains the given text. */
    protected static void waitForMessage(String text) {
        waitUntil("the message " + text, () -> dialogWith(R.id.OKButton) != null
                && text(dialogWith(R.id.OKButton).findViewById(R.id.txtMessage)).contains(text));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    protected static Fragment shownTab(MainAppContainer main) {
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Clicks a bottom-bar button and waits until its fragment shows. */
    protected static <T extends Fragment> T openTab(MainAppContainer main, int buttonId, Class<T> type) {
        main.findViewById(buttonId).performClick();
        waitUntil(type.getSimpleName(), () -> type.isInstance(shownTab(main)) && shownTab(main).getView() != null);
        return type.cast(shownTab(main));
    }

    /** The rows a list shows, laid out as on screen. */
    protected static List<View> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The next activity the screen started, past the overlay-permission settings screen. */
    protected static Intent nextStartedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }
}
