package com.jalreren.heart.service.api;

/**
 * Outcome of reaching a Heart through the RAS host.
 */
public interface HeartStatusInterface {
    void online();
    void offline();
    void unAuthenticated();
    void onError(String msg, Throwable err);
}
