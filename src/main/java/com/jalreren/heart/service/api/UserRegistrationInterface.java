/*
 * Callback for a Heart account registration: its answer, or a message.
 */
package com.jalreren.heart.service.api;

import com.jalreren.heart.model.UserRegistrationDTO;

public interface UserRegistrationInterface {
    void onSuccess(UserRegistrationDTO registration);
    void onError(String msg);
}
