/*
 * Clock-in and clock-out screen. A tap on the button, once the map has reported a location, picks
 * check-in or check-out from the statuscode preference and confirms it in a dialog. It then sends
 * the position, stored credentials and status to the web service with Ion. Check-out first counts
 * open rows in the local customers table and compares the clock with the saved timeend, which may
 * add a warning or a dialog asking for a typed reason. An OK reply stores the new status, starts
 * or stops the LocationGoolgeTracking service and updates the label. The database is copied from
 * assets on first run, opened in onResume and closed in onPause, so clicks depend on onResume
 * having run.
 */
package com.cylefen.delivery;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InOutFragment extends Fragment implements OnMapReadyCallback {
    LinearLayout btnSyncInOut;
    TextView txtClock;
    /**
     * Last fix from the map's location listener; syncInOut reads it to build the request.
     */
    Location location;
    /**
     * Stays 0.00 until the first location fix arrives, so the click handler uses it to ignore taps
     * made before any position is known.
     */
    double latloc = 0.00;
    InputMethodManager imm;
    Typeface FontDTAC;
    SharedPreferences sharedPreferences;
    /**
     * Progress dialog from showIndeterminateProgressDialog; the syncInOut callback dismisses it
     * when the reply arrives.
     */
    MaterialDialog dialog;
    /**
     * Set by showCustomViewTimeDetail after the dialog is shown, and read by that dialog's
     * listeners.
     */
    private EditText detailInput;
    GlobalVariables gvar;
    private View positiveAction;
    SQLiteDatabase mDb;
    MyDbHelper mHelper;
    /**
     * GPS prompt from openGPS, kept so onResume does not stack a second prompt while one is
     * showing.
     */
    MaterialDialog myDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_inout, container, false);
        // Runs before anything else so the customer database file exists before onResume opens it.
        checkDatabase();
        FontDTAC = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.app_font));
        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The map is added as a child fragment; onMapReady is called back once it is ready, and
        // only then can location updates arrive.
        SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
        mMapFragment.getMapAsync(this);
        getChildFragmentManager().beginTransaction().add(R.id.map_container, mMapFragment).commit();
        btnSyncInOut = (LinearLayout) v.findViewById(R.id.btnSyncInOut);
        txtClock = (TextView) v.findViewById(R.id.txtClock);
        // The application object supplies the web service base URL used in syncInOut.
        gvar = (GlobalVariables) getActivity().getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        btnSyncInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A latitude of exactly zero counts as no fix, so the tap does nothing at all,
                // with no message.
                if (latloc != 0){
                    // Both username and password must be non-empty, otherwise the user is told to
                    // register in settings and nothing is sent.
                    if(sharedPreferences.getString("username","").equals("")||sharedPreferences.getString("password","").equals("")){
                        DialogOKError("แจ้งเตือน","คุณยังไม่ได้ลงทะเบียน \nไปที่ ตั้งค่า > รหัสผ่าน","ยกเลิก");
                    }
                    else{
                        // Currently checked in: the tap offers check-out.
                        if(sharedPreferences.getString("statuscode","").equals(Constant.TAG_ANALOG_IN)){
                            // A non-zero count of unfinished deliveries shows the warning dialog
                            // instead of the plain confirmation; both lead to the same check-out
                            // logic.
                            if(checkData()==0){
                                DialogSync("เลิกงาน","คุณต้องการ \"เลิกงาน\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", Constant.TAG_ANALOG_OUT);
                            }
                            else{
                                DialogData("เลิกงาน","คุณมีสินค้าในรายการที่ยังไม่ได้ส่งของ ตรวจสอบสินค้า ไปที่ เมนู รับ-ส่งสินค้า \nยืนยัน \"เลิกงาน\" กรุณาเลือก \"ตกลง\"", "ตกลง",Constant.TAG_ANALOG_OUT);
                            }
                        }
                        else if(sharedPreferences.getString("statuscode","").equals(Constant.TAG_ANALOG_OUT)){
                            DialogSync("เข้างาน","คุณต้องการ \"เข้างาน\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", Constant.TAG_ANALOG_IN);
                        }
                        else{
                            // Any other status, including none stored yet, is handled like checked
                            // out and offers check-in.
                            DialogSync("เข้างาน","คุณต้องการ \"เข้างาน\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", Constant.TAG_ANALOG_IN);
                        }
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // DB Init
        mHelper = new MyDbHelper(getActivity());
        mDb = mHelper.getWritableDatabase();
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; if it is off, the user is sent to the location
        // settings dialog.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            openGPS();
        }
        // The label shows the next action: checked in shows the check-out text, and every other
        // status shows the check-in text.
        if(sharedPreferences.getString("statuscode","").equals(Constant.TAG_ANALOG_IN)){
            txtClock.setText("กดเพื่อเลิกงาน");
        }
        else if(sharedPreferences.getString("statuscode","").equals(Constant.TAG_ANALOG_OUT)){
            txtClock.setText("กดเพื่อเข้างาน");
        }
        else{
            txtClock.setText("กดเพื่อเข้างาน");
        }
    }

    public void openGPS(){
        // Builds a new prompt only when none exists or the previous one is no longer showing.
        if(myDialog==null||myDialog.isShowing()==false){
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .iconRes(R.mipmap.ic_launcher).limitIconToDefaultSize().typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title("ต้องการใช้ตำแหน่ง")
                    .content("แอปนี้ต้องการเปลี่ยนแปลงการตั้งค่าอุปกรณ์ของคุณ ใช้ GPS, Wi-Fi\nและเครือข่ายมือถือสำหรับตำแหน่ง")
                    .positiveText("ตั้งค่า")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Opens the system location settings; the dialog cannot be cancelled,
                            // so this button is the only way out.
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(myIntent);
                            dialog.dismiss();
                        }
                    });
            myDialog = builder.build();
            myDialog.show();
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        googleMap.setMyLocationEnabled(true);
        if (googleMap != null) {
            // Each location change updates both the stored Location and latloc, which unlocks the
            // clock button.
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location loc) {
                    location = loc;
                    latloc = location.getLatitude();
                    LatLng cameraLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    // Recentres the camera on every update at zoom level 15.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraLatLng, 15));
                }
            });
        }
    }

    /**
     * Sends one clock event. txtAnalog is the status tag stored on success, txtDetail is the
     * optional typed reason, and txtInOut is "check-in" or "check-out". It requires location to be
     * non-null, which the click handler's latloc check provides.
     */
    public void syncInOut(final String txtAnalog, String txtDetail, String txtInOut){
        showIndeterminateProgressDialog(false);
        // The query is appended straight onto the base URL. Only username and detail go through
        // Uri.encode; the numbers are written as Java prints them.
        Ion.with(getContext())
                .load(gvar.getWS_URL()+"longitude="+location.getLongitude()+"&latitude="+location.getLatitude()+"&altitude="+location.getAltitude()+"&speed="
                        +location.getSpeed()+"&heading="+location.getBearing()
                        +"&username="+Uri.encode(sharedPreferences.getString("username",""))
                        +"&pw="+m_InvertString(sharedPreferences.getString("password",""))
                        +"&Button1=0&Button2=0&Button3=0&Analog1="+txtAnalog
                        +"&Text1="+txtInOut
                        +"&Text2="+ Uri.encode(txtDetail)
                )
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The progress dialog is closed whether the request succeeded or failed.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (e == null) {
                            // Any completed HTTP reply, whatever its text, goes to showSuscess;
                            // only a transport exception gives the connection error here.
                            showSuscess(result.getResult(),txtAnalog);
                        } else {
                            DialogOKError("แจ้งเตือน", "ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้", "ยกเลิก");
                        }
                    }
                });
    }

    // Reverses the string, mirrors digits and letters within their ranges and swaps letter case;
    // any other character is dropped.
    private String m_InvertString(String strToInvert)
    {
        StringBuilder sbInverted = null;
        if(strToInvert!=null) {
            sbInverted = new StringBuilder();
            int iLength = strToInvert.length();
            // Walks from the last character to the first. For example "a1Z" becomes "a8Z": 'Z'
            // maps to 'a', '1' to '8', and 'a' to 'Z'.
            for (int iIndex = iLength - 1; iIndex >= 0; iIndex--) {
                char c = strToInvert.charAt(iIndex);
                if((c>='0')&&(c<='9'))
                    sbInverted.append((char)(9-(c-'0')+'0'));
                else if((c>='a')&&(c<='z'))
                    sbInverted.append((char)(25-(c-'a')+'A'));
                else if((c>='A')&&(c<='Z'))
                    sbInverted.append((char)(25-(c-'A')+'a'));
            }
        }
        // A null input gives null, and an empty input gives an empty string.
        return ((sbInverted!=null)?sbInverted.toString():null);
    }

    private void showIndeterminateProgressDialog(boolean horizontal) {
        // The dialog cannot be cancelled and stays until the syncInOut callback dismisses it
        // through the shared field.
        dialog = new MaterialDialog.Builder(getActivity())
                .typeface(FontDTAC,FontDTAC)
                .content(R.string.please_wait)
                .progress(true, 0).cancelable(false)
                .widgetColorRes(R.color.colorPrimary)
                .progressIndeterminateStyle(horizontal).show();
    }

    public void DialogOKError(String txtTitle, String txtContent, String txtPositive){
        // A single-button notice with no callback, used for errors and also for the success
        // confirmation.
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher).limitIconToDefaultSize().typeface(FontDTAC, FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .show();
    }

    /**
     * Confirmation shown when unfinished deliveries exist. Its positive button runs the same
     * timeend check as DialogSync but acts only for check-out; any other tag does nothing.
     */
    public void DialogData(String txtTitle, String txtContent, String txtPositive, final String txtAnalog){
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher).limitIconToDefaultSize().typeface(FontDTAC, FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(txtAnalog.equals(Constant.TAG_ANALOG_OUT)){
                            // Without both timestart and timeend saved, check-out is sent
                            // immediately with no reason.
                            if(sharedPreferences.getString("timestart","").equals("")||sharedPreferences.getString("timeend","").equals("")){
                                syncInOut(txtAnalog,"","check-out");
                            }
                            else{
                                // timeend is read as hour.minute, for example "17.30"; the dot is
                                // escaped because split takes a regex.
                                String[] txtTime = sharedPreferences.getString("timeend","").split("\\.");
                                String txtHour = txtTime[0];
                                String txtMinute = txtTime[1];
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(txtHour));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(txtMinute));
                                Date newDate = calendar.getTime();
                                Calendar c = Calendar.getInstance();
                                // Formatting the current time and parsing it back drops the
                                // milliseconds; the 12-hour pattern with AM/PM keeps the hour
                                // intact.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd:MMMM:yyyy hh:mm:ss a");
                                String strDate = sdf.format(c.getTime());
                                try
                                {
                                    Date currentTime = sdf.parse(strDate);
                                    // With timeend 17.30, a check-out at 16:45 counts as early and
                                    // asks for a reason, while one at 17:31 is sent directly.
                                    if(currentTime.before(newDate)){
                                        showCustomViewTimeDetail(txtAnalog);
                                    }
                                    else{
                                        syncInOut(txtAnalog,"","check-out");
                                    }
                                }
                                catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Plain confirmation dialog. Check-out follows the timeend rule, and check-in is always sent
     * directly with an empty detail.
     */
    public void DialogSync(String txtTitle, String txtContent, final String txtAnalog){
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher).limitIconToDefaultSize().typeface(FontDTAC, FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(txtAnalog.equals(Constant.TAG_ANALOG_OUT)){
                            if(sharedPreferences.getString("timestart","").equals("")||sharedPreferences.getString("timeend","").equals("")){
                                syncInOut(txtAnalog,"","check-out");
                            }
                            else{
                                String[] txtTime = sharedPreferences.getString("timeend","").split("\\.");
                                String txtHour = txtTime[0];
                                String txtMinute = txtTime[1];
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(txtHour));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(txtMinute));
                                Date newDate = calendar.getTime();
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("dd:MMMM:yyyy hh:mm:ss a");
                                String strDate = sdf.format(c.getTime());
                                try
                                {
                                    Date currentTime = sdf.parse(strDate);
                                    if(currentTime.before(newDate)){
                                        showCustomViewTimeDetail(txtAnalog);
                                    }
                                    else{
                                        syncInOut(txtAnalog,"","check-out");
                                    }
                                }
                                catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else{
                            // Check-in never needs a reason, whatever the time.
                            syncInOut(txtAnalog,"","check-in");
                        }
                    }
                })
                .show();
    }

    public void showSuscess(String resServer,String txtAnalog){
        // Only an exact "OK" reply counts as success; the stored status changes only here, so
        // after a failure the next tap offers the same action again.
        if(resServer.equals("OK")){
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification with id 333.
            notificationManager.cancel(333);
            // Saved before the label and service are updated; onResume and the click handler read
            // this value later.
            sharedPreferences.edit().putString("statuscode",txtAnalog).apply();
            DialogOKError("แจ้งเตือน","บันทึกเวลาเรียบร้อยแล้ว","ตกลง");
            if(txtAnalog.equals(Constant.TAG_ANALOG_IN)){
                txtClock.setText("กดเพื่อเลิกงาน");
                // Check-in starts the background tracking service, and check-out stops it.
                Intent i = new Intent(getActivity(), LocationGoolgeTracking.class);
                getActivity().startService(i);
            }
            else if(txtAnalog.equals(Constant.TAG_ANALOG_OUT)){
                txtClock.setText("กดเพื่อเข้างาน");
                Intent i = new Intent(getActivity(), LocationGoolgeTracking.class);
                getActivity().stopService(i);
                // After a successful check-out, mHelper.DeleteList() is called on the helper
                // opened in onResume.
                mHelper.DeleteList();
            }
            else{
                txtClock.setText("กดเพื่อเข้างาน");
            }
        }
        else if(resServer.equals("ERROR Server disconnected")||resServer.equals("ERROR Wrong username or password")){
            // Two exact server error texts are shown as a wrong-credentials message; any other
            // reply is reported as a connection failure.
            DialogOKError("แจ้งเตือน","Username หรือ Password ไม่ถูกต้อง","ยกเลิก");
        }
        else{
            DialogOKError("แจ้งเตือน","ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้","ยกเลิก");
        }
    }

    /**
     * Asks for a reason for an early check-out. The OK button stays disabled until the text has
     * non-blank content, then sends the reason with "check-out". Cancel closes the dialog without
     * sending anything.
     */
    public void showCustomViewTimeDetail(final String txtAnalog) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("แจ้งเตือน")
                .typeface(FontDTAC, FontDTAC)
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_time_detail, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        imm.hideSoftInputFromWindow(detailInput.getWindowToken(), 0);
                        syncInOut(txtAnalog,detailInput.getText().toString(),"check-out");
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .show();
        // The button and the input can only be looked up once the dialog has been built, so the
        // fields are filled after show().
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        detailInput = (EditText) dialog.getCustomView().findViewById(R.id.edtDetail);
        detailInput.setTypeface(FontDTAC);
        detailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means input made only of spaces keeps OK disabled.
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        TextView txtDetail = (TextView) dialog.getCustomView().findViewById(R.id.txtDetail);
        txtDetail.setTypeface(FontDTAC);
        MDTintHelper.setTint(detailInput,
                ThemeSingleton.get().widgetColor != 0 ? ThemeSingleton.get().widgetColor : ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        dialog.show();
        // Disabled last, so the dialog opens with OK off until the first non-blank character is
        // typed.
        positiveAction.setEnabled(false);
    }



    /**
     * Seeds the database from the bundled asset only when the file is missing, so later runs keep
     * their local data.
     */
    public void checkDatabase(){
        String url = "/data/data/"+getActivity().getPackageName()+"/databases/customer.sqlite";
        File f = new File(url);
        if(!f.exists()){
            try {
                // The helper first creates the database file and is closed again; the copy then
                // writes the asset's contents over that file.
                mHelper = new MyDbHelper(getActivity());
                mDb = mHelper.getWritableDatabase();

                mDb.close();
                mHelper.close();
                try (InputStream in = getActivity().getAssets().open("customer.sqlite");
                     OutputStream out = new FileOutputStream(url)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in blocks of 1024 bytes until read reports no more data. Both streams
                    // are closed by try-with-resources.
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
    public void onPause() {
        // Closes what onResume opened, so the database is only used while the fragment is resumed.
        super.onPause();
        mHelper.close();
        mDb.close();
    }

    public long checkData(){
        // Counts customer rows whose _status_job is not '2'; only the number of rows is used, and
        // the cursor is closed before returning.
        Cursor mCursor = mDb.rawQuery("SELECT * FROM " + "customers" + " WHERE "+"_status_job"+"!='2'", null);
        long count = mCursor.getCount();
        mCursor.close();
        return count;
    }




}
