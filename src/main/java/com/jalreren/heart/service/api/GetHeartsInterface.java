/*
 * Callback for calls that return a list of hearts, or an error message with its cause.
 */
package com.jalreren.heart.service.api;

import com.jalreren.heart.model.Heart;

import java.util.ArrayList;

public interface GetHeartsInterface {
    void onSuccess(ArrayList<Heart> response);
    void onError(String msg,Throwable err);
}
