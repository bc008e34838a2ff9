package com.jalreren.heart.utils.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalreren.heart.model.DeviceInfo;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.tasks.RegisterNotificationsTask;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.connection.ConnectionSettings;

/**
 * App-wide helpers. The connection settings are the latest Heart of AnimusPreferences, so what is
 * stored here is what LocalAccessActivity and UrlUtil read.
 */
public class Helper {

    private static final String PREFERENCE_NAME = "animus_helper";
    private static final String PREFERENCE_FCM_TOKEN = "fcm_token";
    private static final int HEART_PORT = 80;

    private static Context mContext;

    /**
     * Called once at start by the Application.
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Sizes the screen's first image to a quarter of the screen width.
     */
    public static void adjustTopImage(Activity activity) {
        ImageView top = firstImage(activity.findViewById(android.R.id.content));
        if (top != null) {
            int side = getScreenWidth(activity) / 4;
            top.getLayoutParams().width = side;
            top.getLayoutParams().height = side;
            top.requestLayout();
        }
    }

    private static ImageView firstImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = firstImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Makes the Heart at these settings the latest Heart, keeping what is stored of it already.
     */
    public static void storeConnectionSettings(ConnectionSettings cs) {
        AnimusPreferences preferences = new AnimusPreferences(mContext);
        Heart heart = new Heart(cs.getId(), null, cs.getPath(), cs.getIp(), null, null, null);
        for (Heart stored : preferences.getHearts()) {
            if (stored.getHeartId().equals(cs.getId())) heart = stored.mergeValues(heart);
        }
        preferences.setLatestHeart(heart);
    }

    /**
     * The latest Heart's settings, or null when there is none.
     */
    public static ConnectionSettings getConnectionSettings() {
        Heart heart = new AnimusPreferences(mContext).getLatestHeart();
        if (heart == null) return null;
        return new ConnectionSettings(heart.getHeartIp(), HEART_PORT, heart.getHeartId(), heart.getPath());
    }

    public static void storeFcmToken(String token) {
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(PREFERENCE_FCM_TOKEN, token).apply();
    }

    /**
     * The device id (ANDROID_ID).
     */
    public static String id(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Remote access is there while the cloud reports the latest Heart online.
     */
    public static boolean getRemoteAccess() {
        Heart heart = new AnimusPreferences(mContext).getLatestHeart();
        return heart != null && heart.isOnline();
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceId = id(context);
        deviceInfo.deviceName = RegisterNotificationsTask.getPhoneName();
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.os = "Android " + Build.VERSION.RELEASE;
        deviceInfo.token = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(PREFERENCE_FCM_TOKEN, null);
        return deviceInfo;
    }
}
