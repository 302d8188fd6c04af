/*
 * Drives account creation and activation through the app's screens against the backend. The tests
 * cover the full path from Registration through CreateAccount and Activate to the tabs, the rules
 * that enable Create, and the warnings shown on leaving an address field. They also cover a
 * trailing space in the address, a screen destroyed while activation is still running, and a
 * second sign-up with the same address.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import java.util.List;

import org.junit.Test;

public class AccountTest extends AppRun {

	@Test
	public void createAccountThenActivateWithMailedCodeLeadsToTabs() throws Exception {
		Activity registration = open(new Intent("com.dravazo.REGISTRATION"));
		assertTrue(((TextView) registration.findViewById(R.id.tvRegistration)).getText().toString()
				.contains("activation code"));
		click(registration, R.id.btnCreateA);
		Activity create = next(registration);
		create(create, "ann@example.org", "Ann", "Lee");
		assertTrue(create.isFinishing());

		// Back on Registration after CreateAccount has finished, the success dialog is expected
		// there.
		returnTo(registration);
		AlertDialog sent = dialog();
		assertTrue(shown(sent).contains("Account creation successful"));
		sent.dismiss();
		click(registration, R.id.btnCode);
		Activity activate = next(registration);
		// The code is typed in lower case, and the test expects activation to succeed with it.
		type(activate, R.id.editTxtActivationCode, backend.codeMailedTo("ann@example.org").toLowerCase());
		click(activate, R.id.btnActivate);
		assertTrue(activate.isFinishing());
		SharedPreferences prefs = activate.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Activation stores the first and last names joined by a space.
		assertEquals("Ann Lee", prefs.getString("MyName", ""));

		returnTo(registration);
		Activity tabs = next(registration);
		assertEquals(TabPage.class, tabs.getClass());
	}

	@Test
	public void createIsEnabledOnlyForAMatchingAddressWithAtAndPeriodAndBothNames() throws Exception {
		Activity create = open(new Intent("com.dravazo.CREATEACCOUNT"));
		Button ok = (Button) create.findViewById(R.id.btnCreate);
		type(create, R.id.editTextemail, "bob@example.org");
		type(create, R.id.editTextemail2, "bob@example.org");
		type(create, R.id.editTextFirst, "Bob");
		// Both addresses match, but the last name is still empty.
		assertFalse(ok.isEnabled());
		type(create, R.id.editTextLast, "Ray");
		assertTrue(ok.isEnabled());
		type(create, R.id.editTextemail2, "bob@example.com");
		assertFalse(ok.isEnabled());
		// One address lacks the @ and the other lacks the period; matching them is not enough.
		for (String bad : new String[] { "bobexample.org", "bob@exampleorg" }) {
			type(create, R.id.editTextemail, bad);
			type(create, R.id.editTextemail2, bad);
			assertFalse(bad, ok.isEnabled());
		}
	}

	@Test
	public void leavingABadOrUnmatchedAddressWarns() throws Exception {
		Activity create = open(new Intent("com.dravazo.CREATEACCOUNT"));
		View email = create.findViewById(R.id.editTextemail);
		View email2 = create.findViewById(R.id.editTextemail2);
		type(create, R.id.editTextemail, "bob@example");
		// Calling the focus listener with false acts as the user leaving the field.
		email.getOnFocusChangeListener().onFocusChange(email, false);
		assertTrue(shown(dialog()).contains("Please enter a valid email address."));
		dialog().dismiss();
		type(create, R.id.editTextemail, "bob@example.org");
		type(create, R.id.editTextemail2, "bob@example.com");
		email2.getOnFocusChangeListener().onFocusChange(email2, false);
		assertTrue(shown(dialog()).contains("The email addresses do not match."));
	}

	@Test
	public void aTrailingSpaceStillCreatesAndLeavingMidActivationDoesNotCrash() throws Exception {
		Activity create = open(new Intent("com.dravazo.CREATEACCOUNT"));
		// The trailing space in the address must not block creation.
		create(create, "dee@example.org ", "Dee", "Do");
		assertTrue(create.isFinishing());

		Activity activate = open(new Intent("com.dravazo.ACTIVATE"));
		type(activate, R.id.editTxtActivationCode, backend.codeMailedTo("dee@example.org "));
		// Activation's background work is held so the screen can be destroyed before it runs;
		// running it afterwards must not crash and must still set ACTIVATED.
		List<Runnable> check = holdBackgroundWork();
		click(activate, R.id.btnActivate);
		destroy(activate);
		check.forEach(Runnable::run);
		idle();
		assertTrue(activate.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ACTIVATED", false));
	}

	@Test
	public void sameAddressAgainResendsTheCodeAndAWrongCodeWarns() throws Exception {
		// A first account is activated so that the second sign-up below uses an address that
		// already exists.
		String code = activateNew("cat@example.org", "Cat", "Ng");
		Activity registration = open(new Intent("com.dravazo.REGISTRATION"));
		click(registration, R.id.btnCreateA);
		Activity create = next(registration);
		create(create, "cat@example.org", "Cat", "Ng");
		returnTo(registration);
		assertTrue(shown(dialog()).contains("Your activation code has been sent again."));
		// Resending gives the same code, not a new one.
		assertEquals(code, backend.codeMailedTo("cat@example.org"));

		Activity activate = open(new Intent("com.dravazo.ACTIVATE"));
		type(activate, R.id.editTxtActivationCode, "WRONG1");
		click(activate, R.id.btnActivate);
		assertTrue(shown(dialog()).contains("Please enter a valid registration code."));
		// A wrong code keeps the Activate screen open.
		assertFalse(activate.isFinishing());
	}
}
