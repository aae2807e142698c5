/*
 * Takes the inventory query started by SetupListener, sends Unity the price and currency of each
 * requested SKU the store knows as action 100, then queues every owned purchase in GoogleBridge
 * and consumes them.
 */
package com.brarotra.legend;

import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Inventory;
import com.brarotra.payments.checkout3v.Purchase;
import com.brarotra.payments.checkout3v.SkuDetails;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InventoryListener implements IabHelper.QueryInventoryFinishedListener
{
    final SetupListener outer;
    private final List moreSkus;

    InventoryListener(SetupListener setupListener, List skus) {
        outer = setupListener;
        moreSkus = skus;
    }

    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        // On failure nothing is sent and owned purchases stay unconsumed until a later query or
        // purchase.
        if (result.isFailure() || inventory == null)
            return;

        JSONArray products = new JSONArray();
        try {
            // SKUs the store did not return are skipped; for the list "a,b" with only "a" known,
            // the array holds one entry.
            Iterator it = moreSkus.iterator();
            while (it.hasNext()) {
                String sku = (String) it.next();
                SkuDetails detail = inventory.getSkuDetails(sku);
                if (detail != null) {
                    JSONObject json = new JSONObject();
                    json.put("sku", detail.getSku());
                    json.put("pri", detail.getPrice());
                    json.put("cur", detail.getCurrency());
                    products.put(json);
                }
            }
        } catch (Exception e) {}

        // The product message is sent only when at least one SKU matched.
        if (products.length() > 0) {
            JSONObject reply = new JSONObject();
            try {
                reply.put("act", 100);
                reply.put("err", 1);
                reply.put("ext", products.toString());
                GoogleBridge.unity3dSendMessage(reply.toString());
            } catch (JSONException e) {
            }
        }

        // Each owned purchase goes into the map keyed by order ID, and consumeAll sends each one
        // to Unity as a pay success.
        Iterator it = inventory.getAllPurchases().iterator();
        while (it.hasNext()) {
            Purchase purchase = (Purchase) it.next();
            GoogleBridge.addPurchase(purchase);
        }
        GoogleBridge.consumeAll();
    }
}
