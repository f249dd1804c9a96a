/*
 * Settings screen that loads its preference layout, fills the image-size list from MainScreen's
 * resolution lists and checks some changes against available memory. Listeners on the back-in-time
 * and frame-rate lists divide SwapHeap.AvailableMemory() by a rate to get a number of seconds, and
 * reject a choice that exceeds it while showing a custom warning toast. Switching the mode list
 * between slow and fast sets MainScreen.isSlowMode and swaps the fps and pauseBetweenShots items
 * on mainPrefScreen, parking the removed item in a static field so it can be added back later.
 * onCreate hides whichever of the two items does not fit the current mode, and onResume reloads
 * the stored save-to value.
 */
package com.branetor.pixfix;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.branetor.SwapHeap;

public class Preferences extends PreferenceActivity
{		
	private long maxMpix;
	public static final String SavePathPref = "savePathPref";
	Dialog dialog;
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	/**
	 * Set to the newest instance in onCreate; the mode listener and the start-up hiding code look
	 * up preferences through it.
	 */
	private static Preferences thiz = null;
    /**
     * tmpPause and tmpFPS hold whichever of the pause and fps items is currently removed from
     * mainPrefScreen, so it can be added back when the mode flips; being static they outlive a
     * single activity instance.
     */
    private static ListPreference tmpPause = null;
    private static ListPreference tmpFPS = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		
		thiz = this;
        
        addPreferencesFromResource(R.xml.preferences);
        
        // Must run after addPreferencesFromResource, because it looks up imageSizePref in the
        // inflated hierarchy.
        RefreshResolution();
     
        final ListPreference saveToPreference = (ListPreference)findPreference("saveToPref");
        saveToPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					// These defaults survive a non-numeric value: -1 never opens the picker, and 0
					// is sent as the previous index.
					int selIndex = -1;
					int prevSelIndex = 0;
					try
					{
						selIndex = Integer.parseInt(newValue.toString());
						prevSelIndex = Integer.parseInt(((ListPreference)preference).getValue());
					}
					catch(NumberFormatException nfe)
					{
					}
					
					// The entry with value 2 opens FolderPicker and passes the previous selection
					// under the SavePathPref key.
					if (selIndex == 2)
					{
						Intent intent = new Intent(Preferences.this, FolderPicker.class);
						intent.putExtra(SavePathPref, prevSelIndex);
						startActivity(intent);
					}
					
					// Let the change action write to preferences and update summary
					return true;
				}    		
        	});
        
        final Preference aboutPref = findPreference("aboutPref");        
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		        int duration = Toast.LENGTH_LONG;
		        Toast toast = Toast.makeText(Preferences.this.getBaseContext(), R.string.about_msg, duration);
		        toast.show();
				return true;
			}
        }
        );
        
        final ListPreference backPreference = (ListPreference)findPreference("backInTime");
        backPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{ 
	        	int sel_back = Integer.parseInt(newValue.toString());
	        	// number of seconds that fit into the available memory at the current FPS
	        	int MaxBack = SwapHeap.AvailableMemory() / Integer.parseInt(MainScreen.FPS);
        		// Example: if AvailableMemory() returns 100 and MainScreen.FPS is "5", MaxBack is
        		// 20, so picking 30 seconds shows the warning, and returning false keeps the old
        		// value.
        		if (sel_back > MaxBack)
        		{
		        	  LayoutInflater inflater = Preferences.this.getLayoutInflater();
		        	  View layout = inflater.inflate(R.layout.memory_warning,
		        	                                 (ViewGroup) findViewById(R.id.toast_layout_warning));

		        	  TextView text = (TextView) layout.findViewById(R.id.text_warning);
		        	  text.setText("Available memory only for " + MaxBack + " seconds!");

		        	  Toast toast = new Toast(Preferences.this.getBaseContext());
            		  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            		  toast.setDuration(Toast.LENGTH_LONG);
            		  toast.setView(layout);
		        	  toast.show();
					  return false;    			
        		}        		
				return true;
			}
		});
		
        final ListPreference FPSPreference = (ListPreference)findPreference("fps");
        FPSPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{ 
	        	int sel_fps = Integer.parseInt(newValue.toString());
	        	// number of seconds that fit into the available memory at the selected FPS
	        	int MaxSeconds = SwapHeap.AvailableMemory() / sel_fps;
        		// The current back-in-time interval is checked against the new rate; for example,
        		// 100 available and 10 fps give 10 seconds, so an interval of 15 refuses the new
        		// rate.
        		if (Integer.parseInt(MainScreen.BackInTimeInterval) > MaxSeconds)
        		{
		        	  LayoutInflater inflater = Preferences.this.getLayoutInflater();
		        	  View layout = inflater.inflate(R.layout.memory_warning,
		        	                                 (ViewGroup) findViewById(R.id.toast_layout_warning));

		        	  TextView text = (TextView) layout.findViewById(R.id.text_warning);
		        	  text.setText("Available memory only for " + MaxSeconds + " seconds!");

		        	  Toast toast = new Toast(Preferences.this.getBaseContext());
            		  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            		  toast.setDuration(Toast.LENGTH_LONG);
            		  toast.setView(layout);
		        	  toast.show();
					  return false;    			
        		}        		
				return true;
			}
		});
		
        final ListPreference ModePreference = (ListPreference)findPreference("modePref");
        ModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{ 
	        	int sel_mode = Integer.parseInt(newValue.toString());
	        	// Value 1 selects slow mode; any other value counts as fast mode.
	        	if(sel_mode == 1)
	        	{
	    						// use slow mode
	    						MainScreen.isSlowMode = true;
	    						// The rate is forced to "2", and the back-in-time check later
	    						// divides by this value.
	    						MainScreen.FPS = "2";
	    						
	    						// Swap FPS ==> Pause
		                        
		                        if(thiz.findPreference("fps") == null) return false;
		                        // The removed fps item is kept in tmpFPS so the fast branch can
		                        // restore it; the pause item added here is the one stored in
		                        // tmpPause when it was last removed.
		                        tmpFPS = (ListPreference)thiz.findPreference("fps");
		                        PreferenceScreen tmpScreen = (PreferenceScreen)thiz.findPreference("mainPrefScreen");
		                        
		                        tmpScreen.removePreference(tmpFPS);
		                        
		                        tmpScreen.addPreference(tmpPause);
	        	}
	    			else
	    			{
	    				// The swap happens only when leaving slow mode, so choosing fast while
	    				// already fast does not add tmpFPS a second time.
	    				if(MainScreen.isSlowMode)
	    				{
	    					// use fast mode
	    					MainScreen.isSlowMode = false;
	    					
                            PreferenceScreen tmpScreen = (PreferenceScreen)thiz.findPreference("mainPrefScreen");
	    		            tmpScreen.addPreference(tmpFPS);
	    					// Swap Pause ==> FPS
	    		            if(thiz.findPreference("pauseBetweenShots") == null) return false;
	    		            
	    					tmpPause = (ListPreference)thiz.findPreference("pauseBetweenShots");
	                        
	                        tmpScreen.removePreference(tmpPause);                       
	    				}
	    			}
	        	    
                    // Rebuilds the image-size list after isSlowMode has changed, so the list
                    // offers the resolutions of the new mode.
                    RefreshResolution();
	        	    
					return true;
			}
		});
        
      // Hides the item that does not belong to the current mode and keeps it in the static field,
      // so the mode listener has it to re-add.
      if(MainScreen.isSlowMode)
      {
    	if(thiz.findPreference("fps") != null)
    	{
          tmpFPS = (ListPreference)thiz.findPreference("fps");
          PreferenceScreen tmpScreen = (PreferenceScreen)thiz.findPreference("mainPrefScreen");
          tmpScreen.removePreference(tmpFPS);
    	}
      }
      else
      {
    	if(thiz.findPreference("pauseBetweenShots") != null)
    	{
          PreferenceScreen tmpScreen = (PreferenceScreen)thiz.findPreference("mainPrefScreen");
          tmpPause = (ListPreference)thiz.findPreference("pauseBetweenShots");
        
          tmpScreen.removePreference(tmpPause);
    	}
      }
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	    ListPreference saveToPreference = (ListPreference)findPreference("saveToPref");
		// Reloads the stored save-to value, defaulting to "0", each time the activity returns to
		// the foreground, such as after the FolderPicker started above.
		saveToPreference.setValue(PreferenceManager.getDefaultSharedPreferences(Preferences.this).getString("saveToPref", "0"));
	}

	/**
	 * Fills imageSizePref with resolution names as labels and index strings as values, taken from
	 * the slow or the normal lists depending on isSlowMode. It then selects the entry whose index
	 * equals MainScreen.CapIdx.
	 */
	private void RefreshResolution()
    {
    	if(MainScreen.isSlowMode)
    	{
    		long maxMem = Runtime.getRuntime().maxMemory() - android.os.Debug.getNativeHeapAllocatedSize();
    		// Example: a maxMemory of 64,000,000 with 4,000,000 native bytes allocated gives
    		// (60,000,000 - 1,000,000) / 3 = 19,666,666.
    		maxMpix = ((maxMem - 1000000)/3) ;
    		
        	if(MainScreen.ResolutionsIdxesList != null)
        	{
				entries = new CharSequence[MainScreen.SlowResolutionsNamesList.size()]; 
				MainScreen.SlowResolutionsNamesList.toArray(entries);
					 
				entryValues = new CharSequence[MainScreen.SlowResolutionsIdxesList.size()]; 
				MainScreen.SlowResolutionsIdxesList.toArray(entryValues);
	    		
				ListPreference imageSizePreference = (ListPreference)findPreference("imageSizePref");
	    		
				imageSizePreference.setEntries(entries);
				
				imageSizePreference.setEntryValues(entryValues);
	    		
				// Linear search for CapIdx; with values "0", "3", "5" and CapIdx 3 it stops at ai
				// = 1, while with no match ai ends at the list size and the stored selection is
				// left as it was.
				int ai = 0;
				while(ai < MainScreen.SlowResolutionsIdxesList.size())
				{
					if(Integer.parseInt(MainScreen.SlowResolutionsIdxesList.get(ai)) == MainScreen.CapIdx)
					{
						break;
					}
					else
						ai++;
				}				
				if(ai < MainScreen.SlowResolutionsIdxesList.size())
					imageSizePreference.setValueIndex(ai);
				
				imageSizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		    	{
					
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{ 
				    	// Accepts any choice so the new value is stored.
				    	return true; 
					}    		
		    	});
			}
    	}
    	else
    	{
    		long maxMem = Runtime.getRuntime().maxMemory() - android.os.Debug.getNativeHeapAllocatedSize();
    		maxMpix = ((maxMem - 1000000)/3) ;

    		// Same steps as the slow branch, using the normal name, index and MPix lists.
    		if(MainScreen.ResolutionsIdxesList != null)
    		{
    			entries = new CharSequence[MainScreen.ResolutionsNamesList.size()]; 
				MainScreen.ResolutionsNamesList.toArray(entries);
					 
				entryValues = new CharSequence[MainScreen.ResolutionsIdxesList.size()]; 
				MainScreen.ResolutionsIdxesList.toArray(entryValues);
	    		
				ListPreference imageSizePreference = (ListPreference)findPreference("imageSizePref");
	    		
				imageSizePreference.setEntries(entries);
				
				imageSizePreference.setEntryValues(entryValues);
	    		
				int ai = 0;
				while(ai < MainScreen.ResolutionsIdxesList.size())
				{
					if(Integer.parseInt(MainScreen.ResolutionsIdxesList.get(ai)) == MainScreen.CapIdx)
					{
						break;
					}
					else
						ai++;
				}				
				if(ai < MainScreen.ResolutionsIdxesList.size())
					imageSizePreference.setValueIndex(ai);
				
				imageSizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		    	{
					
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{ 
						int idx = Integer.parseInt(newValue.toString());
						for(int i = 0; i < MainScreen.ResolutionsMPixList.size(); i++)
	        			{
	        			    if(Integer.parseInt(MainScreen.ResolutionsIdxesList.get(i)) != idx)
	        				continue; 
	        			    else
	        			    {
	        			    	break;
	        			    }
	        			}
						
				    	// The change is accepted and stored whatever index was chosen.
				    	return true; 
					}    		
		    	});
			}
    	}
    }
}
