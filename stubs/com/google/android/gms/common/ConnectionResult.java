// Stand-in for Google Play services' connection result; the stand-in client always connects, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
}
