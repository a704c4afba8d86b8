/*
 * Robolectric tests of the parcels screen, which is reached through the nav_truck drawer item with
 * an account registered and the status set to TAG_ANALOG_IN. Each test builds MainActivity through
 * openParcels and then drives buttons and dialogs by hand. It checks the database rows, the
 * reports the server recorded, any SMS sent and the intents started. The first test follows a
 * typed code from the key dialog into KeyInputActivity, then to the database and the server, and
 * finally back into the received tab's list after a refresh.
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabTrckFragmentTest extends GateTest {

    @Before
    public void setUp() throws Exception {
        // Credentials and status go into prefs before any test builds its activity, so they are
        // already in place when the screen is created.
        TestSupport.register();
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
    }

    private MainActivity openParcels() {
        // setup() takes the activity through create, start and resume, so the drawer menu exists
        // before its item is triggered.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_truck, 0);
        // Runs the main-thread work the menu action posted, such as the fragment change, before
        // any of its views are looked up.
        TestSupport.idle();
        return activity;
    }

    @Test
    public void aTypedCodeIsReceivedReportedAndListed() throws Exception {
        // The sms pref is switched on only in this test; the last assertion expects an SMS sent to
        // the phone number taken from the typed code.
        MyApplication.prefs(app).edit().putBoolean("sms", true).apply();
        MainActivity activity = openParcels();
        // A fix must exist before the key button is pressed; the last test shows the buttons
        // refuse without one.
        TestSupport.giveLocation(13.75, 100.5);
        activity.findViewById(R.id.btnKey).performClick();
        MaterialDialog dialog = TestSupport.latestDialog();
        dialog.getCustomView().findViewById(R.id.radioIns).performClick();
        ((EditText) dialog.getCustomView().findViewById(R.id.edtIn)).setText("P100$13.76,100.51$0812345678$cust@mail.example");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Robolectric records started activities instead of launching them, so the test builds
        // KeyInputActivity from the recorded intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyInputActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(KeyInputActivity.class, intent).setup();
        MyDbHelper db = new MyDbHelper(app);
        // The report goes over the network off the main thread, so the test polls until the first
        // received row's job status turns "1".
        TestSupport.waitFor(() -> "1".equals(db.SelectCustomerIn().get(0).get(MyDbHelper.COL_STATUS_JOB)));

        HashMap<String, String> row = db.SelectCustomerIn().get(0);
        assertEquals("0812345678", row.get(MyDbHelper.COL_PHONE));
        assertEquals("13.76,100.51", row.get(MyDbHelper.COL_LOCATION));
        assertEquals("cust@mail.example", row.get(MyDbHelper.COL_EMAIL));
        // The first recorded report must carry Analog1 "123", the code as Text1, and JSON holding
        // the email in Text2.
        Map<String, String> report = server.reports.get(0);
        assertEquals("123", report.get("Analog1"));
        assertEquals("P100", report.get("Text1"));
        assertTrue(report.get("Text2"), report.get("Text2").contains("\"EMAIL\":\"cust@mail.example\""));
        assertEquals("บันทึกเวลาเรียบร้อย", TestSupport.latestDialog().getTitleView().getText().toString());
        assertEquals("0812345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // pulled down, the received tab lists it, marked green
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // The tab pages are children of the content_main fragment and were built before the row
        // existed, so InTrckFragment is found there and refreshed to reload it.
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof InTrckFragment) {
                ((InTrckFragment) fragment).onRefresh();
            }
        }
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("รหัส : P100", ((TextView) item.findViewById(R.id.textView7)).getText().toString());
        // A row whose job status is "1" gets the green oval behind textView1; TrckListsTest
        // expects red for "0".
        assertEquals(R.drawable.my_oval_green, shadowOf(item.findViewById(R.id.textView1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void leftForTheClockTheTabsLeaveNoPagesBehind() {
        MainActivity activity = openParcels();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_clock, 0);
        TestSupport.idle();
        // the received and delivered pages go with the screen that holds them
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withoutALocationTheButtonsRefuse() {
        MainActivity activity = openParcels();
        activity.findViewById(R.id.btnScan).performClick();
        MaterialDialog dialog = TestSupport.latestDialog();
        // btnScan is pressed without giveLocation, so it only shows the no-location message: no
        // activity starts and the pager keeps its two pages.
        assertEquals("ยังไม่ได้ตำแหน่งปัจจุบันของคุณกรุณาลองใหม่อีกครั้ง", dialog.getContentView().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
