/*
 * Decides which app to open at launch. A link from the intent is kept only if its scheme matches
 * the configured URL scheme. Single-location builds post a UriEvent for their own app id straight
 * away. Multi-location builds get a location from a recent GPS fix, live updates or a 3-second
 * timeout, then pass it to searchNearbyApps. The nearby-apps response fills the application's app
 * list and opens a matching or first app, or hands over to StartupShowLocationsActivity; onDestroy
 * drops the pending timeout, the location updates and the request.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DismissEvent;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.requests.NearbyAppsRequest;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.List;

@SuppressWarnings("deprecation")
public class StartupActivity extends Activity implements LocationListener {

	private static final WhitelabelLogger log = WhitelabelLogger.getLogger("StartupActivity");
	/**
	 * Fixed 0,0 coordinate sent with the search whenever no usable fix exists.
	 */
	private static final Location NO_LOCATION = new Location(LocationManager.GPS_PROVIDER);
	static {
		NO_LOCATION.setLongitude(0);
		NO_LOCATION.setLatitude(0);
	}

	/**
	 * Holds the 3-second location timeout; it is cleared when a search starts or the screen is
	 * destroyed.
	 */
	Handler handler = new Handler();

	Uri link;
	NearbyAppsRequest request;
	LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_startup);

		int backgroundColor = Color.parseColor("#000000");
		findViewById(R.id.startup_background).setBackgroundColor(backgroundColor);
		CircleProgressBar progressBar = (CircleProgressBar) findViewById(R.id.startup_progress);
		progressBar.setColorSchemeColors(backgroundColor);

		link = getIntent().getData();

		log.debug("Trying to open link: %s", link != null ? link.toString() : "null");
		
		if (link != null && !link.getScheme().equals(getString(R.string.url_scheme))) {
			log.debug("Trying to open a link with a wrong scheme (%s)", link.getScheme());
			link = null; // links with a foreign scheme are ignored
		}

		if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
			UriEvent.ofTitle(MeridianApplication.getAppId()).withUri(link).post();
		} else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
			if (!isLocationUsable()) {
				// location not usable: search with NO_LOCATION
				searchNearbyApps(NO_LOCATION);
			} else {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A cached GPS fix is used only if its accuracy is positive and under 5000 m.
				// Otherwise updates are requested at most every 500 ms with no distance threshold,
				// and after 3000 ms the search runs with no location.
				if (lastFix != null && lastFix.getAccuracy() > 0 && lastFix.getAccuracy() < 5000) {
					handleLocation(lastFix);
				} else {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handleLocation(null);
						}
					}, 3000);
				}
			}
		} else {
			log.error("Configuration error, neither ORG_ID nor APP_ID were found");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending fix or timeout and a search still in flight are dropped with the screen.
		handler.removeCallbacksAndMessages(null);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (request != null) {
			request.cancel();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Inaccurate fixes are ignored and updates keep running until a good one arrives or the
		// timeout fires. locationManager is non-null here because updates are only requested after
		// it is assigned.
		if (location.getAccuracy() > 0 && location.getAccuracy() < 5000) {
			locationManager.removeUpdates(this);		
			searchNearbyApps(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	protected void onResume() {
		MeridianAnalytics.event("Application", "Launch");
		super.onResume();
	}

	/**
	 * Shared by the cached-fix and timeout paths. A null location makes the search send
	 * NO_LOCATION and later rules out auto-opening the first app.
	 */
	private void handleLocation(Location location) {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		searchNearbyApps(location);
	}

	private void showLocations() {
		Intent intent = new Intent(this, StartupShowLocationsActivity.class);
		// Forwards the launch intent's raw data rather than the scheme-checked link field.
		Uri data = getIntent().getData();
		intent.setData(data);
		startActivity(intent);
		finish();
	}

	@SuppressWarnings("unchecked")
	private void searchNearbyApps(final Location location) {
		// Cancels the pending timeout, so a search started by a fix is not followed by a second
		// one.
		handler.removeCallbacksAndMessages(null);
		request = new NearbyAppsRequest.Builder()
			.setOrgId(MeridianApplication.getOrgId())
			.setLocation(location != null ? location : NO_LOCATION)
			.setListener(new MeridianRequest.Listener() {
				public void onAppsLoaded(List<App> response) {
					MeridianApplication.clearApps();
					String appId = null;
					// Every app is registered. If several apps match the link host, by domain or
					// by app id, the last one wins; for example, a link whose host equals an app's
					// domain opens that app.
					for (App app : response) {
						MeridianApplication.addApp(app);
						log.debug("Comparing this link: %s", link != null ? link.toString() : "null");
						log.debug("To this domain %s and this id %s", app.getAppInfo().getDomain(), app.getAppInfo().getAppId());
						if (link != null && (app.getAppInfo().getDomain().equals(link.getHost()) || app.getAppInfo().getAppId().equals(link.getHost()))) {
							appId = app.getAppInfo().getAppId();
						}
					}

					if (!Strings.isNullOrEmpty(appId)) {
						UriEvent.ofTitle(appId).withUri(link).post();
					} else {
						// Without a link match, the first returned app opens only when a real
						// location was used; otherwise the user picks from the list.
						if (isLocationUsable() && location != null && !response.isEmpty()) {
							UriEvent.ofTitle(response.get(0).getAppInfo().getAppId()).withUri(link).post();
						} else {
							showLocations();
						}
					}
				}

				@Override
				public void onResponse(Object response) {
					onAppsLoaded((List<App>) response);
				}
			})
			.setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable t) {
					log.debug("Error searching nearby apps", t);
					// A failed search posts a DismissEvent rather than opening any app.
					DismissEvent.create().post();
				}
			})
			.build();
		request.sendRequest();
	}
	
	private boolean isLocationUsable() {
		return Dev.isLocationEnabled(this) && LocationPermissionHelper.getInstance().isLocationEnabled();
	}
}
