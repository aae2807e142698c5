// Stand-in for Google Play services' failed-call exception: what a failed task throws from
// getResult (a cancelled sign-in, for one).
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
	public ApiException(String message)
	{
		super(message);
	}
}
