/*
 * Callbacks for calls without typed results: plain success, success with a JSON body, or error
 * text.
 */
package com.jalreren.heart.service.api;

import com.google.gson.JsonElement;

public interface BasicInterface {
    void onSuccess();
    void onSuccess(JsonElement body);
    void onError(String msg);
}
