package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.dravazo.phonetracker.lite.R;

import org.junit.Test;

public class AccountTest extends AppRun {

	@Test
	public void createAccountThenActivateWithMailedCodeLeadsToTabs() throws Exception {
		Activity registration = open(new Intent("com.dravazo.REGISTRATION"));
		assertTrue(((android.widget.TextView) registration.findViewById(R.id.tvRegistration)).getText().toString()
				.contains("activation code"));
		click(registration, R.id.btnCreateA);
		Activity create = next(registration);
		type(create, R.id.editTextemail, "ann@example.org");
		type(create, R.id.editTextemail2, "ann@example.org");
		type(create, R.id.editTextFirst, "Ann");
		type(create, R.id.editTextLast, "Lee");
		click(create, R.id.btnCreate);
		assertTrue(create.isFinishing());

		returnTo(registration);
		AlertDialog sent = dialog();
		assertTrue(shown(sent).contains("Account creation successful"));
		sent.dismiss();
		click(registration, R.id.btnCode);
		Activity activate = next(registration);
		type(activate, R.id.editTxtActivationCode, backend.codeMailedTo("ann@example.org").toLowerCase());
		click(activate, R.id.btnActivate);
		assertTrue(activate.isFinishing());
		SharedPreferences prefs = activate.getSharedPreferences("Settings", 0);
		assertEquals("Ann Lee", prefs.getString("MyName", ""));

		returnTo(registration);
		Activity tabs = next(registration);
		assertEquals(TabPage.class, tabs.getClass());
	}
}
