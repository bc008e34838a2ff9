/*
 * Looks for Hearts in two ways and reports each confirmed one to a SearchCallback. A worker thread
 * started by the constructor first posts a cloud query for nearby Hearts to the UI thread. Then,
 * unless cancelled, it starts network service discovery without waiting for the cloud answer.
 * Every address from either source is checked by FindByIpHelper, and only those it confirms reach
 * foundHeart. A 30-second timer or cancel() calls stopDiscovery, and finished() is sent at most
 * once, from onStopDiscovery.
 */
package com.jalreren.heart.tasks;

import android.app.Activity;
import android.net.nsd.NsdServiceInfo;
import android.os.CountDownTimer;
import android.util.Log;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.GetHeartsInterface;
import com.jalreren.heart.service.callback.FindByIpCallback;
import com.jalreren.heart.service.callback.SearchCallback;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.findByIp.FindByIpHelper;
import com.jalreren.heart.utils.nsd.NsdHelper;

import java.util.ArrayList;

public class SearchHeartsTask {

    private final String TAG = "SearchHeartTask";

    private AnimusPreferences mAnimusPreferences;
    private Thread thread;
    private boolean isCancelled;
    /**
     * Guards callFinish so that finished() reaches the callback at most once, even if discovery
     * reports stopping more than once.
     */
    private boolean finshedCalled;
    private NsdHelper mNsdHelper;

    private SearchCallback callback;
    private Activity context;

    private ArrayList<Heart> foundHearts;


    /**
     * The search begins as soon as the object is constructed; there is no separate start call.
     */
    public SearchHeartsTask(AnimusPreferences mAnimusPreferences, Activity context, SearchCallback callback){
        this.mAnimusPreferences = mAnimusPreferences;
        this.context = context;
        this.callback = callback;
        isCancelled = false;
        finshedCalled = false;

        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                askCloudForNearbyHearts();
                if(!isCancelled){
                    searchForHeartBonjour();
                }

            }
        });
        this.thread.start();
    }

    private void callFinish(){
        if(!finshedCalled){
            finshedCalled = true;
            this.callback.finished();
        }
    }


    /**
     * The flag skips discovery if the cloud step is still running, and stopDiscovery ends a
     * discovery already started. Cloud results and address checks already under way still deliver
     * to the callback.
     */
    public void cancel(){
        this.isCancelled = true;
        this.thread.interrupt();
        if(mNsdHelper != null){
            mNsdHelper.stopDiscovery();
        }
    }


    private void askCloudForNearbyHearts(){

        // Posting to the UI thread returns at once, so the worker goes straight on to discovery
        // while the cloud request runs.
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AnimusCloudAPI.getNearbyHearts(mAnimusPreferences.getUserSessions(), new GetHeartsInterface(){

                    @Override
                    public void onSuccess(ArrayList<Heart> hearts) {
                        for(Heart heart : hearts){
                            // Cloud results carry only an IP, so each one is probed on port 80
                            // with no service info.
                            serviceFound(heart.getHeartIp(), 80, null);
                        }
                    }

                    @Override
                    public void onError(String message, Throwable t) {
                        t.printStackTrace();
                        Log.i(TAG, message);
                    }
                });
            }
        });

    }



    private void serviceFound(String host, Integer port, NsdServiceInfo info){
        Log.d(TAG, "serviceFound(), info: " + host + ", attrs: " + (info == null ? "" : info.getAttributes()) + ", info: " + info);

        FindByIpCallback findByIpCallback = new FindByIpCallback() {
            @Override
            public void foundService(Heart heart) {
                callback.foundHeart(heart);
            }

            @Override
            public void didNotFindService() {
                Log.d(TAG, "didNotFindService: ");
            }
        };

        // The reported Heart comes from the helper's lookup, not from the discovery data; a failed
        // lookup only logs.
        FindByIpHelper.findByIp(host, port, findByIpCallback, this.context);
    }


    private void searchForHeartBonjour(){
        Log.d(TAG, "searchForHeart()");
        mNsdHelper = new NsdHelper(this.context) {
            private CountDownTimer mTimer;

            @Override
            protected void onServiceFound(NsdServiceInfo info) {
                Log.d("NsdHelper", "onServiceFound: Found heart, adding to list");

                serviceFound(info.getHost().getHostAddress(), info.getPort(), info);
            }

            @Override
            protected void onServiceLost() {
                Log.i("NsdHelper", "Service lost");
            }

            @Override
            protected void onStartDiscovery(String type) {
                super.onStartDiscovery(type);
                // stop discovery after 30 seconds
                mTimer = new CountDownTimer(30000, 10000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d("NsdHelper", "onTick(): " + millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        mNsdHelper.stopDiscovery();
                    }
                };
                mTimer.start();
            }

            @Override
            protected void onStopDiscovery(String type) {
                super.onStopDiscovery(type);

                // finished() is sent only from here, so the callback hears it once discovery
                // reports that it has stopped.
                callFinish();

                Log.d("NsdHelper", "onStopDiscovery timer cancelled");
                // A search cancelled before discovery reported its start has no timer yet.
                if (mTimer != null) mTimer.cancel();
            }
        };
        mNsdHelper.discoverServices();
    }



}
