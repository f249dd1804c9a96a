/*
 * Works the Preferences screen through its own UI. settings opens it from MainScreen's button,
 * choose taps a list entry, and a pause and resume of Phone.main make MainScreen read the stored
 * values again. Also covers the memory check on back in time and fps, the list swap on a mode
 * change, and FolderPicker's pick and back paths.
 */
package com.branetor.pixfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/** Opens the settings from MainScreen's settings button. */
	private static Preferences settings(MainScreen main)
	{
		main.findViewById(R.id.buttonMain2).performClick();
		return Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Opens the list of key and taps the entry of value. */
	private static void choose(Preferences settings, String key, String value)
	{
		ListPreference list = (ListPreference) settings.findPreference(key);
		list.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem takes an index, found from the value, so "5" becomes the position of that
		// entry.
		shadowOf(dialog).clickOnItem(list.findIndexOfValue(value));
		// The tap closes the list through a post to its window, which Robolectric doesn't run.
		dialog.dismiss();
		Phone.idle(0);
	}

	private static String value(Preferences settings, String key)
	{
		return ((ListPreference) settings.findPreference(key)).getValue();
	}

	private static String warning()
	{
		// The refusal is a toast with its own view, and the text sits in that view's text_warning
		// field.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_warning)).getText().toString();
	}

	@Test
	public void settingsShowTheCameraSizesAndMainScreenTakesTheNewValues()
	{
		MainScreen main = Phone.start("modePref", "0", "imageSizePref", "1", "backInTime", "3", "fps", "10");
		Preferences settings = settings(main);
		ListPreference sizes = (ListPreference) settings.findPreference("imageSizePref");
		// In fast mode the list shows the camera's two preview sizes, and imageSizePref "1" shows
		// the second.
		assertArrayEquals(new CharSequence[] { "320x240", "640x480" }, sizes.getEntries());
		assertEquals("640x480", sizes.getEntry());

		settings.findPreference("aboutPref").performClick(settings.getPreferenceScreen());
		assertEquals(settings.getString(R.string.about_msg), ShadowToast.getTextOfLatestToast());

		choose(settings, "backInTime", "5");
		choose(settings, "fps", "30");
		choose(settings, "imageSizePref", "0");
		assertEquals("5", value(settings, "backInTime"));
		// New values reach MainScreen's statics only through onResume.
		Phone.main.pause().resume();
		assertEquals("5", MainScreen.BackInTimeInterval);
		assertEquals("30", MainScreen.FPS);
		// Size "0" is 320x240, so imW follows the chosen index.
		assertEquals(320, MainScreen.imW);
	}

	@Test
	public void backInTimeAndFpsThatDoNotFitInMemoryAreRefused()
	{
		// A camera whose frames are too big for the memory of this machine.
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// This is set before MainScreen opens the camera, so its size list gets the huge size at
		// index 2, which imageSizePref "2" picks.
		shadowOf(params).addSupportedPreviewSize(400000, 400000);
		camera.setParameters(params);
		camera.release();
		Preferences settings = settings(Phone.start("modePref", "0", "imageSizePref", "2", "backInTime", "3", "fps", "10"));

		choose(settings, "backInTime", "1");
		// The refused value is not stored, so back in time stays 3.
		assertEquals("3", value(settings, "backInTime"));
		assertEquals("Available memory only for 0 seconds!", warning());
		// Reset so the next warning can only come from the fps refusal.
		ShadowToast.reset();
		choose(settings, "fps", "5");
		assertEquals("10", value(settings, "fps"));
		assertEquals("Available memory only for 0 seconds!", warning());
	}

	@Test
	public void switchingModeSwapsFpsAndPauseAndTheSizeList()
	{
		Preferences settings = settings(Phone.start("modePref", "0", "imageSizePref", "0"));
		assertNull(settings.findPreference("pauseBetweenShots"));

		choose(settings, "modePref", "1");
		assertNull(settings.findPreference("fps"));
		assertNotNull(settings.findPreference("pauseBetweenShots"));
		// Slow mode lists the three picture sizes; fast mode lists the two preview sizes.
		assertEquals(3, ((ListPreference) settings.findPreference("imageSizePref")).getEntries().length);

		choose(settings, "modePref", "0");
		assertNotNull(settings.findPreference("fps"));
		assertNull(settings.findPreference("pauseBetweenShots"));
		assertEquals(2, ((ListPreference) settings.findPreference("imageSizePref")).getEntries().length);
	}

	@Test
	public void theFolderPickerBrowsesAndPicksTheSaveFolder()
	{
		File sdRoot = Environment.getExternalStorageDirectory();
		File moments = new File(sdRoot, "Pictures/Moments");
		moments.mkdirs();
		Preferences settings = settings(Phone.start("saveToPref", "0", "savePathPref", ""));
		choose(settings, "saveToPref", "2");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// The picker gets the earlier save-to choice, here 0, as an int extra under the
		// SavePathPref key.
		assertEquals(0, intent.getIntExtra(Preferences.SavePathPref, -1));

		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, intent).setup().get();
		ListView list = picker.findViewById(R.id.folderpicker_list);
		open(list, "Pictures");
		open(list, "Moments");
		// ".." goes up, and the address then shows the folder now open.
		open(list, "..");
		assertEquals(new File(sdRoot, "Pictures").getPath(), address(picker));
		open(list, "Moments");
		picker.findViewById(R.id.folderpicker_pick).performClick();

		// The pick stored the path. Resuming reads it back, and GetSaveDir uses it because choose
		// stored choice "2".
		Phone.main.pause().resume();
		assertEquals(moments, ViewPicture.GetSaveDir());
	}

	@Test
	public void goingBackFromThePickerRestoresTheEarlierChoice()
	{
		Preferences settings = settings(Phone.start("saveToPref", "1"));
		choose(settings, "saveToPref", "2");
		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		picker.onBackPressed();
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(picker).getString("saveToPref", null));
	}

	private static void open(ListView list, String name)
	{
		// getPosition gives the first entry equal to name, which performItemClick then taps with
		// no view.
		int position = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition(name);
		list.performItemClick(null, position, position);
	}

	private static String address(FolderPicker picker)
	{
		return ((TextView) picker.findViewById(R.id.folderpicker_address)).getText().toString();
	}
}
