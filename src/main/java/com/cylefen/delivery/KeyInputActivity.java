/*
 * Processes one scanned QR code passed in the launching intent, together with the device location
 * and an "analog" value. The code is split on "$". With "123" the item is added to the local
 * customers table. With "456" an item already recorded is checked against the customer's location,
 * then given a status and a drawn signature. Every path that reaches the server sends an Ion GET
 * to the configured gateway, and the reply decides the job code written back through MyDbHelper.
 * The signature path first saves a JPEG and uploads it, and calls the gateway only if the reply
 * matches. Fields carry state between these asynchronous steps, and one shared progress dialog
 * spans each request.
 */
package com.cylefen.delivery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class KeyInputActivity extends BaseActivity {
    InputMethodManager imm;
    /**
     * Opened in sync (and briefly in checkDatabase) and closed in onPause; the network callbacks
     * write every job result through mHelper.
     */
    MyDbHelper mHelper;
    SQLiteDatabase mDb;
    /**
     * Shared progress dialog: showIndeterminateProgressDialog builds a new one only when this is
     * null or hidden, and the Ion callbacks dismiss it, so one spinner spans both the signature
     * upload and the gateway request that follows it.
     */
    MaterialDialog dialog;
    Bundle extras;
    private TextView mTitle;
    /**
     * dateToday is the scan time set in sync and reused by every later update of the item.
     * txtEmail starts as "" so the equals checks in showSuscess work when no email was scanned.
     * The signature file name and path come from addSignatureToGallery, slat and slon come from
     * the intent, and txtInv is the item name kept for the status dialog.
     */
    String dateToday, txtEmail = "", imageSinPath, imageFileSignature, slat, slon, txtInv;
    MaterialDialog myDialog;
    /**
     * Lets DialogOKError refuse to stack a second alert while one is visible.
     */
    MaterialDialog myDialogOKError;
    private SignaturePad mSignaturePad;
    /**
     * Rebound each time showCustomViewStatus builds its dialog; if radioStatus is checked the
     * first status label is sent, otherwise the second.
     */
    RadioButton radioStatus, radioStatusOther;
    /**
     * Positive button of the status dialog, enabled only while the signature pad holds a
     * signature.
     */
    private View positiveAction;
    private TextView txtClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("");
        setContentView(R.layout.activity_keyinput);
        // Runs before sync so the bundled database copy is in place before checkDataIn or
        // checkDataOut query the customers table.
        checkDatabase();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        // Without extras no scan is processed and the screen shows only the toolbar.
        extras = getIntent().getExtras();
        if (extras != null) {
            mTitle.setText(extras.getString("trck"));
            slat = extras.getString("lat");
            slon = extras.getString("lon");
            try {
                // sync parses the lat and lon arguments, while syncInOut later builds its URL from
                // the slat and slon fields set just above.
                sync(extras.getString("qrcode"), extras.getString("lat"), extras.getString("lon"));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) { // the customer's location is not "lat,lon"
                DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
            }
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow simply closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Splits the QR text on "$": [0] item name, [1] customer location as "lat,lon", [2] phone, [3]
     * email, so "A$13.7,100.5$P$E" has four parts. String.split drops trailing empty parts, so
     * "A$$" has length 1. "$B" yields an empty name, which is rejected as an invalid code. More
     * than four parts shows the invalid-code alert, and an analog value other than the two handled
     * does nothing.
     */
    public void sync(String txtQrcode, String lat, String lon) {
        // Opens a fresh helper and writable database on each call; these are the instances that
        // onPause closes and that the callbacks write through.
        mHelper = new MyDbHelper(this);
        mDb = mHelper.getWritableDatabase();
        String arrSource[] = txtQrcode.split("\\$");
        int sourcelen = arrSource.length;
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Captured once per scan and reused for the insert, the request DATETIME and every later
        // status update of this item.
        dateToday = formatter.format(today);
        // The "123" branch records a new item: it is rejected if any row with that name exists,
        // and otherwise it is inserted and then sent to the gateway.
        if (extras.getString("analog").equals("123")) {
            // One part: only the name is stored, and the other InsertData fields are blank.
            if (sourcelen == 1) {
                if (!arrSource[0].equals("")) {
                    if (checkDataIn(arrSource[0]) == 0) {
                        // The gateway is contacted only after InsertData reports a positive
                        // result, so a failed local write never reaches the server.
                        if (mHelper.InsertData(arrSource[0], "", "", extras.getString("analog"), "", "", dateToday, "") > 0) {
                            syncInOut(extras.getString("analog"), arrSource[0], "", "", "", "", "", dateToday, "", "");
                        } else {
                            DialogOKError("แจ้งเตือน", "ไม่สามารถบันทึกสินค้ารายการนี้ได้", "ยกเลิก");
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้อยู่ในระบบแล้ว", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else if (sourcelen == 2) {
                if (!arrSource[0].equals("")) {
                    if (checkDataIn(arrSource[0]) == 0) {
                        if (mHelper.InsertData(arrSource[0], "", arrSource[1], extras.getString("analog"), "", "", dateToday, "") > 0) {
                            syncInOut(extras.getString("analog"), arrSource[0], "", "", "", "", "", dateToday, "", "");
                        } else {
                            DialogOKError("แจ้งเตือน", "ไม่สามารถบันทึกสินค้ารายการนี้ได้", "ยกเลิก");
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้อยู่ในระบบแล้ว", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else if (sourcelen == 3) {
                if (!arrSource[0].equals("")) {
                    if (checkDataIn(arrSource[0]) == 0) {
                        if (mHelper.InsertData(arrSource[0], arrSource[2], arrSource[1], extras.getString("analog"), "", "", dateToday, "") > 0) {
                            syncInOut(extras.getString("analog"), arrSource[0], "", "", "", "", "", dateToday, arrSource[2], "");
                        } else {
                            DialogOKError("แจ้งเตือน", "ไม่สามารถบันทึกสินค้ารายการนี้ได้", "ยกเลิก");
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้อยู่ในระบบแล้ว", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else if (sourcelen == 4) {
                if (!arrSource[0].equals("")) {
                    if (checkDataIn(arrSource[0]) == 0) {
                        if (mHelper.InsertData(arrSource[0], arrSource[2], arrSource[1], extras.getString("analog"), "", "", dateToday, arrSource[3]) > 0) {
                            syncInOut(extras.getString("analog"), arrSource[0], "", "", "", "", "", dateToday, arrSource[2], arrSource[3]);
                        } else {
                            DialogOKError("แจ้งเตือน", "ไม่สามารถบันทึกสินค้ารายการนี้ได้", "ยกเลิก");
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้อยู่ในระบบแล้ว", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else {
                DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
            }
        }
        // The "456" branch handles an item already recorded; checkDataOut finds it only if it was
        // stored under status '123' and its _status_job is not '0'.
        if (extras.getString("analog").equals("456")) {
            // One part carries no location, so the status dialog opens directly and txtEmail keeps
            // whatever value it already had.
            if (sourcelen == 1) {
                if (!arrSource[0].equals("")) {
                    if (checkDataOut(arrSource[0]) != 0) {
                        // Stored in a field because the status dialog's positive handler runs
                        // later and reads it from there.
                        txtInv = arrSource[0];
                        showCustomViewStatus();
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้ไม่มีอยู่ในระบบ หรือยังไม่ได้ส่งข้อมูลให้เซิฟเวอร์ กรุณาอัพเดทข้อมูลอีกครั้ง", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else if (sourcelen == 2) {
                if (!arrSource[0].equals("")) {
                    if (checkDataOut(arrSource[0]) != 0) {
                        txtInv = arrSource[0];
                        if (!arrSource[1].equals("")) {
                            // A location without a comma makes custLocation[1] throw
                            // ArrayIndexOutOfBoundsException, and a non-number throws
                            // NumberFormatException; onCreate catches both.
                            String custLocation[] = arrSource[1].split("\\,");
                            // Kilometres between device and customer: device 13.70,100.50 and
                            // customer 13.70,100.52 give about 2.16 km, which meets the threshold
                            // and asks for confirmation.
                            double d = distance(Double.parseDouble(lat), Double.parseDouble(lon), Double.parseDouble(custLocation[0]), Double.parseDouble(custLocation[1]), "K");
                            // At 2 km or more the user must confirm in DialogConfirm first; closer
                            // scans go straight to the status dialog.
                            if (d >= 2.0) {
                                DialogConfirm("แจ้งเตือน", "สินค้าของคุณมีแนวโน้มที่จะส่งผิด กรุณาตรวจสอบอีกครั้ง หรือเลือก \"ตกลง\" เพื่อต้องการส่งสินค้า", Constant.TAG_ANALOG_OUT);
                            } else {
                                showCustomViewStatus();
                            }
                        } else {
                            // An empty location part skips the distance check.
                            showCustomViewStatus();
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้ไม่มีอยู่ในระบบ หรือยังไม่ได้ส่งข้อมูลให้เซิฟเวอร์ กรุณาอัพเดทข้อมูลอีกครั้ง", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else if (sourcelen == 3) {
                if (!arrSource[0].equals("")) {
                    if (checkDataOut(arrSource[0]) != 0) {
                        txtInv = arrSource[0];
                        if (!arrSource[1].equals("")) {
                            String custLocation[] = arrSource[1].split("\\,");
                            double d = distance(Double.parseDouble(lat), Double.parseDouble(lon), Double.parseDouble(custLocation[0]), Double.parseDouble(custLocation[1]), "K");
                            if (d >= 2.0) {
                                DialogConfirm("แจ้งเตือน", "สินค้าของคุณมีแนวโน้มที่จะส่งผิด กรุณาตรวจสอบอีกครั้ง หรือเลือก \"ตกลง\" เพื่อต้องการส่งสินค้า", Constant.TAG_ANALOG_OUT);
                            } else {
                                showCustomViewStatus();
                            }
                        } else {
                            showCustomViewStatus();
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้ไม่มีอยู่ในระบบ หรือยังไม่ได้ส่งข้อมูลให้เซิฟเวอร์ กรุณาอัพเดทข้อมูลอีกครั้ง", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else if (sourcelen == 4) {
                if (!arrSource[0].equals("")) {
                    if (checkDataOut(arrSource[0]) != 0) {
                        txtInv = arrSource[0];
                        // Only the four-part form supplies the email used later by showSuscess.
                        txtEmail = arrSource[3];
                        if (!arrSource[1].equals("")) {
                            String custLocation[] = arrSource[1].split("\\,");
                            // Same distance check as the two-part form.
                            double d = distance(Double.parseDouble(lat), Double.parseDouble(lon), Double.parseDouble(custLocation[0]), Double.parseDouble(custLocation[1]), "K");
                            if (d >= 2.0) {
                                DialogConfirm("แจ้งเตือน", "สินค้าของคุณมีแนวโน้มที่จะส่งผิด กรุณาตรวจสอบอีกครั้ง หรือเลือก \"ตกลง\" เพื่อต้องการส่งสินค้า", Constant.TAG_ANALOG_OUT);
                            } else {
                                showCustomViewStatus();
                            }
                        } else {
                            showCustomViewStatus();
                        }
                    } else {
                        DialogOKError("แจ้งเตือน", "สินค้ารายการนี้ไม่มีอยู่ในระบบ หรือยังไม่ได้ส่งข้อมูลให้เซิฟเวอร์ กรุณาอัพเดทข้อมูลอีกครั้ง", "ยกเลิก");
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
                }
            } else {
                DialogOKError("แจ้งเตือน", "ประเภทของ Qr-Code ไม่ถูกต้อง", "ยกเลิก");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the helper and database each time the activity leaves the foreground; sync
        // reopens them on the next scan.
        mHelper.close();
        mDb.close();
    }

    /**
     * Copies the bundled customer.sqlite asset into the app's database path, but only when no file
     * exists there yet.
     */
    public void checkDatabase() {
        String dbpath = "/data/data/" + getPackageName()
                + "/databases/customer.sqlite";
        File f = new File(dbpath);
        if (!f.exists()) {
            try {
                // Opening the helper first has Android create the databases directory and file, so
                // the FileOutputStream below can open the path; both are closed before the file is
                // overwritten.
                mHelper = new MyDbHelper(this);
                mDb = mHelper.getWritableDatabase();
                mDb.close();
                mHelper.close();
                try (InputStream ist = this.getAssets().open("customer.sqlite");
                     OutputStream ost = new FileOutputStream(dbpath)) {
                    // Copies in 1 KB chunks until read signals end of stream; try-with-resources
                    // closes both streams even when a write fails.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = ist.read(buffer)) > 0) {
                        ost.write(buffer, 0, length);
                    }
                }
            } catch (FileNotFoundException e) {
                // Errors are only printed; if the asset cannot be opened, the file the helper just
                // created stays in place.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one record to the gateway and routes the result. Status, image, signature, time and
     * email go into a JSON object sent as Text2, the item name as Text1 and the analog value as
     * Analog1; the txtEmail parameter shadows the field. On a transport error the row is marked as
     * not sent: code "0" through UpdateJob for "123", code "3" through UpdateJobOut otherwise. Any
     * reply, whatever its text, goes to showSuscess.
     */
    public void syncInOut(final String txtAnalog, final String txtDetail, final String txtStatus, final String txtImage, final String txtImageSin, final String txtPathImg,
                          final String txtPathSin, final String txtDateTime, final String txtPhone, final String txtEmail) {
        // Does nothing if the spinner is already visible, as it is when uploadImageSig calls this
        // after its upload.
        showIndeterminateProgressDialog(false);
        JsonObject json = new JsonObject();
        json.addProperty("STATUS", txtStatus);
        json.addProperty("IMAGE", txtImage);
        json.addProperty("SIGNATURE", txtImageSin);
        json.addProperty("DATETIME", txtDateTime);
        json.addProperty("EMAIL", txtEmail);
        Ion.with(this)
                .load(MyApplication.prefs(activity).getString("url", MyApplication.GATE_URL) + "/gg3my/gpsgate.aspx?" +
                        "longitude=" + slon + "" +
                        "&latitude=" + slat + "" +
                        "&username=" + Uri.encode(MyApplication.prefs(activity).getString("username", "")) + "" +
                        "&pw=" + m_InvertString(MyApplication.prefs(activity).getString("password", "")) + "" +
                        "&Button1=0&Button2=0&Button3=0" +
                        "&Analog1=" + txtAnalog + "" +
                        "&Text1=" + Uri.encode(txtDetail) + "" +
                        "&Text2=" + Uri.encode(json + ""))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Closes the shared spinner, whether this call or uploadImageSig opened
                        // it.
                        dialog.dismiss();
                        if (e == null) {
                            showSuscess(result.getResult(), txtAnalog, txtDetail, txtImageSin, txtStatus, txtImage, txtPathImg, txtPathSin, slat, slon, txtPhone, txtEmail);
                        } else {
                            if (txtAnalog.equals("123")) {
                                if (mHelper.UpdateJob(txtDetail, "0", txtAnalog, slat, slon, dateToday) > 0) {
                                    DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                                }
                            } else {
                                if (mHelper.UpdateJobOut(txtDetail, "3", txtAnalog, dateToday, txtImageSin, txtStatus, txtImage, txtPathImg, txtPathSin) > 0) {
                                    DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                                }
                            }

                        }
                    }
                });
    }

    /**
     * Walks the string from the last character to the first. A digit d becomes 9-d, a lowercase
     * letter at offset n from 'a' becomes the uppercase letter at offset 25-n, and uppercase maps
     * to lowercase the same way; any other character is dropped. Example: "ab1" reversed is "1ba",
     * giving '8', 'Y', 'Z', so "8YZ". Null input returns null, and empty input returns "".
     */
    private String m_InvertString(String strToInvert) {
        StringBuilder sb = null;
        if (strToInvert != null) {
            sb = new StringBuilder();
            char ch;
            int iLength = strToInvert.length();
            for (int iIndex = (iLength - 1); iIndex >= 0; iIndex--) {
                ch = strToInvert.charAt(iIndex);
                if (ch >= '0' && ch <= '9') {
                    sb.append((char) ((9 - (ch - '0')) + '0'));
                } else if (ch >= 'a' && ch <= 'z') {
                    sb.append((char) ((25 - (ch - 'a')) + 'A'));
                } else if (ch >= 'A' && ch <= 'Z') {
                    sb.append((char) ((25 - (ch - 'A')) + 'a'));
                }
            }
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Shows a non-cancelable alert whose only button finishes the activity, so success and failure
     * messages alike close the screen. If one is already showing, the new call is ignored and its
     * message is never seen.
     */
    public void DialogOKError(String txtTitle, String txtContent, String txtPositive) {
        if (myDialogOKError == null || !myDialogOKError.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .title(txtTitle)
                    .content(txtContent)
                    .cancelable(false)
                    .positiveText(txtPositive)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    });
            myDialogOKError = builder.build();
            myDialogOKError.show();
        }
    }

    /**
     * Records the gateway's answer locally. "OK" marks the row as sent: code "1" via UpdateJob for
     * "123", code "2" via UpdateJobOut otherwise. The two credential errors only show an alert and
     * leave the row untouched. Any other reply is treated like a network failure, with code "0" or
     * "3". Parameter order differs from syncInOut: txtName here is the item and txtDetail the
     * status.
     */
    public void showSuscess(String resServer, String txtAnalog, String txtName, String txtSig, String txtDetail, String txtImg
            , String txtPathImg, String txtPathSig, String lat, String lon, String txtPhone, String txtEmail) {
        if (resServer.equals("OK")) {
            if (txtAnalog.equals("123")) {
                if (mHelper.UpdateJob(txtName, "1", txtAnalog, lat, lon, dateToday) > 0) {
                    // With no email a plain confirmation closes the screen; otherwise DialogEmail
                    // asks first, and its confirm button also finishes.
                    if (txtEmail.equals("")) {
                        DialogOKError("แจ้งเตือน", "บันทึกเวลาเรียบร้อยแล้ว", "ตกลง");
                    } else {
                        DialogEmail("บันทึกเวลาเรียบร้อย", "คุณต้องการส่ง \"E-mail\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", txtEmail
                                , "แจ้งรับงาน:" + txtName, "งาน:" + txtName + " รับขึ้นรถเรียบร้อยแล้ว\nhttp://www.google.com/maps?q=" + lat + "," + lon);
                    }
                    // An SMS goes out only when the "sms" preference is on and a phone part was
                    // scanned, independently of which dialog was just shown.
                    if (MyApplication.prefs(activity).getBoolean("sms", false)) {
                        if (!txtPhone.equals("")) {
                            sendSMS(txtPhone, txtName);
                        }
                    }
                }
            } else {
                if (mHelper.UpdateJobOut(txtName, "2", txtAnalog, dateToday, txtSig, txtDetail, txtImg, txtPathImg, txtPathSig) > 0) {
                    if (txtEmail.equals("")) {
                        DialogOKError("แจ้งเตือน", "บันทึกเวลาเรียบร้อยแล้ว", "ตกลง");
                    } else {
                        DialogEmail("บันทึกเวลาเรียบร้อย", "คุณต้องการส่ง \"E-mail\" ตอนนี้หรือไม่ ยืนยันกรุณาเลือก \"ตกลง\"", txtEmail
                                , "แจ้งส่งงาน:" + txtName, "งาน:" + txtName + " ส่งลงเรียบร้อยแล้ว\nhttp://www.google.com/maps?q=" + lat + "," + lon);
                    }
                }
            }
        } else if (resServer.equals("ERROR Server disconnected") || resServer.equals("ERROR Wrong username or password")) {
            DialogOKError("แจ้งเตือน", "Username หรือ Password ไม่ถูกต้อง", "ยกเลิก");
        } else {
            // Any unrecognised reply, including an empty one, stores the same not-sent codes as a
            // network error.
            if (txtAnalog.equals("123")) {
                if (mHelper.UpdateJob(txtName, "0", txtAnalog, lat, lon, dateToday) > 0) {
                    DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                }
            } else {
                if (mHelper.UpdateJobOut(txtName, "3", txtAnalog, dateToday, txtSig, txtDetail, txtImg, txtPathImg, txtPathSig) > 0) {
                    DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                }
            }
        }
    }


    /**
     * Offers to open the system location settings, guarded by myDialog so repeated calls show a
     * single dialog; its button dismisses without finishing the activity.
     */
    public void openGPS() {
        if (myDialog == null || !myDialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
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

    /**
     * Counts customers rows whose _name equals the scanned name; sync treats any non-zero count as
     * a duplicate. It queries mDb, so sync must open the database first.
     */
    public long checkDataIn(String qrscan) {
        Cursor mCursor = mDb.rawQuery("SELECT * FROM customers" + " WHERE _name=?", new String[]{qrscan});
        long count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    /**
     * Counts rows for the name stored with _status '123' whose _status_job is anything but '0'; an
     * unknown name, or one whose job value is '0', gives 0.
     */
    public long checkDataOut(String qrscan) {
        Cursor mCursor = mDb.rawQuery("SELECT * FROM customers" + " WHERE _name=?" +
                " AND _status='123'" +
                " AND _status_job!='0'", new String[]{qrscan});
        long count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    /**
     * Builds the status dialog with two radio buttons and a signature pad, then binds its views to
     * the fields the positive handler reads. Confirm saves the drawn signature as a JPEG and
     * starts uploadImageSig with the radio choice, txtInv and txtEmail. Cancel finishes the
     * activity.
     */
    public void showCustomViewStatus() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("สถานะ")
                .iconRes(R.mipmap.ic_launcher)
                .cancelable(false)
                .customView(R.layout.dialog_customview_status, true)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                        if (addSignatureToGallery(signatureBitmap)) {
                            // Uses the file name and path that addSignatureToGallery has just set;
                            // the photo name and photo path arguments are empty.
                            uploadImageSig(extras.getString("analog"),
                                    txtInv,
                                    radioStatus.isChecked() ? "ปกติ" : "ผิดปกติ",
                                    "",
                                    imageFileSignature,
                                    "",
                                    imageSinPath,
                                    dateToday, txtEmail);
                        } else {
                            // On a save failure only a toast appears and the activity stays open.
                            Toast.makeText(getApplication(), "Unable to store the signature", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
        // The local dialog shadows the progress field, so the network callbacks never dismiss this
        // status dialog through that field.
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        radioStatus = (RadioButton) dialog.getCustomView().findViewById(R.id.radioOk);
        radioStatusOther = (RadioButton) dialog.getCustomView().findViewById(R.id.radioOther);
        txtClear = (TextView) dialog.getCustomView().findViewById(R.id.txtClear);
        mSignaturePad = (SignaturePad) dialog.getCustomView().findViewById(R.id.signature_pad);
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // Confirm and clear become usable once a signature exists, and onClear disables
                // them again.
                positiveAction.setEnabled(true);
                txtClear.setEnabled(true);
            }

            @Override
            public void onClear() {
                positiveAction.setEnabled(false);
                txtClear.setEnabled(false);
            }
        });
        txtClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });
        dialog.show();
        // Disabled after showing so confirm waits for onSigned; without this an empty pad could be
        // saved and uploaded.
        positiveAction.setEnabled(false);
    }

    /**
     * Returns the named folder under the shared Pictures directory whether or not creation
     * succeeded. mkdirs also returns false when the folder already exists, so the log line alone
     * does not mean failure.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Draws the signature onto a white ARGB_8888 bitmap of the same size, then compresses it to
     * JPEG at quality 80. JPEG stores no alpha channel, so the white fill decides how the
     * transparent unsigned areas look.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Saves the signature in Pictures/Qus as Signature_<millis>.jpg, so time 1000 gives
     * "Signature_1000.jpg". It stores the name and path in the fields uploadImageSig reads, then
     * broadcasts a media scan so galleries index the file. Returns false only on IOException, by
     * which point the name field is already set.
     */
    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            File photo = new File(getAlbumStorageDir("Qus"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
            imageFileSignature = photo.getName();
            saveBitmapToJPG(signature, photo);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            // The path of a file: URI from Uri.fromFile is the absolute file path, which is later
            // used both for the upload and as the stored local signature path.
            imageSinPath = contentUri.getPath();
            mediaScanIntent.setData(contentUri);
            KeyInputActivity.this.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void uploadImageSig(final String txtAnalog, final String txtInv, final String txtDetail
            , final String imageFileName, final String imageFileSignature, final String imagePath, final String imageSinPath
            , final String dateToday, final String txtEmail) {
        showIndeterminateProgressDialog(false);
        File fileToUploadSig = new File(imageSinPath);
        Ion.with(this)
                .load(MyApplication.UPLOAD_URL)
                .setMultipartFile("uploadedfile", "image/jpeg", fileToUploadSig)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            if (result.getResult().equals(imageFileSignature + " is uploaded. LatLon=,")) {
                                // The phone is empty here, so this path never sends an SMS; the
                                // analog value is read again from extras rather than taken from
                                // txtAnalog.
                                syncInOut(extras.getString("analog"), txtInv, txtDetail, imageFileName, MyApplication.IMAGE_URL + imageFileSignature
                                        , imagePath, imageSinPath, dateToday, "", txtEmail);
                            } else {
                                dialog.dismiss();
                                if (mHelper.UpdateJobOut(txtInv, "3", txtAnalog, dateToday, MyApplication.IMAGE_URL + imageFileSignature, txtDetail, imageFileName, imagePath, imageSinPath) > 0) {
                                    DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                                }
                            }
                        } else {
                            dialog.dismiss();
                            if (mHelper.UpdateJobOut(txtInv, "3", txtAnalog, dateToday, MyApplication.IMAGE_URL + imageFileSignature, txtDetail, imageFileName, imagePath, imageSinPath) > 0) {
                                DialogOKError("แจ้งเตือน", "ไม่สามารถส่งข้อมูลให้กับเซิฟเวอร์ได้ในขณะนี้", "ยกเลิก");
                            }
                        }
                    }
                });
    }

    /**
     * Shows the shared non-cancelable spinner unless one is already visible; the flag selects the
     * indeterminate style, and every caller here passes false.
     */
    private void showIndeterminateProgressDialog(boolean horizontal) {
        if (dialog == null || !dialog.isShowing()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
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
     * Sends one text with the item name and a tracking link ending in the saved username; any
     * exception, such as a missing SMS permission or an invalid number, is reduced to a toast.
     */
    public void sendSMS(String phoneNumber, String content) {
        try {
            String message = "สินค้า:" + content + " ขึ้นรถ\nดูตำแหน่ง\nhttp://a1.tracking.example/" + MyApplication.prefs(activity).getString("username", "");
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, message, null, null);
        } catch (Exception e) {
            Toast.makeText(getApplication(), "ไม่สามารถส่ง sms ได้", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to continue with a delivery scanned 2 km or more from the customer; confirm
     * opens the status dialog, cancel finishes the activity.
     */
    public void DialogConfirm(String txtTitle, String txtContent, String txtAnalog) {
        new MaterialDialog.Builder(this)
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .title(txtTitle)
                .cancelable(false)
                .content(txtContent)
                .positiveText("ตกลง")
                .negativeText("ยกเลิก")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showCustomViewStatus();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
     * gives nautical miles, and times 1.1515 gives statute miles. "K" then converts to kilometres
     * and "N" to nautical miles, and any other unit stays in miles. One degree of arc is 60 ×
     * 1.1515 × 1.609344 ≈ 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // For identical or very close points, rounding can push the cosine slightly above 1 so
        // that acos returns NaN; NaN >= 2.0 is false, so sync then opens the status dialog without
        // asking.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /*:: This function converts radians to decimal degrees :*/
    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Offers to open an email app addressed to the scanned email, prefilled with the given subject
     * and a body that carries a map link to the device location. Confirm launches the chooser and
     * finishes the activity. No negative callback is set, so cancelling leaves the activity open.
     */
    public void DialogEmail(String txtTitle, String txtContent, final String txtEmail, final String txtSubject, final String txtBody) {
        new MaterialDialog.Builder(this)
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
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its configured fonts to
        // every view inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
