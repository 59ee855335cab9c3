package com.zalralin.sideloadapp.test.utils;

public class AppStrings {
    /**
     * Location (http://&lt;ip&gt;:8060/) of the Roku last opened in the device list; SelectFileActivity
     * installs to it.
     */
    public static String selectedDeviceLocation;
    /**
     * Password sent with the user rokudev to the Roku's installer.
     */
    public static String developerPassword = "rokudev";
}
