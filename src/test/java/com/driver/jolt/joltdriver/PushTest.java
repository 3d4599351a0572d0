package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestCase {

    @Test
    public void firstStartRegistersTheDeviceAndStoresTheAcceptedId() {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Settings settings = new Settings(app);
        settings.setRegistrationId("");
        Robolectric.buildActivity(MainAppContainer.class).setup();
        waitUntil("the stored registration id", () -> !settings.getRegistrationId().isEmpty());
        String registrationId = server.driver(1).get("registration_id").getAsString();
        assertTrue(registrationId.startsWith("YOUR_GCM_SENDER_ID:"));
        assertEquals(registrationId, settings.getRegistrationId());
        assertEquals("yes", server.driver(1).get("android").getAsString());
    }
}
