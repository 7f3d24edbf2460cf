// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, because
// Play services can't be had here. The app only uses it as a parameter type.
package com.google.android.gms.common;

public class ConnectionResult {
}
