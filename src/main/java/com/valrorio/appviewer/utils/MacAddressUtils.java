package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Locale;

/**
 * MAC Address utility class
 * Obtain MAC Address of the device
 *
 */
public class MacAddressUtils {

	/**
	 * Returns the Wi-Fi MAC if present. Otherwise returns the lowercased address of the first of
	 * wlan0, eth0 or dummy0 that has one, or null.
	 */
	public static String getMacAddress(Context context) {
		// Try to obtain the system's WiFi MAC address first.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The WifiManager value is returned unchanged; only interface addresses are lowercased.
		String macAddress = wifiManager.getConnectionInfo().getMacAddress(); // system's WiFi MAC address
		if (macAddress != null && macAddress.length() > 0) {
			return macAddress;
		}

		// Failed to obtain the system's WiFi MAC address? (maybe WiFi is not present)
		// Try to find a MAC Address from a network interface instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Array order sets priority; the loop stops at the first non-empty address.
			String[] interfaces = { "wlan0", "eth0", "dummy0" };
			for (String iface : interfaces) {
				macAddress = getInterfaceMacAddress(iface);
				if (macAddress != null && macAddress.length() > 0) {
					break;
				}
			}

			if (macAddress == null || macAddress.length() < 1) {
				return null;
			}

			return macAddress.toLowerCase(Locale.US);
		}

		return null;
	}

	@SuppressLint("NewApi")
	private static String getInterfaceMacAddress(String interfaceName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Interface names are looked up in lowercase.
			interfaceName = interfaceName.toLowerCase(Locale.US);
			try {
				NetworkInterface iface = NetworkInterface.getByName(interfaceName);
				if (iface == null) {
					return null;
				}
				byte[] macBytes = iface.getHardwareAddress();
				return formatMacAddress(macBytes);
			} catch (Exception ignored) {
				// ignored
			}
		}
		return null;
	}

	private static String formatMacAddress(byte[] macAddressBytes) {
		if (macAddressBytes == null) {
			return null;
		}

		// Build MAC Address with a "XX:" format per byte.
		StringBuilder res = new StringBuilder();
		for (byte b : macAddressBytes) {
			// %02X gives two uppercase hex digits per byte, e.g. 10 becomes "0A". Negative bytes
			// also print as two digits.
			res.append(String.format("%02X:", b));
		}
		if (res.length() > 0) {
			// Drops the trailing colon. An empty array leaves an empty string, which returns null.
			res.deleteCharAt(res.length() - 1);
		}
		String macAddress = res.toString();
		if (macAddress.length() > 0) {
			return macAddress;
		}
		return null;
	}
}
