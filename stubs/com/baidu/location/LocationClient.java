// Stand-in for the map and location SDK: reports the device's last known position
// (Android's LocationManager, newest fix over all providers) to its listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Vector<BDLocationListener> listeners = new Vector<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is only stored, since report never reads it, so coordinate type and mode change
	 * nothing here, unlike Baidu's client, which applies them.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.post(this::report);
	}

	public void requestLocation() {
		if (started) {
			handler.post(this::report);
		}
	}

	public void stop() {
		started = false;
	}

	private void report() {
		if (!started) {
			return;
		}
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		if (best == null) {
			return;
		}
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(new BDLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy()));
		}
	}
}
