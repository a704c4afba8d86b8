/*
 * Shows SickFragment, AddMapFragment and SettingMainFragment in MainActivity's content_main and
 * checks them against the local gate. setUp registers an account, points GlobalVariables.WS_URL at
 * the gate's gpsgate.aspx path and builds the activity. show swaps a screen in and gives a
 * location fix. leave swaps in the clock screen and waits until the gate holds a report. The first
 * two tests check what becomes of an answer that arrives after its screen has gone, and the third
 * checks when the settings dialogs enable OK.
 */
package com.cylefen.delivery;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.fragment.InOutFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The older version's screens, which no route opens, shown where MainActivity shows its screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends GateTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.register();
        ((GlobalVariables) app).WS_URL = server.url() + "gg3my/gpsgate.aspx?";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void show(Fragment screen) {
        // commitNow attaches the screen synchronously, so it is in place before the fix arrives.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, screen).commitNow();
        TestSupport.giveLocation(13.75, 100.5);
    }

    /** The user leaves for the clock before the gate answers the report just sent. */
    private void leave() throws Exception {
        // The clock screen replaces the reporting screen at once, and the wait is only for the
        // gate to record the report, not for its answer to come back.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, InOutFragment.newInstance()).commitNow();
        TestSupport.waitFor(() -> !server.reports.isEmpty());
    }

    @Test
    public void aSickReportAnsweredAfterLeavingIsStillSaved() throws Exception {
        SickFragment sick = new SickFragment();
        show(sick);
        sick.syncSick("300", "ไข้หวัด"); // what its dialog's OK sends
        leave();
        // The sick code "300" must still reach "statuscodesick" in preferences although
        // SickFragment was replaced before the answer came.
        TestSupport.waitFor(() -> "300".equals(MyApplication.prefs(app).getString("statuscodesick", "")));
    }

    @Test
    public void aCheckInAnsweredAfterLeavingSendsNothingMore() throws Exception {
        MyApplication.prefs(app).edit().putString("statuscode", "100").apply();
        show(new AddMapFragment());
        activity.findViewById(R.id.btnAdd).performClick();
        MaterialDialog detail = TestSupport.latestDialog();
        ((EditText) detail.getCustomView().findViewById(R.id.edtdetailmap)).setText("หน้าร้าน");
        // Confirming the detail dialog sends one check-in report.
        detail.getActionButton(DialogAction.POSITIVE).performClick();
        leave();
        for (int i = 0; i < 20; i++) { // the answer reaches the main thread a moment after the gate has it
            TestSupport.idle();
            Thread.sleep(20);
        }
        // Exactly one report, with code 600, shows that the late answer triggered no further
        // request.
        assertEquals(1, server.reports.size());
        assertEquals("600", server.reports.get(0).get("Analog1"));
    }

    @Test
    public void settingsDialogsOfferOkOnlyForWhatTheyCanRead() {
        show(new SettingMainFragment());
        activity.findViewById(R.id.btnTime).performClick();
        MaterialDialog time = TestSupport.latestDialog();
        ((EditText) time.getCustomView().findViewById(R.id.edtEnd)).setText("17.30");
        EditText start = (EditText) time.getCustomView().findViewById(R.id.edtStart);
        start.setText("08:30");
        // "08:30" with a colon leaves OK disabled, while the dotted form used for "17.30" and
        // "08.30" enables it.
        assertFalse(time.getActionButton(DialogAction.POSITIVE).isEnabled());
        start.setText("08.30");
        assertTrue(time.getActionButton(DialogAction.POSITIVE).isEnabled());

        activity.findViewById(R.id.btnTracking).performClick();
        MaterialDialog admin = TestSupport.latestDialog();
        admin.getInputEditText().setText("cCmCcM"); // the listed spellings only
        // A spelling that is not accepted keeps the admin dialog open.
        assertTrue(admin.isShowing());
        // An accepted spelling opens the tracking dialog, which becomes the latest dialog.
        admin.getInputEditText().setText("Ccmccm");
        MaterialDialog tracking = TestSupport.latestDialog();
        tracking.getCustomView().findViewById(R.id.radioMin).performClick();
        ((EditText) tracking.getCustomView().findViewById(R.id.edtMin)).setText("5");
        // Minutes selected with 5 typed in enables OK.
        assertTrue(tracking.getActionButton(DialogAction.POSITIVE).isEnabled());
        tracking.getCustomView().findViewById(R.id.radioSec).performClick(); // its field is empty
        assertFalse(tracking.getActionButton(DialogAction.POSITIVE).isEnabled());
    }
}
