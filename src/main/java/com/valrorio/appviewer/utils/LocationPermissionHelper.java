/*
 * Process-wide holder for app settings kept in the default SharedPreferences: the endpoint,
 * location and notification switches, debug-mode unlock, a cached app string, and a refresh token
 * with its expiry. init creates the single instance and binds the static prefs field; getInstance
 * throws until that has happened. Every getter and setter goes through prefs, and each setter uses
 * commit, so the write has finished when the setter returns.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrorio.meridian.Meridian;

public class LocationPermissionHelper {
	private static LocationPermissionHelper instance = null;
	private  static  SharedPreferences prefs = null;

	private LocationPermissionHelper() { }

	/**
	 * Throws rather than creating the instance, because only init has a Context to open the
	 * preferences.
	 */
	public static LocationPermissionHelper getInstance() {
		if (instance == null) {
			throw new IllegalStateException("You must call init before getting the shared instance");
		}
		return instance;
	}

	/**
	 * Only the first call uses the context. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static LocationPermissionHelper init(Context context ) {
		if (instance != null) {
			return instance;
		} else {
			instance = new LocationPermissionHelper();
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return instance;
		}
	}


	public static final String PREF_ENDPOINT = "pref_endpoint";
	public static final String PREF_DEBUG_MODE_UNLOCKED = "pref_debug_mode_unlocked";
	public static final String CACHE_APP = "cache_app";
	public static final String PREF_USERSESSION_REFRESHTOKEN = "pref_usersession_refreshtoken";
	public static final String PREF_USERSESSION_REFRESHTOKEN_EXPIRATION = "pref_usersession_refreshtoken_expiration";

	public void setEndpoint(String endpoint) {
		final SharedPreferences.Editor storage = prefs.edit();
		storage.putString(PREF_ENDPOINT,endpoint);
		storage.commit();
	}

	/**
	 * The token and its expiry go into one editor and one commit, so they are stored together.
	 */
	public void setRefreshToken(String refreshToken, long expiration) {
		final SharedPreferences.Editor storage = prefs.edit();
		storage.putString(PREF_USERSESSION_REFRESHTOKEN,refreshToken);
		storage.putLong(PREF_USERSESSION_REFRESHTOKEN_EXPIRATION,expiration);
		storage.commit();
	}

	public static final String PREF_LOCATION = "pref_location";

	public void setLocationEnabled(boolean enableLocation) {
		final SharedPreferences.Editor storage = prefs.edit();
		storage.putBoolean(PREF_LOCATION,enableLocation);
		storage.commit();
	}

	public void setCacheApp(String s) {
		final SharedPreferences.Editor storage = prefs.edit();
		storage.putString(CACHE_APP,s);
		storage.commit();
	}


    public static final String PREF_NOTIFICATIONS = "pref_notifications";

    public void setNotificationsEnabled(boolean enableNotifications) {
        final SharedPreferences.Editor storage = prefs.edit();
        storage.putBoolean(PREF_NOTIFICATIONS,enableNotifications);
        storage.commit();
    }


	public boolean isLocationEnabled() {
		// Location counts as off until it has been explicitly enabled.
		return prefs.getBoolean(PREF_LOCATION,false);
	}


	public void setDebugModeUnlocked(boolean unlocked) {
		final SharedPreferences.Editor storage = prefs.edit();
		storage.putBoolean(PREF_DEBUG_MODE_UNLOCKED,unlocked);
		storage.commit();
	}

    public boolean isNotificationsEnabled() {
        // Defaults to true, unlike location and debug mode, so notifications count as on until
        // they are turned off.
        return prefs.getBoolean(PREF_NOTIFICATIONS,true);
    }

	public String getRefreshToken() {
		return prefs.getString(PREF_USERSESSION_REFRESHTOKEN,null);
	}
	
	public long getRefreshTokenExpiration() {
		// Returns 0 when no expiry is stored, for example after clearSession.
		return prefs.getLong(PREF_USERSESSION_REFRESHTOKEN_EXPIRATION,0);
	}

	/**
	 * Removes both session keys in one commit, after which getRefreshToken returns null.
	 */
	public void clearSession() {
		final SharedPreferences.Editor storage = prefs.edit();
		storage.remove(PREF_USERSESSION_REFRESHTOKEN);
		storage.remove(PREF_USERSESSION_REFRESHTOKEN_EXPIRATION);
		storage.commit();
	}

	public String getEndpoint() {
		// The fallback argument is evaluated on every call, so Meridian.getShared() is queried
		// even when an endpoint is already stored.
		return prefs.getString(PREF_ENDPOINT, Meridian.getShared().getAPIBaseUri().toString());
	}
	
	public String getCacheApp() {
		return prefs.getString(CACHE_APP, "");
	}
	
	public boolean isDebugModeUnlocked() {
		return prefs.getBoolean(PREF_DEBUG_MODE_UNLOCKED,false);
	}
 }
