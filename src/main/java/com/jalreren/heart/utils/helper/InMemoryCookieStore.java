package com.jalreren.heart.utils.helper;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * Cookies held in memory only, for one client's requests.
 */
public class InMemoryCookieStore extends BasicCookieStore {
}
