/*
 * Handles each broadcast it receives. While the saved status is the clock-in tag, it starts the
 * LocationGoolgeTracking service. It fills in default working hours on first use, and when alerts
 * are on it schedules two daily repeating alarms, one at the start time and one at the end time.
 * The alarm methods read cContex and sharedPreferences, which onReceive sets first. Each alarm
 * first cancels the one set earlier with the same request code, so running the receiver again
 * doesn't add duplicates.
 */
package com.cylefen.delivery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AlarmTrackReceiver extends BroadcastReceiver {
    /**
     * Distinct request codes keep the start and stop PendingIntents apart.
     */
    static final int RQS_1 = 1;
    static final int RQS_2 = 2;
    /**
     * Set by onReceive; the alarm methods depend on it, so they only work after onReceive has run.
     */
    Context cContex;
    SharedPreferences sharedPreferences;
 
    @Override
    public void onReceive(Context context, Intent i) {
        cContex = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {
            Intent track = new Intent(context, LocationGoolgeTracking.class);
            context.startService(track);
        }

        // Defaults are 08.30 and 17.30 in hour.minute form; apply updates the in-memory values at
        // once, so the reads below already see them.
        if (sharedPreferences.getString("timestart", "").equals("")) {
            sharedPreferences.edit()
                    .putString("timestart", "08.30")
                    .putString("timeend", "17.30")
                    .apply();
        }

        // Alarms are scheduled only when the alerttime setting is exactly "ON".
        if (sharedPreferences.getString("alerttime", "").equals("ON")) {

            if (!sharedPreferences.getString("timestart", "").equals("")) {
                AlertStartAlarmManager();
                AlertStopAlarmManager();
            }

        }
        if (sharedPreferences.getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {
            Intent track = new Intent(context, LocationGoolgeTracking.class);
            context.startService(track);
        }
    }
 
    public void AlertStartAlarmManager() {

        // เรียก AlarmIntent โดยใช้ class Java ของเรา
        // ชื่อ StartAlertService
        Intent alarmIntent = new Intent(cContex, StartAlertService.class);
        PendingIntent pi = PendingIntent.getBroadcast(cContex, AlarmTrackReceiver.RQS_1, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) cContex.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager!= null){
            // Cancelling the matching PendingIntent removes the previous start alarm before the
            // new one is set.
            alarmManager.cancel(pi);
        }

        Calendar calendar = Calendar.getInstance();

        Calendar calSet = (Calendar) calendar.clone();

        // The time must hold hour and minute digits split by a dot; "08.30" splits into "08" and
        // "30", giving 8:30.
        String[] timeStart = sharedPreferences.getString("timestart", "").split("\\.");

        calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStart[0]));
        calSet.set(Calendar.MINUTE, Integer.parseInt(timeStart[1]));
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);

        // Example: at 09:00 a start of 08:30 has already passed, so the first alarm moves to 08:30
        // tomorrow; a time equal to now also moves a day ahead.
        if (calSet.compareTo(calendar) <= 0) {
            //Today Set time passed, count to tomorrow
            calSet.add(Calendar.DATE, 1);

        }

        setStartAlarm(pi, alarmManager, calSet);
    }

    /**
     * Works the same way as the start alarm, using the end time, request code RQS_2 and
     * StopAlertService.
     */
    public void AlertStopAlarmManager() {


        // เรียก AlarmIntent โดยใช้ class Java ของเรา
        // ชื่อ StopAlertService
        Intent alarmIntent = new Intent(cContex, StopAlertService.class);
        PendingIntent pi = PendingIntent.getBroadcast(cContex, AlarmTrackReceiver.RQS_2, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) cContex.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager!= null){
            alarmManager.cancel(pi);
        }

        Calendar calendar = Calendar.getInstance();

        Calendar calSet = (Calendar) calendar.clone();

        String[] timeEnd = sharedPreferences.getString("timeend", "").split("\\.");

        calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeEnd[0]));//hour in 24hr format
        calSet.set(Calendar.MINUTE, Integer.parseInt(timeEnd[1]));
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);
        if (calSet.compareTo(calendar) <= 0) {
            //Today Set time passed, count to tomorrow
            calSet.add(Calendar.DATE, 1);

        }

        setStopAlarm(pi, alarmManager, calSet);

    }

    private void setStartAlarm(PendingIntent alarmIntent, AlarmManager alarmManager, Calendar calSet) {

        // RTC_WAKEUP fires at wall-clock time even if the device is asleep, and the alarm then
        // repeats every day after that first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis() , AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    private void setStopAlarm(PendingIntent alarmIntent, AlarmManager alarmManager, Calendar calSet) {

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis() , AlarmManager.INTERVAL_DAY, alarmIntent);

    }

}
