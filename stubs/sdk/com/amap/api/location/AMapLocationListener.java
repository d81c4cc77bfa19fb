// Stand-in for the AMap location SDK (v1), used because that location service cannot be had here.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
