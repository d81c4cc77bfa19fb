// Stand-in for the AMap location SDK (v1), used because that location service cannot be had here.
package com.amap.api.location;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

// One fix per request, posted on the main thread, from stub.location = "province,city,district"
// (an empty part reads as null); no fix when unset.
public class LocationManagerProxy {
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private final Set<AMapLocationListener> listeners = new HashSet<AMapLocationListener>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Activity activity) {
        return new LocationManagerProxy();
    }

    /**
     * `minTime` and `minDistance` are ignored here, unlike the AMap SDK, which uses them to pace
     * repeated fixes.
     */
    public void requestLocationData(final String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            listeners.add(listener);
        }
        String setting = System.getProperty("stub.location");
        if (TextUtils.isEmpty(setting)) {
            return;
        }
        final String[] parts = setting.split(",", -1);
        main().post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationManagerProxy.this) {
                    if (!listeners.contains(listener)) {
                        return;
                    }
                }
                AMapLocation fix = new AMapLocation(provider);
                fix.setTime(System.currentTimeMillis());
                fix.setProvince(part(parts, 0));
                fix.setCity(part(parts, 1));
                fix.setDistrict(part(parts, 2));
                listener.onLocationChanged(fix);
            }
        });
    }

    private static String part(String[] parts, int i) {
        if (i >= parts.length) {
            return null;
        }
        String p = parts[i].trim();
        return p.isEmpty() ? null : p;
    }

    public synchronized void removeUpdates(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized void destroy() {
        listeners.clear();
    }
}
