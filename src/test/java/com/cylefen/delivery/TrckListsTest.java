/*
 * Tests of the received (InTrckFragment) and delivered (OutTrckFragment) tabs of the parcels
 * screen. Each test seeds rows through MyDbHelper before openTab builds the activity, so the tab
 * lists them on creation; rows changed later need onRefresh. choose taps a row, picks a radio
 * option in the dialog that opens and confirms it. The assertions then check the database, the
 * recorded reports and uploads, and the intents started.
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The received and delivered tabs of the parcels screen. */
@RunWith(RobolectricTestRunner.class)
public class TrckListsTest extends GateTest {

    private MyDbHelper db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.register();
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
        // Opened on the same application context the activity uses, so rows written here are the
        // ones the tabs read.
        db = new MyDbHelper(app);
    }

    private <T extends Fragment> T openTab(Class<T> tab) {
        // A new MainActivity is built on every call and kept in the field, because later
        // assertions read the intents it started.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_truck, 0);
        TestSupport.idle();
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // The tab pages live in the content_main fragment's child manager, not the activity's; an
        // AssertionError naming the class is thrown when no page matches.
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return tab.cast(fragment);
            }
        }
        throw new AssertionError(tab + " not shown");
    }

    /** Taps row `position` of the tab's list, picks the option and confirms. */
    private static void choose(Fragment tab, int position, int option) {
        ListView list = (ListView) tab.getView().findViewById(R.id.list);
        // getView with a null convertView builds a fresh row view for the click; the position also
        // serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        MaterialDialog dialog = TestSupport.latestDialog();
        // option is a view id inside the dialog's custom view; the positive button then applies
        // the chosen option.
        dialog.getCustomView().findViewById(option).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static int rows(Fragment tab) {
        return ((ListView) tab.getView().findViewById(R.id.list)).getAdapter().getCount();
    }

    @Test
    public void aFailedReceiptIsResentThenPostponedAtTheGate() throws Exception {
        TestSupport.received(db, "R1", "0");
        InTrckFragment tab = openTab(InTrckFragment.class);
        ListView list = (ListView) tab.getView().findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // A row with job status "0" is drawn with the red oval.
        assertEquals(R.drawable.my_oval_red, shadowOf(row.findViewById(R.id.textView1).getBackground()).getCreatedFromResId());

        // Sync resends the receipt: the row's job status must turn "1", and the report must carry
        // Analog1 "123" with the code as Text1.
        choose(tab, 0, R.id.radioSync);
        TestSupport.waitFor(() -> "1".equals(db.SelectCustomerIn().get(0).get(MyDbHelper.COL_STATUS_JOB)));
        assertEquals("123", server.reports.get(0).get("Analog1"));
        assertEquals("R1", server.reports.get(0).get("Text1"));

        // Move on the now-reported row sends a second report with Analog1 "224", and the row must
        // then leave the received list.
        choose(tab, 0, R.id.radioMove);
        TestSupport.waitFor(() -> db.SelectCustomerIn().isEmpty());
        assertEquals("224", server.reports.get(1).get("Analog1"));
    }

    @Test
    public void anUnreportedReceiptIsCancelledHereAndAReportedOneOnlyWhenTheGateAgrees() throws Exception {
        TestSupport.received(db, "R2", "0");
        InTrckFragment tab = openTab(InTrckFragment.class);
        // Deleting a row with status "0" needs no waitFor: it is gone at once and nothing reaches
        // the server.
        choose(tab, 0, R.id.radioDelete);
        assertTrue(db.SelectCustomerIn().isEmpty());
        assertTrue(server.reports.isEmpty());

        TestSupport.received(db, "R3", "1");
        // A row with status "1" is deleted only after the gate's answer; with a wrong password the
        // refusal text is shown and the row stays.
        MyApplication.prefs(app).edit().putString(Constant.PASSWORD, "wrong").apply();
        tab.onRefresh();
        choose(tab, 0, R.id.radioDelete);
        TestSupport.waitFor(() -> "Username หรือ Password ไม่ถูกต้อง".equals(TestSupport.latestText()));
        assertEquals(1, db.SelectCustomerIn().size());
    }

    @Test
    public void rowsOpenTheMapAndCallTheCustomer() {
        db.InsertData("R4", "0899999999", "13.8,100.6", "123", "", "", "2026-12-17 09:00:00", "");
        InTrckFragment tab = openTab(InTrckFragment.class);
        choose(tab, 0, R.id.radioMap);
        // Map opens a geo URI built from the row's location and code; Phone starts ACTION_CALL
        // with a tel: URI.
        assertEquals("geo:0,0?q=13.8,100.6(R4)", shadowOf(activity).getNextStartedActivity().getDataString());
        choose(tab, 0, R.id.radioPhone);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0899999999", call.getDataString());
    }

    private File picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // The three bytes only make the file exist; the upload assertions check names, not
        // contents.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    public void aFailedDeliveryIsResentWithItsPhotoAndSignature() throws Exception {
        File photo = picture("IMG_1.jpg");
        File signature = picture("Signature_1.jpg");
        TestSupport.received(db, "D1", "1");
        // The row becomes delivered with status "3", analog "456", a signature URL, and local
        // photo and signature paths.
        db.UpdateJobOut("D1", "3", "456", "2026-12-17 11:00:00", MyApplication.IMAGE_URL + signature.getName(), "ปกติ",
                photo.getName(), photo.getPath(), signature.getPath());
        OutTrckFragment tab = openTab(OutTrckFragment.class);
        assertEquals(1, rows(tab));

        // Sync on status "3" uploads both files under their names, reports Analog1 "456" with
        // Text1 "D1", and moves the row to status "2".
        choose(tab, 0, R.id.radioSync);
        TestSupport.waitFor(() -> "2".equals(db.SelectCustomerOut().get(0).get(MyDbHelper.COL_STATUS_JOB)));
        assertTrue(new File(server.uploads, "IMG_1.jpg").exists());
        assertTrue(new File(server.uploads, "Signature_1.jpg").exists());
        assertEquals("456", server.reports.get(0).get("Analog1"));
        assertEquals("D1", server.reports.get(0).get("Text1"));

        // Delete on the delivered row sends a report with Analog1 "111" and removes it from the
        // delivered list.
        choose(tab, 0, R.id.radioDelete);
        TestSupport.waitFor(() -> db.SelectCustomerOut().isEmpty());
        assertEquals("111", server.reports.get(1).get("Analog1"));
    }

    @Test
    public void aDeliveredRowShowsItsSignature() throws Exception {
        TestSupport.received(db, "D2", "1");
        db.UpdateJobOut("D2", "2", "456", "2026-12-17 11:00:00", MyApplication.IMAGE_URL + "Signature_2.jpg", "ปกติ", "", "", "");
        OutTrckFragment tab = openTab(OutTrckFragment.class);
        choose(tab, 0, R.id.radioImageSig);
        // With status "2" and a signature URL, the signature option starts an intent whose data is
        // that URL.
        assertEquals(MyApplication.IMAGE_URL + "Signature_2.jpg", shadowOf(activity).getNextStartedActivity().getDataString());

        File signature = picture("Signature_3.jpg");
        // With status "3", no URL and only a local signature path, the same option shows a dialog
        // titled with the signature text instead.
        db.UpdateJobOut("D2", "3", "456", "2026-12-17 11:00:00", "", "ปกติ", "", "", signature.getPath());
        tab.onRefresh();
        choose(tab, 0, R.id.radioImageSig);
        assertEquals("ลายเซ็น", TestSupport.latestDialog().getTitleView().getText().toString());
    }
}
