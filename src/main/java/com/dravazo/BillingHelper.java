/*
 * Holds static hooks into the billing service: BillingService registers itself in mService while
 * it runs, and requests made here go through it. Each purchase answer is stored in latestPurchase
 * before the completed handler gets an empty message, so the handler reads the result from that
 * field.
 */
package com.dravazo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.MarketBillingService;

/**
 * Asks the store, through the running BillingService, whether billing is supported and for
 * purchases; keeps the store's answer as latestPurchase and tells the completed handler.
 */
public class BillingHelper {
	static BillingService mService;
	private static Handler mCompletedHandler;
	public static Purchase latestPurchase;

	public static class Purchase {
		public final String productId;
		public final int purchaseState;

		Purchase(String aProductId, int aPurchaseState) {
			productId = aProductId;
			purchaseState = aPurchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == MarketBillingService.PURCHASED;
		}
	}

	public static void setCompletedHandler(Handler aHandler) {
		mCompletedHandler = aHandler;
	}

	/**
	 * False while no BillingService instance is running, since mService is null then.
	 */
	public static boolean isBillingSupported() {
		return mService != null && mService.checkBillingSupported();
	}

	public static void requestPurchase(Context aActivityContext, String aItemId) {
		if (mService != null) {
			mService.requestPurchase(aItemId);
		}
	}

	/**
	 * Called by BillingService with the store's state for the product; the field is set before the
	 * message is sent, so the handler finds this purchase there.
	 */
	static void purchaseStateChanged(String aProductId, int aState) {
		latestPurchase = new Purchase(aProductId, aState);
		if (mCompletedHandler != null) {
			mCompletedHandler.sendEmptyMessage(0);
		}
	}

	public static void stopService(Context aContext) {
		aContext.stopService(new Intent(aContext, BillingService.class));
	}
}
