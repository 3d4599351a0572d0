/*
 * Screen that reads the delivery passed in the "order" intent extra and sets no content view.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.os.Bundle;

import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;

public class EnRouteHelpActivity extends Activity {
    DataActiveDelivery order;
    private DriverUtil driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field with no further use in this activity.
        order = (DataActiveDelivery) getIntent().getSerializableExtra("order");

    }


}
