/*
 * Reminds the user to clock in when a broadcast arrives. It acts only if the "alerttime"
 * preference is "ON", "timestart" is set and the stored status is not Constant.TAG_ANALOG_IN. In
 * that case it posts a sound notification that opens MainActivity and also starts
 * AlertDiageActivity with the title, the message and type "1".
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

public class StartAlertService extends BroadcastReceiver {

    Context mcontext;

    @Override
    public void onReceive(Context context, Intent i) {
        // Saved so sendNotification, which takes no context argument, can build its intent and
        // notification.
        mcontext = context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if((sharedPreferences.getString("alerttime", "").equals("ON")) && !(sharedPreferences.getString("timestart", "").equals(""))) {
            if(!sharedPreferences.getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {
                sendNotification("แจ้งเตือน","อย่าลืมบันทึกเวลาเข้างาน");

                Intent intent = new Intent(context,AlertDiageActivity.class);
                intent.putExtra("title", "แจ้งเตือน");
                intent.putExtra("message", "อย่าลืมบันทึกเวลาเข้างาน");
                intent.putExtra("type", "1");
                // NEW_TASK is needed because the receiver's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    }
    /**
     * A fixed id makes a repeated reminder replace the earlier notification instead of adding a
     * second one.
     */
    private static final int NOTIF_ID = 333;

    private void sendNotification(String txtContentTitle,String txtContentText) {

        Intent intent = new Intent(mcontext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once, and auto-cancel removes the
        // notification when it is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(mcontext, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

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
