package com.jalreren.heart.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud account, as the cloud answers it on /api/v1/me and /api/v1/register.
 */
public class User {

	private String id;
	private String email;
	private String name;

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Same merge as Heart.mergeValues: the non-null fields of with win, and a new User is returned.
	 */
	public User mergeValues(User with) {
		Gson gson = new GsonBuilder().create();
		Map<String, Object> map1 = gson.fromJson(gson.toJson(this), HashMap.class);
		Map<String, Object> map2 = gson.fromJson(gson.toJson(with), HashMap.class);
		map1.putAll(map2);
		return gson.fromJson(gson.toJson(map1), User.class);
	}

}
