/*
 * Feeds ScannerActivity a synthetic camera preview frame that holds a QR code, and follows the
 * decoded text into InOutActivity, which records the job and sends a report. A second test hands
 * InOutActivity codes directly, including one whose location part is malformed. frame draws the
 * image, and the scanning test places the code where the scanner view looks, so decoding works
 * with no real camera.
 */
package com.cylefen.scan;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.delivery.GateTest;
import com.cylefen.delivery.MyDbHelper;
import com.cylefen.delivery.R;
import com.cylefen.delivery.TestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera is a device: the scanner is given the preview frames a camera would deliver, one of
 * which shows a QR code that zxing core draws; the scanner view decodes it itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest extends GateTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.register();
    }

    /** A camera preview frame (NV21) that shows the QR code centred on (cx, cy). */
    static byte[] frame(String text, int width, int height, int cx, int cy) throws Exception {
        // The code is drawn 160 by 160 pixels, one luma byte per pixel.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        // NV21 holds a full luma plane of width*height bytes, followed by interleaved chroma at
        // half resolution in each direction. For 640 by 480 that is 307200 + 153600 = 460800
        // bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // Everything starts white, so only the code's modules are dark.
        java.util.Arrays.fill(data, (byte) 255);
        // cx must lie within 80..width-80 and cy within 80..height-80, or writes wrap into other
        // rows or leave the luma plane. For example, cx 320 gives left 240.
        int left = cx - 80, top = cy - 80;
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                // Row top+y of the luma plane starts at (top+y)*width, and dark modules become 0.
                data[(top + y) * width + left + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Chroma bytes of 128 carry no colour, leaving a grey-scale frame.
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }

    @Test
    public void aScannedCodeIsReceivedThroughInOutActivity() throws Exception {
        Intent start = new Intent(app, ScannerActivity.class).putExtra("trck", "รับสินค้า").putExtra("analog", "123")
                .putExtra("lat", "13.75").putExtra("lon", "100.5");
        Camera.CameraInfo back = new Camera.CameraInfo(); // the device's camera
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // A back camera with orientation 90 is registered for camera id 0.
        ShadowCamera.addCameraInfo(0, back);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, start).setup().get();
        // The scanner view is the first child of the content frame.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The frame passed below is built at this 640 by 480 preview size.
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        // in portrait the scanner turns the landscape frame a quarter clockwise, then reads its framing rect
        TestSupport.waitFor(() -> view.getFramingRectInPreview(480, 640) != null); // the camera opens on its own thread
        // The framing rect is asked for at the portrait size, 480 by 640.
        Rect target = view.getFramingRectInPreview(480, 640);
        // A quarter clockwise turn maps landscape pixel (x, y) to portrait (479 - y, x), so the
        // portrait point (X, Y) comes from landscape (Y, 479 - X). For example, a rect centred at
        // (240, 320) puts the code at landscape (320, 239).
        view.onPreviewFrame(frame("Q300$13.76,100.51", 640, 480, target.centerY(), 479 - target.centerX()), camera);
        TestSupport.idle();

        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(InOutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Q300$13.76,100.51", next.getStringExtra("qrcode"));
        // Robolectric records started activities without launching them, so the recorded intent is
        // handed to InOutActivity here.
        Robolectric.buildActivity(InOutActivity.class, next).setup();
        MyDbHelper db = new MyDbHelper(app);
        // The customer row reaches status 1 once the code is processed.
        TestSupport.waitFor(() -> "1".equals(db.SelectCustomerIn().get(0).get(MyDbHelper.COL_STATUS_JOB)));
        assertEquals("123", server.reports.get(0).get("Analog1"));
        // Text1 is the part of the code before the $. The part after it is the location.
        assertEquals("Q300", server.reports.get(0).get("Text1"));
    }

    @Test
    public void aScannedReceivedParcelIsDelivered() throws Exception {
        MyDbHelper db = new MyDbHelper(app);
        TestSupport.received(db, "Q400", "1");
        Robolectric.buildActivity(InOutActivity.class, TestSupport.code(InOutActivity.class, "456", "Q400$13.75")).setup();
        assertEquals("ประเภทของ Qr-Code ไม่ถูกต้อง", TestSupport.latestText()); // the location is not "lat,lon"
        // A code with no $ part is accepted, and the status dialog opens.
        Robolectric.buildActivity(InOutActivity.class, TestSupport.code(InOutActivity.class, "456", "Q400")).setup();
        MaterialDialog status = TestSupport.latestDialog();
        // A signature is drawn on the pad before the positive action is pressed.
        TestSupport.sign(status.getCustomView().findViewById(R.id.signature_pad));
        status.getActionButton(DialogAction.POSITIVE).performClick();
        // The size check comes first so that get(0) is read only once the out row exists. Delivery
        // leaves that row at status 2.
        TestSupport.waitFor(() -> db.SelectCustomerOut().size() == 1 && "2".equals(db.SelectCustomerOut().get(0).get(MyDbHelper.COL_STATUS_JOB)));
        assertEquals("456", server.reports.get(0).get("Analog1"));
    }
}
