package com.dravazo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

/**
 * The app's way to the store's billing service: while it runs, BillingHelper sends its requests
 * through it.
 */
public class BillingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		BillingHelper.mService = this;
	}

	boolean checkBillingSupported() {
		return MarketBillingService.checkBillingSupported();
	}

	void requestPurchase(String aProductId) {
		int lState = MarketBillingService.requestPurchase(aProductId);
		// The state the store returned goes straight back to BillingHelper.
		BillingHelper.purchaseStateChanged(aProductId, lState);
	}

	@Override
	public void onDestroy() {
		// Clears the field only if it still points at this instance, so a newer instance created
		// meanwhile stays registered.
		if (BillingHelper.mService == this) {
			BillingHelper.mService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
}
