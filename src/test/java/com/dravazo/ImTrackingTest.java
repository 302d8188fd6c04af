/*
 * Covers the screen that lists the people the user follows: its reminder dialog, the order of the
 * rows, marking a row for the map, deleting a followed person and following them again, and the
 * cap on adding people for each build. openImTracking and row are reused by other tests to open
 * this screen and read a row's name.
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

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImTrackingTest extends AppRun {

	static Activity openImTracking() throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), ImTracking.class));
	}

	static String row(Activity tracking, int position) {
		ListView list = (ListView) tracking.findViewById(R.id.imtrackinglistview);
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("name").toString();
	}

	@Test
	public void listsMeAndWhomIFollowMarksPinsAndOpensTheMap() throws Exception {
		// codes holds one sign-in code per account. Index 0 is used later to invite and index 1 to
		// follow.
		String[] codes = inviterAndFollower("Amy Ash", "Ben Bay");
		assertTrue(TabPageTest.history(RuntimeEnvironment.getApplication()).contains("User Added To Follow"));

		Activity tracking = openImTracking();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(tracking.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ImTrackingDontRemind", false));
		// Row 0 is the signed-in user's own entry, and row 1 is the person followed.
		assertEquals("Ben Bay", row(tracking, 0));
		assertEquals("Amy Ash", row(tracking, 1));

		ListView list = (ListView) tracking.findViewById(R.id.imtrackinglistview);
		View map = tracking.findViewById(R.id.btnMaps);
		// ping holds one mark per row. The first click sets row 1 to 1, shows its pin and enables
		// the map button. A second click clears the mark and disables the button. A third click
		// marks the row again so the map can open.
		shadowOf(list).performItemClick(1);
		assertEquals(1, ImTracking.ping[1]);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivimtrackingpin).getVisibility());
		assertTrue(map.isEnabled());
		shadowOf(list).performItemClick(1);
		assertEquals(0, ImTracking.ping[1]);
		assertFalse(map.isEnabled());
		shadowOf(list).performItemClick(1);
		click(tracking, R.id.btnMaps);
		assertEquals(Maps.class.getName(), nextIntent(tracking).getComponent().getClassName());

		// A long click followed by the negative button deletes the followed person. The row then
		// reads an empty name.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", row(tracking, 1));
		assertTrue(TabPageTest.history(tracking).contains("Deleted From Following"));

		// Following again needs a fresh invitation made from the inviter's account and redeemed
		// from the follower's account. A refresh then refills row 1.
		signIn(codes[0]);
		String invitation = invite("ben@example.org");
		signIn(codes[1]);
		follow(invitation);
		click(tracking, R.id.btnRefresh);
		assertEquals("Amy Ash", row(tracking, 1));
	}

	@Test
	public void addPersonKeepsToTheLiteAndFullLimits() throws Exception {
		// isLite, isPaid, a number followed that may add one more, and one that may not
		Object[][] builds = { { true, false, 1, 2 }, { false, false, 2, 3 }, { false, true, 9, 10 } };
		// For each build, a count one below the cap opens the add-person action. At the cap, the
		// paid build refuses with a dialog and the others show the upgrade popup, and no Intent
		// goes out. For example, the lite build may add one more person with 1 followed but not
		// with 2.
		for (Object[] build : builds) {
			RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
					.putBoolean("isLite", (Boolean) build[0]).putBoolean("isPaid", (Boolean) build[1]).commit();
			Activity tracking = openImTracking();
			ImTracking.peoplesize = (Integer) build[2];
			click(tracking, R.id.btnAddFriends);
			assertEquals("com.dravazo.ADDPERSON", nextIntent(tracking).getAction());
			ImTracking.peoplesize = (Integer) build[3];
			click(tracking, R.id.btnAddFriends);
			if ((Boolean) build[1]) {
				assertTrue(shown(dialog()).contains("maximum number"));
			} else {
				assertEquals(View.VISIBLE, tracking.findViewById(R.id.iVImtrackingLitepopup).getVisibility());
			}
			assertEquals(null, nextIntent(tracking));
		}
	}
}
