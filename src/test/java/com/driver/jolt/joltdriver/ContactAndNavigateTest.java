/*
 * Follows one active card through a two-order route, checking that the call, text and map dialogs
 * start an intent for the right party at each stage: the first restaurant while en route, the
 * second restaurant after the first pick-up, and the customer once at the door. Orders are moved
 * on the server replacement and the card is rebuilt between checks. Each check goes through
 * choose, which taps a card view, then a dialog button, and reads the first intent started.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ContactAndNavigateTest extends ActiveCardTestCase {

    /** Taps the card's view and then the button of the dialog it opens; returns the intent started. */
    private Intent choose(View card, int cardView, int dialogButton) {
        card.findViewById(cardView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(dialogButton).performClick();
        assertEquals(false, dialog.isShowing());
        return startedIntents().get(0);
    }

    @Test
    public void theDriverCallsEachRestaurantBeforePickUpAndTextsOrCallsTheCustomerAtTheDoor() throws Exception {
        // Registers a messaging activity that handles sms: view intents, so the text option has an
        // activity to resolve to under Robolectric's package manager.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("sms");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, sms);

        View card = openActiveCard("En Route To Restaurant", "101:En Route");
        Intent call = choose(card, R.id.txt_call, R.id.tv_dialog_option2);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4155550101", dialled(call));

        // Once order 101 is picked up, the call goes to the second restaurant's number instead of
        // the first one's.
        moveOrders("101:At Restaurant", "101:Picked Up");
        card = refreshActiveCard("En Route");
        assertEquals("tel:4155550102", dialled(choose(card, R.id.txt_call, R.id.tv_dialog_option2)));

        // With both orders picked up and 101 at the customer, both the call option and the text
        // option target the customer's number.
        moveOrders("102:At Restaurant", "102:Picked Up", "101:At Customer");
        card = refreshActiveCard("At Customer");
        assertEquals("tel:4155550201", dialled(choose(card, R.id.txt_call, R.id.tv_dialog_option2)));
        Intent text = choose(card, R.id.txt_call, R.id.tv_dialog_option1);
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("sms:4155550201", dialled(text));
    }

    @Test
    public void theMapsOpenAtTheRestaurantBeforePickUpAndAtTheCustomerAfter() throws Exception {
        View card = openActiveCard("En Route To Restaurant", "101:En Route");
        assertEquals("http://maps.google.com?q=120 Market St San Francisco CA 94105",
                choose(card, R.id.map, R.id.google_map_btn).getDataString());

        moveOrders("101:At Restaurant", "101:Picked Up");
        card = refreshActiveCard("En Route");
        assertEquals("https://waze.com/ul?q=455 Valencia St San Francisco",
                choose(card, R.id.map, R.id.waze_map_btn).getDataString());

        moveOrders("102:At Restaurant", "102:Picked Up", "101:At Customer");
        card = refreshActiveCard("At Customer");
        assertEquals("https://waze.com/ul?q=88 King St San Francisco CA 94107",
                choose(card, R.id.map, R.id.waze_map_btn).getDataString());
    }
}
