// Stand-in for Google Play services' signed-in account: the id and display name that the host's
// sign-in screen handed back.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String id;
	private final String displayName;

	GoogleSignInAccount(String id, String displayName)
	{
		this.id = id;
		this.displayName = displayName;
	}

	public String getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
