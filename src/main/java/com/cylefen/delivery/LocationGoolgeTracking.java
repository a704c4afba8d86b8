package com.cylefen.delivery;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.koushikdutta.ion.Ion;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class LocationGoolgeTracking extends Service {

    SharedPreferences sharedPreferences;
    LocationParams params;
    IBinder mBinder;      // interface for clients that bind
    int mStartMode;       // indicates how to behave if the service is killed
    GlobalVariables gvar;

    @Override
    public void onCreate() {
        // The service is being created

        gvar = (GlobalVariables) getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        startLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()

        return mStartMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return mBinder;

    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        super.onDestroy();
        stopLocation();


        Intent broadcastIntent = new Intent(LocationGoolgeTracking.this, AlarmTrackReceiver.class);
        sendBroadcast(broadcastIntent);
    }


    private void startLocation() {


        params = new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setInterval(sharedPreferences.getLong(Constant.TAG_TRACKING, 1) * 60000L)   // minutes set in Settings
                .build();

        SmartLocation.with(this)
                .location(new LocationGooglePlayServicesWithFallbackProvider(this))
                .config(params)
                .start(new OnLocationUpdatedListener() {


                    @Override
                    public void onLocationUpdated(Location location) {

                        showLocation(location);


                    }
                });


    }


    private void stopLocation() {
        SmartLocation.with(this).location().stop();
    }



    private void showLocation(Location location) {

        if (location != null) {
            syncLocation(location.getLongitude() + "", location.getLatitude() + "", location.getAltitude() + "", location.getSpeed() + "", location.getBearing() + "");
        }

    }


    public void syncLocation(String slongitude, String slatitude, String saltitude, String sspeed, String sheading) {

        Ion.with(this)
                .load(sharedPreferences.getString(Constant.TAG_URL, MyApplication.GATE_URL) + "gg3my/gpsgate.aspx?longitude=" + slongitude +
                        "&latitude=" + slatitude +
                        "&altitude=" + saltitude +
                        "&speed=" + sspeed +
                        "&heading=" + sheading +
                        "&username=" + Uri.encode(sharedPreferences.getString("username", "")) +
                        "&pw=" + m_InvertString(sharedPreferences.getString("password", "")) +
                        "&Button1=0&Button2=0&Button3=0&Analog1=" + Constant.TAG_ANALOG_TRACKING)
                .asString()
                .withResponse();

    }

    private String m_InvertString(String strToInvert) {

        char cTemp;
        StringBuilder sbInvertedString = null;

        // check to ensure we have a valid string
        if (strToInvert != null) {
            //create a new string builder
            sbInvertedString = new StringBuilder();
            // get the length of the string we itterate through and invert
            int iLength = strToInvert.length();
            for (int iIndex = iLength - 1; iIndex >= 0; --iIndex) {
                // grab the character at the current index
                cTemp = strToInvert.charAt(iIndex);
                // now check if the value is a digit
                if ((cTemp >= '0' && cTemp <= '9')) {
                    // we work with ascii values so add the base value of the digit
                    // that way we can invert it
                    sbInvertedString.append((char) ((9 - (cTemp - '0')) + '0'));
                }
                // next check if the value is a lower case alpha character
                else if ((cTemp >= 'a' && cTemp <= 'z')) {
                    // invert within the alphabet and switch to upper case
                    sbInvertedString.append((char) ((25 - (cTemp - 'a')) + 'A'));
                }
                // next check if the valie is an upper case alpha character
                else if ((cTemp >= 'A' && cTemp <= 'Z')) {
                    sbInvertedString.append((char) ((25 - (cTemp - 'A')) + 'a'));
                }
            }
        }
        // do a little bit of error checking before returning the inverted string
        return (sbInvertedString != null) ? sbInvertedString.toString() : null;
    }

}
