package com.jalreren.heart;

import android.app.Application;

import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.utils.helper.Helper;

/**
 * Sets up what every screen needs before the first one opens.
 */
public class AnimusApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AnimusCloudAPI.initApi(this);
		Helper.init(this);
	}
}
