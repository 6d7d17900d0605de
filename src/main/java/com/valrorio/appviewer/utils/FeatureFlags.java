/*
 * Static feature checks. The notification check reads a stored preference and throws unless
 * LocationPermissionHelper.init ran first.
 */
package com.valrorio.appviewer.utils;

import com.valrorio.meridian.internal.util.Strings;

public class FeatureFlags {
	public FeatureFlags() {}

	public static boolean isSupported() {
		return true;
	}

	public static boolean hasApiKey() {
		return !Strings.isNullOrEmpty("YOUR_API_KEY");
	}

	public static boolean areNotificationsEnabled() {
		return LocationPermissionHelper.getInstance().isNotificationsEnabled();
	}
}
