package com.jalreren.heart.model;

/**
 * Locally discovered record with JSON-style field names.
 */
public class HeartLocalDTO {

	public String id;
	public String name;
	public String fingerprint;
	public String ip;
	public String path;
	public String os_version;
	public String fw_version;

	public HeartLocalDTO() {

	}

	/**
	 * Passes fw_version before os_version to match the constructor's order, leaving cloudId,
	 * online and the public IP unset.
	 */
	public Heart toHeart() {
		return new Heart(this.id, this.name, this.path, this.ip, this.fingerprint, this.fw_version, this.os_version);
	}

}
