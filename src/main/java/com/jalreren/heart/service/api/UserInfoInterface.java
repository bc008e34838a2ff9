/*
 * Callback carrying the User an answer parses to, or a message.
 */
package com.jalreren.heart.service.api;

import com.jalreren.heart.model.User;

public interface UserInfoInterface {
    void onSuccess(User user);
    void onError(String msg);
}
