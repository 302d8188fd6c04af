package com.dravazo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashTest extends AppRun {

	@Test
	public void firstStartShowsWelcomeFromBackendThenRegistration() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		AlertDialog welcome = dialog();
		System.out.println("Splash dialog: " + welcome);
		press(welcome, DialogInterface.BUTTON_POSITIVE);
		Activity next = next(splash);
		assertEquals(Registration.class, next.getClass());
	}
}
