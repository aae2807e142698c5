// Stand-in for Google Play services' connection result codes: only the two that GoogleConnector
// compares against, with Google's values.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
