/*
 * Checks the installed app version against a version string fetched from the server, once per
 * service creation. onCreate reads the installed versionName and passes it to syncVersion, which
 * requests gvar's version URL through Ion with a 5-second timeout. If the reply is HTTP 200 and
 * its body differs from the installed name, the service starts ShowDiageVersionActivity with the
 * server's value. Each branch of the callback then stops the service.
 */
package com.cylefen.delivery;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class VersionService extends Service {

    IBinder mBinder;
    GlobalVariables gvar;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate(){
        // syncVersion reads the URL from this object, so the cast and assignment must come before
        // that call.
        gvar = (GlobalVariables) getApplicationContext();
        try
        {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // If the package lookup throws, the catch below ends onCreate and no request is sent.
            syncVersion(info.versionName);
        } catch (Exception e) {
        }
    }

    // Compares the installed version with the server's and prompts when they differ
    public void syncVersion(final String txtver) {
        Ion.with(this)
                .load(gvar.getVERSION_URL())
                .setTimeout(5000)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            if (result.getHeaders().code() == 200) {
                                // The whole response body is compared as an exact string, so "1.2"
                                // and "1.2 " count as different versions.
                                if(!txtver.equals(result.getResult())) {
                                    Intent it = new Intent(VersionService.this, ShowDiageVersionActivity.class);
                                    // A service is not an activity, so a new task is required to
                                    // start an activity from it.
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    it.putExtra("version", result.getResult());
                                    startActivity(it);
                                    stopSelf();
                                }else{
                                    stopSelf();
                                }
                            } else {
                                // A non-200 status here, or a request error below, is handled like
                                // "no update": the service just stops.
                                stopSelf();
                            }
                        } else {
                            stopSelf();
                        }
                    }
                });
    }

}
