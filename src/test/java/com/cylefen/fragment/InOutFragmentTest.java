/*
 * Tests of the clock-in and clock-out button on the screen MainActivity opens with. start builds
 * the activity, feeds a location fix and returns btnCheckIn. Clocking in reports "100", stores
 * status and timeinout and starts LocationGoolgeTracking; clocking out reports "200", stops that
 * service and clears the delivered rows. The last two tests show that a missing account or a
 * refused password changes nothing.
 */
package com.cylefen.fragment;

import android.content.Intent;
import android.widget.Button;

import com.cylefen.delivery.GateTest;
import com.cylefen.delivery.LocationGoolgeTracking;
import com.cylefen.delivery.MainActivity;
import com.cylefen.delivery.MyApplication;
import com.cylefen.delivery.MyDbHelper;
import com.cylefen.delivery.R;
import com.cylefen.delivery.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InOutFragmentTest extends GateTest {

    private Button start() {
        // No drawer action is taken; btnCheckIn is found on the screen the activity shows right
        // after setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix is given before any click, so both reports can carry a latitude.
        TestSupport.giveLocation(13.75, 100.5);
        return (Button) activity.findViewById(R.id.btnCheckIn);
    }

    @Test
    public void clockInThenOutReportsTheShiftAndRunsTrackingMeanwhile() throws Exception {
        TestSupport.register();
        Button button = start();
        assertEquals(app.getString(R.string.txt_in), button.getText().toString());

        button.performClick();
        // The report travels off the main thread; the status pref turning "100" marks that it has
        // been handled.
        TestSupport.waitFor(() -> "100".equals(MyApplication.prefs(app).getString("status", "")));
        Map<String, String> report = server.reports.get(0);
        assertEquals("100", report.get("Analog1"));
        assertEquals("13.75", report.get("latitude"));
        assertEquals(app.getString(R.string.txt_out), button.getText().toString());
        assertFalse(MyApplication.prefs(app).getString("timeinout", "").isEmpty());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationGoolgeTracking.class.getName(), service.getComponent().getClassName());

        MyDbHelper db = new MyDbHelper(app);
        // A delivered row with job status "2" is seeded, so clearing on clock-out can be observed.
        db.InsertData("P1", "", "", "456", "", "", "2026-12-17 10:00:00", "");
        db.UpdateJob("P1", "2", "456", "", "", "2026-12-17 10:00:00");
        button.performClick();
        TestSupport.waitFor(() -> "200".equals(MyApplication.prefs(app).getString("status", "")));
        assertEquals("200", server.reports.get(1).get("Analog1"));
        assertEquals(app.getString(R.string.txt_in), button.getText().toString());
        // Clocking out must stop the same tracking service that clocking in started.
        assertEquals(LocationGoolgeTracking.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(db.SelectCustomerOut().isEmpty());
    }

    @Test
    public void withoutAnAccountItAsksToRegister() {
        // register() is never called, so no account is stored; the click must show the register
        // message and send nothing.
        start().performClick();
        assertEquals(app.getString(R.string.app_register), TestSupport.latestText());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheGateAnswerAndChangesNothing() throws Exception {
        TestSupport.register();
        // After registering, the stored password is overwritten with a wrong one.
        MyApplication.prefs(app).edit().putString("password", "wrong").apply();
        Button button = start();
        button.performClick();
        // The gate's refusal text must appear in the dialog as sent.
        TestSupport.waitFor(() -> "ERROR Wrong username or password".equals(TestSupport.latestText()));
        // The status stays empty, the label stays on clock-in and no service starts.
        assertEquals("", MyApplication.prefs(app).getString("status", ""));
        assertEquals(app.getString(R.string.txt_in), button.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
