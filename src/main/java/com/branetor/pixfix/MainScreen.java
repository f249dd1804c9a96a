/*
 * Owns the camera between onResume and onPause. onResume reads the preferences into the statics,
 * opens the camera, lists its preview and picture sizes for the settings screen, sizes the
 * SwapHeap buffer and starts filling it. Fast mode fills it from the preview callback; slow mode
 * fills it from a takePicture loop that reposts itself after each picture. StopCapture ends both
 * and leaves the buffer as it is, for the shutter and for onPause.
 */
package com.branetor.pixfix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;

import com.branetor.SwapHeap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: the camera preview, with the buffer of the last seconds filling behind it.
 * Fast mode keeps preview frames at FPS frames a second, slow mode takes a picture every
 * pauseBetweenShots seconds. The statics are the settings and sizes that the other screens read.
 */
public class MainScreen extends Activity implements Camera.PreviewCallback, Camera.PictureCallback
{
	public static boolean ShowAd = true;
	public static String FPS = "10";
	public static String BackInTimeInterval = "3";
	public static boolean isSlowMode = false;
	public static List<String> ResolutionsIdxesList;
	public static List<String> ResolutionsNamesList;
	public static List<Long> ResolutionsMPixList;
	public static List<String> SlowResolutionsIdxesList;
	public static List<String> SlowResolutionsNamesList;
	public static int CapIdx = 0;
	public static String SaveToPreference = "0";
	public static String SaveToPath = "";
	/**
	 * imW and imH are the size of a kept frame. previewW and previewH are the preview size read
	 * back after setParameters, which in fast mode is the size just chosen.
	 */
	public static int previewW, previewH, imW, imH, format;
	public static boolean FramesShot = false;
	public static PowerManager pm;
	public static boolean AccelerometerPreference = false;

	private Camera camera;
	private boolean capturing = false;
	/**
	 * Uptime in milliseconds before which preview frames are dropped; 0 lets the next frame in.
	 */
	private long nextFrame = 0;
	private int pauseBetweenShots = 1;
	private final Handler handler = new Handler();
	private final Runnable takeShot = new Runnable()
	{
		public void run()
		{
			camera.takePicture(null, null, MainScreen.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		// With false, the defaults from the preferences XML are only written on the first run, so
		// later choices are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		findViewById(R.id.buttonMain1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Shutter: the buffer stops filling and keeps the moment for ViewPicture.
				StopCapture();
				startActivity(new Intent(MainScreen.this, ViewPicture.class));
			}
		});

		findViewById(R.id.buttonMain2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(MainScreen.this, Preferences.class));
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Mode "1" is slow; any other value is fast.
		isSlowMode = "1".equals(prefs.getString("modePref", "0"));
		// Slow mode counts as 2 frames a second, as Preferences sets it.
		FPS = isSlowMode ? "2" : prefs.getString("fps", "10");
		BackInTimeInterval = prefs.getString("backInTime", "3");
		// In slow mode this pause divides the back-in-time seconds below, so 0 would throw there.
		pauseBetweenShots = Integer.parseInt(prefs.getString("pauseBetweenShots", "1"));
		SaveToPreference = prefs.getString("saveToPref", "0");
		SaveToPath = prefs.getString(Preferences.SavePathPref, "");
		AccelerometerPreference = prefs.getBoolean("accelerometerPref", false);
		CapIdx = Integer.parseInt(prefs.getString("imageSizePref", "0"));

		camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
		ResolutionsIdxesList = new ArrayList<String>();
		ResolutionsNamesList = new ArrayList<String>();
		ResolutionsMPixList = new ArrayList<Long>();
		// The index strings are the values the size list stores and the names are its entries, for
		// example "1" and "640x480".
		for (int i = 0; i < previewSizes.size(); i++)
		{
			Camera.Size s = previewSizes.get(i);
			ResolutionsIdxesList.add(String.valueOf(i));
			ResolutionsNamesList.add(s.width + "x" + s.height);
			// Width times height is taken as a long, so large sizes can't overflow int.
			ResolutionsMPixList.add((long) s.width * s.height);
		}
		SlowResolutionsIdxesList = new ArrayList<String>();
		SlowResolutionsNamesList = new ArrayList<String>();
		for (int i = 0; i < pictureSizes.size(); i++)
		{
			Camera.Size s = pictureSizes.get(i);
			SlowResolutionsIdxesList.add(String.valueOf(i));
			SlowResolutionsNamesList.add(s.width + "x" + s.height);
		}

		// Fast mode keeps preview frames, so CapIdx picks the preview size; slow mode keeps
		// pictures, so it picks the picture size.
		List<Camera.Size> sizes = isSlowMode ? pictureSizes : previewSizes;
		// An index left over from the other mode's longer list falls back to the first size.
		if (CapIdx >= sizes.size())
			CapIdx = 0;
		imW = sizes.get(CapIdx).width;
		imH = sizes.get(CapIdx).height;
		if (isSlowMode)
			params.setPictureSize(imW, imH);
		else
			params.setPreviewSize(imW, imH);
		camera.setParameters(params);
		previewW = params.getPreviewSize().width;
		previewH = params.getPreviewSize().height;
		format = params.getPreviewFormat();

		int seconds = Integer.parseInt(BackInTimeInterval);
		// Capacity is the number of frames in the back-in-time window. 3 s at 10 fps gives 30
		// frames, and 3 s with a 1 s pause gives 3 pictures. Integer division makes 3 s with a 2 s
		// pause hold 1 picture. The last argument is 1 in slow mode.
		SwapHeap.AllocateBuffer(imW, imH, 0,
				isSlowMode ? seconds / pauseBetweenShots : seconds * Integer.parseInt(FPS),
				isSlowMode ? 1 : 0);

		try
		{
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.SurfaceView01)).getHolder());
		}
		catch (IOException e)
		{
			// A failed display setup is only logged; the preview and capture still start.
			e.printStackTrace();
		}
		camera.startPreview();
		capturing = true;
		// Reset so the first frame after a resume is kept without waiting.
		nextFrame = 0;
		if (isSlowMode)
			handler.postDelayed(takeShot, pauseBetweenShots * 1000L);
		else
			camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StopCapture();
		// The camera is released on every pause and opened again by onResume.
		camera.release();
	}

	private void StopCapture()
	{
		// Clearing the flag also stops frames or a picture already on their way, since both
		// callbacks check it.
		capturing = false;
		handler.removeCallbacks(takeShot);
		camera.setPreviewCallback(null);
	}

	/** Fast mode: one preview frame every 1/FPS seconds goes into the buffer. */
	public void onPreviewFrame(byte[] data, Camera cam)
	{
		long now = SystemClock.uptimeMillis();
		if (capturing && now >= nextFrame)
		{
			// The interval is integer milliseconds counted from the frame just kept: 100 ms at 10
			// fps, 33 at 30. Frames 50 ms apart at 10 fps keep every other one.
			nextFrame = now + 1000 / Integer.parseInt(FPS);
			SwapHeap.InsertToBuffer(data, PortraitFlag());
		}
	}

	/** Slow mode: the picture goes into the buffer, and the next one is due in a pause. */
	public void onPictureTaken(byte[] data, Camera cam)
	{
		if (!capturing)
			return;
		SwapHeap.InsertToBuffer(data, PortraitFlag());
		// takePicture stops the preview, so it is restarted before the next shot is posted.
		cam.startPreview();
		handler.postDelayed(takeShot, pauseBetweenShots * 1000L);
	}

	/** 1 when the device is held upright. */
	private int PortraitFlag()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
	}
}
