/*
 * Checks that reporting personal leave from the sick-leave screen sends a report carrying the
 * leave value and the typed reason, and that the status label ends with that reason. An account is
 * registered first. The user is set clocked out, the screen is opened through the drawer, and a
 * location fix is supplied. Then the dialog that the check-in button opens is filled in and
 * confirmed.
 */
package com.cylefen.fragment;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.delivery.Constant;
import com.cylefen.delivery.GateTest;
import com.cylefen.delivery.MainActivity;
import com.cylefen.delivery.MyApplication;
import com.cylefen.delivery.R;
import com.cylefen.delivery.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SickFragmentTest extends GateTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.register();
    }

    @Test
    public void personalLeaveIsReportedWithItsReason() throws Exception {
        TestSupport.setStatus(Constant.TAG_ANALOG_OUT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sick, 0);
        TestSupport.idle();
        // The fix is given before the button is pressed.
        TestSupport.giveLocation(13.75, 100.5);
        activity.findViewById(R.id.btnCheckIn).performClick();

        MaterialDialog dialog = TestSupport.latestDialog();
        dialog.getCustomView().findViewById(R.id.radioLeave).performClick();
        ((EditText) dialog.getCustomView().findViewById(R.id.edtLeave)).setText("ธุระที่บ้าน");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The report is read only once the timeinsick preference holds a value, so the sending has
        // finished.
        TestSupport.waitFor(() -> !MyApplication.prefs(app).getString("timeinsick", "").isEmpty());
        Map<String, String> report = server.reports.get(0);
        // Analog1 carries 310 for personal leave in this flow, and Text1 carries the reason as
        // typed.
        assertEquals("310", report.get("Analog1"));
        assertEquals("ธุระที่บ้าน", report.get("Text1"));
        String label = ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
        assertTrue(label, label.endsWith("เหตุผลการลา : ธุระที่บ้าน"));
    }
}
