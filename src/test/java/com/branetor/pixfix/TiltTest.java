/*
 * Drives ViewPicture with accelerometer events and checks the frame counter, the width of the
 * image shown and the tilt help dialog. sensors must run before capture, so that the preference
 * and the sensor are in place when the screens open. tilt then sends one event and runs the main
 * looper before it reads anything.
 */
package com.branetor.pixfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TiltTest
{
	/**
	 * Shared by sensors, which registers it, and tilt, which names it in each event sent to the
	 * listeners.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private SensorManager sensors(boolean tilt)
	{
		RuntimeEnvironment.setQualifiers("+land");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("accelerometerPref", tilt).commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager starts with no sensors, so without this the screen would
		// find no accelerometer.
		shadowOf(sensors).addSensor(accelerometer);
		return sensors;
	}

	private static ViewPicture capture()
	{
		MainScreen main = Phone.start("modePref", "0", "fps", "10", "backInTime", "1");
		Phone.feed(5, 100);
		return Phone.shutter(main);
	}

	/** Tilts the device to x (m/s², positive to the left) and returns the width shown. */
	private int tilt(SensorManager sensors, ViewPicture view, float x)
	{
		// Only x changes, with gravity kept on z. Every timestamp is 0, so the test times the wait
		// between mild steps in real time with Thread.sleep.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, 0, 9.8f }).setTimestamp(0).build());
		// Runs the queued main-looper work, so the counter and the image are updated before they
		// are read.
		Phone.idle(0);
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.selected_image)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void tiltingStepsThroughTheFrames() throws InterruptedException
	{
		SensorManager sensors = sensors(true);
		ViewPicture view = capture();
		assertEquals("3 of 5", Phone.counter(view));

		// Inside the dead zone nothing moves.
		tilt(sensors, view, 1f);
		assertEquals("3 of 5", Phone.counter(view));
		// A strong tilt to the right steps on at once, showing the one-third previews.
		assertEquals(320 / 3, tilt(sensors, view, -5f));
		assertEquals("4 of 5", Phone.counter(view));
		tilt(sensors, view, -5f);
		assertEquals("5 of 5", Phone.counter(view));
		// A mild tilt to the left waits most of a second between steps.
		tilt(sensors, view, 2f);
		assertEquals("5 of 5", Phone.counter(view));
		// Just under a second after the last step; the mild tilt just above came too soon to step.
		Thread.sleep(900);
		tilt(sensors, view, 2f);
		assertEquals("4 of 5", Phone.counter(view));
		// Once the tilt drops, the full frame shows.
		assertEquals(320, tilt(sensors, view, 0f));
		assertEquals("4 of 5", Phone.counter(view));
	}

	/** The accelerometer help that shows, or null. */
	private static Dialog help()
	{
		Dialog help = null;
		// Keeps the last dialog that is still open and holds the showoff button, so after a
		// recreate the newer help is the one returned.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.accelerometer_control_showoff_button) != null)
				help = dialog;
		return help;
	}

	@Test
	public void theTiltHelpShowsOnFirstUseAndAfterARestartWhileOpen()
	{
		sensors(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.remove("PREF_KEY_ACCELEROMETER_SHOWOFF").commit();
		capture();
		Dialog first = help();
		assertNotNull(first);
		// Recreating the screen while the help is open shows it again, as a new dialog.
		Phone.view.recreate();
		assertNotSame(first, help());
		assertNotNull(help());

		// Once shown, the help stays away on a second capture, even with the record of shown
		// dialogs cleared.
		ShadowDialog.reset();
		capture();
		assertNull(help());
	}

	@Test
	public void withTiltOffNoSensorIsUsed()
	{
		SensorManager sensors = sensors(false);
		capture();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertNull(help());
	}
}
