/*
 * Header names, cookie names and the JSON content type shared by the API calls. CLIENT is the
 * value of the client header that every request in AnimusCloudAPI carries.
 */
package com.jalreren.heart.service.api;

import android.os.Build;

public class Constants {
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_ANIMUS = "X-Animus-Client";
    public static final String HEADER_COOKIE = "Cookie";

    /**
     * Above API 22 the platform's BASE_OS string is sent; otherwise "android_" plus the level,
     * e.g. "android_22" on API 22.
     */
    public static final String CLIENT = (Build.VERSION.SDK_INT > 22) ? Build.VERSION.BASE_OS : "android_" + Build.VERSION.SDK_INT;

    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String COOKIE_ANIMUSRAS_TOKEN = "animusrask";
    public static final String COOKIE_ANIMUSRAS_HEART = "animusrash";

    public static final String HEART_WEB_TERMINAL_PATH = "/heart/system/terminal";
}
