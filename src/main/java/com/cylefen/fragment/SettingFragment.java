/*
 * Settings screen that shows the app version, an SMS switch saved straight to preferences, a help
 * link, and three rows guarded by an admin password. Each guarded row calls showDialog with a mode
 * constant. A matching password then either opens a dialog to edit the tracking interval or
 * launches the register or server activity. The interval is stored as a long under "tracking" and
 * cannot be changed while the saved status is checked in.
 */
package com.cylefen.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cylefen.delivery.Constant;
import com.cylefen.delivery.MyApplication;
import com.cylefen.delivery.R;
import com.cylefen.delivery.RegisterActivity;
import com.cylefen.delivery.SeverActivity;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link SettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingFragment extends BaseFragment {

    private TextView txtVersion;
    /**
     * Set each time the tracking dialog opens; its positive callback reads it.
     */
    private EditText edtTime;
    private LinearLayout btnTracking, btnUserPass, btnSever, btnHelp;
    private SwitchCompat scSms;

    /**
     * These mode codes are passed to showDialog and compared by value inside the password
     * callback.
     */
    private int MODE_TRACKING = 1;
    private int MODE_REGISTER = 2;
    private int MODE_SEVER = 3;

    public SettingFragment() {
        // Required empty public constructor
    }

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        bindView(v);
        setupView();

        return v;
    }

    private void bindView(View v) {
        txtVersion =  (TextView)v.findViewById(R.id.txtVersion);
        btnTracking = (LinearLayout)v.findViewById(R.id.btnTracking);
        btnUserPass = (LinearLayout)v.findViewById(R.id.btnUserPass);
        btnSever = (LinearLayout)v.findViewById(R.id.btnSever);
        btnHelp = (LinearLayout)v.findViewById(R.id.btnHelp);
        scSms = (SwitchCompat) v.findViewById(R.id.scSms);
    }

    private void setupView() {
        // The version string comes from MyApplication.getVersion.
        txtVersion.setText("Version "+MyApplication.getVersion(getActivity()));
        btnTracking.setOnClickListener(onClickListener);
        btnUserPass.setOnClickListener(onClickListener);
        btnSever.setOnClickListener(onClickListener);
        btnHelp.setOnClickListener(onClickListener);

        // The listener is attached before the saved value is restored, so a restored true fires it
        // and simply writes the same value back.
        scSms.setOnCheckedChangeListener(onCheckedChangeListener);
        scSms.setChecked(MyApplication.prefs(getActivity()).getBoolean("sms",false));
    }

    /**
     * One shared listener dispatches on view id; the first three rows go through the password
     * dialog and help opens directly.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId()== R.id.btnTracking){
                showDialog(MODE_TRACKING);
            }else if (view.getId()== R.id.btnUserPass){
                showDialog(MODE_REGISTER);
            }else if (view.getId()== R.id.btnSever){
                showDialog(MODE_SEVER);
            }else if (view.getId()== R.id.btnHelp){
                // ACTION_VIEW hands HELP_URL to whatever app on the device handles that link.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(MyApplication.HELP_URL));
                startActivity(i);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.getId() == R.id.scSms) {
                // Each toggle is saved at once with apply.
                MyApplication.prefs(getActivity()).edit().putBoolean("sms",scSms.isChecked()).apply();
            }
        }
    };

    // Asks for the admin password, then opens the chosen setting
    public void showDialog(final int mode){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_admin)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .alwaysCallInputCallback()
                .theme(Theme.LIGHT)
                .positiveText(R.string.app_cancel)
                .input(R.string.txt_input, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Input matching any one of the three admin string resources is accepted.
                        if(input.toString().equals(getString(R.string.txt_password_admin_1))|| input.toString().equals(getString(R.string.txt_password_admin_2))
                                || input.toString().equals(getString(R.string.txt_password_admin_3))) {
                            if (mode == MODE_TRACKING) {
                                MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                                        .customView(R.layout.dialog_customview_tacking, true)
                                        .title(R.string.app_alert)
                                        .theme(Theme.LIGHT)
                                        .positiveText(R.string.app_ok)
                                        .negativeText(R.string.app_cancel)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // While the saved status is TAG_ANALOG_IN, the new
                                                // interval is refused and a check-out toast is shown
                                                // instead.
                                                if (MyApplication.prefs(getActivity()).getString("status", "").equals(Constant.TAG_ANALOG_IN) && !MyApplication.prefs(getActivity()).getString("status", "").equals("")) {
                                                    ToastMeaasge(getString(R.string.app_check_out));
                                                } else {
                                                    // Blank input shows a toast; otherwise the text is
                                                    // parsed as a long and stored.
                                                    if (!edtTime.getText().toString().trim().equals(""))
                                                        MyApplication.prefs(getActivity()).edit().putLong("tracking", Long.parseLong(edtTime.getText().toString())).apply();
                                                    else
                                                        ToastMeaasge(getString(R.string.txt_input_detail));
                                                }

                                            }
                                        }).show();

                                // The field is looked up only after show, from the dialog's custom
                                // view.
                                edtTime = (EditText) materialDialog.getCustomView().findViewById(R.id.edtTime);
                                // Shows the stored interval, or 1 when none has been saved.
                                edtTime.setText("" + MyApplication.prefs(getActivity()).getLong("tracking", 1));
                                // Puts the cursor after the existing digits.
                                edtTime.setSelection(edtTime.length());

                            } else if (mode == MODE_REGISTER) {
                                Intent i = new Intent(getActivity(), RegisterActivity.class);
                                startActivity(i);
                            } else if (mode == MODE_SEVER) {
                                Intent i = new Intent(getActivity(), SeverActivity.class);
                                startActivity(i);
                            }

                            // The password dialog closes only after the chosen action has run.
                            dialog.dismiss();
                        }else {
                            // On a mismatch, the content shows the password hint and the positive
                            // (cancel) button is kept enabled, so the dialog can still be closed.
                            dialog.setContent(R.string.txt_password);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                }).show();
    }
}
