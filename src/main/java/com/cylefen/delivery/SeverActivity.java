/*
 * Lets the user change the gate's base address, filled in with the saved one or with
 * MyApplication.GATE_URL. FeedData first builds a Retrofit client for the typed address. It then
 * tests the address by sending the stored account to the register call there. Only a 200 answer
 * stores the client's base URL under TAG_URL. An address that Retrofit rejects stops before any
 * request is sent, and a failed or non-200 answer leaves the old setting in place.
 */
package com.cylefen.delivery;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cylefen.rest.ApiClient;
import com.cylefen.rest.ApiInterface;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static com.cylefen.delivery.Constant.PASSWORD;
import static com.cylefen.delivery.Constant.TAG_URL;
import static com.cylefen.delivery.Constant.USERNAME;

/**
 * Sets the gate address: saved only when the gate answers there.
 */
public class SeverActivity extends BaseActivity {

    private EditText edtUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sever);

        edtUrl = (EditText) findViewById(R.id.edtUrl);
        // The default GATE_URL is shown while no address has been saved.
        edtUrl.setText(prefs(activity).getString(TAG_URL, MyApplication.GATE_URL));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = edtUrl.getText().toString().trim();
                // An empty field gets a toast and no request.
                if (url.equals(""))
                    Toast.makeText(activity, getString(R.string.txt_input_detail), Toast.LENGTH_SHORT).show();
                else
                    FeedData(url);
            }
        });
    }

    public void FeedData(String url) {
        final Retrofit client;
        try {
            // The client is built before the progress dialog appears, so the early return below
            // leaves no dialog open.
            client = ApiClient.getClient(url);
        } catch (IllegalArgumentException e) {
            // Retrofit refuses an address it can't use, e.g. one with a path but no trailing "/"
            showDialog(e.getMessage(), getString(R.string.app_cancel));
            return;
        }
        showProgressDialog();

        // Uses the account that RegisterActivity last stored, so the address is checked with the
        // same credentials the app uses elsewhere.
        responseObservable = client.create(ApiInterface.class).setRegister(prefs(activity).getString(USERNAME, ""),
                MyApplication.m_InvertString(prefs(activity).getString(PASSWORD, "")))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                // Connection failures, such as nothing listening at the address, arrive here with
                // their message, and nothing is saved.
                showDialog(e.getMessage(), getString(R.string.app_cancel));
            }

            @Override
            public void onNext(Response<ResponseBody> bodyResponse) {
                hideProgressDialog();
                // Any 200 counts as success here whatever the body says, whereas RegisterActivity
                // also needs the body "OK".
                if (bodyResponse.code() == 200) {
                    // saved as the client holds it, with the trailing "/" that the other readers append to
                    prefs(activity).edit().putString(TAG_URL, client.baseUrl().toString()).apply();
                    showProfileDialog(getString(R.string.app_success), getString(R.string.app_ok));
                } else {
                    showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                }
            }
        });
    }
}
