/*
 * Shows a reminder when a broadcast arrives, but only if the "alerttime" preference is "ON" and
 * default shared preferences record an open shift. It posts a notification with the default sound
 * that opens MainActivity, and it also starts AlertDiageActivity with the same title and message.
 * onReceive must store the context in a field before calling sendNotification, because
 * sendNotification reads it from there.
 */
package com.cylefen.delivery;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class StopAlertService extends BroadcastReceiver {
    /**
     * A fixed id means each new reminder replaces the one already shown instead of adding another.
     */
    private static final int NOTIF_ID = 333;
    Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // sendNotification builds its intents and notification from this field, so it has to be
        // set before that call.
        mcontext = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key reads as "", so the alert stays off unless the stored value is exactly
        // "ON".
        if (prefs.getString("alerttime", "").equals("ON")) {

            // Only remind while a shift has been started and is still open
            if (!prefs.getString("timestart", "").equals("") && prefs.getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {

                String stitle = "แจ้งเตือน";
                String stext = "อย่าลืมบันทึกเวลาเลิกงาน";
                sendNotification(stitle, stext);


                // The dialog gets the same title and message as the notification, plus a type
                // extra of "1".
                Intent it = new Intent(context, AlertDiageActivity.class);
                it.putExtra("title",stitle);
                it.putExtra("message",stext);
                it.putExtra("type","1");
                // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
                // start one from here.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(it);
            }
        }
    }

    private void sendNotification(String txtContentTitle, String txtContentText) {


        Intent intent = new Intent(mcontext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mcontext, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mcontext)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(txtContentTitle)
                .setContentText(txtContentText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
    }
}
