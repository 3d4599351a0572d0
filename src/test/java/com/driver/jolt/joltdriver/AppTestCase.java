package com.driver.jolt.joltdriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;
import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.Orders;
import com.driver.jolt.joltdriver.util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.DriverApiServer;

/**
 * Runs each test against a fresh server replacement on the app's port, with the app's process-wide
 * state reset as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected DriverApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        System.setProperty("http.keepAlive", "false");
        server = DriverApiServer.start(8089, "stubs/server-data.json");
        app = RuntimeEnvironment.getApplication();
        Constants.pending_orders_count = "0";
        Global.appIsVisible = false;
        Global.newRouteOverview = false;
        Global.showUpdateInfoButton = false;
        Global.insuranceExpirationCutoff = Global.licenseExpirationCutoff = Global.registrationExpirationCutoff = false;
        Global.insuranceExpirationWarning = Global.licenseExpirationWarning = Global.registrationExpirationWarning = false;
        Global.ActiveOrders = new ActiveOrders();
        Global.PendingOrders = new Orders();
        Global.DeliveredOrders = new Orders();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores a logged-in driver as a successful login does, with the permissions the app asks for. */
    protected void logIn(int driverId, String awsKey, String awsSecretKey) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.FOREGROUND_SERVICE);
        Settings settings = new Settings(app);
        settings.setDriver(driverId);
        settings.setAvailable(true);
        settings.setRegistrationId("registered");
        SessionManager session = new SessionManager(app);
        session.setAwsKey(awsKey);
        session.setAwsSecretKey(awsSecretKey);
    }

    /** Opens the main screen for driver 1 and waits until its first updates have arrived. */
    protected MainAppContainer openMainScreen() {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        ActivityController<MainAppContainer> controller = Robolectric.buildActivity(MainAppContainer.class).setup();
        MainAppContainer main = controller.get();
        waitUntil("the driver's orders", () -> Global.ActiveOrders.getData() != null);
        return main;
    }

    /** Posts a form to the server replacement, as another client (a dispatcher or another driver's phone) would. */
    protected static void serverPost(String endpoint, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().readAllBytes();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time so the screens' delayed refreshes run too,
     * until the condition holds, while server answers arrive.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
