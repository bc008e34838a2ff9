/*
 * findByIp returns at once, and the probe runs on a new thread per call. Because callbacks come
 * from that thread and not the main one, UI work in them must be posted. Each call ends in exactly
 * one of the two callbacks.
 */
package com.jalreren.heart.utils.findByIp;

import android.content.Context;
import android.util.Log;

import com.jalreren.heart.model.HeartLocalDTO;
import com.jalreren.heart.service.callback.FindByIpCallback;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks http://host:port/rest/heart on a thread of its own and reports to the callback from there:
 * a Heart's answer gives foundService, anything else didNotFindService.
 */
public class FindByIpHelper {

    private static final String TAG = "FindByIpHelper";
    /**
     * This applies separately to connecting and to reading, so a silent host is given up after
     * about three seconds per phase.
     */
    private static final int TIMEOUT_MS = 3000;

    public static void findByIp(final String host, final int port, final FindByIpCallback callback, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HeartLocalDTO dto = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/rest/heart").openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Any answer other than 200 leaves dto null and ends in didNotFindService.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                            dto = new Gson().fromJson(reader, HeartLocalDTO.class);
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.d(TAG, "No Heart at " + host + ":" + port + ": " + e);
                }
                // An answer without an id is not a Heart.
                if (dto != null && dto.id != null) {
                    callback.foundService(dto.toHeart());
                } else {
                    callback.didNotFindService();
                }
            }
        }).start();
    }
}
