// Stand-in for the MOL payment SDK's result callback (billing): the one member MolBridge
// implements.
package com.mol.payment;

import android.os.Bundle;

public interface PaymentListener
{
	void onBack(int resultCode, Bundle data);
}
