/*
 * isHeartIPv4 checks the shape of an address. getLocalLink and getRemoteLink build links into the
 * Heart's web UI, and isHeartURI and isRemoteURI sort a URL by its host.
 */
package com.jalreren.heart.utils.helper;

import android.net.Uri;

import com.jalreren.heart.ui.activity.RemoteAccessActivity;
import com.jalreren.heart.utils.connection.ConnectionSettings;

import java.util.regex.Pattern;

/**
 * Addresses of the Heart's web UI: locally at https://<latest Heart's ip>/, remotely under
 * RemoteAccessActivity's secure address.
 */
public class UrlUtil {

    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4 = Pattern.compile("^(" + OCTET + "\\.){3}" + OCTET + "$");

    public static boolean isHeartIPv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * Null when there is no latest Heart.
     */
    public static String getLocalLink(String path) {
        ConnectionSettings cs = Helper.getConnectionSettings();
        return cs == null ? null : "https://" + cs.getIp() + "/" + path;
    }

    public static String getRemoteLink(String path) {
        return RemoteAccessActivity.REMOTE_ACCESS_URL_SECURE + "/" + path;
    }

    public static boolean isHeartURI(String url, String ip) {
        // Only the host of url is compared, so scheme, port and path don't matter. A null ip never
        // matches.
        return ip != null && ip.equals(Uri.parse(url).getHost());
    }

    public static boolean isRemoteURI(String url) {
        String host = Uri.parse(url).getHost();
        // A suffix match, so any subdomain of REMOTE_SSO_URL counts. A URL without a host never
        // does.
        return host != null && host.endsWith(RemoteAccessActivity.REMOTE_SSO_URL);
    }
}
