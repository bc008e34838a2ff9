package com.jalreren.heart.model;

/**
 * Cloud-side record whose public field names match its JSON keys.
 */
public class HeartCloudDTO {

	public Integer id;
	public String heart_id;
	public String heart_name;
	public String heart_ip;
	public String heart_public_ip;
	public String framework_version;
	public String system_version;
	public String fingerprint;

	/**
	 * Builds a Heart with an empty path, copying id into cloudId rather than heartId and adding
	 * the public IP.
	 */
	public Heart toHeart() {
		Heart tmpHeart = new Heart(this.heart_id, this.heart_name, "", this.heart_ip, this.fingerprint, this.framework_version, this.system_version);
		tmpHeart.setCloudId(this.id);
		tmpHeart.setPublicIp(this.heart_public_ip);
		return tmpHeart;
	}

}
