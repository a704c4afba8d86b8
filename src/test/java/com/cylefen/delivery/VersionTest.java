/*
 * Tests of the update flow. VersionService asks the server for its version and stops itself; when
 * the answer differs from the app's, it starts ShowDiageVersionActivity with a "version" extra.
 * Confirming the dialog downloads the package into a Download folder and hands it to an installer
 * intent. The server's version, its download bytes and stop() steer each case.
 */
package com.cylefen.delivery;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the update screen loads its font from the app's assets
public class VersionTest extends GateTest {

    /** Starts the check; the host's ActivityManager lists it as running, as a device does. */
    private ServiceController<VersionService> startCheck() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, VersionService.class);
        // The running-services list is replaced with this single entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // create() runs only onCreate; each test then waits for the service to stop itself.
        return Robolectric.buildService(VersionService.class).create();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        server.version = "2.0";
        // 50000 zero bytes with one nonzero byte at index 123, so the byte-for-byte comparison
        // catches truncation or shifted content.
        server.download = new byte[50000];
        server.download[123] = 7;
        ServiceController<VersionService> check = startCheck();
        TestSupport.waitFor(() -> shadowOf(check.get()).isStoppedBySelf());
        // The offer was started from the service, so it is recorded on the application shadow
        // rather than on an activity.
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals("2.0", offer.getStringExtra("version"));

        ShowDiageVersionActivity screen = Robolectric.buildActivity(ShowDiageVersionActivity.class, offer).setup().get();
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The screen finishes after handing the file to the installer, so the test waits for that
        // before reading its started intent.
        TestSupport.waitFor(screen::isFinishing);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("Download", apk.getParentFile().getName());
        assertArrayEquals(server.download, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void theSameVersionEndsTheCheckQuietly() throws Exception {
        // The server reports the app's own version, so the check must stop without starting any
        // screen.
        server.version = MyApplication.getVersion(app);
        ServiceController<VersionService> check = startCheck();
        TestSupport.waitFor(() -> shadowOf(check.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadSaysSoAndOffersRetry() throws Exception {
        ShowDiageVersionActivity screen = Robolectric.buildActivity(ShowDiageVersionActivity.class,
                new Intent(app, ShowDiageVersionActivity.class).putExtra("version", "2.0")).setup().get();
        // The server is stopped before confirming, so the download fails; the progress dialog's
        // upload_count text must show the failure message, its negative button must stay enabled,
        // and the screen must stay open.
        server.stop();
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = TestSupport.latestDialog();
        TextView count = (TextView) progress.getCustomView().findViewById(R.id.upload_count);
        TestSupport.waitFor(() -> "ไม่สามารถดาวน์โหลดได้ในขณะนี้".equals(count.getText().toString()));
        assertTrue(progress.getActionButton(DialogAction.NEGATIVE).isEnabled());
        assertEquals(false, screen.isFinishing());
    }
}
