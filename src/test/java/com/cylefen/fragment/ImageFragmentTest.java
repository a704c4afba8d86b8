/*
 * Tests of the photo screen opened through nav_image. takePhoto acts as a camera app: it writes a
 * 40x20 JPEG tagged rotate-90 through the FileProvider uri the screen passed, then returns the
 * result either directly or after recreating the activity. Uploading needs a location fix first,
 * then the remark dialog. The assertions check the report (Analog1 "500", the remark as Text1) and
 * the uploaded file, whose size shows it was turned upright.
 */
package com.cylefen.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG decoding and encoding
@Config(shadows = ImageFragmentTest.DeviceMediaStore.class)
public class ImageFragmentTest extends GateTest {

    /** The host answers MediaStore's getBitmap with a blank placeholder; a device decodes the file. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws java.io.IOException {
            // The uri is read through the content resolver, so a FileProvider uri resolves to the
            // file on disk.
            try (java.io.InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The controller is kept so takePhoto can recreate the activity in the middle of a capture.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.register();
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
        // as on a device, the public Pictures folder lies inside external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // FileProvider keeps the roots it read in a static cache, which would outlive this test's folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // a camera app on the device
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The DEFAULT category is added because implicit intents passed to startActivity only
        // match filters that declare it; without this match the capture intent would resolve to
        // nothing.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_image, 0);
        TestSupport.idle();
    }

    private void takePhoto() throws Exception {
        takePhoto(false);
    }

    /**
     * Answers the capture intent as a camera app does: a 40x20 JPEG, taken turned, written through the given uri;
     * rebuilt, the screen is recreated while the camera app is open, as Android may do.
     */
    private void takePhoto(boolean rebuilt) throws Exception {
        // btnSave is expected to start the capture for a result with EXTRA_OUTPUT set.
        activity.findViewById(R.id.btnSave).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = started.intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cylefen.delivery.provider", output.getAuthority());
        // The JPEG is built in a cache file first because ExifInterface edits a file by path; only
        // afterwards are the bytes copied to the given uri.
        File taken = new File(app.getCacheDir(), "taken.jpg");
        try (OutputStream out = new java.io.FileOutputStream(taken)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(taken.getPath());
        // ORIENTATION_ROTATE_90 tells a reader to turn the 40x20 image a quarter turn, which the
        // upload assertion checks for.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(taken.toPath()));
        }
        if (rebuilt) {
            // recreate() destroys and rebuilds the activity, and the result arrives on the new
            // instance with the original request code, so the screen must keep its pending output
            // across the rebuild.
            activity = controller.recreate().get();
            shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        } else {
            // receiveResult matches the capture intent to its pending request on the same activity
            // instance.
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        }
        TestSupport.idle();
    }

    @Test
    public void aTurnedPhotoIsStraightenedAndUploadedWithItsReport() throws Exception {
        takePhoto();
        ImageView thumbnail = (ImageView) activity.findViewById(R.id.imgThump);
        // The test polls until the thumbnail gets a drawable.
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null);

        shadowOf(activity).clickMenuItem(R.id.action_upload);
        // The first upload attempt comes before any location fix, so no dialog may open.
        assertNull(TestSupport.latestDialog()); // no location yet
        TestSupport.giveLocation(13.75, 100.5);
        shadowOf(activity).clickMenuItem(R.id.action_upload);
        MaterialDialog remark = TestSupport.latestDialog();
        ((EditText) remark.getCustomView().findViewById(R.id.edtRemark)).setText("รถยางแตก");
        remark.getActionButton(DialogAction.POSITIVE).performClick();

        // The test waits both for a recorded report and for the success text in the latest dialog.
        TestSupport.waitFor(() -> !server.reports.isEmpty() && app.getString(R.string.app_success).equals(TestSupport.latestText()));
        Map<String, String> report = server.reports.get(0);
        assertEquals("500", report.get("Analog1"));
        assertEquals("รถยางแตก", report.get("Text1"));
        File[] uploaded = server.uploads.listFiles();
        assertEquals(1, uploaded.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size: 20 wide by 40 tall is the 40x20 image turned by
        // the rotate-90 tag.
        BitmapFactory.decodeFile(uploaded[0].getPath(), size);
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRebuiltIsKeptAndUploaded() throws Exception {
        takePhoto(true);
        ImageView thumbnail = (ImageView) activity.findViewById(R.id.imgThump);
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null);
        TestSupport.giveLocation(13.75, 100.5);
        shadowOf(activity).clickMenuItem(R.id.action_upload);
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> app.getString(R.string.app_success).equals(TestSupport.latestText()));
        assertEquals("500", server.reports.get(0).get("Analog1"));
    }

    @Test
    public void aReportTheGateRefusesEndsInTheInternetMessage() throws Exception {
        // With a wrong password the gate refuses the report; the screen must end on the internet
        // message and record no report.
        MyApplication.prefs(app).edit().putString(Constant.PASSWORD, "wrong").apply();
        takePhoto();
        TestSupport.giveLocation(13.75, 100.5);
        shadowOf(activity).clickMenuItem(R.id.action_upload);
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> app.getString(R.string.app_internet).equals(TestSupport.latestText()));
        assertTrue(server.reports.isEmpty());
    }
}
