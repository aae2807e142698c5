package com.brarotra;

/**
 * Build settings. DEBUG turns on the billing helper's debug log.
 */
public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
