/*
 * Models one Heart record, built from the cloud, local or status DTOs or parsed by Gson from JSON
 * whose snake_case keys map onto the annotated fields. Fields without a SerializedName annotation
 * are read and written by Gson under their Java names. The Boolean wrappers stay null until set,
 * and the is-getters report null as false. mergeValues combines two records through a JSON round
 * trip, and toJsonString gives the Gson form of a record.
 */
package com.jalreren.heart.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Heart {

	@SerializedName("heart_id")
	private String heartId;
	@SerializedName("heart_name")
	private String heartName;
	@SerializedName("heart_ip")
	private String heartIp;
	@SerializedName("heart_public_ip")
	private String heartPublicIp;
	@SerializedName("framework_version")
	private String frameworkVersion;
	@SerializedName("system_version")
	private String systemVersion;
	@SerializedName("cloud_id")
	private Integer cloudId;
	@SerializedName("online")
	private Boolean online;


	/**
	 * The local state from here down has no annotation, so its JSON keys are the field names
	 * themselves, such as localAuthToken.
	 */
	private Boolean localReachable;
	private String path;
	private String fingerprint;
	private String localAuthToken;
	private String expiryDate;
	private String localAuthSecret;
	private Boolean isLITE;



	/**
	 * Leaves cloudId, online, heartPublicIp, localReachable, the auth fields and isLITE null, so
	 * callers set them afterward when needed.
	 */
	public Heart(String heartId, String heartName, String path, String heartIp, String fingerprint, String frameworkVersion, String systemVersion) {
		this.heartId = heartId;
		this.heartName = heartName;
		this.path = path;
		this.heartIp = heartIp;
		this.fingerprint = fingerprint;
		this.frameworkVersion = frameworkVersion;
		this.systemVersion = systemVersion;
	}

	public Integer getCloudId() {
		return cloudId;
	}

	public void setCloudId(Integer cloudId) {
		this.cloudId = cloudId;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public String getHeartId() {
		return heartId;
	}

	public String getHeartIp() {
		return heartIp;
	}

	public String getFingerprint() {return fingerprint;	}

	public String getHeartName() {
		return heartName;
	}

	public String getHeartPublicIp() {
		return heartPublicIp;
	}

	public void setPublicIp(String heartPublicIp) {
		this.heartPublicIp = heartPublicIp;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public String getLocalAuthToken() {
		return localAuthToken;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getLocalAuthSecret() {
		return localAuthSecret;
	}

	/**
	 * A null flag means the status was never set or was absent from the JSON, and it is reported
	 * as offline.
	 */
	public boolean isOnline() {
		return (online == null) ? false : online;
	}

	public boolean isLocalReachable() {
		return (localReachable == null) ? false : localReachable;
	}

	public boolean isLITE() {
		return (isLITE == null) ? false : isLITE;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setLocalReachable(boolean localReachable) {
		this.localReachable = localReachable;
	}

	public void setFingerprint(String fingerprint) { this.fingerprint = fingerprint; }

	public void setLocalAuthToken(String localAuthToken) {
		this.localAuthToken = localAuthToken;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setLocalAuthSecret(String localAuthSecret) {
		this.localAuthSecret = localAuthSecret;
	}

	public void setHeartIp(String heartIp) { this.heartIp = heartIp; }

	public void setIsLITE(Boolean isLITE) { this.isLITE = isLITE; }

	public String getPath() {
		return path;
	}

	/**
	 * Turns both records into key maps and lets every key present in with overwrite this record's
	 * value. Gson leaves null fields out by default, so a null in with keeps this record's value:
	 * if this has heart_ip set and with carries only heart_id and online, the result keeps
	 * heart_ip and takes with's online. The merged map is parsed into a new Heart, and neither
	 * input is changed.
	 */
	public Heart mergeValues(Heart with) {
		Gson gson = new GsonBuilder().create();
		Map<String, Object> map1 = gson.fromJson(gson.toJson(this), HashMap.class);
		Map<String, Object> map2 = gson.fromJson(gson.toJson(with), HashMap.class);
		map1.putAll(map2);
		return gson.fromJson(gson.toJson(map1), Heart.class);
	}

	/**
	 * Under Gson's default settings, null fields are left out of the output.
	 */
	public String toJsonString() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

}
