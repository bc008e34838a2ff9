package com.jalreren.heart.model;

import com.google.gson.annotations.SerializedName;

/**
 * Registration result made of a numeric id, the registered cloud user and its credentials, with
 * both nested types defined below.
 */
public class UserRegistrationDTO {
	public Integer id;
	/**
	 * Read from the JSON key cloud_user; the other fields use their own names.
	 */
	@SerializedName("cloud_user")
	public CloudUser cloudUser;
	public Credentials credentials;


	public class CloudUser {
		public String id;
		public String email;
		public String name;

	}

	public class Credentials {
		public String username;
		public String secret;

	}

}
