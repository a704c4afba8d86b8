/*
 * Builds a settings screen whose rows open dialogs for alert hours, tracking interval and account
 * credentials. Its two checkboxes store alert and SMS flags as ON/OFF strings in the default
 * SharedPreferences. The tracking and account dialogs open only after an admin prompt accepts a
 * fixed passcode. Credentials are sent to a web service through Ion, with the password first
 * passed through m_InvertString, and are saved locally only when the server replies OK. Saving
 * alert hours writes timestart and timeend, then schedules two daily repeating alarms that read
 * those keys back. Several dialogs share positiveAction and the input fields, and each dialog
 * rebinds them when it opens.
 */
package com.cylefen.delivery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Calendar;

public class SettingMainFragment extends Fragment {

    /**
     * Factory with no arguments; all state is set up in onCreateView rather than from fragment
     * arguments.
     */
    public static SettingMainFragment newInstance() {
        return new SettingMainFragment();
    }


    /**
     * Default preferences shared by every dialog here; keys written include username, password,
     * timestart, timeend, timetracking, checktracking, nembermintracking, nembersectracking,
     * alerttime and alertsms.
     */
    SharedPreferences sharedPreferences;
    /**
     * Admin passcode prompt, kept in a field so a second tap does not stack another prompt while
     * one is showing.
     */
    MaterialDialog myDialog;
    CheckBox checkAlert, checkSms;
    /**
     * Application object cast to GlobalVariables; supplies the web-service and help URLs.
     */
    GlobalVariables gvar;
    /**
     * Font loaded once in onCreateView and applied to every dialog and input built here.
     */
    Typeface FontDTAC;

    private EditText usernameInput;
    private EditText passwordInput;
    InputMethodManager imm;
    /**
     * OK button of whichever settings dialog opened last; each dialog overwrites it, and the text
     * watchers and radio buttons toggle it.
     */
    private View positiveAction;

    /**
     * Inputs bound when the alert-hours dialog opens; both must read like 08.30 before OK is
     * enabled.
     */
    private EditText startInput;
    private EditText endInput;
    /**
     * Inputs and radio buttons of the tracking dialog; only one input is visible at a time, chosen
     * by the radio buttons.
     */
    private EditText minInput;
    private EditText secInput;
    RadioButton radioMin;
    RadioButton radioSec;

    /**
     * Progress dialog shown while the credential request runs; both the success and error paths of
     * the request callback dismiss it.
     */
    MaterialDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Services, preferences and font are fetched before any listener is attached, because the
        // listeners below all use them.
        View v = inflater.inflate(R.layout.activity_setting, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        gvar = (GlobalVariables) getActivity().getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        FontDTAC = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.app_font));

        final TextView txt10 = (TextView) v.findViewById(R.id.txt10);
        checkAlert = (CheckBox) v.findViewById(R.id.showAlert);
        checkSms = (CheckBox) v.findViewById(R.id.showSms);
        LinearLayout btnTime = (LinearLayout) v.findViewById(R.id.btnTime);
        LinearLayout btnTracking = (LinearLayout) v.findViewById(R.id.btnTracking);
        LinearLayout btnSetting = (LinearLayout) v.findViewById(R.id.btnUserPass);
        LinearLayout btnVerion = (LinearLayout) v.findViewById(R.id.btnVerion);
        LinearLayout btnHelp = (LinearLayout) v.findViewById(R.id.btnHelp);
        // If the package lookup fails, the exception is swallowed and the label keeps the text
        // from the layout.
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            txt10.setText("เวอร์ชั่นปัจจุบัน " + info.versionName);
        } catch (Exception e) {

        }
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomViewTime();
            }
        });
        // Tracking and account rows both go through the admin prompt; the string tells the prompt
        // which dialog to open on success.
        btnTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialogCustomInvalidation("tracking");
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialogCustomInvalidation("userpass");
            }
        });
        btnVerion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts VersionService with an intent that carries no extras.
                Intent i = new Intent(getActivity(), VersionService.class);
                getActivity().startService(i);
            }
        });
        // Opens the help URL from GlobalVariables with ACTION_VIEW, leaving the choice of viewer
        // to the system.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(gvar.getHELP_URL()));

                startActivity(intent);
            }
        });
        // Each tap stores the new checked state at once as ON or OFF, the same strings showAlert
        // reads back.
        checkAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAlert.isChecked() == true) {

                    sharedPreferences.edit().putString("alerttime", "ON").apply();
                } else {
                    sharedPreferences.edit().putString("alerttime", "OFF").apply();
                }
            }
        });
        checkSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSms.isChecked() == true) {

                    sharedPreferences.edit().putString("alertsms", "ON").apply();
                } else {
                    sharedPreferences.edit().putString("alertsms", "OFF").apply();
                }
            }
        });
        // Restores checkbox states after the listeners are attached; setChecked does not fire an
        // OnClickListener, so only the defaults filled in by showAlert are written.
        showAlert();
        return v;
    }

    /**
     * Opens the admin prompt and, once the typed text matches one of three fixed spellings of the
     * passcode, opens the tracking or account dialog.
     */
    public void showInputDialogCustomInvalidation(final String checkStatus) {
        // While a prompt is already showing, a second tap does nothing.
        if (myDialog == null || !myDialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .title("ผู้ดูแลระบบ")
                    .iconRes(R.mipmap.ic_launcher)
                    .typeface(FontDTAC, FontDTAC)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    .cancelable(false)
                    .positiveText("ยกเลิก")
                    .alwaysCallInputCallback()
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // The only button is labelled cancel and its callback is empty.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .input(R.string.txt_input, 0, false, new MaterialDialog.InputCallback() {
                        // With alwaysCallInputCallback this runs on every edit, so the next dialog
                        // opens as soon as the passcode is fully typed, without pressing a button.
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // Comparison is exact and case-sensitive, so only these three
                            // spellings pass; a mixed form such as cCmccm does not.
                            if (input.toString().equals("Ccmccm") || input.toString().equals("ccmccm") || input.toString().equals("CCMCCM")) {
                                if (checkStatus.equals("tracking")) {
                                    showCustomViewTracking();
                                } else if (checkStatus.equals("userpass")) {
                                    showCustomView();
                                }
                                // The prompt is dismissed after the next dialog opens, so myDialog
                                // is no longer showing and a later tap builds a fresh prompt.
                                dialog.dismiss();
                            } else {
                                // On each non-matching edit the prompt shows the wrong-passcode
                                // message and re-enables the button, so the prompt can always be
                                // left.
                                dialog.setContent("รหัสผ่านไม่ถูกต้อง");
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            }
                        }
                    });

            // Stored in the field so the guard above can tell whether it is still showing.
            myDialog = builder.build();
            myDialog.show();
        }
    }

    /**
     * Account dialog: fills the fields from saved credentials and, on OK, passes the typed values
     * to syncCheckUserPass; nothing is saved locally until the server accepts them.
     */
    public void showCustomView() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("ตั้งค่า")
                .typeface(FontDTAC, FontDTAC)
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The keyboard is hidden for both fields before the request starts and the
                        // progress dialog appears.
                        imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        syncCheckUserPass(usernameInput.getText().toString(), passwordInput.getText().toString());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
        // Rebinds the shared positiveAction to this dialog's OK button; the watchers below act on
        // whatever it holds when they fire.
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        usernameInput = (EditText) dialog.getCustomView().findViewById(R.id.username);
        usernameInput.setTypeface(FontDTAC);
        // OK follows only the field edited last: typing a non-blank username enables it even if
        // the password is empty, and the same holds the other way round.
        usernameInput.addTextChangedListener(new TextWatcher() {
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
        TextView txtuser = (TextView) dialog.getCustomView().findViewById(R.id.txtusername);
        TextView txtpass = (TextView) dialog.getCustomView().findViewById(R.id.txtpassword);
        txtuser.setTypeface(FontDTAC);
        txtpass.setTypeface(FontDTAC);
        passwordInput = (EditText) dialog.getCustomView().findViewById(R.id.password);
        passwordInput.setTypeface(FontDTAC);
        passwordInput.addTextChangedListener(
                new TextWatcher() {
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

        // Filling saved values fires the watchers and may enable OK; the setEnabled(false) at the
        // end overrides that, so OK stays off until the user edits a field.
        usernameInput.setText(sharedPreferences.getString("username", ""));
        passwordInput.setText(sharedPreferences.getString("password", ""));
        final CheckBox checkbox = (CheckBox) dialog.getCustomView().findViewById(R.id.showPassword);
        checkbox.setTypeface(FontDTAC);
        // Checked shows the password as plain text and unchecked restores masking; the cursor is
        // moved to the end and the font is set again after the input type changes.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordInput.setInputType(!isChecked ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
                passwordInput.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance() : null);
                passwordInput.setSelection(passwordInput.getText().length());
                passwordInput.setTypeface(FontDTAC);
            }
        });
        // A theme widget color of 0 falls back to colorPrimary for tinting the checkbox and both
        // inputs.
        int widgetColor = ThemeSingleton.get().widgetColor;

        MDTintHelper.setTint(checkbox,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        MDTintHelper.setTint(usernameInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        MDTintHelper.setTint(passwordInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);

        dialog.show();
        // Done last so it overrides the watchers triggered by setText above.
        positiveAction.setEnabled(false);
    }


    /**
     * Shows the progress dialog, then issues a GET to the web-service URL with the username
     * percent-encoded and the password passed through m_InvertString. The callback clears the
     * progress dialog on both the success and the error path.
     */
    public void syncCheckUserPass(String user, String pass) {
        showIndeterminateProgressDialog(false);
        // Ion.with(this) ties the request to this fragment; the callback reads the dialog,
        // usernameInput and passwordInput fields, so they must still hold this request's dialog
        // and inputs when it fires.
        Ion.with(this)
                .load(gvar.getWS_URL() + "username=" + Uri.encode(user) + "&pw=" + m_InvertString(pass))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // e == null means the transfer finished; the body text then decides the
                        // message in showSuscess.
                        if (e == null) {
                            showSuscess(result.getResult());
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            DialogOKError("แจ้งเตือน", "ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้", "ยกเลิก");
                        }
                    }
                });
    }

    /**
     * Reverses the string and maps each character: digit d becomes 9 - d, a lowercase letter
     * becomes the mirrored uppercase letter (a to Z, b to Y), and an uppercase letter becomes the
     * mirrored lowercase one; any other character, such as a space or punctuation, is dropped.
     * Example: a1Z is read as Z, 1, a and gives a8Z. Null returns null and empty returns empty.
     * The output holds only ASCII letters and digits, so it is appended to the URL without
     * encoding.
     */
    private String m_InvertString(String strToInvert) {
        StringBuilder invertedString = null;
        if (strToInvert != null) {
            invertedString = new StringBuilder();
            final int iLength = strToInvert.length();
            // Walks from the last index down to 0, which is what reverses the order.
            for (int iIndex = iLength - 1; iIndex >= 0; iIndex--) {
                final char c = strToInvert.charAt(iIndex);
                if ((c >= '0') && (c <= '9'))//Invert numbers
                    invertedString.append((char) (9 - (c - '0') + '0'));
                else if ((c >= 'a') && (c <= 'z'))//Invert lowercase letters
                    invertedString.append((char) (25 - (c - 'a') + 'A'));
                else if ((c >= 'A') && (c <= 'Z'))//Invert uppercase letters
                    invertedString.append((char) (25 - (c - 'A') + 'a'));
            }//for
        }//if
        return invertedString != null ? invertedString.toString() : null;
    }

    /**
     * Replaces the dialog field with a new non-cancelable spinner; horizontal false gives the
     * circular indeterminate style.
     */
    private void showIndeterminateProgressDialog(boolean horizontal) {
        dialog = new MaterialDialog.Builder(getActivity())
                .typeface(FontDTAC, FontDTAC)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .widgetColorRes(R.color.colorPrimary)
                .progressIndeterminateStyle(horizontal)
                .show();
    }

    /**
     * Shows a single-button, non-cancelable message with no button callback; despite the name it
     * also shows the success message.
     */
    public void DialogOKError(String txtTitle, String txtContent, String txtPositive) {
        new MaterialDialog.Builder(getActivity())
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize() // limits the displayed icon size to 48dp
                .typeface(FontDTAC, FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .show();
    }

    /**
     * Dismisses the progress dialog, then matches the server's exact reply text; only OK saves the
     * credentials to preferences, and any reply not matched gets the connection-failure message.
     */
    public void showSuscess(String resServer) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (resServer.equals("OK")) {
            // Reads the fields again rather than reusing the values sent, so they must not change
            // or be rebound between request and reply; the password is stored as typed, not
            // transformed.
            sharedPreferences.edit().putString("username", usernameInput.getText().toString())
                    .putString("password", passwordInput.getText().toString())
                    .apply();
            DialogOKError("แจ้งเตือน", "ลงทะเบียนเรียบร้อยแล้ว", "ตกลง");
        } else if (resServer.equals("ERROR Wrong username or password")) {
            DialogOKError("แจ้งเตือน", "Username หรือ Password ไม่ถูกต้อง", "ยกเลิก");
        } else if (resServer.equals("ERROR Server disconnected")) {
            DialogOKError("แจ้งเตือน", "ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้", "ยกเลิก");
        } else {
            DialogOKError("แจ้งเตือน", "ไม่สามารถเชื่อมต่อกับเซิฟเวอร์ได้", "ยกเลิก");
        }
    }

    /**
     * Alert-hours dialog: OK is enabled only when both fields have two digits, a dot and two
     * digits, such as 08.30. On OK both values are saved and the start and stop alarms are
     * rescheduled.
     */
    public void showCustomViewTime() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("ตั้งค่า")
                .typeface(FontDTAC, FontDTAC)
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_time, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        imm.hideSoftInputFromWindow(startInput.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(endInput.getWindowToken(), 0);
                        // Values are saved before scheduling because both alarm methods read
                        // timestart and timeend back from preferences; apply() updates the
                        // in-memory values at once, so those reads see the new values.
                        sharedPreferences.edit().putString("timestart", startInput.getText().toString())
                                .putString("timeend", endInput.getText().toString())
                                .apply();
                        // Each alarm method cancels its earlier alarm by request code before
                        // setting the new one, so saving again replaces the alarms instead of
                        // adding more.
                        AlertStartAlarmManager();

                        AlertStopAlarmManager();

                    }
                })
                .show();
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        startInput = (EditText) dialog.getCustomView().findViewById(R.id.edtStart);
        endInput = (EditText) dialog.getCustomView().findViewById(R.id.edtEnd);
        startInput.setTypeface(FontDTAC);
        startInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Both fields are checked on every edit; exactly two digits are needed on each
                // side, so 8.30 or 08:30 keeps OK disabled.
                if (startInput.getText().toString().matches("\\d\\d\\.\\d\\d") && endInput.getText().toString().matches("\\d\\d\\.\\d\\d")) {
                    positiveAction.setEnabled(true);
                } else {
                    positiveAction.setEnabled(false);
                }

            }
        });
        TextView txtStart = (TextView) dialog.getCustomView().findViewById(R.id.txtStart);
        TextView txtEnd = (TextView) dialog.getCustomView().findViewById(R.id.txtEnd);
        txtStart.setTypeface(FontDTAC);
        txtEnd.setTypeface(FontDTAC);
        endInput.setTypeface(FontDTAC);
        endInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Same check as the start field, so editing either field re-evaluates
                        // both.
                        if (startInput.getText().toString().matches("\\d\\d\\.\\d\\d") && endInput.getText().toString().matches("\\d\\d\\.\\d\\d")) {
                            positiveAction.setEnabled(true);
                        } else {
                            positiveAction.setEnabled(false);
                        }
                    }
                });

        // Setting the saved text fires the watchers; the setEnabled(false) at the end then keeps
        // OK off until the user edits a field, even when the saved values are valid.
        startInput.setText(sharedPreferences.getString("timestart", ""));
        endInput.setText(sharedPreferences.getString("timeend", ""));
        int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(startInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);

        MDTintHelper.setTint(endInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        dialog.show();
        positiveAction.setEnabled(false);
    }

    /**
     * Tracking dialog: the user picks minutes or seconds and enters a count. OK saves the interval
     * in milliseconds, the chosen mode and the raw count, then stops the tracking service.
     */
    public void showCustomViewTracking() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("ตั้งค่า")
                .typeface(FontDTAC, FontDTAC)
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_tracking, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (radioMin.isChecked()) {
                            imm.hideSoftInputFromWindow(minInput.getWindowToken(), 0);
                            // Minutes to milliseconds: 5 gives 5 * 1000 * 60 = 300000, stored as
                            // the string 300000 under timetracking.
                            int sum = Integer.parseInt(minInput.getText().toString()) * 1000 * 60;
                            sharedPreferences.edit().putString("timetracking", sum + "")
                                    .putString("checktracking", "MIN")
                                    .putString("nembermintracking", minInput.getText().toString().trim())
                                    .apply();
                        } else if (radioSec.isChecked()) {
                            imm.hideSoftInputFromWindow(secInput.getWindowToken(), 0);
                            // Seconds to milliseconds: 30 gives 30000. The raw count is saved
                            // under its own key so the dialog can refill the field later.
                            int sum = Integer.parseInt(secInput.getText().toString()) * 1000;
                            sharedPreferences.edit().putString("timetracking", sum + "")
                                    .putString("checktracking", "SEC")
                                    .putString("nembersectracking", secInput.getText().toString().trim())
                                    .apply();
                        }
                        // stopService runs after the new interval is stored, and also when neither
                        // radio button is checked.
                        Intent i = new Intent(getActivity(), LocationGoolgeTracking.class);
                        getActivity().stopService(i);

                    }
                })
                .show();
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        minInput = (EditText) dialog.getCustomView().findViewById(R.id.edtMin);
        secInput = (EditText) dialog.getCustomView().findViewById(R.id.edtSec);
        minInput.setTypeface(FontDTAC);
        // The watchers use radioMin and radioSec, which are assigned further down; they first fire
        // from setText calls placed after that assignment, so this order must be kept.
        minInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only when minutes mode is selected and the field is non-blank.
                positiveAction.setEnabled(radioMin.isChecked() && s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        secInput.setTypeface(FontDTAC);
        secInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveAction.setEnabled(radioSec.isChecked() && s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        radioMin = (RadioButton) dialog.getCustomView().findViewById(R.id.radioMin);
        radioSec = (RadioButton) dialog.getCustomView().findViewById(R.id.radioSec);
        radioMin.setTypeface(FontDTAC);
        radioSec.setTypeface(FontDTAC);
        // The radio buttons are toggled by hand: choosing one unchecks the other, shows its own
        // input, hides the other input and refills the saved count if there is one.
        radioMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioSec.setChecked(false);
                minInput.setVisibility(View.VISIBLE);
                secInput.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(minInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(secInput.getWindowToken(), 0);
                if (!sharedPreferences.getString("nembermintracking", "").equals("")) {
                    minInput.setText(sharedPreferences.getString("nembermintracking", ""));
                }
                // OK follows the newly visible field right away instead of waiting for an edit.
                positiveAction.setEnabled(minInput.getText().toString().trim().length() > 0);
            }
        });
        radioSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioMin.setChecked(false);
                secInput.setVisibility(View.VISIBLE);
                minInput.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(minInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(secInput.getWindowToken(), 0);
                if (!sharedPreferences.getString("nembersectracking", "").equals("")) {
                    secInput.setText(sharedPreferences.getString("nembersectracking", ""));
                }
                positiveAction.setEnabled(secInput.getText().toString().trim().length() > 0);
            }
        });
        // The starting mode comes from checktracking; with no saved mode, seconds is selected and
        // its field shown, while the minutes field keeps its visibility from the layout.
        if (sharedPreferences.getString("checktracking", "").equals("MIN")) {
            radioMin.setChecked(true);
            radioSec.setChecked(false);
            minInput.setVisibility(View.VISIBLE);
            secInput.setVisibility(View.GONE);
            minInput.setText(sharedPreferences.getString("nembermintracking", ""));
        } else if (sharedPreferences.getString("checktracking", "").equals("SEC")) {
            radioSec.setChecked(true);
            radioMin.setChecked(false);
            secInput.setVisibility(View.VISIBLE);
            minInput.setVisibility(View.GONE);
            secInput.setText(sharedPreferences.getString("nembersectracking", ""));
        } else {
            radioMin.setChecked(false);
            radioSec.setChecked(true);
            secInput.setVisibility(View.VISIBLE);
        }

        int widgetColor = ThemeSingleton.get().widgetColor;

        MDTintHelper.setTint(minInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);

        MDTintHelper.setTint(secInput,
                widgetColor == 0 ? ContextCompat.getColor(getActivity(), R.color.colorPrimary) : widgetColor);
        dialog.show();
        // Applied last so OK starts disabled even when the refilled count is non-empty; clicking a
        // radio button or editing the count re-enables it.
        positiveAction.setEnabled(false);
    }

    /**
     * Syncs the checkboxes with the saved flags; a missing alerttime defaults to ON and a missing
     * alertsms to OFF, and each default is written back so later reads find it.
     */
    public void showAlert() {
        if (sharedPreferences.getString("alerttime", "").equals("ON")) {
            checkAlert.setChecked(true);
        } else if (sharedPreferences.getString("alerttime", "").equals("OFF")) {
            checkAlert.setChecked(false);
        } else {
            sharedPreferences.edit().putString("alerttime", "ON").apply();
            checkAlert.setChecked(true);
        }
        if (sharedPreferences.getString("alertsms", "").equals("ON")) {
            checkSms.setChecked(true);
        } else if (sharedPreferences.getString("alertsms", "").equals("OFF")) {
            checkSms.setChecked(false);
        } else {
            sharedPreferences.edit().putString("alertsms", "OFF").apply();
            checkSms.setChecked(false);
        }
    }

    /**
     * Separate request codes keep the start and stop PendingIntents apart, so cancelling one
     * leaves the other alone.
     */
    static final int RQS_1 = 1;
    static final int RQS_2 = 2;

    /**
     * Cancels any earlier start alarm, then sets a daily repeating alarm at the next occurrence of
     * timestart. Requires timestart to hold HH.MM; an empty value or one without a dot makes
     * parseInt or the array index throw.
     */
    public void AlertStartAlarmManager() {
        Intent intent = new Intent(getActivity(), StartAlertService.class);
        // The same intent and request code yield a PendingIntent matching the earlier one, which
        // lets cancel remove the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), RQS_1, intent, 0);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // Next occurrence of the saved start time ("HH.MM"), today or tomorrow
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();

        String[] timeStart = sharedPreferences.getString("timestart", "").split("\\.");
        calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStart[0]));
        calSet.set(Calendar.MINUTE, Integer.parseInt(timeStart[1]));
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);

        // Example: at 14:00 a saved 08.30 has already passed, so the alarm moves to 08:30
        // tomorrow, while a saved 18.00 stays today. A time exactly equal to now also moves to
        // tomorrow.
        if (calSet.compareTo(calNow) <= 0) {
            calSet.add(Calendar.DATE, 1);
        }

        setStartAlarm(pendingIntent, alarmManager, calSet);
    }

    /**
     * Same steps as AlertStartAlarmManager, applied to timeend with RQS_2 and StopAlertService,
     * and with the same HH.MM precondition.
     */
    public void AlertStopAlarmManager() {
        Intent intent = new Intent(getActivity(), StopAlertService.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), RQS_2, intent, 0);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // Next occurrence of the saved end time ("HH.MM"), today or tomorrow
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();

        String[] timeEnd = sharedPreferences.getString("timeend", "").split("\\.");
        calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeEnd[0]));
        calSet.set(Calendar.MINUTE, Integer.parseInt(timeEnd[1]));
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);

        // Same rule as the start alarm: a time not later than now is pushed one day ahead.
        if (calSet.compareTo(calNow) <= 0) {
            calSet.add(Calendar.DATE, 1);
        }

        setStopAlarm(pendingIntent, alarmManager, calSet);
    }

    /**
     * First fires at calSet, then every INTERVAL_DAY; RTC_WAKEUP uses wall-clock time and wakes
     * the device.
     */
    private void setStartAlarm(PendingIntent pendingIntent, AlarmManager alarmManager, Calendar calSet) {
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Same body as setStartAlarm; the two alarms differ only in the PendingIntent passed in.
     */
    private void setStopAlarm(PendingIntent pendingIntent, AlarmManager alarmManager, Calendar calSet) {
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

}
