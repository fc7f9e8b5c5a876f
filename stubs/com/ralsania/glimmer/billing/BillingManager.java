// Stand-in for the Google Play In-app Billing helper (the "IabHelper" sample class the app used,
// not a published artifact, not rebuilt): setup succeeds, nothing is owned, and every purchase
// is answered as failed, so no purchase can unlock the app. handleActivityResult never handles.
package com.ralsania.glimmer.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {

    /** Told once the (stand-in) billing connection is ready. */
    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    /** Told how a purchase ended; success is false for every purchase here. */
    public interface PurchaseListener {
        void onPurchaseFinished(boolean success, String sku);
    }

    /**
     * For tests only: SKUs the stand-in reports as owned / bought. Empty in the app, and nothing in
     * the app writes it.
     */
    public static final Set<String> testOwnedSkus = new HashSet<>();

    private boolean setupDone = false;

    public BillingManager(Context context) {
    }

    public void startSetup(SetupListener listener) {
        setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(true);
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /** Whether the store reports this SKU as already bought. */
    public boolean isOwned(String sku) {
        return setupDone && testOwnedSkus.contains(sku);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        if (listener != null) {
            listener.onPurchaseFinished(setupDone && testOwnedSkus.contains(sku), sku);
        }
    }

    /** Returns true only for results of a purchase flow it started; the stand-in starts none. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
