/*
 * Checks following through an invitation code: Lou follows Kim with the code in lower case, lands
 * back on the tabs without a failure flag and gets a History entry naming Kim; using the same code
 * again sets verificationfailed.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AddPersonTest extends AppRun {

	@Test
	public void aCodeFromAnInvitationMakesMeFollowItsSenderOnce() throws Exception {
		activateNew("kim@example.org", "Kim", "Ko");
		String invitation = invite("lou@example.org");
		activateNew("lou@example.org", "Lou", "Lo");
		Intent back = follow(invitation.toLowerCase()).getIntent();
		assertEquals(TabPage.class.getName(), back.getComponent().getClassName());
		assertFalse(back.getBooleanExtra("verificationfailed", true));
		assertTrue(TabPageTest.history(RuntimeEnvironment.getApplication())
				.matches(".*\"event\":\"User Added To Follow\",\"Message\":\"Kim Ko\".*"));

		// A second use of the code is refused.
		assertTrue(follow(invitation).getIntent().getBooleanExtra("verificationfailed", false));
	}
}
