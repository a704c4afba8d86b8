/*
 * Checks the daily shift reminders without the gate server. One test broadcasts to
 * AlarmTrackReceiver and reads the shadow AlarmManager. It expects two daily alarms, one for
 * StartAlertService at the next 08:30 and one at the next 17:30. The other test calls the start
 * and stop receivers directly under each clock state. It then follows the start reminder from its
 * notification to AlertDiageActivity and on to MainActivity.
 */
package com.cylefen.delivery;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the alert loads its font from the app's assets
public class ShiftReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the next moment at hour:minute with seconds and milliseconds zeroed: today if that
     * time is still ahead, otherwise tomorrow. At 09:00, next(8, 30) gives tomorrow 08:30 and
     * next(17, 30) gives today 17:30.
     */
    private static long next(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time equal to now also rolls to the next day, because only a strictly later moment
        // stays today.
        if (!at.after(now)) {
            at.add(Calendar.DATE, 1);
        }
        return at.getTimeInMillis();
    }

    @Test
    public void remindersAreScheduledForTheNextShiftStartAndEnd() {
        // Reminders are switched on with "alerttime" set to "ON" before the receiver runs.
        MyApplication.prefs(app).edit().putString("alerttime", "ON").apply();
        app.sendBroadcast(new Intent(app, AlarmTrackReceiver.class));
        TestSupport.idle();

        // No start time was stored before, so the receiver saved "08.30".
        assertEquals("08.30", MyApplication.prefs(app).getString("timestart", ""));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly two alarms, each repeating every AlarmManager.INTERVAL_DAY.
        assertEquals(2, alarms.size());
        long start = next(8, 30), end = next(17, 30);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            String target = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The alarm's target component decides which expected time applies.
            assertEquals(target.equals(StartAlertService.class.getName()) ? start : end, alarm.getTriggerAtMs());
        }
    }

    @Test
    public void theStartReminderComesOnlyWhenNotClockedIn() {
        MyApplication.prefs(app).edit().putString("alerttime", "ON").putString("timestart", "08.30").apply();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While clocked in, the start reminder posts nothing and the stop reminder posts one
        // notification.
        TestSupport.setStatus(Constant.TAG_ANALOG_IN);
        new StartAlertService().onReceive(app, new Intent());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        new StopAlertService().onReceive(app, new Intent());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // Takes the activity that the stop reminder started off the queue, so the next read
        // returns the start reminder's activity.
        shadowOf(app).getNextStartedActivity();

        TestSupport.setStatus(Constant.TAG_ANALOG_OUT);
        new StartAlertService().onReceive(app, new Intent());
        // Notification 333 carries the start reminder's text.
        assertEquals("อย่าลืมบันทึกเวลาเข้างาน", shadowOf(shadowOf(nm).getNotification(333)).getContentText());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDiageActivity.class.getName(), alert.getComponent().getClassName());

        AlertDiageActivity shown = Robolectric.buildActivity(AlertDiageActivity.class, alert).setup().get();
        MaterialDialog dialog = TestSupport.latestDialog();
        assertEquals("อย่าลืมบันทึกเวลาเข้างาน", dialog.getContentView().getText().toString());
        // The negative button opens MainActivity, cancels notification 333 and finishes the alert
        // screen.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(333));
        assertTrue(shown.isFinishing());
    }
}
