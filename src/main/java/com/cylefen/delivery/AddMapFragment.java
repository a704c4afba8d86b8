/*
 * Shows a map centred on the device's first location fix and lets a registered, clocked-in user
 * send a location check-in with a typed note. The map's location listener fills latloc and latLng.
 * The add button waits for these, checks the stored credentials and status, then either asks for
 * GPS or opens the note dialog. Confirming the note calls syncInOut, which opens the shared
 * progress dialog and sends one GET request. Its reply goes to showSuscess, which may chain a
 * second request before closing the progress dialog and showing the result.
 */
package com.cylefen.delivery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class AddMapFragment extends Fragment implements OnMapReadyCallback {

    InputMethodManager imm;
    /**
     * Holds the GPS prompt so that onResume and the add button don't stack a second copy while one
     * is showing.
     */
    MaterialDialog myDialog;
    GlobalVariables gvar;
    LocationManager locManager;
    Typeface FontDTAC;
    private EditText detailInput;
    /**
     * Progress dialog shared by syncInOut, showSuscess and the request callback;
     * showIndeterminateProgressDialog builds it and the result paths dismiss it.
     */
    MaterialDialog dialog;
    SharedPreferences sharedPreferences;
    /**
     * Set from the first location fix only, and sent as the coordinates of every check-in.
     */
    LatLng latLng;
    /**
     * 0 until the first fix has centred the camera, then 1, so later fixes leave the camera where
     * the user moved it.
     */
    int status = 0;
    /**
     * Latitude of the latest fix; 0 means no fix has arrived yet, and while it is 0 the add button
     * does nothing.
     */
    double latloc = 0;
    Location mloc;
    /**
     * Confirm button of the note dialog, kept enabled only while the note has non-blank text.
     */
    private View positiveAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_add_map, container, false);
        locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        FontDTAC = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.app_font));
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        gvar = (GlobalVariables) getActivity().getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The map is added as a child fragment; getMapAsync registers this fragment, so onMapReady
        // runs once the map can be used.
        SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
        mMapFragment.getMapAsync(this);
        getChildFragmentManager().beginTransaction().add(R.id.map_container, mMapFragment).commit();

        LinearLayout btnAdd = (LinearLayout) v.findViewById(R.id.btnAdd);
        TextView txtClock = (TextView) v.findViewById(R.id.txtClock);

        txtClock.setTypeface(FontDTAC);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: a location fix, stored username and password, clock-in
                // status, and then GPS; the first one that fails stops the check-in.
                if (latloc != 0) {
                    if (sharedPreferences.getString("username", "").equals("") || sharedPreferences.getString("password", "").equals("")) {
                        DialogOKError("แจ้งเตือน", "คุณยังไม่ได้ลงทะเบียน " + "\n" + "ไปที่ ตั้งค่า > รหัสผ่าน", "ยกเลิก");
                    } else {
                        // Only a user whose saved status code equals the clock-in tag may check
                        // in; any other or missing status shows a warning.
                        if (!sharedPreferences.getString("statuscode", "").equals(Constant.TAG_ANALOG_IN)) {
                            DialogOKError("แจ้งเตือน", "คุณยังไม่ได้บันทึกเวลาเข้างาน", "ยกเลิก");
                        } else {
                            // GPS is checked again here because the user can switch it off after
                            // onResume ran.
                            boolean statusOfGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                            if (!statusOfGPS) {
                                openGPS();
                            } else {
                                // The add-location tag is passed through the dialog to syncInOut
                                // and later tells showSuscess to chain the second request.
                                showCustomViewDetail(Constant.TAG_ANALOG_ADD_LOCATION);
                            }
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


        // Every return to the screen checks GPS again, so coming back from the location settings
        // without enabling GPS shows the prompt again.
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!statusOfGPS) {
            openGPS();
        }

    }

    public void openGPS() {
        // The prompt can't be cancelled; its only button opens the system location settings and
        // closes it.
        if (myDialog == null || !myDialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title("ต้องการใช้ตำแหน่ง")
                    .content("แอปนี้ต้องการเปลี่ยนแปลงการตั้งค่าอุปกรณ์ของคุณ ใช้ GPS, Wi-Fi" + "\n" + "และเครือข่ายมือถือสำหรับตำแหน่ง")
                    .positiveText("ตั้งค่า")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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

        // Turns on the my-location layer, which drives the location-change listener set below.
        googleMap.setMyLocationEnabled(true);
        if (googleMap != null) {
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location loc) {

                    // Every fix updates latloc, which is what the add button checks.
                    latloc = loc.getLatitude();

                    // Only the first fix sets latLng and zooms to level 15, so later fixes neither
                    // move the camera nor change the coordinates sent.
                    if (status == 0) {
                        latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        status = 1;
                    }
                }
            });

        }
    }


    /**
     * Builds the note dialog. detailInput and positiveAction are assigned after show() returns,
     * and the confirm callback reads detailInput, so these assignments must stay in place.
     */
    public void showCustomViewDetail(final String txtAnalog) {

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Check-in")
                .typeface(FontDTAC, FontDTAC)
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_map, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Hides the keyboard, then sends the typed note together with the analog
                        // code given to this method.
                        imm.hideSoftInputFromWindow(detailInput.getWindowToken(), 0);
                        syncInOut(txtAnalog, detailInput.getText().toString());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();

        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        detailInput = (EditText) dialog.getCustomView().findViewById(R.id.edtdetailmap);
        detailInput.setTypeface(FontDTAC);
        detailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A blank or whitespace-only note keeps confirm disabled, so an empty note can't
                // be sent.
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        TextView txtDetail = (TextView) dialog.getCustomView().findViewById(R.id.txtdetialmap);
        txtDetail.setTypeface(FontDTAC);
        // A widget colour of 0 means the theme set none, so the app's primary colour tints the
        // field instead.
        int widgetColor = ThemeSingleton.get().widgetColor;

        MDTintHelper.setTint(detailInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);


        dialog.show();
        // Confirm starts disabled because the field starts empty; the text watcher enables it from
        // here on.
        positiveAction.setEnabled(false);

    }


    /**
     * Routes the server's text reply. An "OK" for the add-location code chains a second request
     * with code 601 and the same note. An "OK" for any other code closes the progress dialog and
     * confirms the save. Two exact error texts give a bad-credentials message, and any other reply
     * reads as a connection failure.
     */
    public void showSuscess(String resServer, final String txtAnalog, final String txtDetail) {
        if (resServer.equals("OK")) {
            if (txtAnalog.equals(Constant.TAG_ANALOG_ADD_LOCATION)) {
                // The progress dialog stays open for the chained call;
                // showIndeterminateProgressDialog builds no new one while it shows, so the same
                // dialog is reused.
                syncInOut("601", txtDetail);
            } else {
                dialog.dismiss();
                DialogOKError("แจ้งเตือน", "บันทึกเวลาเรียบร้อยแล้ว", "ตกลง");
            }

        } else {
            if (resServer.equals("ERROR Server disconnected") || resServer.equals("ERROR Wrong username or password")) {
                dialog.dismiss();
                DialogOKError("แจ้งเตือน", "Username หรือ Password ไม่ถูกต้อง", "ยกเลิก");
            } else {
                dialog.dismiss();
                DialogOKError("แจ้งเตือน", "ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้", "ยกเลิก");
            }
        }
    }

    /**
     * Appends the query to the base URL from GlobalVariables: longitude and latitude of latLng,
     * the URI-encoded username, the password after m_InvertString, fixed button flags, the analog
     * code and the URI-encoded note. The password needs no encoding because m_InvertString outputs
     * only digits and letters.
     */
    public void syncInOut(final String txtAnalog, final String txtDetail) {

        showIndeterminateProgressDialog(false);

        Ion.with(getContext())
                .load(gvar.getWS_URL() + "longitude=" + latLng.longitude + "&latitude=" + latLng.latitude + "&username=" +
                        Uri.encode(sharedPreferences.getString("username", "")) + "&pw=" +
                        m_InvertString(sharedPreferences.getString("password", "")) + "&Button1=0&Button2=0&Button3=0&Analog1=" + txtAnalog + "&Text1=" + Uri.encode(txtDetail))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (getActivity() == null) { // the screen was left before the answer came
                            return;
                        }
                        // A non-null exception means the request itself failed and there is no
                        // reply text to route.
                        if (e == null) {
                            showSuscess(result.getResult(), txtAnalog, txtDetail);
                        } else {
                            dialog.dismiss();
                            DialogOKError("แจ้งเตือน", "ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้", "ยกเลิก");
                        }

                    }
                });

    }


    /**
     * Returns null for null input. Otherwise it walks the string from its end, so the output comes
     * out reversed, and maps each character as below. Any character that is not an ASCII digit or
     * letter is dropped. Example: "ab1" is read as '1','b','a' and gives "8YZ".
     */
    private String m_InvertString(String strToInvert) {
        StringBuilder sbResult = null;

        if (strToInvert != null) {
            sbResult = new StringBuilder();
            int iLength = strToInvert.length();

            for (int iIndex = iLength - 1; iIndex >= 0; iIndex--) {
                char cInChar = strToInvert.charAt(iIndex);

                if ((cInChar >= '0') && (cInChar <= '9')) {
                    // Each digit d becomes 9-d, so '3' becomes '6'.
                    sbResult.append((char) ((9 - (cInChar - '0')) + '0'));
                } else if ((cInChar >= 'a') && (cInChar <= 'z')) {
                    // A lowercase letter becomes the uppercase letter at the mirrored alphabet
                    // position: 'c' has index 2, 25-2=23, which gives 'X'.
                    sbResult.append((char) ((25 - (cInChar - 'a')) + 'A'));
                } else if ((cInChar >= 'A') && (cInChar <= 'Z')) {
                    // An uppercase letter becomes the mirrored lowercase letter, so 'A' becomes
                    // 'z'.
                    sbResult.append((char) ((25 - (cInChar - 'A')) + 'a'));
                }
            }
        }

        return (sbResult != null) ? sbResult.toString() : null;
    }

    /**
     * Builds a dialog only when none is showing, so repeated calls keep one progress dialog; the
     * flag picks the horizontal or circular indeterminate style.
     */
    private void showIndeterminateProgressDialog(boolean horizontal) {
        if (dialog == null || !dialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .typeface(FontDTAC, FontDTAC)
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
     * Shows a message that can't be cancelled, with a single button that only closes it.
     */
    public void DialogOKError(String txtTitle, String txtContent, String txtPositive) {
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .typeface(FontDTAC, FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .show();

    }
}
