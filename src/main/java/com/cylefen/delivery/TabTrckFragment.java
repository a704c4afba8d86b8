/*
 * Hosts a two-tab pager with two buttons that each open a dialog for picking a direction and then
 * launch ScannerActivity or KeyInputActivity with the direction, a paired code and the current
 * coordinates as string extras. Both buttons check the inherited mLocation first; when it is null
 * they show a message dialog instead. Both dialog methods inflate the same custom layout and
 * overwrite the shared fields (the radio buttons, positive button, and in the key flow the two
 * text fields), so those fields always refer to whichever dialog was opened last. The radio click
 * listeners set inout and analog, which the positive callback then reads when it builds the
 * Intent.
 */
package com.cylefen.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.cylefen.fragment.BaseFragment;
import com.cylefen.scan.ScannerActivity;

public class TabTrckFragment extends BaseFragment{
    private RadioButton radioIn;
    private RadioButton radioOut;
    /**
     * Written only by the radio click listeners and read when the dialog's OK is pressed; the
     * value is kept between dialogs until another radio click replaces it.
     */
    private String  inout;
    private String analog;
    /**
     * The current dialog's OK button, enabled and disabled by the radio listeners and, in the key
     * flow, by the text watchers.
     */
    private View positiveAction;
    private EditText edtIn;
    private EditText edtOut;


    public static TabTrckFragment newInstance() {
        return new TabTrckFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is returned at the end, so every view looked up below comes from this
        // layout.
        View v = inflater.inflate(R.layout.activity_tab_trck, container, false);

        final ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        final TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);

        Button btnScan = (Button)v.findViewById(R.id.btnScan);

        Button btnKey = (Button)v.findViewById(R.id.btnKey);

        // Tab position 0 is added first and position 1 second; the pager uses these positions to
        // pick its page.
        tabLayout.addTab(tabLayout.newTab().setText("รับสินค้า"));
        tabLayout.addTab(tabLayout.newTab().setText("ส่งสินค้า"));

        // The adapter gets the tab count, here 2, so the pager has one page per tab.
        final PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        // The two listeners keep tabs and pages in sync both ways: swiping moves the tab
        // indicator, and tapping a tab sets the pager's current item.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialogs read mLocation's latitude and longitude when OK is pressed, so the
                // dialog opens only once a location is available.
                if(mLocation!=null){
                    showCustomViewInOut();
                } else {
                    showDialog("ยังไม่ได้ตำแหน่งปัจจุบันของคุณกรุณาลองใหม่อีกครั้ง",getString(R.string.app_cancel));

                }

            }
        });

        btnKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mLocation!=null){
                    showCustomViewInOutKey();
                } else {
                    showDialog("ยังไม่ได้ตำแหน่งปัจจุบันของคุณกรุณาลองใหม่อีกครั้ง",getString(R.string.app_cancel));

                }
            }
        });



        return v;
    }

    /**
     * Opens the scan dialog, with no text fields, where a radio choice both sets the direction and
     * enables OK.
     */
    public void showCustomViewInOut(){
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("อ่านรหัส QR CODE")
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_in_out, true)
                .positiveText(R.string.app_ok)
                .negativeText(R.string.app_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The intent carries no scanned value; it passes direction, code and
                            // position to ScannerActivity.
                            Intent i = new Intent(getActivity(), ScannerActivity.class);
                            i.putExtra("trck", inout);
                            i.putExtra("analog", analog);
                            // Concatenating with an empty string turns each double into text, so a
                            // latitude of 13.75 is sent as "13.75".
                            i.putExtra("lat", "" + mLocation.getLatitude());
                            i.putExtra("lon", "" + mLocation.getLongitude());
                            startActivity(i);


                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
        // Retrieve the Positive button of the MaterialDialog
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        // Both radios are looked up in the custom view and each clears the other by hand in its
        // listener.
        radioIn = (RadioButton) dialog.getCustomView().findViewById(R.id.radioIns);
        radioOut = (RadioButton) dialog.getCustomView().findViewById(R.id.radioOut);

        radioIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the first option stores its label and the code "123"; the second option
                // stores its label and "456".
                radioOut.setChecked(false);
                positiveAction.setEnabled(true);
                inout = "รับสินค้า";
                analog = "123";
            }
        });

        radioOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioIn.setChecked(false);
                positiveAction.setEnabled(true);
                inout = "ส่งสินค้า";
                analog = "456";
            }
        });



        // OK is disabled only after the dialog is already showing, so it opens disabled and stays
        // so until a radio is clicked.
        dialog.show();

        // Positive button stays disabled until a direction is chosen
        positiveAction.setEnabled(false);
    }



    /**
     * Opens the manual-entry dialog, where the radio choice shows one of two text fields and the
     * typed text is sent as the "qrcode" extra.
     */
    public void showCustomViewInOutKey(){
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("ป้อนข้อมูล")
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_in_out, true)
                .positiveText(R.string.app_ok)
                .negativeText(R.string.app_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // When the first radio is checked the first field's text is sent; any
                        // other state sends the second field's text, so both branches differ only
                        // in which field is read.
                        if(radioIn.isChecked()==true){
                            Intent i = new Intent(getActivity(), KeyInputActivity.class);
                            i.putExtra("trck", inout);
                            i.putExtra("analog", analog);
                            i.putExtra("qrcode", edtIn.getText().toString());
                            i.putExtra("lat", "" + mLocation.getLatitude());
                            i.putExtra("lon", "" + mLocation.getLongitude());
                            startActivity(i);

                        } else {
                            Intent i = new Intent(getActivity(), KeyInputActivity.class);
                            i.putExtra("trck", inout);
                            i.putExtra("analog", analog);
                            i.putExtra("qrcode", edtOut.getText().toString());
                            i.putExtra("lat", "" + mLocation.getLatitude());
                            i.putExtra("lon", "" + mLocation.getLongitude());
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
        // Retrieve the Positive button of the MaterialDialog
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        radioIn = (RadioButton) dialog.getCustomView().findViewById(R.id.radioIns);
        radioOut = (RadioButton) dialog.getCustomView().findViewById(R.id.radioOut);

        // These fields are reassigned on every call and are used both by the watchers below and by
        // the positive callback above, which runs later.
        edtIn= (EditText) dialog.getCustomView().findViewById(R.id.edtIn);
        edtOut= (EditText) dialog.getCustomView().findViewById(R.id.edtOut);

        edtIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is on only while the field holds something besides whitespace, so "  " leaves
                // it disabled and " A1 " enables it.
                positiveAction.setEnabled(s.toString().trim().length() > 0);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtOut.addTextChangedListener(new TextWatcher() {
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

        radioIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener enables OK, then clears the hidden field; setText on that field
                // notifies its watcher with empty text, which disables OK again, so OK turns on
                // again once the visible field holds text.
                radioOut.setChecked(false);
                positiveAction.setEnabled(true);
                edtIn.setVisibility(View.VISIBLE);
                edtOut.setVisibility(View.GONE);
                edtOut.setText("");
                inout = "รับสินค้า";
                analog = "123";
            }
        });

        radioOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioIn.setChecked(false);
                positiveAction.setEnabled(true);
                edtIn.setVisibility(View.GONE);
                edtOut.setVisibility(View.VISIBLE);
                edtIn.setText("");
                inout = "ส่งสินค้า";
                analog = "456";
            }
        });

        // A widgetColor of 0 means the theme provides none, so both fields fall back to the app's
        // colorPrimary.
        int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(edtIn,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        MDTintHelper.setTint(edtOut,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);



        // Disabled after showing so the dialog starts with OK off; typing or a radio click changes
        // it from here.
        dialog.show();

        // Positive button stays disabled until a direction is chosen or text is entered
        positiveAction.setEnabled(false);
    }


}
