/*
 * Plain holder of a device's identity, platform details and a token string.
 */
package com.jalreren.heart.model;

public class DeviceInfo {
	
	public String deviceId;
	public String deviceName;
	public String manufacturer;
	public String model;
	public String os;
	public String token;
}
