/*
 * Drives the settings screen of MainActivity under Robolectric. Each test opens the screen through
 * the navigation drawer, taps its controls, and checks the dialogs, toasts, stored preferences and
 * started activities that follow. Protected settings are reached through adminOpens, which clicks
 * a button and types into the password dialog that appears. Right input closes that dialog by
 * itself with no button press, and the next dialog is then fetched with TestSupport.latestDialog.
 */
package com.cylefen.fragment;

import android.content.Intent;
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
import com.cylefen.delivery.RegisterActivity;
import com.cylefen.delivery.SeverActivity;
import com.cylefen.delivery.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends GateTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and drawer
        // exist before the menu action runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        // The settings fragment's views are looked up only after this call, so the drawer's switch
        // to that fragment must already have been processed.
        TestSupport.idle();
    }

    /** Taps a setting and answers the admin password dialog. */
    private MaterialDialog adminOpens(int setting, String password) {
        activity.findViewById(setting).performClick();
        MaterialDialog admin = TestSupport.latestDialog();
        // Setting the text is all that answers the dialog, since no button is pressed. The dialog
        // is returned as it stands after the input was checked.
        admin.getInputEditText().setText(password);
        return admin;
    }

    @Test
    public void theAdminPasswordOpensTheTrackingInterval() {
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        // A wrong password leaves the dialog showing.
        MaterialDialog admin = adminOpens(R.id.btnTracking, "guess");
        assertTrue(admin.isShowing());
        assertEquals(app.getString(R.string.txt_password), admin.getContentView().getText().toString());
        admin.getInputEditText().setText("cCmCcM"); // the listed spellings only
        assertTrue(admin.isShowing());

        // All capitals is one accepted spelling. The other tests use all lowercase and a leading
        // capital.
        admin.getInputEditText().setText("CCMCCM");
        assertFalse(admin.isShowing());
        MaterialDialog interval = TestSupport.latestDialog();
        EditText minutes = (EditText) interval.getCustomView().findViewById(R.id.edtTime);
        // With nothing stored yet, the field shows 1.
        assertEquals("1", minutes.getText().toString());
        minutes.setText("7");
        interval.getActionButton(DialogAction.POSITIVE).performClick();
        // Typing 7 and confirming stores 7 as a long. If nothing were saved, the default of 1
        // would fail the assertion.
        assertEquals(7, MyApplication.prefs(app).getLong(Constant.TAG_TRACKING, 1));
    }

    @Test
    public void theIntervalIsRefusedWhileClockedInOrEmpty() {
        // With this status the interval is refused, even though 9 is a valid number, and the
        // check-out toast is shown instead.
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
        // The admin dialog isn't kept, because the right password closes it and the interval
        // dialog is read next.
        adminOpens(R.id.btnTracking, "ccmccm");
        MaterialDialog interval = TestSupport.latestDialog();
        ((EditText) interval.getCustomView().findViewById(R.id.edtTime)).setText("9");
        interval.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.app_check_out), ShadowToast.getTextOfLatestToast());

        TestSupport.setStatus(Constant.TAG_ANALOG_OUT);
        adminOpens(R.id.btnTracking, "ccmccm");
        interval = TestSupport.latestDialog();
        ((EditText) interval.getCustomView().findViewById(R.id.edtTime)).setText(" ");
        interval.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.txt_input_detail), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt wrote the preference.
        assertFalse(MyApplication.prefs(app).contains(Constant.TAG_TRACKING));
    }

    @Test
    public void smsSwitchAccountServerAndHelp() {
        // Clicking the switch turns on TAG_SMS, which reads false when absent.
        activity.findViewById(R.id.scSms).performClick();
        assertTrue(MyApplication.prefs(app).getBoolean(Constant.TAG_SMS, false));

        adminOpens(R.id.btnUserPass, "Ccmccm");
        // getNextStartedActivity removes the intent it returns, so the check after the next button
        // sees only that button's start.
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        adminOpens(R.id.btnSever, "Ccmccm");
        assertEquals(SeverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Help needs no password and opens a VIEW intent on HELP_URL.
        activity.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(MyApplication.HELP_URL, help.getDataString());
    }
}
