/*
 * Gson reads this session from the sign-in answer. Afterwards only userId and the two RAS fields
 * can be changed, and the access token keeps its parsed value.
 */
package com.jalreren.heart.model;

import com.google.gson.annotations.SerializedName;

/**
 * The cloud session, as the sign-in answer gives it, with the RAS token added after login.
 */
public class UserSessions {

	/**
	 * The JSON keys are snake_case, so each field names its key here. Renaming a field leaves the
	 * stored and sent JSON as it is.
	 */
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("user_id")
	private String userId;
	@SerializedName("ras_token")
	private String rasToken;
	@SerializedName("ras_token_expire")
	private String rasTokenExpire;

	public UserSessions() {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRasToken() {
		return rasToken;
	}

	public void setRasToken(String rasToken) {
		this.rasToken = rasToken;
	}

	public void setRasTokenExpire(String rasTokenExpire) {
		this.rasTokenExpire = rasTokenExpire;
	}

}
