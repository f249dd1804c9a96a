/*
 * Holds the shared test state: the paused executor that every AsyncTask goes to, and the
 * controllers of the last MainScreen and ViewPicture. Tests use those controllers to pause and
 * resume the screens. Background work runs only when settle is called, so a test can act while a
 * save is still pending.
 */
package com.branetor.pixfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.branetor.stubs.ShadowFedCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** What the tests do as a user: set preferences, start the app, let the camera see frames, tap. */
class Phone
{
	static final PausedExecutorService background = new PausedExecutorService();
	static ActivityController<MainScreen> main;
	static ActivityController<ViewPicture> view;

	/** Starts MainScreen with the given preference keys and values. */
	static MainScreen start(String... prefs)
	{
		// From here on AsyncTasks queue on background and wait until settle runs them.
		ShadowPausedAsyncTask.overrideExecutor(background);
		android.content.SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// prefs alternates key and value, and every value is stored as a string. They are
		// committed before the activity is built, so its onResume reads them.
		for (int i = 0; i < prefs.length; i += 2)
			editor.putString(prefs[i], prefs[i + 1]);
		editor.commit();
		main = Robolectric.buildActivity(MainScreen.class).setup();
		return main.get();
	}

	/** Feeds count test-pattern frames, one every ms milliseconds. */
	static void feed(int count, int ms)
	{
		for (int n = 0; n < count; n++)
		{
			ShadowFedCamera.feed(ShadowFedCamera.pattern(n));
			idle(ms);
		}
	}

	static void idle(int ms)
	{
		// Moves the main looper's clock on by ms and runs everything due by then, such as shots
		// posted in slow mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs what went to the background, then the main thread. */
	static void settle()
	{
		// Background work runs first, because finished tasks post their results to the main
		// thread.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the shutter and opens the screen that it starts. */
	static ViewPicture shutter(MainScreen main)
	{
		main.findViewById(R.id.buttonMain1).performClick();
		view = Robolectric.buildActivity(ViewPicture.class, shadowOf(main).getNextStartedActivity()).setup();
		settle();
		return view.get();
	}

	static String counter(Activity view)
	{
		return ((TextView) view.findViewById(R.id.image_counter)).getText().toString();
	}
}
