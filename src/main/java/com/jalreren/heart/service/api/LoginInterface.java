/*
 * Callback for a sign-in: the parsed session, or an error message.
 */
package com.jalreren.heart.service.api;

import com.jalreren.heart.model.UserSessions;

public interface LoginInterface {
    void onSuccess(UserSessions session);
    void onError(String msg);
}
