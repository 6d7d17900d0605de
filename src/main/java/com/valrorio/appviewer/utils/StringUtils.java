/*
 * Null-tolerant string checks built on the Strings helper and Android's URL and email validators.
 */
package com.valrorio.appviewer.utils;

import android.util.Patterns;
import android.webkit.URLUtil;

import com.valrorio.meridian.internal.util.Strings;

public class StringUtils {
	
	public static boolean isNotEmpty(String s) {
		return !Strings.isNullOrEmpty(s);
	}

	public static boolean isValidUrl(String url) {
		return URLUtil.isValidUrl(url);
	}
	public static boolean isValidEmail(String email) {
		// The empty check runs first, so the email pattern never sees null, and both null and ""
		// are reported as invalid.
		return !Strings.isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	
}
