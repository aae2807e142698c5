// Stand-in for Google Play services' OAuth scope: a scope is named by its URI.
package com.google.android.gms.common.api;

public final class Scope
{
	private final String uri;

	public Scope(String uri)
	{
		this.uri = uri;
	}

	public String getScopeUri()
	{
		return uri;
	}
}
