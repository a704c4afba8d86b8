/*
 * Shared base for fragments that need location tracking, dialogs, toasts and a cancellable network
 * request. onCreate builds a location stream that does nothing until onStart subscribes to it.
 * When subscribed, it checks the location settings, opens the system resolution dialog if needed,
 * and then streams high-accuracy fixes into mLocation. onStop cancels the stream, so mLocation
 * keeps the last fix received while the fragment was started, and stays null until the first fix
 * arrives. Subclasses store their request in responseObservable and its Subscription in
 * subscription, which onDestroy cancels. The dialog helpers keep the current dialogs in fields so
 * the matching hide methods can dismiss them.
 */
package com.cylefen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cylefen.delivery.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import okhttp3.ResponseBody;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class BaseFragment extends Fragment {

    /**
     * Built on the first showProgressDialog call and reused on every later call.
     */
    public MaterialDialog mProgressDialog;
    /**
     * Holds the subclass's current request; onDestroy unsubscribes it so no callback reaches a
     * destroyed fragment.
     */
    public Subscription subscription;
    /**
     * Holds only the most recently shown message dialog, so hideDialog can dismiss only that one.
     */
    public MaterialDialog mDialog;
    public Observable<Response<ResponseBody>> responseObservable;

    /**
     * Request code passed to startIntentSenderForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_CHECK_SETTINGS = 0;
    public ReactiveLocationProvider locationProvider;
    public Observable<Location> locationUpdatesObservable;
    /**
     * Last fix delivered while the fragment was started; null until the first one arrives.
     */
    public Location mLocation;
    public Subscription updatableLocationSubscription;

    /**
     * Shared error hook that subclasses attach with doOnError; it shows the throwable's message
     * with a cancel-labelled button.
     */
    public Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            showDialog(throwable.getMessage(),getString(R.string.app_cancel));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because the provider needs the host activity, which is attached by the time
        // onCreate runs.
        locationProvider = new ReactiveLocationProvider(getActivity());

        // The interval is in milliseconds, so 100 asks for a fix about every tenth of a second.
        final LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(100);

        // Built only as a recipe; each subscribe call in onStart runs the settings check again
        // before it requests updates.
        locationUpdatesObservable = locationProvider.checkLocationSettings(
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                        .setAlwaysShow(true)
                        .build()
        ).doOnNext(new Action1<LocationSettingsResult>() {
            @Override
            public void call(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                // If the user can change the settings to fix the problem, the system dialog is
                // opened, and its result returns to onActivityResult under REQUEST_CHECK_SETTINGS.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        startIntentSenderForResult(status.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("MainActivity", "Error opening settings activity.", e);
                    }
                }
            }
        }).flatMap(new Func1<LocationSettingsResult, Observable<Location>>() {
            @Override
            public Observable<Location> call(LocationSettingsResult locationSettingsResult) {
                // The settings result is ignored here, so updates are requested whatever the
                // status was.
                return locationProvider.getUpdatedLocation(locationRequest);
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        // If the stream fails, ErrorHandler shows a generic toast and the stream ends until the
        // next onStart.
        updatableLocationSubscription = locationUpdatesObservable.subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
               mLocation = location;
            }
        }, new ErrorHandler());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping updates here means fixes are requested only while the fragment is started.
        if (updatableLocationSubscription != null) {
            updatableLocationSubscription.unsubscribe();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startIntentSenderForResult().
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // Only logs the user's choice; nothing is retried or subscribed again.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("json", "User enabled location");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("json", "User Cancelled enabling location");
                        break;
                }
                break;
        }
    }

    /**
     * The two-argument form uses the app name as the title.
     */
    public void showDialog(String txtContent,String txtPositive) {
        mDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.app_name)
                .content(txtContent)
                .positiveText(txtPositive)
                .theme(Theme.LIGHT)
                .build();
        mDialog.show();
    }

    public void showDialog(String txtTitle,String txtContent,String txtPositive) {
        mDialog = new MaterialDialog.Builder(getActivity())
                .title(txtTitle)
                .content(txtContent)
                .positiveText(txtPositive)
                .theme(Theme.LIGHT)
                .build();
        mDialog.show();
    }

    public void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * A non-cancelable indeterminate spinner; because it is created once, repeated calls show the
     * same dialog again.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new MaterialDialog.Builder(getActivity())
                    .content(R.string.app_please)
                    .progress(true, 0)
                    .cancelable(false)
                    .theme(Theme.LIGHT)
                    .widgetColorRes(R.color.colorPrimary)
                    .progressIndeterminateStyle(false)
                    .build();
        }

        mProgressDialog.show();
    }


    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unsubscribe the subscription
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public void ToastMeaasge(String s){
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used as the error callback of the location stream in onStart.
     */
    public class ErrorHandler implements Action1<Throwable> {
        @Override
        public void call(Throwable throwable) {
            //Handle the error
            Toast.makeText(getActivity(), "Error occurred.", Toast.LENGTH_SHORT).show();

        }
    }

}
