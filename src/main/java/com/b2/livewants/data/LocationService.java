/*
 * Keeps a process-wide last known device location and turns coordinates into a readable place
 * name. The single instance asks the platform for the best enabled coarse provider, seeds the
 * location from that provider's last fix and registers a listener that overwrites it on each
 * update. getLocation retries setup only while no fix exists and throws NoLocationException if
 * there is still none. On an emulator, fixed coordinates are used instead and no listener is
 * registered.
 */
package com.b2.livewants.data;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.b2.livewants.ui.util.UiHelper;
import com.b2.livewants.utils.Helper;

import java.io.IOException;
import java.util.List;

public class LocationService {

	private static final String TAG = LocationService.class.getSimpleName();

	/**
	 * Volatile because the listener writes it on the main thread while callers may read it from
	 * other threads.
	 */
	private volatile Location mLastLocation;
	private LocationManager mLocMan;
	private CurrentLocationListener mLocationListener;
	private Geocoder mGeoCoder;

	private static LocationService sInstance;

	private LocationService(final Context ctx) {
		mLocMan = ((LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE));
		mGeoCoder = new Geocoder(ctx);
		checkLocationProvider();
	}

	/**
	 * Runs at most one registration: once a listener exists, later calls do nothing even if no fix
	 * has arrived yet.
	 */
	private synchronized void checkLocationProvider() {
		if (mLocationListener == null) {
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			// The true flag limits the choice to enabled providers; null means none is enabled,
			// leaving the location null and the listener unset so a later call can try again.
			final String provider = mLocMan.getBestProvider(crit, true);
			if(Helper.runsOnEmulator()){
				mLastLocation = new Location(provider);
				mLastLocation.setLatitude(60.12345);
				mLastLocation.setLongitude(-1.5543);
			}else{
				if (provider != null) {
					mLastLocation = mLocMan.getLastKnownLocation(provider);

					mLocationListener = new CurrentLocationListener();
				// requestLocationUpdates without an explicit Looper needs a looper thread, so a
				// background caller posts the registration to the main looper instead. Updates are
				// requested at most every 10000 ms and 10 m.
				if (UiHelper.runsOnMainThread()) {
					mLocMan.requestLocationUpdates(provider, 10000, 10,
							mLocationListener);
				} else {
					// Register for updates from the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							mLocMan.requestLocationUpdates(provider, 10000, 10,
									mLocationListener);
						}
					});
				}
			}
		}
		}
	}

	/**
	 * Uses the application context so the singleton does not keep an Activity alive.
	 */
	public static LocationService getInstance(Context ctx) {
		synchronized (LocationService.class) {
			if (sInstance == null) {
				sInstance = new LocationService(ctx.getApplicationContext());
			}
		}

		return sInstance;
	}

	@Override
	protected void finalize() throws Throwable {
		if (mLocationListener != null) {
			mLocMan.removeUpdates(mLocationListener);
		}
	}

	public Location getLocation() throws NoLocationException {
		if (mLastLocation == null) {
			checkLocationProvider();
		}

		if (mLastLocation == null) {
			throw new NoLocationException();
		} else {
			return mLastLocation;
		}
	}

	/**
	 * Returns an empty string when no location is known, logging the cause; geocoder IOExceptions
	 * still propagate.
	 */
	public String getCity() throws IOException {
		String city = "";
		try {
			Location loc = getLocation();
			city = getCity(loc.getLatitude(), loc.getLongitude());
		} catch (NoLocationException e) {
			Log.e(TAG, "Could not get the location", e);
		}
		return city;
	}

	/**
	 * Uses only the first geocoder match, appending the admin area or, if that is empty, the
	 * country code. For example locality "Springfield" with area "Illinois" gives "Springfield,
	 * Illinois"; with no area and country "US" it gives "Springfield, US". No match returns "".
	 */
	public String getCity(double latitude, double longitude) throws IOException {
		String city = "";
		List<Address> addresses = mGeoCoder.getFromLocation(latitude, longitude,
				1);
		if (addresses != null && addresses.size() > 0) {
			Address adr = addresses.get(0);
			String area = adr.getAdminArea();
			String country = adr.getCountryCode();
			city = adr.getLocality();
			StringBuilder sb = new StringBuilder();
			sb.append(city);
			if (area != null && area.length() > 0) {
				sb.append(", ");
				sb.append(area);
			} else if (country != null && country.length() > 0) {
				sb.append(", ");
				sb.append(country);
			}
			city = sb.toString();
		}

		return city;
	}

	private class CurrentLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			mLastLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

	}
}
