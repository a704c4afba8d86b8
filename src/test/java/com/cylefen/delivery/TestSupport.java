/*
 * Shared setup and driving helpers for the Robolectric tests. startServer creates a GateServer
 * holding one account, points every URL the app reads at it, and grants the runtime permissions up
 * front. The remaining helpers write the account and status prefs, feed a location fix, advance
 * the paused main looper or poll it until a condition holds, build intents and seeded database
 * rows, and read or drive dialogs and the signature pad.
 */
package com.cylefen.delivery;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import gate.GateServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests start from: the server stand-in, the app pointed at it, and the device's grants. */
public final class TestSupport {

    public static final String USER = "driver07";
    public static final String PASS = "Secret42";

    private TestSupport() {
    }

    public static GateServer startServer() throws Exception {
        // The port is given as 0, and the real address comes back from url(); every endpoint below
        // is built from that one address, so all traffic reaches this server.
        GateServer server = new GateServer(0);
        server.addAccount(USER, PASS);
        String url = server.url();
        // These URLs are static fields, so they keep this server's address until the next
        // startServer call overwrites them.
        MyApplication.GATE_URL = url;
        MyApplication.UPLOAD = url;
        MyApplication.UPLOAD_URL = url + "uploadimg/uploadimg.php";
        MyApplication.IMAGE_URL = url + "uploadimg/";
        Application app = RuntimeEnvironment.getApplication();
        // The cast holds only because the running application object is a GlobalVariables.
        GlobalVariables gvar = (GlobalVariables) app;
        gvar.VERSION_URL = url + "ver/wtd/wtd.php";
        gvar.DOWLOAD_URL = url + "wtd/download/wtd.apk";
        // The same address is also stored in prefs under TAG_URL.
        MyApplication.prefs(app).edit().putString(Constant.TAG_URL, url).apply();
        // The permissions are granted on the application shadow, so permission checks pass without
        // any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        return server;
    }

    public static void register() {
        MyApplication.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString(Constant.USERNAME, USER).putString(Constant.PASSWORD, PASS).apply();
    }

    public static void setStatus(String status) {
        MyApplication.prefs(RuntimeEnvironment.getApplication()).edit().putString(Constant.TAG_STATUS, status).apply();
    }

    /** A fix from the GPS, as the device would report it. */
    public static void giveLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current wall-clock time before it is delivered.
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to registered listeners; idle() then runs whatever those
        // listeners posted to the main thread.
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    /** Runs what is due on the main thread, animations included. */
    public static void idle() {
        // Moves the paused main looper's clock forward 500 ms and runs every task due in that
        // window, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s of real time. Each round advances 500 ms of looper time, checks the
        // condition, and then sleeps 20 ms so background threads can post their answers; when time
        // runs out the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static Intent code(Class<?> screen, String analog, String qrcode) {
        // An analog of "123" selects the first trck label and any other value selects the second;
        // latitude and longitude are always 13.75 and 100.5.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("trck", "123".equals(analog) ? "รับสินค้า" : "ส่งสินค้า")
                .putExtra("analog", analog).putExtra("qrcode", qrcode).putExtra("lat", "13.75").putExtra("lon", "100.5");
    }

    public static void received(MyDbHelper db, String name, String jobStatus) {
        // Inserts the row under the given code with analog "123", then sets its job status; the
        // tests pass "0" for an unreported receipt and "1" for a reported one.
        db.InsertData(name, "", "", "123", "", "", "2026-12-17 09:00:00", "");
        db.UpdateJob(name, jobStatus, "123", "13.75", "100.5", "2026-12-17 09:00:00");
    }

    public static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the latest dialog, "" when it has none. */
    public static String latestText() {
        MaterialDialog dialog = latestDialog();
        // Both the dialog and its content view are null-checked, so waitFor can poll this before
        // any dialog with text exists.
        return dialog == null || dialog.getContentView() == null ? "" : dialog.getContentView().getText().toString();
    }

    /** Draws a stroke on the signature pad, as a finger would. */
    public static void sign(View pad) {
        // The four events share the down time t and their event times step 20 ms apart, drawing a
        // stroke from (10,10) to (80,60).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 80, 60, 0));
    }
}
