// Stand-in for the store's in-app billing service, which is not rebuilt here. It says billing is
// supported and answers every purchase as not purchased; only a test's own call to answerPurchased
// makes it answer purchased.
package com.android.vending.billing;

public final class MarketBillingService {
	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;

	private static boolean sAnswerPurchased = false;

	public static void answerPurchased(boolean aPurchased) {
		sAnswerPurchased = aPurchased;
	}

	public static boolean checkBillingSupported() {
		return true;
	}

	public static int requestPurchase(String aProductId) {
		return sAnswerPurchased ? PURCHASED : CANCELED;
	}
}
