/*
 * Shows the subfolders of one directory in a list backed by names, and keeps that directory in
 * current. Taps on ".." or on a name, and the pick button, all act on current. Picking writes the
 * absolute path into both MainScreen.SaveToPath and the shared preferences, then closes the
 * screen.
 */
package com.branetor.pixfix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses folders and picks the one that saves go to. Preferences passes the earlier save-to
 * choice, which going back without picking restores.
 */
public class FolderPicker extends Activity
{
	private File current;
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderpicker);
		setTitle(R.string.choose_folder);

		adapter = new ArrayAdapter<String>(this, R.layout.folderpicker_cell, R.id.folderpicker_cell_text, names);
		ListView list = (ListView) findViewById(R.id.folderpicker_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String name = names.get(position);
				// Position 0 is ".." only when the folder has a parent; otherwise every entry is a
				// child folder name.
				Open(name.equals("..") ? current.getParentFile() : new File(current, name));
			}
		});

		findViewById(R.id.folderpicker_pick).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainScreen.SaveToPath = current.getAbsolutePath();
				// commit writes synchronously, so MainScreen reads the new path on its next
				// onResume.
				PreferenceManager.getDefaultSharedPreferences(FolderPicker.this).edit()
						.putString(Preferences.SavePathPref, MainScreen.SaveToPath).commit();
				finish();
			}
		});

		File start = new File(MainScreen.SaveToPath);
		// A stored path that is no longer a directory starts the browse at the external storage
		// root.
		Open(start.isDirectory() ? start : Environment.getExternalStorageDirectory());
	}

	@Override
	public void onBackPressed()
	{
		// Nothing picked: the save-to choice goes back to the one made before.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("saveToPref",
				String.valueOf(getIntent().getIntExtra(Preferences.SavePathPref, 0))).commit();
		super.onBackPressed();
	}

	/** Shows the folders in dir, with ".." first where there is a parent to go up to. */
	private void Open(File dir)
	{
		current = dir;
		((TextView) findViewById(R.id.folderpicker_address)).setText(dir.getAbsolutePath());
		// names is the adapter's own list, so it is refilled in place and notifyDataSetChanged
		// redraws it.
		names.clear();
		File[] files = dir.listFiles();
		// listFiles gives null for a folder it can't read, which then shows only "..".
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					names.add(f.getName());
		// The sort is plain string order, so capitals come before lower case; ".." is added after
		// sorting so it stays on top.
		Collections.sort(names);
		if (dir.getParentFile() != null)
			names.add(0, "..");
		adapter.notifyDataSetChanged();
	}
}
