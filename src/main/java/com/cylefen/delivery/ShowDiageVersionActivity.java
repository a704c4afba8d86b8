/*
 * Prompts the user to install a newer app version, downloads the APK and hands it to the package
 * installer. The launching intent's "version" extra fills in the prompt text. Accepting starts
 * download(), which opens a progress dialog and then streams the file from the application's
 * download URL into the external Download folder. On success the installer is launched and the
 * activity finishes. On failure the dialog offers a retry, which runs download() again. The
 * downloading field is shared by the start of a download, its completion callback and the cancel
 * button.
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

public class ShowDiageVersionActivity extends AppCompatActivity {

    /**
     * Loaded from assets in onCreate and applied to both dialogs and to the progress text.
     */
    Typeface FontDTAC;
    MaterialDialog myDialog;

    /**
     * The Ion transfer in flight; it is null before the first download and again after completion
     * or cancel.
     */
    Future<File> downloading;

    /**
     * Each call to showCustomViewDownloadProgress rebinds this field and the ones that follow, and
     * the download callbacks use whichever dialog was built last.
     */
    TextView uploadCount;
    ProgressBar progressBar;
    MaterialDialog dialog;
    private View positiveAction;
    private View negativeAction;

    GlobalVariables gvar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdiage_gps);

        gvar = (GlobalVariables) getApplicationContext();

        FontDTAC = Typeface.createFromAsset(getAssets(), "DTAC2013_Rg.ttf");

        Bundle extras = getIntent().getExtras();
        // Without extras no prompt is shown and only the layout stays on screen.
        if (extras != null){
            openVerion(extras.getString("version"));
        }
    }

    public void openVerion(String txtVersion) {

        // Stops a second prompt from stacking on top of one that is already visible.
        if (myDialog == null || !myDialog.isShowing()){

            MaterialDialog.Builder builder = new MaterialDialog.Builder(ShowDiageVersionActivity.this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC,FontDTAC)
                    .cancelable(false)
                    .title("อัพเดรทเวอร์ชั่น")
                    .content("แอปพลิเคชั่นนี้มีเวอร์ชั่นที่ใหม่กว่า (Ver."+txtVersion+") คุณต้องการดาวน์โหลดเวอร์ชั่นนี้ ตอนนี้หรือไม่")
                    .positiveText("ดาวน์โหลด")
                    .negativeText("ยกเลิก")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            download();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
            ;

            myDialog = builder.build();
            myDialog.show();
        }
    }

    /**
     * Must run before the Ion request is built, because download() passes progressBar to Ion and
     * writes uploadCount in its callbacks.
     */
    public void showCustomViewDownloadProgress() {

        dialog = new MaterialDialog.Builder(this)
                .title("กำลังดาวน์โหลดข้อมูล")
                .typeface(FontDTAC, FontDTAC)
                .cancelable(false)
                .customView(R.layout.dialog_customview_progress, true)
                .positiveText("ยกเลิก")
                .negativeText("ลองใหม่")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // the download may already be finished and cleared
                        if (downloading != null) {
                            downloading.cancel();
                        }
                        downloading = null;
                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        download();
                    }
                })
                .show();
        uploadCount = (TextView) dialog.getCustomView().findViewById(R.id.upload_count);
        uploadCount.setTypeface(FontDTAC);
        progressBar = (ProgressBar) dialog.getCustomView().findViewById(R.id.progress);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        negativeAction = dialog.getActionButton(DialogAction.NEGATIVE);
        int widgetColor = ThemeSingleton.get().widgetColor;
        // A widgetColor of 0 means no theme color was set, so the primary color is used.
        MDTintHelper.setTint(progressBar,
                widgetColor == 0 ? ContextCompat.getColor(this, R.color.colorPrimary) : widgetColor);
        dialog.show();
        // Retry stays disabled until the failure branch of the download callback enables it.
        negativeAction.setEnabled(false); // disabled by default
    }

    public void download() {

        showCustomViewDownloadProgress();

        // mkdirs leaves an existing folder as it is, and its result is ignored.
        String PATH = Environment.getExternalStorageDirectory() + "/Download/";
        File file = new File(PATH);
        file.mkdirs();
        // The millisecond timestamp gives every attempt, retries included, its own file name, such
        // as qus-<millis>.apk.
        File outputFile = new File(file, "qus-"+ System.currentTimeMillis()+".apk");

        // Ion advances progressBar itself, and the handler shows raw byte counts, for example "512
        // / 2048".
        downloading = Ion.with(this)
                .load(gvar.getDOWNLOAD_URL())
                .progressBar(progressBar)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        uploadCount.setText(downloaded + " / " + total);
                    }
                })
                .write(outputFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        // Clearing the field makes the cancel button skip the cancel call once the
                        // transfer has ended.
                        downloading.cancel();
                        downloading = null;

                        if (e == null) {
                            uploadCount.setText("ดาวน์โหลดข้อมูลเสร็จสมบูรณ์");

                            positiveAction.setEnabled(true); // enable positive button
                            negativeAction.setEnabled(false); // disable negative button

                            // ACTION_VIEW with the APK MIME type and a file URI opens the package
                            // installer, and NEW_TASK starts it as a separate task.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                            finish();

                        } else {
                            // Resets the bar and enables both buttons, so the user can retry or
                            // leave.
                            progressBar.setProgress(0);
                            positiveAction.setEnabled(true); // enable positive button
                            negativeAction.setEnabled(true); // enable negative button
                            uploadCount.setText("ไม่สามารถดาวน์โหลดได้ในขณะนี้");
                        }
                    }
                });
    }

}
