/*
 * Callback through which a listener receives a list of Heart objects in onChange.
 */
package com.jalreren.heart.api;

import com.jalreren.heart.model.Heart;

import java.util.ArrayList;

public interface OnHeartListChange {

	void onChange(ArrayList<Heart> heartList);

}
