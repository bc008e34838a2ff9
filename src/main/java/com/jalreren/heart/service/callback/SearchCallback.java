/*
 * Receives each Heart a search finds, then a signal when searching ends.
 */
package com.jalreren.heart.service.callback;

import com.jalreren.heart.model.Heart;

public interface SearchCallback{
    void foundHeart(Heart heart);

    void finished();
}
