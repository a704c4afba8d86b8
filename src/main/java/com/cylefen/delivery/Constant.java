/*
 * String constants shared across screens: preference keys, plus the status codes that MainActivity
 * compares against the stored TAG_STATUS value to decide which menu screens may open.
 */
package com.cylefen.delivery;

public class Constant {

    //User and Pass
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    // Analog status codes
    public static final String TAG_ANALOG_IN = "100";
    public static final String TAG_ANALOG_OUT = "200";
    public static final String TAG_ANALOG_SICK = "300";
    public static final String TAG_ANALOG_LEAVE = "310";
    public static final String TAG_ANALOG_HOLIDAY = "320";

    public static final String TAG_ANALOG_QRCODE = "400";
    public static final String TAG_ANALOG_IMAGE = "500";
    public static final String TAG_ANALOG_IMAGE_CLOSE = "511";
    public static final String TAG_ANALOG_SIGNATURE = "510";
    public static final String TAG_ANALOG_ADD_LOCATION = "600";
    public static final String TAG_ANALOG_TRACKING = "999";

    public static final String TAG_SMS = "sms";
    public static final String TAG_URL = "url";
    public static final String TAG_TIME_INOUT = "timeinout";
    public static final String TAG_TIME_SICK = "timeinsick";
    public static final String TAG_BUTTON_1 = "0";
    public static final String TAG_BUTTON_2 = "0";
    public static final String TAG_BUTTON_3 = "0";

    //TAG Tracking
    public static final String TAG_TRACKING = "tracking";
    public static final String TAG_STATUS = "status";

}
