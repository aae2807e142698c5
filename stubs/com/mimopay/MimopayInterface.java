// Stand-in for the Mimopay SDK's result callback (billing): the one member MimopayBridge
// implements.
package com.mimopay;

import java.util.ArrayList;

public interface MimopayInterface
{
	void onReturn(String result, ArrayList<String> errors);
}
