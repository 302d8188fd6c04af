/*
 * Checks the upgrade screen for each build. The lite and paid builds send the user to the store
 * page. An unpaid full build buys through in-app billing, and only a purchase that the billing
 * service reports as bought sets isPaid.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dravazo.phonetracker.lite.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ReviewTest extends AppRun {
	static final String STORE_PAGE = "https://market.android.com/details?id=com.dravazo.phonetracker.full";

	/**
	 * The billing service's answer is static, so it is reset after each test to keep later tests
	 * unpaid.
	 */
	@After
	public void storeAnswersUnpaidAgain() {
		MarketBillingService.answerPurchased(false);
	}

	@Test
	public void liteAndPaidBuildsGoToTheStorePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity review = open(new Intent(app, Review.class));
		assertEquals("Upgrade to the full version to follow more people.",
				((TextView) review.findViewById(R.id.tvreview)).getText().toString().trim());
		click(review, R.id.btntowebsite);
		assertEquals(STORE_PAGE, nextIntent(review).getDataString());

		app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("isLite", false).putBoolean("isPaid", true).commit();
		review = open(new Intent(app, Review.class));
		click(review, R.id.btntowebsite);
		assertEquals(STORE_PAGE, nextIntent(review).getDataString());
	}

	@Test
	public void unpaidFullBuildBuysThroughBillingAndOnlyAPurchaseSetsPaid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("isLite", false).commit();
		Activity review = open(new Intent(app, Review.class));
		// The screen asks for the billing service to start. Building the service from that
		// recorded Intent lets the purchase requests be answered.
		Robolectric.buildService(BillingService.class, shadowOf(app).getNextStartedService()).create();

		// While billing answers unpaid, a click records a request for add_10_people but neither
		// sets isPaid nor opens a page.
		click(review, R.id.btntowebsite);
		assertEquals("add_10_people", BillingHelper.latestPurchase.productId);
		assertFalse(prefs.getBoolean("isPaid", false));
		assertEquals(null, nextIntent(review));

		// Once billing answers purchased, the next click sets isPaid, shows the success dialog and
		// changes the screen's text.
		MarketBillingService.answerPurchased(true);
		click(review, R.id.btntowebsite);
		assertTrue(prefs.getBoolean("isPaid", false));
		assertTrue(shown(dialog()).contains("Upgrade Successful"));
		assertEquals("Buy the upgrade to follow up to ten people.",
				((TextView) review.findViewById(R.id.tvreview)).getText().toString().trim());
	}
}
