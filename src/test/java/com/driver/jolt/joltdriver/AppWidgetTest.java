/*
 * Checks that the widget provider fills in each widget it is asked to draw. Two widgets are
 * created through the shadow widget manager, and each one's text view must show the app's widget
 * text string.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.driver.jolt.joltdriver.model.AppWidget;

import org.junit.Test;

public class AppWidgetTest extends AppTestCase {

    @Test
    public void updateShowsTheWidgetText() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        // Two widgets, so the check covers more than one id in a single update.
        int[] appWidgetIds = shadowOf(appWidgetManager).createWidgets(AppWidget.class, R.layout.app_widget, 2);
        for (int appWidgetId : appWidgetIds) {
            TextView text = shadowOf(appWidgetManager).getViewFor(appWidgetId).findViewById(R.id.appwidget_text);
            assertEquals(app.getString(R.string.appwidget_text), text.getText().toString());
        }
    }
}
