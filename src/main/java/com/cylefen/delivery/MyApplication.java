/*
 * Application class that keeps the server addresses as static fields and offers static helpers for
 * preferences, the installed version name and a character-mirroring encoder.
 */
package com.cylefen.delivery;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class MyApplication extends Application {

    /**
     * These URLs are public and not final, so any code can reassign them at runtime, and every
     * later read sees the new value.
     */
    static public String UPLOAD_URL = "http://www.delivery-host.example/uploadimg/uploadimg.php";

    static public String UPLOAD = "http://upload-server.example/";

    static public String GATE_URL = "http://gate-server.example/";

    static public String VERSION_URL = "http://www.delivery-host.example/wtp/ver/";

    static public String DOWNLOAD_URL = "http://www.delivery-host.example/wtp/download/";

    static public String HELP_URL = "http://www.delivery-host.example/delivery/help/info.html";

    static public String IMAGE_URL = "http://www.delivery-host.example/uploadimg/";


    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * Uses the same default store as BaseActivity.prefs, for places where no activity is at hand.
     */
    static public SharedPreferences prefs(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Looks up this app's own package with no extra flags and returns its versionName.
     */
    static public String getVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    // Reverses the string and mirrors digits and letters; other characters are dropped
    static public String m_InvertString(String strToInvert) {
        char charChar;
        StringBuilder sb = null;


            // Null input returns null, and empty input returns an empty string. Letter case is
            // swapped as well as mirrored: for "a1Z" the loop reads Z, 1 and a, and appends 'a',
            // '8' and 'Z', giving "a8Z".
            if (strToInvert != null) {
                sb = new StringBuilder();
                for (int iIndex = strToInvert.length() - 1; iIndex >= 0; iIndex--) {
                    charChar = strToInvert.charAt(iIndex);

                    if (charChar >= '0' && charChar <= '9') {
                        sb.append((char) (9 - (charChar - '0') + '0'));
                    } else if (charChar >= 'a' && charChar <= 'z') {
                        sb.append((char) (25 - (charChar - 'a') + 'A'));
                    } else if (charChar >= 'A' && charChar <= 'Z') {
                        sb.append((char) (25 - (charChar - 'A') + 'a'));
                    }
                }
            }

        return sb != null ? sb.toString() : null ;
    }
}
