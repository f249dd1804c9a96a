package com.branetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.branetor.SwapHeap;
import com.branetor.pixfix.MainScreen;
import com.branetor.pixfix.R;
import com.branetor.pixfix.ViewPicture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Stand-in for the phone and its user: starts the launcher screen, MainScreen, under Robolectric,
 * lets its camera see -Dseconds of test-pattern frames (30 a second), presses the shutter and then
 * taps what -Dsteps names in ViewPicture (next, prev, savethis, saveall, savevideo, savegif),
 * printing what the screens show and the files saved. -Dmode=1 is slow mode.
 *
 * mvn test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=next,next,prev
 */
@RunWith(RobolectricTestRunner.class)
public class Device
{
	private final PausedExecutorService background = new PausedExecutorService();

	@Test
	public void run()
	{
		// Unlike on a phone, where AsyncTask work starts at once on its own thread, tasks here
		// wait in background until Print runs them all. So each step's background work is done
		// before the counter and the toast are printed.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// -Dout=DIR: the save-to choice "pick a folder", with DIR picked.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("modePref", System.getProperty("mode", "0"))
				.putString("saveToPref", System.getProperty("out") != null ? "2" : "0")
				.putString("savePathPref", System.getProperty("out", "")).commit();
		Activity main = Robolectric.buildActivity(MainScreen.class).setup().get();
		System.out.println("MainScreen: " + (MainScreen.isSlowMode ? "slow" : "fast") + " mode, "
				+ MainScreen.imW + "x" + MainScreen.imH + ", " + MainScreen.BackInTimeInterval + " s back");

		int frames = Integer.parseInt(System.getProperty("seconds", "4")) * 30;
		for (int n = 0; n < frames; n++)
		{
			ShadowFedCamera.feed(ShadowFedCamera.pattern(n));
			// Each frame moves the paused looper's clock on by 33 ms without any real waiting,
			// which gives about 30 frames a second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
		System.out.println("camera fed " + frames + " frames; the buffer holds " + SwapHeap.GetImageCount());

		main.findViewById(R.id.buttonMain1).performClick();
		Intent shown = shadowOf(main).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(ViewPicture.class, shown).setup().get();
		Print(screen);
		for (String step : System.getProperty("steps", "next,prev").split(","))
		{
			int id = screen.getResources().getIdentifier(step + "_button", "id", screen.getPackageName());
			screen.findViewById(id).performClick();
			Print(screen);
		}
		for (File file : ViewPicture.GetSaveDir().listFiles())
			System.out.println("saved: " + file + " (" + file.length() + " bytes)");
	}

	private void Print(Activity screen)
	{
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		TextView counter = screen.findViewById(R.id.image_counter);
		System.out.println(screen.getClass().getSimpleName() + ": " + counter.getText()
				+ (ShadowToast.getTextOfLatestToast() != null ? "; toast: " + ShadowToast.getTextOfLatestToast() : ""));
	}
}
