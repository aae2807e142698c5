package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.util.ArrayList;

/**
 * Handles the Play Store's com.android.vending.billing.PURCHASES_UPDATED broadcast, which comes
 * when the user's purchases change outside the game, e.g. a promo code redeemed in the store.
 * GoogleBridge.syncProductPrice registers it once billing is set up.
 */
public class GooglePromoCodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the owned purchases are queried again (no SKU details); queryInventory sends each
        // of them to Unity for verification. The lists are empty, not null, since queryInventory
        // walks them.
        GoogleBridge.queryInventory(false, new ArrayList<String>(), new ArrayList<String>());
    }
}
