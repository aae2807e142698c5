/*
 * Stores the billing setup result in GoogleBridge.billingSupported and, on success, splits the
 * comma-separated product list into SKU IDs and starts an inventory query with details for them.
 */
package com.brarotra.legend;

import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;

import java.util.LinkedList;
import java.util.List;

class SetupListener implements IabHelper.OnIabSetupFinishedListener
{
    final Runnable outer;
    private final String productList;

    SetupListener(Runnable initTask, String products) {
        outer = initTask;
        productList = products;
    }

    public void onIabSetupFinished(IabResult result)
    {
        // The flag is written before the early return, so pay sees the setup outcome even when no
        // query starts.
        GoogleBridge.billingSupported = result.isSuccess();
        if (!GoogleBridge.billingSupported || GoogleBridge.mHelper == null || GoogleBridge.mHelper.asyncInProgress())
            return;

        List<String> skus = new LinkedList<String>();
        if(productList != null)
        {
            // The split does not trim, so "a, b" gives "a" and " b"; a null list gives an empty
            // SKU list, and the query still runs.
            String products[] = productList.split(",");
            if (products != null)
            {
                for (String productId : products)
                    skus.add(productId);
            }
        }
        InventoryListener inventoryListener = new InventoryListener(this, skus);
        GoogleBridge.mHelper.queryInventoryAsync(true, skus, inventoryListener);
    }
}
