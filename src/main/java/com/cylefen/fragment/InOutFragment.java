/*
 * Shows a ticking clock with today's weekday and date, plus one button that switches between
 * checking in and checking out. A press needs a saved username and a location fix; it then sends
 * the position and an in or out flag to the server through setGate. Only an "OK" reply stores the
 * new status and a timestamp, after which setBtnCheckIn relabels the button and starts or stops
 * the LocationGoolgeTracking service. The saved "status" preference is the state that links a
 * press to every later redraw. On first creation, a bundled customer.sqlite asset is copied into
 * the app's database folder.
 */
package com.cylefen.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylefen.delivery.Constant;
import com.cylefen.delivery.LocationGoolgeTracking;
import com.cylefen.delivery.MyApplication;
import com.cylefen.delivery.MyDbHelper;
import com.cylefen.delivery.R;
import com.cylefen.rest.ApiClient;
import com.cylefen.rest.ApiInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InOutFragment extends BaseFragment {

    private TextView txtStatus, txtTime, txtDay, txtYear;
    private Button btnCheckIn;

    /**
     * Opened in onCreateView and closed in onPause; setBtnCheckIn calls DeleteList on this helper.
     */
    private MyDbHelper mHelper;
    private SQLiteDatabase mDb;
    /**
     * Drives the once-a-second clock; a fresh handler is made on each onResume.
     */
    private Handler handler;

    public InOutFragment() {
    }

    public static InOutFragment newInstance() {
        InOutFragment fragment = new InOutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView opens mHelper, so any copied asset file is already in place
        // when the helper opens it.
        checkDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inout, container, false);

        mHelper = new MyDbHelper(getActivity());
        mDb = mHelper.getWritableDatabase();

        bindView(v);
        setupView();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            handler.removeCallbacks(runnable); // after a pause without a stop the clock still runs on the old handler
        }
        // Posting at once shows the time without a one-second wait; the runnable then reposts
        // itself on this handler.
        handler = new Handler();
        handler.post(runnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both are reopened only by onCreateView.
        mHelper.close();
        mDb.close();
    }

    private void bindView(View v) {
        txtStatus = (TextView) v.findViewById(R.id.txtStatus);
        txtTime = (TextView) v.findViewById(R.id.txtTime);
        txtDay = (TextView) v.findViewById(R.id.txtDay);
        txtYear = (TextView) v.findViewById(R.id.txtYear);
        btnCheckIn = (Button) v.findViewById(R.id.btnCheckIn);
    }

    private void setupView() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // The "EEEE" pattern gives the full weekday name in the device locale, and the next line
        // gives a two-digit day, full month name and four-digit year.
        txtDay.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(date.getTime()));
        txtYear.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date.getTime()));

        // Called before the listener is set so the label already matches the saved status, which
        // the click handler reads back.
        setBtnCheckIn();

        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty saved username means no account is set up, so the register dialog is
                // shown instead.
                if (!MyApplication.prefs(getActivity()).getString("username", "").equals("")) { // check Login
                    // With no location fix yet, the press does nothing.
                    if (mLocation != null) {
                        // Numbers are turned into strings by concatenation. The flag is chosen
                        // from the button label: a label equal to txt_in sends TAG_ANALOG_IN, any
                        // other label sends TAG_ANALOG_OUT. Both text fields are sent empty.
                        FeedData(mLocation.getLongitude() + "", mLocation.getLatitude() + "", mLocation.getAltitude() + "",
                                mLocation.getSpeed() + "", mLocation.getBearing() + "", MyApplication.prefs(getActivity()).getString("username", ""),
                                MyApplication.prefs(getActivity()).getString("password", ""), Constant.TAG_BUTTON_1
                                , Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, btnCheckIn.getText().toString().equals(getString(R.string.txt_in)) ? Constant.TAG_ANALOG_IN : Constant.TAG_ANALOG_OUT, "", "");
                    }
                } else
                    showDialog(getString(R.string.app_register), getString(R.string.app_cancel));
            }
        });
    }

    // Set Text Button CheckIn & Status
    private void setBtnCheckIn() {
        // There are three cases. No saved status shows the in label. TAG_ANALOG_IN shows the out
        // label and makes sure tracking runs. Any other status shows the in label, stops tracking
        // and clears the stored list.
        if (MyApplication.prefs(getActivity()).getString("status", "").equals("")) {
            btnCheckIn.setText(getString(R.string.txt_in));
            txtStatus.setText("เข้างานเมื่อ " + MyApplication.prefs(getActivity()).getString("timeinout", ""));
        } else {
            if (MyApplication.prefs(getActivity()).getString("status", "").equals(Constant.TAG_ANALOG_IN)) {
                btnCheckIn.setText(getString(R.string.txt_out));
                txtStatus.setText("เข้างานเมื่อ " + MyApplication.prefs(getActivity()).getString("timeinout", ""));

                // The running services are checked first, so a start is requested only when the
                // tracking service is not already listed.
                if (!isMyServiceRunning(getActivity(), LocationGoolgeTracking.class))
                    getActivity().startService(new Intent(getActivity(), LocationGoolgeTracking.class));
            } else {
                btnCheckIn.setText(getString(R.string.txt_in));
                txtStatus.setText("เลิกงานเมื่อ " + MyApplication.prefs(getActivity()).getString("timeinout", ""));

                getActivity().stopService(new Intent(getActivity(), LocationGoolgeTracking.class));
                // Relies on mHelper having been created in onCreateView.
                mHelper.DeleteList();
            }

        }
    }

    // Runnable to update the clock every second
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            txtTime.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date.getTime()));
            // Reschedules itself on the handler field, so removeCallbacks on that same handler
            // ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Parameters are passed to setGate in the same order; the password goes through
     * MyApplication.m_InvertString first. The observable and subscription are kept in fields
     * declared outside this class.
     */
    public void FeedData(final String longitude, final String latitude, final String altitude, String speed, String heading, final String username, String pw, String button1, String button2, String button3, final String analog1, String text1, String text2) {
        showProgressDialog();

        ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(ApiInterface.class);
        // The request runs on a new thread and results come back on the main thread, so the
        // Observer callbacks below can update views.
        responseObservable = serviceAPI
                .setGate(longitude, latitude, altitude, speed, heading, username, MyApplication.m_InvertString(pw), button1, button2, button3, analog1, text1, text2)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // The progress dialog is hidden on both the error path and the response path.
                hideProgressDialog();
                showDialog(e.getMessage(), getString(R.string.app_cancel));
            }

            @Override
            public void onNext(Response<ResponseBody> bodyResponse) {
                hideProgressDialog();
                // Only HTTP 200 bodies are read; any other code shows the internet message.
                if (bodyResponse.code() == 200) {
                    try {
                        // the body can only be read once
                        String body = bodyResponse.body().string();
                        // Only the exact body "OK" counts as success; any other text is shown to
                        // the user as the message.
                        if (body.equals("OK")) {
                            // The status becomes the flag just sent. timeinout joins the three
                            // labels as they read when the reply arrives, for example clock,
                            // weekday, then day month year.
                            MyApplication.prefs(getActivity()).edit().putString("status", analog1).
                                    putString("timeinout", txtTime.getText().toString() + " " + txtDay.getText().toString()
                                            + " " + txtYear.getText().toString()).apply();
                            // Redraws from the new status, which starts or stops tracking as
                            // needed.
                            setBtnCheckIn();
                            showDialog(getString(R.string.app_success), getString(R.string.app_ok));

                        } else
                            showDialog(body, getString(R.string.app_cancel));

                    } catch (IOException e) {
                        showDialog(e.getMessage(), getString(R.string.app_cancel));
                    }

                } else {
                    showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                }
            }
        });
    }

    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for the whole list; a match is found by comparing fully
        // qualified class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Check if database not exist create from asset
     */
    public void checkDatabase() {
        // The copied asset is written to this path inside the app's databases directory.
        String url = "/data/data/" + getActivity().getPackageName() + "/databases/customer.sqlite";
        //check database exist
        File f = new File(url);
        if (!f.exists()) {
            try {
                // create database from sqlite
                mHelper = new MyDbHelper(getActivity());
                mDb = mHelper.getWritableDatabase();
                mDb.close();
                mHelper.close();

                try (InputStream in = getActivity().getAssets().open("customer.sqlite");
                     OutputStream out = new FileOutputStream(url)) {
                    // The asset is copied in 1024-byte chunks until read returns no more bytes.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
            } catch (FileNotFoundException e) {
                // Failures are only printed; the fragment goes on with whatever database file
                // exists.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
