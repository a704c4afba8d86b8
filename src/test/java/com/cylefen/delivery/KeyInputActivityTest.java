/*
 * Exercises KeyInputActivity, which is started with an analog code and a scanned parcel string,
 * against the local gate and a real MyDbHelper database. setUp registers an account and opens the
 * database. Each test seeds parcels with TestSupport.received and starts the activity with an
 * intent from TestSupport.code. It then checks the latest dialog, the database rows, and the
 * reports and uploads that the gate recorded. In these cases "123" receives a parcel and "456"
 * delivers one, and the scanned text is the parcel id followed by "$"-separated fields such as the
 * customer's "lat,lon".
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyInputActivityTest extends GateTest {

    /**
     * Messages compared with TestSupport.latestText(): INVALID for a rejected code, FAILED when
     * the gate cannot be reached, and NOT_RECEIVED when a delivery names a parcel that is absent
     * or not seeded with status "1".
     */
    static final String INVALID = "ประเภทของ Qr-Code ไม่ถูกต้อง";
    static final String FAILED = "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้";
    static final String NOT_RECEIVED = "สินค้ารายการนี้ไม่มีอยู่ในระบบ หรือยังไม่ได้ส่งข้อมูลให้เซิฟเวอร์ กรุณาอัพเดทข้อมูลอีกครั้ง";

    private MyDbHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.register();
        db = new MyDbHelper(app);
    }

    @Test
    public void aReceivedParcelIsDeliveredWithItsSignature() throws Exception {
        // P200 is seeded with status "1", the state a delivery needs, while P2 with "0" is refused
        // in the next test.
        TestSupport.received(db, "P200", "1");
        Robolectric.buildActivity(KeyInputActivity.class, TestSupport.code(KeyInputActivity.class, "456", "P200$13.751,100.501")).setup();
        MaterialDialog status = TestSupport.latestDialog();
        View ok = status.getActionButton(DialogAction.POSITIVE);
        // OK stays disabled until the signature pad has a stroke on it.
        assertFalse(ok.isEnabled());
        TestSupport.sign(status.getCustomView().findViewById(R.id.signature_pad));
        assertTrue(ok.isEnabled());
        ok.performClick();

        // Polls until the delivered row exists with COL_STATUS_JOB "2", which this test treats as
        // sent; the server-down test expects "3" instead.
        TestSupport.waitFor(() -> db.SelectCustomerOut().size() == 1 && "2".equals(db.SelectCustomerOut().get(0).get(MyDbHelper.COL_STATUS_JOB)));
        HashMap<String, String> row = db.SelectCustomerOut().get(0);
        String signature = new File(row.get(MyDbHelper.COL_PATH_SIGNATURE)).getName();
        // The signature file named in the row must have reached the gate's uploads with content,
        // and the row keeps its address as IMAGE_URL followed by that file name.
        assertTrue(new File(server.uploads, signature).length() > 0);
        assertEquals(MyApplication.IMAGE_URL + signature, row.get(MyDbHelper.COL_SIGNATURE));
        Map<String, String> report = server.reports.get(0);
        // In the report, Analog1 carries the code, Text1 the parcel id and Text2 a JSON text
        // holding the signature address and the status.
        assertEquals("456", report.get("Analog1"));
        assertEquals("P200", report.get("Text1"));
        assertTrue(report.get("Text2"), report.get("Text2").contains("\"SIGNATURE\":\"" + MyApplication.IMAGE_URL + signature + "\""));
        assertTrue(report.get("Text2"), report.get("Text2").contains("\"STATUS\":\"ปกติ\""));
    }

    @Test
    public void badUnknownOrRepeatedCodesGetTheirDialogs() {
        TestSupport.received(db, "P1", "1");
        TestSupport.received(db, "P2", "0");
        // Each row is {code, scanned text, expected message}, and the scanned text doubles as the
        // assertion message, so a failing row names itself.
        String[][] cases = {
                {"123", "", INVALID},
                {"123", "P9$1,2$3$4$5", INVALID},
                {"123", "P1", "สินค้ารายการนี้อยู่ในระบบแล้ว"},
                {"456", "P404", NOT_RECEIVED},
                {"456", "P2$13.75,100.5", NOT_RECEIVED},
                {"456", "P1$13.75", INVALID}, // the customer's location is not "lat,lon"
                {"456", "P1$13.75,east", INVALID},
        };
        for (String[] c : cases) {
            // Building the activity is enough to show the rejection dialog, so no click is needed.
            Robolectric.buildActivity(KeyInputActivity.class, TestSupport.code(KeyInputActivity.class, c[0], c[1])).setup();
            assertEquals(c[1], c[2], TestSupport.latestText());
        }
        // Only the two seeded rows remain and the gate got no report, so none of these codes
        // changed anything.
        assertEquals(2, db.SelectCustomerIn().size());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void aCustomerTwoKilometresAwayAsksForConfirmation() {
        TestSupport.received(db, "P3", "1");
        // 13.77 lies 0.02 degrees of latitude, about 2.2 km, north of 13.75, whereas the point
        // 13.751,100.501 in the first test gets no warning.
        Robolectric.buildActivity(KeyInputActivity.class, TestSupport.code(KeyInputActivity.class, "456", "P3$13.77,100.5$0811111111")).setup();
        assertTrue(TestSupport.latestText().startsWith("สินค้าของคุณมีแนวโน้มที่จะส่งผิด"));
        // Confirming the warning moves on to the status dialog that the first test signs.
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("สถานะ", TestSupport.latestDialog().getTitleView().getText().toString());
    }

    @Test
    public void whenTheServerIsDownTheParcelIsMarkedFailed() throws Exception {
        // With the gate stopped, a receive shows FAILED and still creates the P5 row at status
        // "0".
        server.stop();
        Robolectric.buildActivity(KeyInputActivity.class, TestSupport.code(KeyInputActivity.class, "123", "P5")).setup();
        TestSupport.waitFor(() -> FAILED.equals(TestSupport.latestText()));
        assertEquals("0", db.SelectCustomerIn().get(0).get(MyDbHelper.COL_STATUS_JOB));

        TestSupport.received(db, "P6", "1");
        Robolectric.buildActivity(KeyInputActivity.class, TestSupport.code(KeyInputActivity.class, "456", "P6")).setup();
        TestSupport.sign(TestSupport.latestDialog().getCustomView().findViewById(R.id.signature_pad));
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> FAILED.equals(TestSupport.latestText()));
        // A delivery that cannot be sent leaves its row at status "3".
        assertEquals("3", db.SelectCustomerOut().get(0).get(MyDbHelper.COL_STATUS_JOB));
    }
}
