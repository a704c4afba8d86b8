/*
 * Shows a notification's message in a dialog over a plain layout, choosing the dialog from the
 * intent extras. Type "1" gets a close button and a show button; any other type gets only close.
 * Every button cancels the notification with id 333 before finishing, and the show button also
 * opens MainActivity. With no extras, no dialog is shown.
 */
package com.cylefen.delivery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class AlertDiageActivity extends AppCompatActivity {
    MaterialDialog myDialog;
    Typeface FontDTAC;
    NotificationManager nm;
    /**
     * cancel removes only a notification that was posted under this same id.
     */
    private static final int NOTIF_ID = 333; // ID ของ Notification

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdiage_gps);

       FontDTAC = Typeface.createFromAsset(this.getAssets(), getString(R.string.app_font));
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 1. รับ Extras ล่าสุดที่ Pass เข้ามา
        Bundle extras = getIntent().getExtras();

        // Reads type, title and message; the type is compared with "1" to pick the dialog.
        if (extras != null) {
            // 2. ดึง Extra data ที่ต้องการ

            if (extras.getString("type").equals("1")) {
                openAlert(extras.getString("title"), extras.getString("message"));
            } else {
                openAlertOther(extras.getString("title"), extras.getString("message"));
            }
        }
    }

    public void openAlert(String txtTitle, String txtContent) {
        // The guard keeps a second dialog from stacking over one that is already showing.
        if (myDialog == null || !myDialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title(txtTitle)
                    .contentGravity(GravityEnum.CENTER)
                    .content(txtContent)
                    .positiveText("ปิด")
                    .negativeText("แสดง")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Clears the notification and closes this screen without opening the
                            // app.
                            nm.cancel(NOTIF_ID);
                            finish();


                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            nm.cancel(NOTIF_ID);
                            // NEW_TASK with CLEAR_TOP brings MainActivity forward and clears any
                            // activities above an existing instance in its task; this screen then
                            // finishes.
                            Intent intent = new Intent(AlertDiageActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        }
                    });
            myDialog = builder.build();
            myDialog.show();
        }
    }

    /**
     * A one-button version of openAlert; since it can't be cancelled, its close button is the only
     * way to leave this screen.
     */
    public void openAlertOther(String txtTitle, String txtContent) {

        if (myDialog == null || !myDialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .contentGravity(GravityEnum.CENTER)
                    .title(txtTitle)
                    .content(txtContent)
                    .positiveText("ปิด")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            nm.cancel(NOTIF_ID);
                            finish();


                        }
                    });
            myDialog = builder.build();
            myDialog.show();


        }
    }
}
