/*
 * Opens the order history and rating screens for the order on the active-delivery card, passing it
 * as the "order" extra. The history test renders every row of the timeline adapter into one
 * string, adding the date header only when it is visible, and compares the result with the
 * expected timeline in UTC. The rating test changes the rating bar twice and checks that each
 * change reaches the server as a separate rating entry for order 101.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.OrderHistoryActivity;
import com.driver.jolt.joltdriver.activity.RatingActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class OrderScreensTest extends ActiveCardTestCase {

    private Intent withCardOrder(Class<?> screen) throws Exception {
        // The card is opened in the "En Route" state before cardOrder is read, and that order is
        // attached under the "order" extra.
        openActiveCard("En Route");
        return new Intent(app, screen).putExtra("order", cardOrder());
    }

    @Test
    public void theHistoryShowsTheOrdersStatesAsADatedTimeline() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Switches the default time zone to UTC so the shown times don't depend on the machine
        // running the test; the finally block restores the old zone even if an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class,
                    withCardOrder(OrderHistoryActivity.class)).setup().get();
            ListView timeline = history.findViewById(R.id.ListOrderHistory);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
                // Builds each row through the adapter rather than reading the list's children, so
                // every row is rendered even without a layout pass.
                View row = timeline.getAdapter().getView(i, null, timeline);
                TextView date = row.findViewById(R.id.lblDateHeader);
                // Only the first row's date header is expected to be visible, so it is the only
                // entry with the "date | " prefix; later rows on the same day show just the time
                // line.
                shown.add((date.getVisibility() == View.VISIBLE ? date.getText() + " | " : "")
                        + ((TextView) row.findViewById(R.id.lblLineItem)).getText());
            }
            assertEquals(List.of("Wednesday,  May 1, 2024 | 5:00 pm - Order entered by Retailer (Golden Wok)",
                    "5:05 pm - Driver assigned by Dispatch (Morgan Dispatch)",
                    "5:22 pm - Driver (Dana Reyes) arrived at retailer.",
                    "5:31 pm - Driver (Dana Reyes) left with Delivery"), shown);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eachRatingChangeIsSentForTheOrdersRetailer() throws Exception {
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, withCardOrder(RatingActivity.class)).setup().get();
        RatingBar stars = rating.findViewById(R.id.theRatingBar);
        stars.setRating(4);
        // The first change creates the ratings array; the second wait needs its size to reach 2,
        // so each change is one entry, kept in order.
        waitUntil("the first rating", () -> server.order(101).has("ratings"));
        stars.setRating(2);
        waitUntil("the second rating", () -> server.order(101).getAsJsonArray("ratings").size() == 2);
        JsonArray ratings = server.order(101).getAsJsonArray("ratings");
        assertEquals(4.0, ratings.get(0).getAsJsonObject().get("rating").getAsDouble(), 0);
        assertEquals(2.0, ratings.get(1).getAsJsonObject().get("rating").getAsDouble(), 0);
        // The latest entry has a driver, retailer and customer id of 1, names the driver as the
        // rater and the retailer as the one rated.
        for (String field : new String[] {"driver_id", "retailer_id", "customer_id"}) {
            assertEquals(1, ratings.get(1).getAsJsonObject().get(field).getAsInt());
        }
        assertEquals("driver", ratings.get(1).getAsJsonObject().get("rated_by_type").getAsString());
        assertEquals("retailer", ratings.get(1).getAsJsonObject().get("received_rating_type").getAsString());
    }
}
