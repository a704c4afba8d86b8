/*
 * Base activity that the app's screens extend to share dialog helpers, a Gson instance, an Rx
 * subscription slot and startup behaviour. On each start it requests a fixed set of runtime
 * permissions, and if they are not all granted it sends the user to this app's system settings
 * page. The context is wrapped for Calligraphy fonts before creation, onCreate fills the activity
 * and gson fields, and onDestroy unsubscribes whatever subscription a subclass stored. Subclasses
 * can pass errorAction to Rx subscribers, and it shows a throwable's message in the same simple
 * dialog that showDialog builds.
 */
package com.cylefen.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions.RxPermissions;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    /**
     * mDialog holds only the most recent message dialog, because each show call replaces it;
     * mProgressDialog is built once and then reused.
     */
    public @VisibleForTesting MaterialDialog mDialog,mProgressDialog;

    public Activity activity;
    /**
     * Shared slots that a subclass fills; of these, only subscription is released here, in
     * onDestroy.
     */
    public Subscription subscription;
    public Observable<Response<ResponseBody>> responseObservable;
    public Gson gson;

    /**
     * Error handler for Rx subscribers: it shows the throwable's message in a dialog whose button
     * uses the cancel label.
     */
    public Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            showDialog(throwable.getMessage(),getString(R.string.app_cancel));
        }
    };

    static {
        // Runs once when the class loads, so vector drawables referenced from resources work
        // before any subclass inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that anonymous inner classes in subclasses can reach this activity as a Context.
        activity = this;
        gson = new Gson();
    }

    public void showDialog(String txtContent, String txtPositive){
        mDialog = new MaterialDialog.Builder(BaseActivity.this)
                .title(R.string.app_name)
                .content(txtContent)
                .positiveText(txtPositive)
                .theme(Theme.LIGHT)
                .build();
        mDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the positive button is the only way out, and that button
     * finishes this activity.
     */
    public void showProfileDialog(String txtContent, String txtPositive){
        mDialog = new MaterialDialog.Builder(BaseActivity.this)
                .title(R.string.app_name)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .theme(Theme.LIGHT)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .build();
        mDialog.show();
    }

    public void hideDialog() {
        // Only the dialog currently stored in mDialog is dismissed; earlier dialogs that are still
        // showing stay open.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    public void showProgressDialog(){
        // Built lazily on first use and kept for the life of the activity, so repeated calls show
        // the same indeterminate spinner.
        if (mProgressDialog == null) {
            mProgressDialog = new MaterialDialog.Builder(this)
                    .content(R.string.app_please)
                    .progress(true, 0)
                    .cancelable(false)
                    .theme(Theme.LIGHT)
                    .widgetColorRes(R.color.colorAccent)
                    .progressIndeterminateStyle(false)
                    .build();
        }
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending request that a subclass started, so its callbacks don't reach a
        // destroyed activity.
        if (subscription != null)
            subscription.unsubscribe();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply custom fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // request emits one combined result, which is true only when every listed permission is
        // granted. This runs on every onStart, so a refused permission sends the user to settings
        // again each time the screen returns.
        RxPermissions.getInstance(this)
                .request("android.permission.ACCESS_FINE_LOCATION","android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE","android.permission.SEND_SMS",
                        "android.permission.CALL_PHONE","android.permission.CAMERA")
                .subscribe(new Action1<Boolean>() {
                    @Override public void call(Boolean granted) {
                        // Send the user to the app settings when a permission is refused
                        if (!granted) {
                            intentSetting();
                        }
                    }
                });
    }

    public void intentSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
        // Starts the settings screen in a new task that is cleared first.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(uri);
        startActivity(intent);
    }

    public static Typeface font(Context context){
        // Loads the typeface from the asset path named in a string resource; each call creates a
        // new Typeface.
        return Typeface.createFromAsset(context.getAssets(),context.getString(R.string.app_font));
    }

    public static SharedPreferences prefs(Context context){
        // Returns the same default preferences store as MyApplication.prefs.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
