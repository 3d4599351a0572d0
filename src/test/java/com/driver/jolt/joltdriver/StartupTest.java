/*
 * Checks where LoginActivity leads at start-up under Robolectric, with permission requests seen as
 * started intents carrying the REQUEST_PERMISSIONS action and answered through receiveResult with
 * the permission names and results as extras. A stored driver with location granted must go
 * straight to MainAppContainer; without one the form shows; a denied location request must be
 * repeated only while the rationale flag is true.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.driver.jolt.joltdriver.activity.LoginActivity;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void withoutStoredDriverTheLoginFormShows() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(activity.findViewById(R.id.email_sign_in_button));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        // The permission request must be the only intent started: no other screen opens without a
        // stored driver.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedLocationIsAskedForAgainUnlessTheDriverSaidNotToAsk() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        Intent denial = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {location})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED});
        // With the rationale flag true the denial is not final, so the activity must ask again;
        // with it false, as below, nothing more may be started.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, denial);
        Intent askedAgain = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", askedAgain.getAction());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location, false);
        shadowOf(activity).receiveResult(askedAgain, Activity.RESULT_OK, denial);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedDriverWithLocationOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting location before the activity starts means no permission request is queued, so
        // the first started intent is the main screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new Settings(app).setDriver(1);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainAppContainer.class.getName(), next.getComponent().getClassName());
    }
}
