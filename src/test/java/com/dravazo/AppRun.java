package com.dravazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's screens under Robolectric against the backend stand-in, the way the phone joins
 * them: each screen is started from the intent that the previous one sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	static Backend backend;
	static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
	}

	@Before
	public void runTasksInOrder() {
		// AsyncTasks run inline, so their results are in place before the next step of a test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These are static, so they are emptied before every test; otherwise screens would carry
		// over between tests.
		controllers.clear();
		// ImTracking.ping is static, so it is zeroed so no values carry over between tests.
		Arrays.fill(ImTracking.ping, 0);
		backend.setDown(false);
	}

	/** Holds the background work that screens start from now on; it runs when its entries are run. */
	static List<Runnable> holdBackgroundWork() {
		List<Runnable> held = new ArrayList<>();
		// From here to the end of the test, background work is only queued. Each queued entry runs
		// when the test calls its run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Leaves the screen as a rotation does: it is destroyed, then the system closes its windows. */
	static void destroy(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
		// Closes the windows, such as dialogs, that the destroyed activity left open, as the
		// system does.
		WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(), null, "Activity");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the intent names or resolves to, as the system would. */
	static Activity open(Intent intent) throws Exception {
		ComponentName component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and becoming visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		// Runs the work posted to the main looper so the screen has settled before it is returned.
		idle();
		return controller.get();
	}

	/** Brings the activity back to the front, as when the screen it opened closes. */
	static void returnTo(Activity activity) {
		// Goes through restart and onResume, so anything a screen does on return, such as showing
		// a dialog, happens here.
		controllers.get(activity).pause().stop().restart().start().resume();
		idle();
	}

	static Intent nextIntent(Activity from) {
		idle();
		// getNextStartedActivity consumes the intent, so the next call returns the following
		// intent or null.
		return shadowOf(from).getNextStartedActivity();
	}

	static Activity next(Activity from) throws Exception {
		return open(nextIntent(from));
	}

	static AlertDialog dialog() {
		idle();
		// This is the latest dialog of any screen, not only of the screen under test.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Every text the dialog shows: title, message or its own view, and buttons. */
	static String shown(Dialog dialog) {
		StringBuilder texts = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		// Only visible TextViews count. Buttons are TextViews, so their labels are included.
		if (view instanceof TextView && view.isShown()) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Creates an account through CreateAccount and activates it with its mailed code; returns the code. */
	static String activateNew(String email, String first, String last) throws Exception {
		create(open(new Intent("com.dravazo.CREATEACCOUNT")), email, first, last);
		String code = backend.codeMailedTo(email);
		signIn(code);
		return code;
	}

	/** Fills in CreateAccount as a user does and presses Create. */
	static void create(Activity create, String email, String first, String last) {
		type(create, R.id.editTextemail, email);
		type(create, R.id.editTextemail2, email);
		type(create, R.id.editTextFirst, first);
		type(create, R.id.editTextLast, last);
		click(create, R.id.btnCreate);
	}

	/** Activates this phone with an account's code, as the Activate screen does. */
	static void signIn(String code) throws Exception {
		Activity activate = open(new Intent("com.dravazo.ACTIVATE"));
		type(activate, R.id.editTxtActivationCode, code);
		click(activate, R.id.btnActivate);
	}

	/** Invites a follower through InviteFollower; returns the code that the invitation mail carries. */
	static String invite(String email) throws Exception {
		Activity invite = open(new Intent(RuntimeEnvironment.getApplication(), InviteFollower.class));
		type(invite, R.id.editTextInviteFollower, email);
		click(invite, R.id.btnInviteEmail);
		// The mail intent is wrapped in a chooser under EXTRA_INTENT. The code is the word that
		// follows "code " in its text.
		Intent mail = nextIntent(invite).getParcelableExtra(Intent.EXTRA_INTENT);
		Matcher code = Pattern.compile("code (\\w+)").matcher(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
		// If the text has no match, group(1) throws IllegalStateException.
		code.find();
		return code.group(1);
	}

	/**
	 * Activates the inviter, who invites the follower, who then activates and follows the inviter,
	 * all through the app's screens; returns both activation codes, the phone being the follower's.
	 */
	static String[] inviterAndFollower(String inviter, String follower) throws Exception {
		String[] first = inviter.split(" "), second = follower.split(" ");
		// Names must be "First Last" split by one space; with fewer parts the indexing throws.
		// Each email is the lowercased first name at example.org.
		String email = second[0].toLowerCase() + "@example.org";
		String inviterCode = activateNew(first[0].toLowerCase() + "@example.org", first[0], first[1]);
		String invitation = invite(email);
		String followerCode = activateNew(email, second[0], second[1]);
		follow(invitation);
		return new String[] { inviterCode, followerCode };
	}

	/** Follows the sender of an invitation through AddPerson; returns the tabs it goes back to. */
	static Activity follow(String code) throws Exception {
		Activity add = open(new Intent("com.dravazo.ADDPERSON"));
		type(add, R.id.editTextAddPersonCode, code);
		click(add, R.id.btnAddpersonVerify);
		return next(add);
	}

	/** Runs GPSservice for one fix that the phone's GPS then gives. */
	static GPSservice fix(String action, double latitude, double longitude, float accuracy) {
		Intent request = new Intent(RuntimeEnvironment.getApplication(), GPSservice.class).setAction(action)
				.putExtra(GPSservice.TIME_LABEL, 10);
		GPSservice service = Robolectric.buildService(GPSservice.class, request).create().startCommand(0, 1).get();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// The location reaches the listener that listen() registered, so onLocationChanged runs as
		// it would on a phone.
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
		return service;
	}

	static void press(AlertDialog dialog, int which) {
		// which is one of the DialogInterface.BUTTON_* constants.
		dialog.getButton(which).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}
}
