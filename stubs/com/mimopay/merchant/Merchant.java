// Stand-in for the Mimopay SDK's merchant value helper (billing): only the member MimopayBridge
// calls. The strings it is given are hidden on purpose; this stand-in decodes nothing and hands
// back what it was given.
package com.mimopay.merchant;

public class Merchant
{
	public static String get(boolean isPackage, String value)
	{
		return value;
	}
}
