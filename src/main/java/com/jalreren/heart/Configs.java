/*
 * Holds fixed web addresses for the privacy policy, the terms of service and a help page on
 * finding an IP address.
 */
package com.jalreren.heart;

public class Configs {

	public final static String URL_PRIVACY_POLICY = "https://vendor.example/en/privacy_policy";
	public final static String URL_TERM_OF_SERVICE = "https://vendor.example/en/developer_agreement";
	public final static String URL_FIND_MYIP = "https://wiki.vendor.example/wiki/display/KB/Find+IP";

}
