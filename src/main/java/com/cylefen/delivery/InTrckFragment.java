/*
 * Lists the customer jobs loaded onto the truck, lets the driver act on one job through a dialog,
 * reports the action to a tracking server, and applies the result to the local database. onResume
 * opens the helper and database, and refreshListview then binds them to the list; swipe refresh
 * and every DialogOKError confirmation rebuild the list the same way. Tapping a row opens
 * showCustomView, whose positive button either starts a call or map intent, deletes the job
 * locally, or calls syncInOut. syncInOut sends a GET request whose reply is handled by
 * showSuscess, which updates or deletes the row and may offer email or send an SMS.
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

/**
 * The radio button fields and positiveAction belong to the job dialog that was opened last; its
 * callbacks read them after showCustomView has returned.
 */
public class InTrckFragment  extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    SwipeRefreshLayout swipeRefreshLayout;
    ListView listView;
    MaterialDialog dialog;
    MaterialDialog myDialog;
    private View positiveAction;
    MyDbHelper mHelper;
    SQLiteDatabase mDb;
    Cursor mCursor;
    RadioButton radioSync, radioPhone, radioMap, radioMove, radioDelete;
    public InTrckFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_list, container, false);
        // Runs before the list is first filled in onResume, so the first query already sees the
        // copied asset database.
        checkDatabase();
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        listView = (ListView) v.findViewById(R.id.list);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary , R.color.colorPrimary,R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    /**
     * Copies the bundled customer.sqlite asset into the app's databases folder only when no file
     * exists at that path, so an existing local database is never overwritten.
     */
    public void checkDatabase(){
        String url = "/data/data/"+getActivity().getPackageName()+"/databases/"+"customer.sqlite";
        File f = new File(url);
        if (!f.exists()) {
            try {
                mHelper = new MyDbHelper(getActivity());
                // The helper's database is opened and closed before the copy so the databases
                // folder is in place when FileOutputStream writes into it.
                mDb = mHelper.getWritableDatabase();
                mDb.close();
                mHelper.close();

                try (InputStream in = getActivity().getAssets().open("customer.sqlite");
                     OutputStream out = new FileOutputStream(url)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at the end of the stream, and the loop copies 1024-byte
                    // chunks until then.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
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
        // Reopened on every resume because onPause closes both handles, and refreshListview below
        // needs an open helper.
        mHelper = new MyDbHelper(getActivity());
        mDb = mHelper.getWritableDatabase();
        swipeRefreshLayout.setRefreshing(false);
        refreshListview();
    }
    @Override
    public void onPause() {
        super.onPause();
        mHelper.close();
        mDb.close();
    }
    public void refreshListview(){
        SimpleAdapter sAdap;
        // Binds COL_NAME and COL_DATETIME from each row map to the two text views; getView then
        // adds the label prefixes and the status colours.
        sAdap = new SimpleAdapter(getActivity(), mHelper.SelectCustomerIn(),
                R.layout.layout_s, new String[]{MyDbHelper.COL_NAME, MyDbHelper.COL_DATETIME}, new int[]{R.id.textView7, R.id.textView3}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView txtName = (TextView) view.findViewById(R.id.textView7);
                TextView txtDetail = (TextView) view.findViewById(R.id.textView4);
                TextView txtDate = (TextView) view.findViewById(R.id.textView3);
                TextView txtStatus = (TextView) view.findViewById(R.id.textView5);
                TextView txtOther = (TextView) view.findViewById(R.id.textView6);
                TextView txtStatusJob = (TextView) view.findViewById(R.id.textView1);
                txtName.setText("รหัส : "+txtName.getText().toString());
                txtDate.setText("เวลา : "+txtDate.getText().toString());
                txtStatus.setText("รับแล้ว");
                txtDetail.setText("สถานะ : รับสินค้าขึ้นรถแล้ว");
                // Runs the query again for each row and indexes it by position, so it expects
                // every SelectCustomerIn call to return the rows in the same order. For
                // COL_STATUS_JOB, a value of "0" gives the red marker and "1" gives the green one,
                // and any other value leaves the view unchanged.
                if(mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_STATUS_JOB).toString().equals("0")){
                    txtStatusJob.setBackgroundResource(R.drawable.my_oval_red);
                    txtOther.setTextColor(getResources().getColor(R.color.red_new));
                }
                if(mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_STATUS_JOB).toString().equals("1")){
                    txtStatusJob.setBackgroundResource(R.drawable.my_oval_green);
                    txtOther.setTextColor(getResources().getColor(R.color.green_s));
                }

                return view;
            }
        };
        listView.setAdapter(sAdap);
        swipeRefreshLayout.setRefreshing(false);
        // Each argument comes from a fresh SelectCustomerIn call at the clicked position, so eight
        // queries run per tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCustomView(mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_NAME),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_PHONE),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_LOCATION),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_STATUS_JOB),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_LATNOW),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_LONNOW),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_DATETIME),
                        mHelper.SelectCustomerIn().get(position).get(MyDbHelper.COL_EMAIL));
            }
        });
    }

    /**
     * The dialog cannot be cancelled, and its positive button stays disabled until one radio
     * option is clicked. The click listeners below keep the five options exclusive by clearing the
     * other four by hand.
     */
    public void showCustomView(final String strJob, final String strPhone, final String strMap,
                               final String strStatusJob , final String strLat , final String strLon, final String strDateTime,
                               final String strEmail) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("รหัส : "+strJob)
                .iconRes(R.mipmap.ic_archive_black_36dp)
                .cancelable(false)
                .customView(R.layout.dialog_customview_trck_in, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The positive action is enabled only after an option is clicked, so the
                        // final else branch is reached when the phone option is the one checked.
                        if(radioSync.isChecked()) {
                            // The code "123" is sent as Analog1 and later picks the branch in
                            // showSuscess that marks the job as done.
                            syncInOut("123" , strJob , strLat , strLon , strDateTime , strPhone , strEmail);
                        }else if (radioMap.isChecked()){
                            // Builds a geo URI that searches for strMap and shows the job code in
                            // brackets as the label.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("geo:0,0?q=" + strMap + "("+strJob+")"));
                            startActivity(i);
                        }else if (radioMove.isChecked()){
                            // A job whose status is "0" is removed only from the local database.
                            // Any other status reports code "224" to the server first and deletes
                            // the row only after the server replies OK.
                            if(strStatusJob.equals("0")) {
                            if (mHelper.DeleteData(strJob) > 0)
                                DialogOKError("แจ้งเตือน", "เลื่อนการส่งเรียบร้อย", "ตกลง");
                            }else{
                                syncInOut("224" , strJob , strLat , strLon , strDateTime , strPhone , strEmail);
                            }
                        }
                        else if(radioDelete.isChecked()){
                            // Follows the same pattern as the move option, using code "339"
                            // instead.
                            if(strStatusJob.equals("0")){
                                if (mHelper.DeleteData(strJob) > 0)
                                    DialogOKError("แจ้งเตือน", "ยกเลิกการส่งเรียบร้อย", "ตกลง");
                            }else{
                                syncInOut("339" , strJob , strLat , strLon , strDateTime , strPhone , strEmail);
                            }
                        }else {
                            Intent i = new Intent(Intent.ACTION_CALL);
                            i.setData(Uri.parse("tel:" + strPhone));
                            startActivity(i);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .show();
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        radioSync = (RadioButton) dialog.getCustomView().findViewById(R.id.radioSync);
        radioMap = (RadioButton) dialog.getCustomView().findViewById(R.id.radioMap);
        radioPhone = (RadioButton) dialog.getCustomView().findViewById(R.id.radioPhone);
        radioMove = (RadioButton) dialog.getCustomView().findViewById(R.id.radioMove);
        radioDelete = (RadioButton) dialog.getCustomView().findViewById(R.id.radioDelete);
        // The first sync is blocked for jobs already marked "1", and the map and call options are
        // blocked when no location or phone number is stored.
        if(strStatusJob.equals("1"))
            radioSync.setEnabled(false);
        if(strMap.equals(""))
            radioMap.setEnabled(false);
        if(strPhone.equals(""))
            radioPhone.setEnabled(false);

        radioSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioMove.setChecked(false);
                radioDelete.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });
        radioMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioPhone.setChecked(false);
                radioMove.setChecked(false);
                radioDelete.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });
        radioPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioMove.setChecked(false);
                radioDelete.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });
        radioMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioDelete.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });
        radioDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSync.setChecked(false);
                radioMap.setChecked(false);
                radioPhone.setChecked(false);
                radioMove.setChecked(false);
                positiveAction.setEnabled(true);
            }
        });

        dialog.show();
        // Disabled after show so the driver has to click an option before confirming.
        positiveAction.setEnabled(false);
    }
    /**
     * Walks the input from its last character to its first, so the output is reversed. Each digit
     * d becomes 9-d, each lowercase letter becomes the uppercase letter at the mirrored alphabet
     * position, each uppercase letter becomes the mirrored lowercase letter, and every other
     * character is dropped. For example, "ab1Z" is read as Z, 1, b, a and gives "a8YZ". A null
     * input returns null, and an empty input returns "".
     */
    private String m_InvertString (String strToInvert) {
        int     iLength;
        int     iIndex;
        char    cLetter;
        StringBuilder   builder;

        builder = null;
        if (strToInvert != null) {
            builder = new StringBuilder();
            iLength = strToInvert.length();
            iIndex  = iLength - 1;
            while (iIndex >= 0) {
                cLetter = strToInvert.charAt(iIndex);
                if (cLetter >= '0' && cLetter <= '9') {
                    cLetter = (char)('0' + 9 - (cLetter - '0'));
                    builder.append(cLetter);
                }
                else {
                    if (cLetter >= 'a' && cLetter <= 'z') {
                        cLetter = (char)('A' + 25 - (cLetter - 'a'));
                        builder.append(cLetter);
                    } else {
                        if (cLetter >= 'A' && cLetter <= 'Z') {
                            cLetter = (char)('a' + 25 - (cLetter - 'A'));
                            builder.append(cLetter);
                        }
                    }
                }
                iIndex--;
            }
        }
        return(builder != null ? builder.toString () : null);
    }

    /**
     * Sends one report as a query string. Longitude and latitude are appended as given, the
     * username and Text1 are URI-encoded, the password passes through m_InvertString, and Analog1
     * carries the action code. Text2 holds the JSON object built below.
     */
    public void syncInOut(final String txtAnalog , final String txtDetail , final String txtLat , final String txtLon ,
                          final String txtDateTime , final String txtPhone , final String txtEmail){
        // Stores the progress dialog in the dialog field, which the callback dismisses whether the
        // request succeeds or fails.
        showIndeterminateProgressDialog(false);
        JsonObject json = new JsonObject();
        // STATUS, IMAGE and SIGNATURE are always sent empty from this screen; only DATETIME and
        // EMAIL carry job data.
        json.addProperty("STATUS" , "");
        json.addProperty("IMAGE" , "");
        json.addProperty("SIGNATURE" , "");
        json.addProperty("DATETIME" , txtDateTime);
        json.addProperty("EMAIL" , txtEmail);
        Ion.with(this)
                .load(MyApplication.prefs(getActivity()).getString("url" , MyApplication.GATE_URL) + "/gg3my/gpsgate.aspx?"
                        + "longitude=" + txtLon + "&latitude=" + txtLat + "&username=" + Uri.encode(MyApplication.prefs(getActivity()).getString("username" , "")) + "&pw="
                        + m_InvertString(MyApplication.prefs(getActivity()).getString("password" , ""))
                        + "&Button1=0&Button2=0&Button3=0&Analog1=" + txtAnalog +
                        "&Text1=" + Uri.encode(txtDetail)
                        + "&Text2="+Uri.encode("" + json)
                )
                .setTimeout(5000)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        dialog.dismiss();
                        // When there is no exception, the response body is passed on even for an
                        // HTTP error status; showSuscess then treats any body other than "OK" as a
                        // failure.
                        if(e == null){
                            showSuscess(result.getResult() , txtAnalog , txtDetail , txtLat , txtLon , txtPhone , txtEmail);
                        }else{
                            DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                        }
                    }
                });
    }

    private void showIndeterminateProgressDialog(boolean horizontal) {
        // Shows an indeterminate spinner that cannot be cancelled; it stays up until syncInOut's
        // callback dismisses it.
        dialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .widgetColorRes(R.color.colorPrimary)
                .progressIndeterminateStyle(horizontal)
                .show();
    }

    /**
     * Confirmation dialog used for every result message; pressing its button reloads the list, so
     * the screen shows the database changes made just before.
     */
    public void DialogOKError(String txtTitle, String txtContent, String txtPositive) {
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
                })
                .show();
    }


    public void showSuscess(String resServer , String txtAnalog , String txtName , String txtLat , String txtLon,
                            String txtPhone , String txtEmail){
        // Only a response body that equals "OK" exactly counts as success. Any other text,
        // including lowercase or trailing whitespace, goes to the error branches.
        if (resServer.equals("OK")) {
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            // Code "123" sets the job status to "1" and saves the reported coordinates with the
            // current local time in yyyy-MM-dd HH:mm:ss form. The email prompt and SMS follow only
            // when UpdateJob reports at least one changed row.
            if(txtAnalog.equals("123")){
                if(mHelper.UpdateJob(txtName, "1", txtAnalog, txtLat, txtLon, formatter.format( today ))>0){
                    if(txtEmail.equals(""))
                        DialogOKError("แจ้งเตือน", "บันทึกเวลาเรียบร้อยแล้ว", "ตกลง");
                    else {
                        // When an email address is stored, this prompt is shown instead of the
                        // DialogOKError confirmation, so the list is not reloaded from this path.
                        DialogEmail("บันทึกเวลาเรียบร้อย", "คุณต้องการส่ง \"E-mail\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", txtEmail,
                                "แจ้งรับงาน:"+txtName,
                                "งาน:"+txtName+" รับขึ้นรถเรียบร้อยแล้ว"+"\n"+"http://www.google.com/maps?q=" + txtLat + "," + txtLon);
                    }
                    // The SMS goes out only when the "sms" preference is on, which it is not by
                    // default, and the job has a phone number. It is sent alongside whichever
                    // dialog was just shown.
                    if(MyApplication.prefs(getActivity()).getBoolean("sms" , false) && !txtPhone.equals(""))
                        sendSMS(txtPhone , txtName);
                }
            }else if(txtAnalog.equals("224")){
                // The row is deleted only after the server has confirmed the report, so a failed
                // request keeps the job in the list.
                if(mHelper.DeleteData(txtName)>0)
                    DialogOKError("แจ้งเตือน", "เลื่อนการส่งเรียบร้อย", "ตกลง");
            }else if(txtAnalog.equals("339")){
                if(mHelper.DeleteData(txtName)>0)
                    DialogOKError("แจ้งเตือน", "ยกเลิกการส่งเรียบร้อย", "ตกลง");
            }
        } else {
            // These two exact server replies are shown as a credentials message; any other reply
            // shows the general send failure.
            if (resServer.equals("ERROR Server disconnected") ||
                    resServer.equals("ERROR Wrong username or password")) {
                DialogOKError("แจ้งเตือน", "Username หรือ Password ไม่ถูกต้อง", "ยกเลิก");
            }else{
                DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
            }
        }
    }

    /**
     * The message carries the job code and a tracking link ending in the stored username. Sending
     * is fire-and-forget because no sent or delivery intents are passed; only an exception thrown
     * by the call itself produces the toast.
     */
    public void sendSMS(String phoneNumber, String content) {
        try {
            String message = "สินค้า:"+content+" ขึ้นรถ"+"\n"+"ดูตำแหน่ง"+"\n"+"http://a1.tracking.example/"+MyApplication.prefs(getActivity()).getString("username" , "");
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, message, null, null);
        } catch (Exception ex) {
            Toast.makeText(getActivity(),
                    "ไม่สามารถส่ง sms ได้", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Asks before opening an email chooser filled with the address, subject and body. Neither
     * button reloads the list.
     */
    public void DialogEmail(String txtTitle, String txtContent, final String txtEmail, final String txtSubject, final String txtBody){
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
                        // The "plain/text" type together with createChooser lets the user pick
                        // which installed app receives the send intent.
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { txtEmail });
                        intent.putExtra(Intent.EXTRA_SUBJECT, txtSubject);
                        intent.putExtra(Intent.EXTRA_TEXT, txtBody);

                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                })
                .show();
    }

}
