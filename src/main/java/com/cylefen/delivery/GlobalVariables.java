/*
 * Sets up the app-wide default font from a string resource when the process starts, and holds the
 * server and service endpoint URLs that the rest of the app reads through getters. Other classes
 * reach it by casting the application context. Only the web service URL has a setter, so it is the
 * only one that can change while the app runs.
 */
package com.cylefen.delivery;

import android.app.Application;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GlobalVariables extends Application {

    public String WS_URL = "http://as01.gps.example/gg3my/gpsgate.aspx?";
    public String DOWLOAD_URL = "https://www.app.example/wtd/download/wtd.apk";
    public String VERSION_URL = "http://www.app.example/ver/wtd/wtd.php";
    public String UPLOAD_URL = "http://www.app.example/uploadimg/uploadimg.php";
    public String HELP_URL = "http://www.app.example/wtd/help";
    public String API_URL = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY";




    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity starts, so every view inflated afterwards gets
        // this default font path, and a layout can give a single view its own font with the
        // fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.app_font))
                .setFontAttrId(R.attr.fontPath)
                .build());

    }

    public String getHELP_URL() {return HELP_URL; }
    public String getUPLOAD_URL() {return UPLOAD_URL; }
    public String getAPI_URL() {return API_URL; }
    public String getWS_URL() {return WS_URL; }
    public String getDOWNLOAD_URL() {return DOWLOAD_URL; }
    public String getVERSION_URL() {return VERSION_URL; }
    /**
     * The only mutator; every other URL keeps its initial value for the life of the process.
     */
    public void setWS_URL(String _text) {WS_URL = _text;}

}
