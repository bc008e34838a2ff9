package com.jalreren.heart.service.api;

import java.util.concurrent.CountDownLatch;

/**
 * Holds the result a callback hands over, for a worker thread that waits on it with get().
 */
public class HeartAPIFuture<T> {

    private final CountDownLatch done = new CountDownLatch(1);
    private T result;

    public void onResult(T result) {
        this.result = result;
        done.countDown();
    }

    public T get() throws InterruptedException {
        done.await();
        return result;
    }
}
