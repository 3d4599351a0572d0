package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.fragment.ActiveDeliveriesFragment;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.google.gson.JsonElement;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Opens driver 1's active card with the route at a given point, and collects what the app starts. */
public abstract class ActiveCardTestCase extends AppTestCase {
    private MainAppContainer main;

    /** Moves orders to the given states ("orderId:State"), as the route's other steps would. */
    protected static void moveOrders(String... orderStates) throws Exception {
        for (String orderState : orderStates) {
            String[] parts = orderState.split(":");
            serverPost("order_details/update_state_mobile", "orderid=" + parts[0] + "&driverid=1&statename="
                    + URLEncoder.encode(parts[1], StandardCharsets.UTF_8));
        }
    }

    /**
     * Declines driver 1's open offers (they would hold the Pending tab), moves orders to the given
     * states, opens the main screen and its Active tab, and returns the card once it shows cardTitle.
     */
    protected View openActiveCard(String cardTitle, String... orderStates) throws Exception {
        for (int order : new int[] {103, 104, 106}) {
            serverPost("order_details/unassignordertodriver_mobile", "orderid=" + order + "&driverid=1");
        }
        moveOrders(orderStates);
        main = openMainScreen();
        main.findViewById(R.id.ButtonActiveDeliveries).performClick();
        return activeCard(cardTitle);
    }

    /** Has the app fetch its updates again, as after a state change, and returns the card once it shows cardTitle. */
    protected View refreshActiveCard(String cardTitle) {
        main.Refresh();
        return activeCard(cardTitle);
    }

    /** Waits, letting the app's delayed list refreshes run, until the card shows cardTitle. */
    private View activeCard(String cardTitle) {
        waitUntil("the active card", () -> {
            TextView title = main.findViewById(R.id.orderStateText);
            return main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ActiveDeliveriesFragment
                    && title != null && title.getText().toString().equals(cardTitle);
        });
        startedIntents();
        return ((ListView) main.findViewById(android.R.id.list)).getChildAt(0);
    }

    /** The order the card was built from, as the app holds it. */
    protected DataActiveDelivery cardOrder() {
        return (DataActiveDelivery) ((ListView) main.findViewById(android.R.id.list)).getAdapter().getItem(0);
    }

    /** The intents started since the last call, in order. */
    protected List<Intent> startedIntents() {
        List<Intent> started = new ArrayList<>();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            started.add(0, next);
        }
        return started;
    }

    /** Clicks the card's help icon and opens the help screen it starts, with the intent it starts. */
    protected <T extends Activity> T openHelp(View card, Class<T> helpScreen) {
        card.findViewById(R.id.imgv_helpbutton).performClick();
        List<Intent> started = new ArrayList<>();
        waitUntil("the help screen", () -> started.addAll(startedIntents()));
        assertEquals(helpScreen.getName(), started.get(0).getComponent().getClassName());
        return Robolectric.buildActivity(helpScreen, started.get(0)).setup().get();
    }

    /** A tel: or sms: intent's scheme and number, without the number's separators. */
    protected static String dialled(Intent intent) {
        return intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart().replaceAll("[^0-9]", "");
    }

    /** The types of the incidents the server recorded for an order. */
    protected List<String> incidents(int orderId) {
        List<String> types = new ArrayList<>();
        if (server.order(orderId).has("incidents")) {
            for (JsonElement incident : server.order(orderId).getAsJsonArray("incidents")) {
                types.add(incident.getAsJsonObject().get("type").getAsString());
            }
        }
        return types;
    }
}
