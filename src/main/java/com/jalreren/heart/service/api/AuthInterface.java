/*
 * Callbacks for token requests: a Token, an error message, or rejected credentials.
 */
package com.jalreren.heart.service.api;

import com.jalreren.heart.model.Token;

public interface AuthInterface {
    void onSuccess(Token token);
    void onError(String msg);
    void onUnAuthorized();
}
