/*
 * Lets the driver enter a username and password, filled in from preferences, and sends them to the
 * gate's register call off the main thread. The click handler sends nothing unless both trimmed
 * fields are non-empty. When they are, FeedData shows a progress dialog and subscribes to the
 * request. The observer runs on the main thread, hides the dialog and writes both values to
 * preferences only on HTTP 200 with the body "OK". Every other outcome shows a dialog and leaves
 * the stored account as it was.
 */
package com.cylefen.delivery;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cylefen.rest.ApiClient;
import com.cylefen.rest.ApiInterface;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static com.cylefen.delivery.Constant.PASSWORD;
import static com.cylefen.delivery.Constant.USERNAME;

/**
 * Registers the driver's gate account: saved only when the gate accepts it.
 */
public class RegisterActivity extends BaseActivity {

    private EditText edtUsername, edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        // Filled from whatever a previous accepted registration stored, or left empty before the
        // first one.
        edtUsername.setText(prefs(activity).getString(USERNAME, ""));
        edtPassword.setText(prefs(activity).getString(PASSWORD, ""));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = edtUsername.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                // Input made only of whitespace trims to "" and stops here with a toast, so no
                // request goes out.
                if (username.equals("") || password.equals(""))
                    Toast.makeText(activity, getString(R.string.txt_input_detail), Toast.LENGTH_SHORT).show();
                else
                    FeedData(username, password);
            }
        });
    }

    public void FeedData(final String username, final String password) {
        showProgressDialog();

        ApiInterface serviceAPI = ApiClient.getClient(activity).create(ApiInterface.class);
        // The request runs on a new thread and its result comes back on the main thread, so the
        // observer may touch dialogs. The password is sent through MyApplication.m_InvertString,
        // while the value as typed is what gets stored on success.
        responseObservable = serviceAPI.setRegister(username, MyApplication.m_InvertString(password))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                showDialog(e.getMessage(), getString(R.string.app_cancel));
            }

            @Override
            public void onNext(Response<ResponseBody> bodyResponse) {
                hideProgressDialog();
                // Any status other than 200 is shown as a connection problem, and the body is read
                // only for a 200.
                if (bodyResponse.code() == 200) {
                    try {
                        String body = bodyResponse.body().string();
                        // Any body other than exactly "OK", such as a refusal text from the gate,
                        // is shown as the dialog message and nothing is saved.
                        if (body.equals("OK")) {
                            // Pressing the positive button of the success dialog finishes the
                            // activity, as AccountAndServerTest checks.
                            prefs(activity).edit().putString(USERNAME, username).putString(PASSWORD, password).apply();
                            showProfileDialog(getString(R.string.app_success), getString(R.string.app_ok));
                        } else
                            showDialog(body, getString(R.string.app_cancel));
                    } catch (IOException e) {
                        // Reading the body stream can still fail after a 200, and then its message
                        // is shown instead.
                        showDialog(e.getMessage(), getString(R.string.app_cancel));
                    }
                } else {
                    showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                }
            }
        });
    }
}
