/*
 * Shows a map that tracks the device's location and, once a location fix exists, lets a registered
 * user who is clocked out submit a sick, leave or holiday request from a dialog. The map's
 * location listener fills location and latloc, and the button handler reads them before it opens
 * the request dialog. In that dialog the radio buttons pick which of three text fields is shown
 * and which Constant tag is sent. syncSick then sends the request with Ion behind a progress
 * dialog and passes the server's reply to showSuscess. onResume asks the user to turn GPS on
 * whenever it is off.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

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

public class SickFragment extends Fragment implements OnMapReadyCallback {

    GlobalVariables gvar;
    private EditText sickInput;
    private EditText hotInput;
    private EditText kitInput;
    InputMethodManager imm;
    /**
     * OK button of the request dialog, kept so the text watchers can enable or disable it as the
     * user types.
     */
    private View positiveAction;
    SharedPreferences sharedPreferences;
    Typeface FontDTAC;
    /**
     * Progress dialog built by showIndeterminateProgressDialog and dismissed in syncSick's
     * callback; it is a different dialog from the local variable of the same name in
     * showCustomViewSick.
     */
    MaterialDialog dialog;
    RadioButton radioSick,radioKit,radioHot;
    Location location;
    /**
     * GPS prompt kept between calls so openGPS can tell whether one is already on screen.
     */
    MaterialDialog myDialog;
    /**
     * Stays 0 until the first location update arrives, and the button treats a nonzero value as "a
     * location is available".
     */
    double latloc = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_sick, container, false);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        gvar = (GlobalVariables) getActivity().getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        FontDTAC =  Typeface.createFromAsset(getActivity().getAssets(),  getString(R.string.app_font));

        // getMapAsync is registered before the fragment is committed, and onMapReady runs later,
        // once the map has loaded inside R.id.map_container.
        SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
        mMapFragment.getMapAsync(this);
        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, mMapFragment);
        fragmentTransaction.commit();

        LinearLayout btnSick = (LinearLayout) v.findViewById(R.id.btnSick);
        btnSick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a location fix the click does nothing and shows no message, so syncSick
                // is only reached from here once location has been set.
                if(latloc != 0)
                {
                    // A missing key reads as "", so a missing username or a missing password is
                    // enough to block the request.
                    if((sharedPreferences.getString("username", "").equals("")) || (sharedPreferences.getString("password", "").equals(""))) {
                        DialogOKError("แจ้งเตือน","คุณยังไม่ได้ลงทะเบียน \nไปที่ ตั้งค่า > รหัสผ่าน","ยกเลิก");
                    }
                    else if(!(sharedPreferences.getString("statuscode", "").equals(Constant.TAG_ANALOG_OUT))) {
                        DialogOKError("แจ้งเตือน","คุณยังไม่ได้บันทึกเวลาเลิกงาน","ยกเลิก");
                    }
                    else {
                        showCustomViewSick();
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the GPS provider is checked, and because the check runs on every resume, coming
        // back from Settings with GPS still off shows the prompt again.
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!statusOfGPS) {
            openGPS();
        }
    }
    public void openGPS()
    {
        // The guard keeps prompts from stacking when onResume runs again while one is still open.
        if (myDialog == null || !myDialog.isShowing()) {
            // The prompt cannot be cancelled and has only the Settings button, so the user can
            // close it only by going to the location settings.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title("ต้องการใช้ตำแหน่ง")
                    .content("แอปนี้ต้องการเปลี่ยนแปลงการตั้งค่าอุปกรณ์ของคุณ ใช้ GPS, Wi-Fi\nและเครือข่ายมือถือสำหรับตำแหน่ง")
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

        googleMap.setMyLocationEnabled(true);

        if (googleMap != null) {
            // Every location update saves the fix and moves the camera to it at zoom 15, so the
            // map keeps following the device.
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location loc) {
                    location = loc;
                    latloc = location.getLatitude();
                    LatLng cameraLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraLatLng, 15));
                }
            });
        }
    }
    public void showCustomViewSick() {
        // The dialog is built and shown first, and only then are its custom-view fields looked up,
        // typed, tinted and wired.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("ลางาน")
                .typeface(FontDTAC,FontDTAC)
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_sick, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        //QUERY SICK

                        if ( radioSick.isChecked() )
                        {
                            syncSick(Constant.TAG_ANALOG_SICK, sickInput.getText().toString() );
                        }
                        else if ( radioKit.isChecked() )
                        {
                            syncSick(Constant.TAG_ANALOG_LEAVE, kitInput.getText().toString() );
                        }
                        else
                        {
                            syncSick(Constant.TAG_ANALOG_HOLIDAY, hotInput.getText().toString() );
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

        //noinspection ConstantConditions
        sickInput = (EditText) dialog.getCustomView().findViewById(R.id.edtSick);
        sickInput.setTypeface(FontDTAC);
        sickInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables OK only when the trimmed text is non-empty, so typing only spaces keeps
                // it disabled.
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        kitInput = (EditText) dialog.getCustomView().findViewById(R.id.edtKit);
        kitInput.setTypeface(FontDTAC);
        kitInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        hotInput = (EditText) dialog.getCustomView().findViewById(R.id.edtHot);
        hotInput.setTypeface(FontDTAC);
        hotInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        radioSick = (RadioButton) dialog.getCustomView().findViewById(R.id.radioSick);
        radioKit = (RadioButton) dialog.getCustomView().findViewById(R.id.radioKit);
        radioHot = (RadioButton) dialog.getCustomView().findViewById(R.id.radioHot);

        radioSick.setTypeface(FontDTAC);
        radioKit.setTypeface(FontDTAC);
        radioHot.setTypeface(FontDTAC);
        // The radio buttons are unchecked by hand in each handler, and each handler shows only its
        // own text field and clears the other two. Because of this, only the chosen field can hold
        // text when OK is pressed. Each handler also hides the keyboard for all three fields.
        radioSick.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                radioKit.setChecked(false);
                radioHot.setChecked(false);
                sickInput.setVisibility(View.VISIBLE);
                kitInput.setVisibility(View.GONE);
                hotInput.setVisibility(View.GONE);
                kitInput.setText("");
                hotInput.setText("");
                imm.hideSoftInputFromWindow(sickInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(kitInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(hotInput.getWindowToken(), 0);
            }
        });
        radioKit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                radioSick.setChecked(false);
                radioHot.setChecked(false);
                kitInput.setVisibility(View.VISIBLE);
                sickInput.setVisibility(View.GONE);
                hotInput.setVisibility(View.GONE);
                sickInput.setText("");
                hotInput.setText("");
                imm.hideSoftInputFromWindow(sickInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(kitInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(hotInput.getWindowToken(), 0);
            }
        });
        radioHot.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                radioSick.setChecked(false);
                radioKit.setChecked(false);
                hotInput.setVisibility(View.VISIBLE);
                sickInput.setVisibility(View.GONE);
                kitInput.setVisibility(View.GONE);
                sickInput.setText("");
                kitInput.setText("");
                imm.hideSoftInputFromWindow(sickInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(kitInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(hotInput.getWindowToken(), 0);
            }
        });

        // A widgetColor of 0 means the theme sets no widget color, so the fields fall back to
        // R.color.colorPrimary.
        int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(sickInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        MDTintHelper.setTint(kitInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        MDTintHelper.setTint(hotInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);

        dialog.show();
        // Disabled after show so OK starts off greyed until text is typed into the visible field.
        positiveAction.setEnabled(false);
    }
    /**
     * Sends one GET request built from the current location, the stored username (URL-encoded),
     * the stored password passed through m_InvertString, the chosen tag as Analog1 and the encoded
     * detail text as Text1. The three Button parameters are always 0. location must already be
     * set, which the button's latloc check arranges.
     */
    public void syncSick(final String txtAnalog,String txtDetail)
    {
        showIndeterminateProgressDialog(false);
        Ion.with(getContext())
                .load(gvar.getWS_URL()+"longitude="+location.getLongitude()+"&latitude="+location.getLatitude()+"&altitude="+location.getAltitude()+"&speed="+location.getSpeed()+"&heading="+location.getBearing()+
                        "&username="+Uri.encode(sharedPreferences.getString("username",""))+"&pw="+m_InvertString(sharedPreferences.getString("password",""))+
                        "&Button1=0&Button2=0&Button3=0&Analog1="+ txtAnalog+"&Text1="+Uri.encode(txtDetail))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The progress dialog is closed before any result dialog, so the two are
                        // never on screen together.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A null exception means the server answered, and its body text decides
                        // the message. Any exception shows the connection-failure message.
                        if(e == null)
                        {
                            showSuscess(result.getResult(),txtAnalog);

                        }
                        else
                        {
                            DialogOKError("แจ้งเตือน","ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้","ยกเลิก");
                        }
                    }
                });
    }

    /**
     * Walks the input from its last character to its first. Each digit d becomes 9-d, each
     * lowercase letter becomes the uppercase letter at the mirrored alphabet position, and each
     * uppercase letter becomes the mirrored lowercase letter. Any other character is dropped. For
     * example, "aZ9" is read as '9','Z','a' and gives "0aZ". A null input returns null, and an
     * empty string returns "".
     */
    private String m_InvertString(String strToInvert)
    {
        StringBuilder invertedString = null;

        if(strToInvert != null)
        {
            invertedString = new StringBuilder();
            int iLength = strToInvert.length();

            for(int iIndex = iLength -1; iIndex >= 0; iIndex--)
            {
                char c = strToInvert.charAt(iIndex);
                if (c >= '0' && c <= '9') {
                    c = (char)('0' + 9 - (c - '0'));
                    invertedString.append(c);
                }
                else if (c >= 'a' && c <= 'z') {
                    c = (char)('A' + 25 - (c - 'a'));
                    invertedString.append(c);
                }
                else if (c >= 'A' && c <= 'Z') {
                    c = (char)('a' + 25 - (c - 'A'));
                    invertedString.append(c);
                }
            }
        }

        return (invertedString != null) ? invertedString.toString() : null;
    }

    private void showIndeterminateProgressDialog(boolean horizontal) {
        // Stores the progress dialog in the field so syncSick's callback can dismiss it later.
        dialog = new MaterialDialog.Builder(getActivity())
                .typeface(FontDTAC,FontDTAC)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .widgetColorRes(R.color.colorPrimary)
                .progressIndeterminateStyle(horizontal)
                .show();
    }

    /**
     * Shows a one-button message dialog that cannot be cancelled. Its positive callback adds
     * nothing, so pressing the button only closes the dialog.
     */
    public void DialogOKError(String txtTitle,String txtContent,String txtPositive) {
        if (getActivity() == null) { // the screen was left before the answer came
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .typeface(FontDTAC,FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                });
        builder.show();
    }
    /**
     * The reply is compared as exact strings. "OK" saves the request's tag under "statuscodesick"
     * and confirms. The two listed ERROR texts show the bad-credentials message, and any other
     * reply shows the connection-failure message.
     */
    public void showSuscess(String resServer,String txtAnalog)
    {
        if (resServer.equals("OK")) {
            sharedPreferences.edit().putString("statuscodesick", txtAnalog).apply();
            DialogOKError("แจ้งเตือน","บันทึกเวลาเรียบร้อยแล้ว","ตกลง");
        } else if (resServer.equals("ERROR Server disconnected") || resServer.equals("ERROR Wrong username or password")) {
            DialogOKError("แจ้งเตือน","Username หรือ Password ไม่ถูกต้อง","ยกเลิก");
        } else {
            DialogOKError("แจ้งเตือน","ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้","ยกเลิก");
        }
    }

}
