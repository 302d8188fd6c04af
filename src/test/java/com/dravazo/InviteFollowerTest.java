/*
 * Checks the invite screen. A valid address gets a code from the backend inside a prefilled mail
 * that goes out through the chooser. A trailing space is still accepted, and destroying the screen
 * in the middle of a request does not crash. A malformed address only produces a warning.
 */
package com.dravazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dravazo.phonetracker.lite.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InviteFollowerTest extends AppRun {

	@Test
	public void aValidAddressGetsACodeInTheFilledMailAndOpensTheEmailChooser() throws Exception {
		activateNew("ivy@example.org", "Ivy", "In");
		Activity invite = open(new Intent(RuntimeEnvironment.getApplication(), InviteFollower.class));
		type(invite, R.id.editTextInviteFollower, "joe@example.org");
		click(invite, R.id.btnInviteEmail);
		Intent chooser = nextIntent(invite);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail itself is the chooser's EXTRA_INTENT. Its text must name the inviter, the store
		// address and a six-character code made of capitals and digits.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "joe@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.matches("Ivy In invites you to follow their phone\\. Install Phone Tracker from "
				+ "https://market\\.android\\.com/details\\?id=com\\.dravazo\\.phonetracker\\.full and enter the code [A-Z0-9]{6}\\.\\s*"));
		// The screen closes itself once the chooser has been sent.
		assertTrue(invite.isFinishing());
	}

	@Test
	public void aTrailingSpaceStillOpensTheChooserAndLeavingMidInvitationDoesNotCrash() throws Exception {
		activateNew("una@example.org", "Una", "Un");
		// The address is passed with a trailing space, and the invite helper must still get
		// through with it.
		invite("joe@example.org ");

		Activity invite = open(new Intent(RuntimeEnvironment.getApplication(), InviteFollower.class));
		type(invite, R.id.editTextInviteFollower, "joe@example.org");
		// Held back so that the invitation's result arrives only after the screen has been
		// destroyed.
		List<Runnable> invitation = holdBackgroundWork();
		click(invite, R.id.btnInviteEmail);
		destroy(invite);
		invitation.forEach(Runnable::run);
		idle();
	}

	@Test
	public void aBadAddressWarnsAndSendsNothing() throws Exception {
		Activity invite = open(new Intent(RuntimeEnvironment.getApplication(), InviteFollower.class));
		// An address that has nothing after a dot following the at sign counts as invalid.
		type(invite, R.id.editTextInviteFollower, "joe@example");
		click(invite, R.id.btnInviteEmail);
		assertTrue(shown(dialog()).contains("Please enter a valid email address."));
		assertNull(nextIntent(invite));
	}
}
