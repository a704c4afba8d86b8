/*
 * Drives RegisterActivity and SeverActivity under Robolectric against the local gate server that
 * GateTest starts. Each test types into the screen's fields and clicks Save. Because the answers
 * arrive on another thread, the test then polls until the latest dialog shows the expected text.
 * After that it reads the app preferences to see what was stored.
 */
package com.cylefen.delivery;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RegisterActivity and SeverActivity, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndServerTest extends GateTest {

    private static void type(BaseActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Polls TestSupport.latestText until the newest dialog's text equals the given string.
     */
    private static void waitForDialog(String text) throws InterruptedException {
        TestSupport.waitFor(() -> text.equals(TestSupport.latestText()));
    }

    @Test
    public void theGateAcceptsTheAccountAndItIsSaved() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edtUsername, TestSupport.USER);
        type(register, R.id.edtPassword, TestSupport.PASS);
        register.findViewById(R.id.btnSave).performClick();
        waitForDialog(app.getString(R.string.app_success));
        assertEquals(TestSupport.USER, MyApplication.prefs(app).getString(Constant.USERNAME, ""));
        assertEquals(TestSupport.PASS, MyApplication.prefs(app).getString(Constant.PASSWORD, ""));
        // The positive button of the success dialog is what finishes the activity.
        TestSupport.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void aRefusedOrIncompleteAccountIsNotSaved() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edtUsername, TestSupport.USER);
        // Only the username is filled in, so the empty-field check shows a toast synchronously and
        // sends nothing.
        register.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.txt_input_detail), ShadowToast.getTextOfLatestToast());

        type(register, R.id.edtPassword, "nope1");
        register.findViewById(R.id.btnSave).performClick();
        // The gate refuses this password and its body text becomes the dialog message, so the
        // username must stay unsaved.
        waitForDialog("ERROR Wrong username or password");
        assertFalse(MyApplication.prefs(app).contains(Constant.USERNAME));
    }

    @Test
    public void theServerAddressIsSavedOnlyWhereTheGateAnswers() throws Exception {
        TestSupport.register();
        MyApplication.prefs(app).edit().remove(Constant.TAG_URL).apply();
        SeverActivity sever = Robolectric.buildActivity(SeverActivity.class).setup().get();
        assertEquals(MyApplication.GATE_URL, ((EditText) sever.findViewById(R.id.edtUrl)).getText().toString());

        // Retrofit rejects a base address that has a path but no trailing "/" while the client is
        // being built, before any request, so the message is already showing and no wait is
        // needed.
        type(sever, R.id.edtUrl, "http://127.0.0.1:9/gps");
        sever.findViewById(R.id.btnSave).performClick();
        assertTrue(TestSupport.latestText(), TestSupport.latestText().contains("must end in /"));

        type(sever, R.id.edtUrl, "http://127.0.0.1:9/");
        // Nothing answers at this address in the test, so the error dialog names the host and
        // TAG_URL stays absent.
        sever.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> TestSupport.latestText().contains("127.0.0.1"));
        assertFalse(MyApplication.prefs(app).contains(Constant.TAG_URL));

        // a bare host is saved with the "/" that the readers of the setting append their paths to
        type(sever, R.id.edtUrl, server.url().replaceAll("/$", ""));
        sever.findViewById(R.id.btnSave).performClick();
        waitForDialog(app.getString(R.string.app_success));
        assertEquals(server.url(), MyApplication.prefs(app).getString(Constant.TAG_URL, ""));
    }
}
