/*
 * Decides, on each call to maintainAds, whether to launch a full-screen banner that points to the
 * store listing for the "com.branetor.opencam" package, and then shows that banner. The caller
 * must keep calling maintainAds, because the throttle state lives in static fields. That state is
 * only a counter, a flag and one shared random generator, and it lasts as long as the process.
 * Both buttons and the picture on the banner close the activity. Two of them first open the store.
 */
package com.branetor.pixfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.security.SecureRandom;

public class ActivityAds extends Activity{
	
	private final static String ACTIVITY_PARAMETER_BANNERID = "KACBI";
	
	/**
	 * Counts the banners shown in this process. It caps the total at 3 and resets only when the
	 * process restarts.
	 */
	private static int saveCount = 0;
	private static boolean firstTime = true;
	/**
	 * Set after a banner is shown so that the next qualifying call shows nothing and clears it
	 * instead. Two calls in a row therefore never both show a banner.
	 */
	static boolean nextInARow = false;
	
	private static final SecureRandom random = new SecureRandom();

	// getInstallerPackageName throws IllegalArgumentException when the package is not installed
	private final static boolean isABCInstalled(Activity act)
	 {
	      try {
	            PackageManager pm = act.getPackageManager();
	            // The return value is ignored. Only whether the call throws decides the result.
	            pm.getInstallerPackageName("com.branetor.opencam");
	            return true;
	      } catch (IllegalArgumentException e) {
	            return false;
	      }
	 }
	
	private static void CallStoreForABC(Activity act)
	{
		try {
		    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
		        .parse("market://details?id="+"com.branetor.opencam"));
		    act.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		  // Used when no app handles market: links. The OK button has an empty handler, so it only
		  // closes the dialog.
		  AlertDialog ad = new AlertDialog.Builder(act).setTitle(R.string.no_market_title)
				                                       .setMessage(R.string.no_market_msg)
				                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				  {
				     public void onClick(DialogInterface dialog, int whichButton){}
				   })
				  .create();
				  ad.show();
				  
		}
	}
	
	public final static void maintainAds(Activity activity)
	{
		if (MainScreen.ShowAd && !isABCInstalled(activity))
		{
			// nextInt(1000) gives 0..999, and the check "<= 150" accepts 151 of those values,
			// about a 15.1% chance per call.
			int randomValue = random.nextInt(1000);
			if (randomValue <= 150 && saveCount < 3 && !nextInARow)
			{
				saveCount++;
				nextInARow = true;
				Intent i = new Intent(activity, ActivityAds.class);
				i.putExtra(ACTIVITY_PARAMETER_BANNERID, 0);
				activity.startActivity(i);
			}
			else if (nextInARow)
			{
				nextInARow = false;
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
		showBannerABC();
    }

    private void showBannerABC()
    {
    	setContentView(R.layout.ads_abc);

	    findViewById(R.id.abc_banner_pic).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ActivityAds.CallStoreForABC(ActivityAds.this);
					finish();
				}
			});
            
	    findViewById(R.id.processing_bannerABC_buttonskip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	    findViewById(R.id.processing_bannerABC_buttondownload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityAds.CallStoreForABC(ActivityAds.this);
				finish();
			}
		});
	    
	    // Sets the banner container to visible whatever its initial visibility in the layout.
	    findViewById(R.id.linearLayoutBannerABC).setVisibility(View.VISIBLE);

    }
  
}
