package com.jalreren.heart.model;

/**
 * Status record for one Heart.
 */
public class HeartStatusDTO {
	public Integer id;
	public String heart_id;
	public Boolean online;

	/**
	 * Builds a Heart holding only the heart id, cloud id and online flag, with a null online
	 * treated as offline.
	 */
	public Heart toHeart() {
		Heart tmpHeart = new Heart(this.heart_id, null, "", null, null, null, null);
		tmpHeart.setCloudId(this.id);
		tmpHeart.setOnline((online == null) ? false : this.online);
		return tmpHeart;
	}

}
