/*
 * Checks the screen that lists the user's followers. It covers its reminder, turning a follower's
 * access off and on through confirmation dialogs, removing a follower with a long click, and
 * opening the invite screen. It also checks that a follower whose access is off cannot mark that
 * person for the map.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dravazo.phonetracker.lite.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackingMeTest extends AppRun {

	@Test
	public void listsMyFollowerAndTurnsItsAccessOffOnAndRemovesIt() throws Exception {
		// Signs in with the inviter's code, so the follower appears in this account's list.
		signIn(inviterAndFollower("Olga Oz", "Pat Pi")[0]);

		TrackingMe trackingMe = (TrackingMe) open(new Intent(RuntimeEnvironment.getApplication(), TrackingMe.class));
		assertTrue(shown(dialog()).contains("These people follow you."));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(trackingMe.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("TrackingMeDontRemind", false));
		ListView list = trackingMe.getListView();
		assertEquals("Pat Pi", list.getAdapter().getItem(0));
		// A checked row means access is on. Each click asks for confirmation, and the negative
		// button confirms the change.
		assertTrue(list.isItemChecked(0));

		shadowOf(list).performItemClick(0);
		assertTrue(shown(dialog()).contains("turn off this person's ability to follow you for now"));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(list.isItemChecked(0));
		shadowOf(list).performItemClick(0);
		assertTrue(shown(dialog()).contains("let this person follow you again"));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(list.isItemChecked(0));
		assertTrue(TabPageTest.history(trackingMe).contains("Follower Access On"));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// With no followers left, the popup that suggests inviting someone is shown.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, trackingMe.findViewById(R.id.iVTrackingmepopup).getVisibility());
		assertTrue(TabPageTest.history(trackingMe).contains("Follower Removed"));

		click(trackingMe, R.id.btninviteFriends);
		assertEquals(InviteFollower.class.getName(), nextIntent(trackingMe).getComponent().getClassName());
	}

	@Test
	public void whomIFollowCannotBeMarkedForTheMapWhileMyAccessIsOff() throws Exception {
		String[] codes = inviterAndFollower("Quinn Q", "Rae R");
		signIn(codes[0]);
		TrackingMe trackingMe = (TrackingMe) open(new Intent(RuntimeEnvironment.getApplication(), TrackingMe.class));
		dialog().dismiss();
		// Turns the follower's access off from the inviter's account, then signs in as the
		// follower.
		shadowOf(trackingMe.getListView()).performItemClick(0);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		signIn(codes[1]);

		Activity tracking = ImTrackingTest.openImTracking();
		shadowOf((ListView) tracking.findViewById(R.id.imtrackinglistview)).performItemClick(1);
		// While access is off, row 1 (the person followed) stays unmarked and the map button stays
		// disabled.
		assertEquals(0, ImTracking.ping[1]);
		assertFalse(tracking.findViewById(R.id.btnMaps).isEnabled());
	}
}
