/*
 * Callback for a Heart lookup: the Heart, or a message with its cause.
 */
package com.jalreren.heart.service.api;

import com.jalreren.heart.model.Heart;

public interface HeartInterface {
    void onSuccess(Heart heart);
    void onError(String msg, Throwable err);
}
