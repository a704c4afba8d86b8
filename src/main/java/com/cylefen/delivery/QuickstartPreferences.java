/*
 * Key names for values stored in the default SharedPreferences; USERNAME and PASSWORD match the
 * same keys in Constant.
 */
package com.cylefen.delivery;

/**
 * Preference keys.
 */
public class QuickstartPreferences {


    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String TIME_START = "timestart";
    public static final String TIME_END = "timeend";
    public static final String ALERT_SMS = "alertsms";
    public static final String ALERT_EMAIL = "alertemail";
    public static final String ALERT_TIME = "alerttime";
    public static final String CHECK_TRACKING = "checktracking";
    public static final String TIME_TRACKING = "timetracking";
    /**
     * Key strings are used exactly as spelled, so changing a value leaves settings saved earlier
     * stored under the old key, where nothing reads them.
     */
    public static final String NUMBER_MIN_TRACKING = "nembermintracking";
    public static final String NUMBER_SEC_TRACKING = "nembersectracking";
    public static final String STATUS_CODE = "statuscode";
    public static final String STATUS_CODE_SICK = "statuscodesick";

}
