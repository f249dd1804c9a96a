/*
 * Tests ActivityAds.maintainAds and the ad screen under Robolectric. Each test resets the ad
 * counters first. The helper ads pops the next started activity after every call, so its string
 * has one character per save. The first test saves through ViewPicture until the ad starts, then
 * drives the banner buttons; the second counts how often the ad may open.
 */
package com.branetor.pixfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	@Before
	public void newProcess()
	{
		// The ad counts are kept per process, and every test runs in this one.
		ReflectionHelpers.setStaticField(ActivityAds.class, "saveCount", 0);
		ActivityAds.nextInARow = false;
		MainScreen.ShowAd = true;
	}

	/** Calls maintainAds as many times as a save would, and tells for each call if the ad opened. */
	private static String ads(Activity activity, int saves)
	{
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < saves; i++)
		{
			ActivityAds.maintainAds(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// 'A' when that call started ActivityAds, '-' when it started nothing or another
			// screen.
			shown.append(next != null && next.getComponent().getClassName().equals(ActivityAds.class.getName()) ? 'A' : '-');
		}
		return shown.toString();
	}

	@Test
	public void theAdOpensAfterASaveAndItsBannerOpensTheMarket()
	{
		MainScreen main = Phone.start("modePref", "0", "fps", "10", "backInTime", "1");
		Phone.feed(2, 100);
		ViewPicture view = Phone.shutter(main);
		Intent ad = null;
		// Clicks Save this at most 200 times and keeps the first intent that opens ActivityAds, so
		// every banner below is built from that same intent.
		for (int i = 0; i < 200 && ad == null; i++)
		{
			view.findViewById(R.id.savethis_button).performClick();
			Intent next = shadowOf(view).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(ActivityAds.class.getName()))
				ad = next;
		}

		// Both the picture and the download button must open that package's market page and close
		// the ad.
		for (int button : new int[] { R.id.abc_banner_pic, R.id.processing_bannerABC_buttondownload })
		{
			Activity banner = Robolectric.buildActivity(ActivityAds.class, ad).setup().get();
			banner.findViewById(button).performClick();
			assertEquals("market://details?id=com.branetor.opencam", shadowOf(banner).getNextStartedActivity().getDataString());
			assertTrue(banner.isFinishing());
		}
		Activity banner = Robolectric.buildActivity(ActivityAds.class, ad).setup().get();
		banner.findViewById(R.id.processing_bannerABC_buttonskip).performClick();
		assertNull(shadowOf(banner).getNextStartedActivity());
		assertTrue(banner.isFinishing());

		// With no app for the market link, an alert says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		banner = Robolectric.buildActivity(ActivityAds.class, ad).setup().get();
		banner.findViewById(R.id.abc_banner_pic).performClick();
		assertEquals(banner.getString(R.string.no_market_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void theAdShowsAtMostThreeTimesNeverTwiceInARowAndOnlyWhenItMay()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MainScreen.ShowAd = false;
		// With ShowAd false, none of the 100 calls opens the ad.
		assertEquals(-1, ads(activity, 100).indexOf('A'));

		MainScreen.ShowAd = true;
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.branetor.opencam";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		shadowOf(activity.getPackageManager()).installPackage(installed);
		// With the package installed and its installer name set, no ad opens in 100 calls.
		activity.getPackageManager().setInstallerPackageName(installed.packageName, "com.android.vending");
		assertEquals(-1, ads(activity, 100).indexOf('A'));

		shadowOf(activity.getPackageManager()).removePackage("com.branetor.opencam");
		// After removal the ad may show again: 300 calls must give three 'A's and no "AA".
		String shown = ads(activity, 300);
		assertEquals(3, shown.replace("-", "").length());
		assertEquals(-1, shown.indexOf("AA"));
	}
}
