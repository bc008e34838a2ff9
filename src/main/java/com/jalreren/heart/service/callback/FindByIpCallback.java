/*
 * Callback pair reporting whether a lookup at an address found a Heart.
 */
package com.jalreren.heart.service.callback;

import com.jalreren.heart.model.Heart;

public interface FindByIpCallback {

    void foundService(Heart heart);

    void didNotFindService();
}
