/*
 * Checks the LocationGoolgeTracking service with an account registered and the clock status set to
 * TAG_ANALOG_IN. One test reads the GPS request interval from the shadow LocationManager and feeds
 * a fix to see it reported to the gate. The other destroys the service and reads the queue of
 * started services to see whether it asked to be started again.
 */
package com.cylefen.delivery;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationGoolgeTrackingTest extends GateTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.register();
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
    }

    @Test
    public void whileClockedInItSendsEachPositionToTheGateAtTheSettingsInterval() throws Exception {
        MyApplication.prefs(app).edit().putLong(Constant.TAG_TRACKING, 5).apply();
        Robolectric.buildService(LocationGoolgeTracking.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // TAG_TRACKING holds minutes, so the stored 5 becomes a request interval of 300000 ms.
        assertEquals(5 * 60000L, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        TestSupport.giveLocation(13.7, 100.6);
        TestSupport.waitFor(() -> !server.reports.isEmpty());
        Map<String, String> report = server.reports.get(0);
        // A position report carries 999 in Analog1, with the fix's latitude and longitude as
        // decimal text.
        assertEquals("999", report.get("Analog1"));
        assertEquals("13.7", report.get("latitude"));
        assertEquals("100.6", report.get("longitude"));
    }

    @Test
    public void destroyedWhileClockedInItIsStartedAgainButNotAfterClockOut() {
        ServiceController<LocationGoolgeTracking> tracking = Robolectric.buildService(LocationGoolgeTracking.class).create();
        tracking.destroy();
        TestSupport.idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(LocationGoolgeTracking.class.getName(), restarted.getComponent().getClassName());
        // Drains any further queued starts, so the later null check sees only what the second
        // service does.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        TestSupport.setStatus(Constant.TAG_ANALOG_OUT);
        Robolectric.buildService(LocationGoolgeTracking.class).create().destroy();
        TestSupport.idle();
        // After clock-out, destroying the service queues no restart.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
