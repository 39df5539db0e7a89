// Stand-in for Google Play services' location entry point: its fused API hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
