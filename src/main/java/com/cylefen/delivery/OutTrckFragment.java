/*
 * Lists the job rows from SelectCustomerOut in a pull-to-refresh list and lets the user act on one
 * job through a choice dialog: resend it to the server, open its location, call its phone, view
 * its photo or signature, or delete it. The database file is copied from the app assets when the
 * view is created. The helper is opened in onResume and closed in onPause, so list building and
 * database updates rely on that order. Resending chains a photo upload, a signature upload and a
 * GET request, and the reply to that request decides whether the local row is updated or deleted.
 * One progress dialog, kept in the dialog field, is shared across that chain and dismissed at its
 * end or when a step fails.
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Registers itself as the refresh listener in onCreateView, so a pull gesture reaches onRefresh.
 */
public class OutTrckFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The positive button of the action dialog that showCustomView opened most recently; it starts
     * disabled and any radio click enables it.
     */
    private View positiveAction;
    /**
     * Shared progress dialog for network calls; the local variables named dialog in showCustomView
     * and showCustomViewImage hide this field.
     */
    MaterialDialog dialog;

    /**
     * Opened in onResume and closed in onPause; list building and the server reply handlers query
     * and update rows through it.
     */
    MyDbHelper mHelper;
    SQLiteDatabase mDb;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView listView;

    /**
     * Looked up again for each new action dialog, so the click handlers and the positive callback
     * read the buttons of the dialog currently shown.
     */
    RadioButton radioSync, radioMap, radioPhone, radioDelete, radioImage, radioImageSig;
    ImageView imgData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_list, container, false);

        // Runs before any view lookup so that the database file exists before onResume opens the
        // helper.
        checkDatabase();
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        listView = (ListView) v.findViewById(R.id.list);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    /**
     * Copies the bundled customer.sqlite asset into the app's databases folder only when no file
     * exists at that path yet. Opening the helper's database once first creates the databases
     * folder, which FileOutputStream needs before it can write there. I/O errors are only printed,
     * and whatever the helper created is left in place.
     */
    public void checkDatabase(){
        String myPath="/data/data/"+getActivity().getPackageName()+"/databases/"+"customer.sqlite";
        File f = new File(myPath);

        if (!f.exists()) {
            try {
                mHelper = new MyDbHelper(getActivity());
                mDb = mHelper.getWritableDatabase();
                mDb.close();
                mHelper.close();

                try (InputStream myInput = getActivity().getAssets().open("customer.sqlite");
                     OutputStream myOutput = new FileOutputStream(myPath)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // writes only the bytes actually read, up to 1024.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshListview();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The helper is reopened on every resume because onPause closes it; otherwise
        // refreshListview would query a closed helper.
        mHelper = new MyDbHelper(getActivity());
        mDb = mHelper.getWritableDatabase();
        // Clears any spinner left over from a pull that was interrupted before the view was
        // paused.
        swipeRefreshLayout.setRefreshing(false);
        refreshListview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes what onResume opened; onResume opens both again when the fragment comes back.
        mHelper.close();
        mDb.close();
    }

    /**
     * Rebuilds the adapter from a fresh SelectCustomerOut query and binds the click listener
     * again. It runs on resume, on pull to refresh and whenever an alert from DialogOKError is
     * confirmed, so the list shows rows that were just updated or deleted.
     */
    public void refreshListview() {
        SimpleAdapter sAdap;
        // The mapping copies _name into textView7 and _date_time into textView3; getView then adds
        // to those views and fills the others by hand.
        sAdap = new SimpleAdapter(
                getActivity(),
                mHelper.SelectCustomerOut(),
                R.layout.layout_s,
                new String[]{"_name", "_date_time"},
                new int[]{R.id.textView7, R.id.textView3}) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView txtName = (TextView) view.findViewById(R.id.textView7);
                TextView txtDetail = (TextView) view.findViewById(R.id.textView4);
                TextView txtDate = (TextView) view.findViewById(R.id.textView3);
                TextView txtStatus = (TextView) view.findViewById(R.id.textView5);
                TextView txtOther = (TextView) view.findViewById(R.id.textView6);
                TextView txtStatusJob = (TextView) view.findViewById(R.id.textView1);

                // Prefixes Thai labels to the values the adapter bound; textView5 and textView4
                // get fixed or composed text because they are not part of the mapping.
                txtName.setText("รหัส : " + txtName.getText().toString());
                txtDate.setText("เวลา : " + txtDate.getText().toString());
                txtStatus.setText("รับแล้ว");

                // Queries the table again for this row instead of reading the adapter's list, so
                // the position is correct only if both queries return rows in the same order.
                HashMap<String, String> map = mHelper.SelectCustomerOut().get(position);
                txtDetail.setText("สถานะ : ส่งสินค้าแล้ว (" + map.get("_detail") + ")");

                // Status job "1" or "3" gives a red dot and red text, and "2" gives green; any
                // other value leaves the background and text color as they were.
                if (mHelper.SelectCustomerOut().get(position).get("_status_job").equals("1")) {
                    txtStatusJob.setBackgroundResource(R.drawable.my_oval_red);
                    txtOther.setTextColor(getResources().getColor(R.color.red_new));
                }else if(mHelper.SelectCustomerOut().get(position).get("_status_job").equals("3")){
                    txtStatusJob.setBackgroundResource(R.drawable.my_oval_red);
                    txtOther.setTextColor(getResources().getColor(R.color.red_new));
                }

                if (mHelper.SelectCustomerOut().get(position).get("_status_job").equals("2")) {
                    txtStatusJob.setBackgroundResource(R.drawable.my_oval_green);
                    txtOther.setTextColor(getResources().getColor(R.color.green_s));
                }
                return view;
            }
        };

        // A new adapter replaces the previous one on each refresh; the query runs synchronously,
        // so the spinner can be stopped right after.
        listView.setAdapter(sAdap);
        swipeRefreshLayout.setRefreshing(false);

        // Each tap queries again and passes thirteen fields of the tapped row to showCustomView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCustomView(
                        mHelper.SelectCustomerOut().get(position).get("_name"),
                        mHelper.SelectCustomerOut().get(position).get("_phone"),
                        mHelper.SelectCustomerOut().get(position).get("_lat_lon"),
                        mHelper.SelectCustomerOut().get(position).get("_status_job"),
                        mHelper.SelectCustomerOut().get(position).get("_lat_now"),
                        mHelper.SelectCustomerOut().get(position).get("_lon_now"),
                        mHelper.SelectCustomerOut().get(position).get("_date_time"),
                        mHelper.SelectCustomerOut().get(position).get("_image"),
                        mHelper.SelectCustomerOut().get(position).get("_detail"),
                        mHelper.SelectCustomerOut().get(position).get("_signature"),
                        mHelper.SelectCustomerOut().get(position).get("_path_image"),
                        mHelper.SelectCustomerOut().get(position).get("_path_signature"),
                        mHelper.SelectCustomerOut().get(position).get("_email")
                        );
            }
        });
    }

    /**
     * Opens the non-cancelable action dialog for one job. The positive button stays disabled until
     * one of the six radio buttons is clicked, and each click handler unchecks the other five, so
     * the positive callback sees exactly one chosen action. Options are disabled up front when
     * their data is missing: sync for status "2"; map, phone and photo when their strings are
     * empty; and, for status "3", photo and signature when their local files don't exist.
     */
    public void showCustomView(final String strJob, final String strPhone, final String strMap, final String strStatusJob,
                               final String strLat, final String strLon, final String strDateTime, final String strImg,
                               final String strDetail, final String strImgSin, final String imagePath, final String imageSinPath,
                               final String strEmail){

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("รหัส : " + strJob)
                .iconRes(R.mipmap.ic_archive_black_36dp)
                .cancelable(false)
                .customView(R.layout.dialog_customview_trck_out, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // With no photo name, sync skips the photo upload and starts with the
                        // signature upload; both paths end in syncInOut with "456".
                        if(radioSync.isChecked()){
                            if(strImg.equals("")){
                                uploadImageSig("456", strJob, strDetail, strImg, strImgSin,
                                        imagePath, imageSinPath,
                                        strDateTime, strLat, strLon, strEmail);
                            }else {
                                uploadImage("456", strJob, strDetail, strImg, strImgSin,
                                        imagePath, imageSinPath,
                                        strDateTime, strLat, strLon, strEmail);
                            }
                        }else if(radioMap.isChecked()){
                            // Builds a geo query with a label. For example, strMap "1.5,2.5" and
                            // job "A1" give geo:0,0?q=1.5,2.5(A1), which a maps app shows as a
                            // labelled pin.
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("geo:0,0?q=" + strMap + "("+strJob+")"));
                            startActivity(i);

                        }else if(radioDelete.isChecked()){
                            // Delete goes to the server first with "111", and showSuscess removes
                            // the local row only after an "OK" reply. strJob fills syncInOut's
                            // second parameter, which becomes Text1 and later the key passed to
                            // DeleteData.
                            syncInOut("111", strJob, strDetail, strImg, strImgSin,  strDateTime, strLat, strLon, strEmail);
                        }else if(radioPhone.isChecked()){
                            // ACTION_CALL places the call without showing the dialer first and
                            // needs the CALL_PHONE permission at run time.
                            Intent i = new Intent(Intent.ACTION_CALL);
                            i.setData(Uri.parse("tel:" + strPhone));
                            startActivity(i);
                        }else if(radioImage.isChecked()){
                            // Jobs with status "3" show the local photo file; other statuses open
                            // the uploaded photo's web address in a browser.
                            if(strStatusJob.equals("3")){
                                showCustomViewImage("รูปถ่าย", imagePath);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://www.uploads.example/uploadimg/" + strImg));
                                startActivity(intent);
                            }
                        }else if(strStatusJob.equals("3")){
                            showCustomViewImage("ลายเซ็น", imageSinPath);
                        }else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(strImgSin));
                            startActivity(intent);
                        }
                    }
                })
                .show();

        // The callback above reads these fields only when the positive button is pressed, which
        // happens after they are set here.
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        radioSync = (RadioButton) dialog.getCustomView().findViewById(R.id.radioSync);
        radioMap = (RadioButton) dialog.getCustomView().findViewById(R.id.radioMap);
        radioPhone = (RadioButton) dialog.getCustomView().findViewById(R.id.radioPhone);
        radioDelete = (RadioButton) dialog.getCustomView().findViewById(R.id.radioDelete);
        radioImage = (RadioButton) dialog.getCustomView().findViewById(R.id.radioImage);
        radioImageSig = (RadioButton) dialog.getCustomView().findViewById(R.id.radioImageSig);

        // A job with status "2" cannot be synced again from this dialog.
        if(strStatusJob.equals("2")){
            radioSync.setEnabled(false);
        }

        if(strMap.equals("")){
            radioMap.setEnabled(false);
        }

        if(strPhone.equals("")){
            radioPhone.setEnabled(false);
        }

        if(strImg.equals("")){
            radioImage.setEnabled(false);
        }

        // For status "3" the photo and signature options show local files, so each is disabled
        // when its path doesn't exist.
        if(strStatusJob.equals("3")){
            File imgFile = new  File(imagePath);
            File sinFile = new  File(imageSinPath);

            if(!imgFile.exists()){
                radioImage.setEnabled(false);
            }

            if(!sinFile.exists()){
                radioImageSig.setEnabled(false);
            }
        }

        // This handler and the five below repeat one pattern: uncheck every other option, then
        // allow confirmation.
        radioSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioDelete.setChecked(false);
                radioImage.setChecked(false);
                radioImageSig.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        radioMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioPhone.setChecked(false);
                radioDelete.setChecked(false);
                radioImage.setChecked(false);
                radioImageSig.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        radioPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioDelete.setChecked(false);
                radioImage.setChecked(false);
                radioImageSig.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        radioDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioImage.setChecked(false);
                radioImageSig.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        radioImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioDelete.setChecked(false);
                radioImageSig.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        radioImageSig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioImage.setChecked(false);
                radioDelete.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        //noinspection ConstantConditions
        dialog.show();
        // Disabled after showing, so nothing can be confirmed until an option is chosen.
        positiveAction.setEnabled(false);
    }

    /**
     * Reverses the string and mirrors each letter and digit. A digit d becomes 9-d, a lowercase
     * letter becomes the uppercase letter at the same distance from the other end of the alphabet,
     * an uppercase letter becomes the matching lowercase one, and any other character is dropped.
     * For example, "ab1" reversed is "1ba", which maps to "8YZ". Null gives null and an empty
     * string gives an empty string. In this file it is used only for the pw query parameter in
     * syncInOut.
     */
    private String m_InvertString(String strToInvert){
        StringBuilder builder = null;

        if(strToInvert != null){
            builder = new StringBuilder();

            int iLength = strToInvert.length();
            char    c;

            // Invert the string.
            for(int iIndex=(iLength-1);iIndex>=0;iIndex--){
                // Get a character from somewhere near the end of the string,
                // going backwards.
                c = strToInvert.charAt(iIndex);

                // Mirror the character.
                if((c >= '0') && (c <= '9')){
                    // Mirror digits.
                    c = (char) ((9-(c-'0'))+'0');
                }else if((c >= 'a') && (c <= 'z')){
                    // Mirror lowercase.
                    c = (char) ((25-(c-'a'))+'A');
                }else if((c >= 'A') && (c <= 'Z')){
                    // Mirror uppercase.
                    c = (char) ((25-(c-'A'))+'a');
                }else{
                    // Drop anything else.
                    continue;
                }

                // Append the character to our mirrored string.
                builder.append(c);
            }
        }
        return(builder != null ? builder.toString():null);
    }

    /**
     * Sends one job to the gateway as a GET request and hands the reply text to showSuscess. The
     * base URL comes from the "url" preference, with MyApplication.GATE_URL as the default.
     * txtAnalog ("456" to record delivery, "111" to delete) goes into Analog1, the second
     * parameter into Text1, and a JSON object with status, image, signature, date and email into
     * Text2. Detail, JSON and username are URI-encoded; the coordinates and the transformed
     * password are appended as they are.
     */
    public void syncInOut(final String txtAnalog, final String txtDetail, final String txtStatus, final String txtImage,
                          final String txtImageSin, final String txtDateTime, final String txtLat, final String txtLon, final String txtEmail){

        // Reuses the progress dialog the upload steps may already be showing, or opens a new one;
        // the callback dismisses it in both outcomes.
        showIndeterminateProgressDialog(false);

        JsonObject json = new JsonObject();
        json.addProperty("STATUS", txtStatus);
        json.addProperty("IMAGE", txtImage);
        json.addProperty("SIGNATURE", txtImageSin);
        json.addProperty("DATETIME", txtDateTime);
        json.addProperty("EMAIL", txtEmail);

        Ion.with(OutTrckFragment.this)
                .load(MyApplication.prefs(getActivity()).getString("url", MyApplication.GATE_URL) + "/gg3my/gpsgate.aspx?longitude=" + txtLon
                        + "&latitude=" + txtLat + "&username=" + Uri.encode(MyApplication.prefs(getActivity()).getString("username", ""))
                        + "&pw=" + m_InvertString(MyApplication.prefs(getActivity()).getString("password", ""))
                        + "&Button1=0"
                        + "&Button2=0"
                        + "&Button3=0"
                        + "&Analog1=" + txtAnalog
                        + "&Text1=" + Uri.encode(txtDetail)
                        + "&Text2="+ Uri.encode(json + "")
                )
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, final Response<String> result) {
                        // Dismisses the shared progress dialog before any result dialog appears,
                        // whether or not the request failed.
                        dialog.dismiss();
                        if(e == null){
                            showSuscess(result.getResult(), txtAnalog, txtDetail, txtLat, txtLon, txtEmail);
                        }else {
                            DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                        }
                    }
                });
    }

    /**
     * Builds a new indeterminate, non-cancelable dialog only when none is showing, so the chained
     * upload and sync calls share one spinner and the field never loses track of a visible one.
     * The horizontal flag picks the progress style; every caller here passes false.
     */
    private void showIndeterminateProgressDialog(boolean horizontal) {
        if(dialog == null || !dialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .cancelable(false)
                    .widgetColorRes(R.color.colorPrimary)
                    .progressIndeterminateStyle(horizontal);
            dialog = builder.build();
            dialog.show();
        }
    }

    /**
     * Shows a one-button alert whose confirmation refreshes the list, so each result message also
     * reloads the rows changed by UpdateJob or DeleteData.
     */
    public void DialogOKError(String txtTitle, String txtContent, String txtPositive){
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        refreshListview();
                    }
                }).show();
    }

    /**
     * Acts on the gateway reply, and only the exact text "OK" counts as success. With "456", the
     * job row is set to status "2" with the coordinates and the current time, then either a plain
     * notice appears or, when an email is known, an offer to email a delivery note. With "111",
     * the row is deleted. If UpdateJob or DeleteData changes no rows, no dialog appears and the
     * list is not refreshed.
     */
    public void showSuscess(String resServer, String txtAnalog, String txtName, String txtLat, String txtLon, String txtEmail){
        if (resServer.equals("OK")){
            Date today = Calendar.getInstance().getTime();
            // Formats the time as yyyy-MM-dd HH:mm:ss in the device's default locale and time
            // zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if(txtAnalog.equals("456")){
                if (mHelper.UpdateJob(txtName, "2", txtAnalog, txtLat, txtLon, formatter.format(today)) > 0) {
                    if(txtEmail.equals("")){
                        DialogOKError("แจ้งเตือน", "บันทึกเวลาเรียบร้อยแล้ว", "ตกลง");
                    }else {
                        // The body ends with a maps link built from the raw lat and lon strings
                        // joined by a comma.
                        DialogEmail("บันทึกเวลาเรียบร้อย", "คุณต้องการส่ง \"E-mail\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", txtEmail, "แจ้งส่งงาน:" + txtName, "งาน:" + txtName + " ส่งลงเรียบร้อยแล้ว\n" + "http://www.google.com/maps?q=" + txtLat + "," + txtLon);
                    }
                }
            }else {
                if (txtAnalog.equals("111")) {
                    if (mHelper.DeleteData(txtName) > 0) {
                        DialogOKError("แจ้งเตือน", "ลบข้อมูลเรียบร้อย", "ตกลง");
                    }
                }
            }
        }else {
            // The non-short-circuit | evaluates both equals calls. Either of these two exact
            // server texts is reported as a username or password problem; any other text is
            // reported as a general send failure.
            if(resServer.equals("ERROR Server disconnected") | resServer.equals("ERROR Wrong username or password")){
                DialogOKError("แจ้งเตือน", "Username หรือ Password ไม่ถูกต้อง", "ยกเลิก");
            }else {
                DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
            }
        }
    }

    /**
     * First step of sync: uploads the photo at imagePath as the multipart field "uploadedfile".
     * Success is the exact reply imageFileName + " is uploaded. LatLon=,"; for "p.jpg" that is
     * "p.jpg is uploaded. LatLon=,". On success the signature upload follows with the progress
     * dialog still open. Any other reply or an exception dismisses the dialog and shows the
     * send-failure alert, which ends the chain.
     */
    public void uploadImage(final String txtAnalog, final String txtInv, final String txtDetail,
                            final String imageFileName, final String imageFileSignature,
                            final String imagePath, final String imageSinPath,
                            final String dateToday, final String txtlat,
                            final String txtLon, final String txtEmail){
        showIndeterminateProgressDialog(false);

        File fileToUploadImage = new File(imagePath);

        Ion.with(OutTrckFragment.this)
                .load(MyApplication.UPLOAD_URL)
                .setMultipartFile("uploadedfile", "image/jpeg", fileToUploadImage)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            if (result.getResult().equals(imageFileName + " is uploaded. LatLon=,")) {
                                // upload successfully
                                uploadImageSig(txtAnalog, txtInv, txtDetail,
                                        imageFileName, imageFileSignature,
                                        imagePath, imageSinPath, dateToday, txtlat, txtLon, txtEmail);
                            } else {
                                dialog.dismiss();
                                DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                            }
                        } else {
                            // error
                            dialog.dismiss();
                            DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                        }
                    }
                });
    }

    /**
     * Second step: uploads the signature file at imageSinPath. When the reply, with
     * MyApplication.IMAGE_URL in front, equals imageFileSignature + " is uploaded. LatLon=,", it
     * calls syncInOut with "456" and txtInv as the job key. Failures are handled the same way as
     * in uploadImage.
     */
    public void uploadImageSig(final String txtAnalog, final String txtInv, final String txtDetail,
                               final String imageFileName, final String imageFileSignature,
                               final String imagePath, final String imageSinPath,
                               final String dateToday, final String txtlat,
                               final String txtLon, final String txtEmail){
        showIndeterminateProgressDialog(false);

        File fileToUploadSig = new File(imageSinPath);

        Ion.with(OutTrckFragment.this)
                .load(MyApplication.UPLOAD_URL)
                .setMultipartFile("uploadedfile", "image/jpeg", fileToUploadSig)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // the signature name is stored as a full image URL
                            String resImg = MyApplication.IMAGE_URL + result.getResult();
                            if (resImg.equals(imageFileSignature + " is uploaded. LatLon=,")) {
                                // upload successfully
                                syncInOut("456", txtInv, txtDetail,
                                        imageFileName, imageFileSignature,
                                        dateToday, txtlat, txtLon, txtEmail);
                            } else {
                                dialog.dismiss();
                                DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                            }
                        } else {
                            // error
                            dialog.dismiss();
                            DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                        }
                    }
                });
    }

    /**
     * Shows a local image file in a non-cancelable dialog whose only button closes it; Glide loads
     * the file into the ImageView asynchronously.
     */
    public void showCustomViewImage(String title, String pathImg){

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(title)
                .cancelable(false)
                .customView(R.layout.dialog_customview_img_data, true)
                .positiveText("ยกเลิก")
                .show();

        // The field is overwritten each time, so it always points to the image view of the latest
        // image dialog.
        imgData = (ImageView) dialog.getCustomView().findViewById(R.id.imgData);

        File imgFile = new  File(pathImg);

        Glide.with(this)
                .load(imgFile)
                .into(imgData);

        //noinspection ConstantConditions
        dialog.show();
    }

    /**
     * Asks whether to send an email; confirming opens a chooser for an ACTION_SEND intent with the
     * recipient, subject and body filled in. Cancelling does nothing more, and unlike
     * DialogOKError this dialog does not refresh the list.
     */
    public void DialogEmail(String txtTitle, String txtContent, final String txtEmail, final String txtSubject, final String txtBody) {
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{txtEmail});
                        intent.putExtra(Intent.EXTRA_SUBJECT, txtSubject);
                        intent.putExtra(Intent.EXTRA_TEXT, txtBody);
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                }).show();
    }

}
