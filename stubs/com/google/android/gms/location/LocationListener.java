// Stand-in for Google Play services' location listener: it receives each fix that the fused API hands on.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
