/*
 * Shows the frames held by SwapHeap one at a time and saves them as single JPEGs, a numbered JPEG
 * series, an MP4 video or an animated GIF. Navigation comes from the prev/next buttons, horizontal
 * swipes on the image, or tilting the device. Tilting posts MSG_SHOW to the handler, which calls
 * Show. A background task builds one-third-size preview bitmaps that Show uses while the tilt is
 * fast. The static idx, imgCnt, time and filesSavedNames are shared by Show, the save methods and
 * the AsyncTasks, so onCreate must set imgCnt and time before any of them run. Each save task
 * shows the shared progress dialog and, when MainScreen.pm exists, holds a wake lock from
 * onPreExecute to onPostExecute.
 */
package com.branetor.pixfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branetor.SwapHeap;
import com.branetor.exiv2.Exiv2;
import com.branetor.gif.AnimatedGifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for touches on the image view, for sensor events when the accelerometer preference is
 * on, and for MSG_SHOW messages posted to its own handler.
 */
public class ViewPicture extends Activity implements OnTouchListener,Callback, SensorEventListener
{
	/**
	 * One indeterminate, non-cancelable dialog shared by SaveThis and every save task; each path
	 * that shows it must hide it, including the error returns.
	 */
	private ProgressDialog savingProgressDialog;

	private static final String BUNDLE_KEY_ACCELEROMETER_SHOWOFF = "BUNDLE_KEY_ACCELEROMETER_SHOWOFF";
	private static final String PREF_KEY_ACCELEROMETER_SHOWOFF = "PREF_KEY_ACCELEROMETER_SHOWOFF";
	// Preloaded preview images
	private Bitmap[] mini_frames;
	/**
	 * Set on the UI thread only after prepareMiniFrames finishes; onSensorChanged ignores tilt
	 * until then, so slidingVelocity stays 0 and Show never reads a half-built mini_frames array.
	 */
	private AtomicBoolean miniframesReady = new AtomicBoolean(false);
	
	/**
	 * X position of the last ACTION_DOWN; onTouch compares it with the ACTION_UP position to pick
	 * the direction.
	 */
	private static float touchDownX = 0.0f;
		
	/**
	 * Paths handed to the media scanner. SaveThis and the movie task write slot 0, while
	 * SaveFilesTask writes slot i for frame i, and the whole array is passed on each scan.
	 */
	public static String[] filesSavedNames;

	// image nr
	private static int idx = 0;
	// Current image amount for display
	private static int imgCnt = 0;

	//date and time of capture to add as prefix to file names 
	private static String time = null;
	
	private SensorManager sensorManager;

	private Sensor mAccelerometer;
	private Sensor mLinearAccelerometer;
	
	private AlertDialog accelerometerHelp = null;
	
	/**
	 * ax is the x acceleration divided by 10. Below this magnitude a tilt never switches images.
	 */
	private static final double SlidingAccelerometerDeadzone = 0.15;
	private static final double SlidingLowResThreshold = 0.15; //Velocity to switch from high res to low res image
	/**
	 * At or above this magnitude a switch happens on every event. Between the dead zone and here
	 * the wait falls linearly from 1000 ms to 0; for example |ax| = 0.30 gives 1000 * (1 -
	 * 0.15/0.30) = 500 ms.
	 */
	private static final double SlidingAccelerometerNoDelay = 0.45;
	/**
	 * Magnitude of the previous accelerometer ax. Show uses mini frames while it is above 0.2.
	 */
	private double slidingVelocity = 0.0;

	/**
	 * True from a tilt-triggered switch until handleMessage has run Show; while true,
	 * accelerometer events are ignored, so at most one MSG_SHOW from a switch is pending.
	 */
	private boolean startShow = false;
	/**
	 * Tilt sets this to 1. A value of 2 makes handleMessage keep startShow true for another 500 ms
	 * before resetting it to 0.
	 */
	private int iSrc = 0;
	/**
	 * Time in ms of the last tilt-triggered switch; measured against mustWait in onSensorChanged.
	 */
	private long slidingLast = 0;
	
	private final static int MSG_SHOW = 1;
	/**
	 * Messages go to handleMessage below on the thread that built the activity, so Show always
	 * touches views on the UI thread.
	 */
	private final Handler handler = new Handler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    
		setContentView(R.layout.view_picture);
		
		// The sensors are looked up only when the preference is on; onPause and onResume test the
		// same flag before using sensorManager.
		if (MainScreen.AccelerometerPreference) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mLinearAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		}
		// Start with 0
		idx = 0;

		imgCnt = 0;

		Button b;
		b = (Button) findViewById(R.id.savethis_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			// SaveThis lets IOException from opening or writing the slow-mode file escape; it is
			// turned into the save-error toast here, and the dialog SaveThis showed is hidden.
			public void onClick(View v)
			{
				try {
					SaveThis();
				} catch (IOException e) {
					Toast.makeText(ViewPicture.this, getResources().getString(R.string.viewpicture_saveerror), Toast.LENGTH_SHORT).show();
					savingProgressDialog.hide();
				}
			}
		});

		b = (Button) findViewById(R.id.saveall_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SaveAll();
			}
		});

		b = (Button) findViewById(R.id.savevideo_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SaveMovie();
			}
		});

		b = (Button) findViewById(R.id.savegif_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SaveGIF();
			}
		});

		b = (Button) findViewById(R.id.next_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// No bound check here; Show clamps idx into 0..imgCnt-1.
				idx++;
				Show();
			}
		});

		b = (Button) findViewById(R.id.prev_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				idx--;
				Show();
			}
		});

		ImageView iv = (ImageView) findViewById(R.id.selected_image);
		iv.setOnTouchListener(this);

		// Starts on the middle frame: 5 frames give idx = 4 / 2 = 2 (the third), and 4 frames give
		// 3 / 2 = 1 (the second).
		imgCnt = SwapHeap.GetImageCount();
		if (imgCnt != 0)
			idx = imgCnt - 1;
		else
			idx = 0;
		idx /= 2;

		
		// Preview bitmaps are built in the background while Show draws the first frame at full
		// resolution, because slidingVelocity is still 0.
		new MiniFramesPreparingTask(this).execute();
		Show();

		// Get current time and date
		Calendar d = Calendar.getInstance();
		// Calendar months start at 0, hence +1. Every file saved from this screen starts with this
		// prefix, so saving the same frame or set twice writes over the earlier files.
		time = String.format("%04d-%02d-%02d_%02d-%02d-%02d", d.get(Calendar.YEAR), d.get(Calendar.MONTH)+1, d.get(Calendar.DATE), d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d.get(Calendar.SECOND));
		
		filesSavedNames = new String[100];
		
		savingProgressDialog = new ProgressDialog(this);
		savingProgressDialog.setIndeterminate(true);
		savingProgressDialog.setCancelable(false);
		savingProgressDialog.setMessage(getResources().getString(R.string.viewpicture_saving));
		
		// Reopens the tilt help after the activity is recreated if it was showing; otherwise it
		// appears only while the preference says it was never shown.
		if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_KEY_ACCELEROMETER_SHOWOFF, false)) {
			fireupAccelerometerShowoffDialog();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (!prefs.getBoolean(PREF_KEY_ACCELEROMETER_SHOWOFF, false) && MainScreen.AccelerometerPreference) {
				fireupAccelerometerShowoffDialog();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records that the help dialog was visible so onCreate can reopen it.
		if (accelerometerHelp != null && accelerometerHelp.isShowing()) {
			outState.putBoolean(BUNDLE_KEY_ACCELEROMETER_SHOWOFF, true);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaches drawables and child views on the way out so their bitmaps are no longer held
		// through the view tree.
		unbindDrawables(findViewById(R.id.view_picture));
	    System.gc();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (MainScreen.AccelerometerPreference)
			sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (MainScreen.AccelerometerPreference) {
			sensorManager.registerListener(this, 
				mAccelerometer,
				SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, 
					mLinearAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Walks the tree depth first. Each child's subtree is cleared before the child itself, and an
	 * ImageView also drops its image and background. Each group then removes its children after
	 * its loop.
	 */
	private void unbindDrawables(View view) {
	
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	            if (((ViewGroup) view).getChildAt(i) instanceof ImageView) {
	            	ImageView imageView = ((ImageView) ((ViewGroup) view).getChildAt(i));
	            	Drawable d = imageView.getDrawable();
	                if (d!=null)
	                    d.setCallback(null);
	                imageView.setImageDrawable(null);
	                imageView.setBackgroundDrawable(null);
	            }
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Runs on the AsyncTask thread. It fills one bitmap per frame at a third of the preview size;
	 * a 640x480 landscape preview gives 213x160, since the divisions truncate. If a frame comes
	 * back empty it returns early and leaves the remaining slots null, which Show checks before
	 * using a slot.
	 */
	private void prepareMiniFrames()
	{
		int H,W, pH, pW;
		mini_frames = new Bitmap[imgCnt];

		// Frames need for preview!!!
		for (int i = 0; i < imgCnt; i++)
		{
			// Portrait frames swap the preview width and height so the mini frame keeps the
			// frame's orientation.
			if (1 == SwapHeap.isPortrait(i))
			{
				pH = MainScreen.previewW;
				pW = MainScreen.previewH;
			}
			else
			{
				pH = MainScreen.previewH;
				pW = MainScreen.previewW;
			}
			
			int[] data = null;
			if (!MainScreen.isSlowMode)
			{
				// Normal mode fetches full-resolution pixels at imW x imH (swapped for portrait);
				// slow mode fetches at preview size, so W and H must match whichever buffer was
				// read.
				data = SwapHeap.GetFromBufferJPG(i, false, false);
				if (data.length == 0)
					return;

				H = MainScreen.imH;
				W = MainScreen.imW;
				if (1 == SwapHeap.isPortrait(i))
				{
					H = MainScreen.imW;
					W = MainScreen.imH;
				}
			}
			else
			{
				data = SwapHeap.GetFromBufferToShowInSlow(i,
						MainScreen.previewH, MainScreen.previewW, false, false);
				if (data.length == 0)
					return;

				H = MainScreen.previewH;
				W = MainScreen.previewW;
				if (1 == SwapHeap.isPortrait(i))
				{
					H = MainScreen.previewW;
					W = MainScreen.previewH;
				}
			}
			
			System.gc();
			// The full-size bitmap only feeds the scaler; filtering is off, so the third-size copy
			// uses nearest-neighbour sampling.
			mini_frames[i] = Bitmap.createScaledBitmap(
					Bitmap.createBitmap(data, W, H, Config.ARGB_8888), pW / 3,
					pH / 3, false);
		}	
	}
	
	private void Show()
	{
		// Callers step idx without bounds, so it is clamped first; with a single frame both arrows
		// hide and idx is forced to 0.
		if (idx < 0)
			idx = 0;
		else if (idx >= imgCnt)
			idx = imgCnt - 1;

		if (imgCnt == 1)
		{
			findViewById(R.id.prev_button)
					.setVisibility(Button.INVISIBLE);
			findViewById(R.id.next_button)
					.setVisibility(Button.INVISIBLE);
			idx = 0; 
		} else
		{
			if (idx == 0)
				findViewById(R.id.prev_button)
						.setVisibility(Button.INVISIBLE);
			else
				findViewById(R.id.prev_button)
						.setVisibility(Button.VISIBLE);

			if (idx + 1 == imgCnt)
				findViewById(R.id.next_button)
						.setVisibility(Button.INVISIBLE);
			else
				findViewById(R.id.next_button)
						.setVisibility(Button.VISIBLE);
		}
		// During a fast tilt the prebuilt third-size frame is shown instead of decoding a full
		// frame. Once the tilt drops, slidingVelocity falls and the next Show loads full
		// resolution.
		if (slidingVelocity > 0.2 && mini_frames[idx] != null) {
			((ImageView) findViewById(R.id.selected_image)).setImageBitmap(mini_frames[idx]);
			String txt = String.valueOf(idx + 1) + " of " + imgCnt;
			((TextView) findViewById(R.id.image_counter)).setText(txt);
		}
		else if (!MainScreen.isSlowMode)
		{
			int H, W;
			int[] data = SwapHeap.GetFromBufferJPG(idx, false, false);
			
			// An empty buffer leaves the previous image and counter on screen, hides the next
			// arrow and steps idx back one.
			if (data.length == 0)
			{
				Toast.makeText(ViewPicture.this, "No images", Toast.LENGTH_SHORT).show();
				findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
				idx--;
			}
			else
			{
				H = MainScreen.imH;
				W = MainScreen.imW;
				if (1 == SwapHeap.isPortrait(idx))
				{
					H = MainScreen.imW;
					W = MainScreen.imH;
				}

				Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
				// The stride is W, so data must hold at least W * H pixels in row order.
				bitmap.setPixels(data, 0, W, 0, 0, W, H);
			
				((ImageView) findViewById(R.id.selected_image)).setImageBitmap(bitmap);
				
				String txt = String.valueOf(idx + 1) + " of " + imgCnt;
				((TextView) findViewById(R.id.image_counter)).setText(txt);
			}
		} else
		{
			int H,W;
			int[] data = SwapHeap.GetFromBufferToShowInSlow(idx, MainScreen.previewH,MainScreen.previewW, false, false);
			
			if (data.length == 0)
			{
				Toast.makeText(ViewPicture.this, "No images", Toast.LENGTH_SHORT).show();
				findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
				idx--;
			}
			else
			{
				H = MainScreen.previewH;
				W = MainScreen.previewW;
				if (1 == SwapHeap.isPortrait(idx))
				{
					H = MainScreen.previewW;
					W = MainScreen.previewH;
				}
				
				String txt = String.valueOf(idx + 1) + " of " + imgCnt;
				((TextView) findViewById(R.id.image_counter)).setText(txt);

				// Slow mode builds the bitmap straight from the preview-size pixel array.
				Bitmap photo = Bitmap.createBitmap(data, W, H, Bitmap.Config.ARGB_8888);
				((ImageView) findViewById(R.id.selected_image)).setImageBitmap(photo);
			}
		}
	}

	/**
	 * Only starts when SwapHeap is not already saving and the copy to the reserved buffer
	 * succeeds. The working buffer is then freed, so after this the viewer and the GIF save have
	 * no frames; SaveFilesTask reads the reserved copy.
	 */
	private void SaveAll()
	{
		if (1 != SwapHeap.IsSaving())
		{
			if (1 == SwapHeap.MakeCopy())
			{
				SwapHeap.FreeBuffer();
				new SaveFilesTask().execute(0l);
			}
		}
	}

	/**
	 * Runs on the UI thread, so the dialog shown here stays up while the frame is encoded and
	 * written.
	 */
	private void SaveThis() throws IOException
	{
		// Show Saving...
		savingProgressDialog.show();

		byte[] data;
		FileOutputStream out;
		int H, W;
		// For idx 2 of 5 frames the name ends in "_3of5.jpg", the same pattern SaveFilesTask uses
		// for that frame.
		String name = GetSaveDir() + "/" + time + "_"
				+ String.valueOf(idx + 1) + "of" + imgCnt + ".jpg";

		if (!MainScreen.isSlowMode)
		{
			// Normal mode returns raw image bytes in MainScreen.format, compressed here at JPEG
			// quality 95. The slow branch writes the bytes it gets to the .jpg unchanged.
			data = SwapHeap.GetFromBuffer(idx, 0, 0, 0);
			if (data.length == 0)
			{
				Toast.makeText(ViewPicture.this, getResources().getString(R.string.viewpicture_saveerror), Toast.LENGTH_SHORT).show();
				savingProgressDialog.hide();
				return;
			}

			H = MainScreen.imH;
			W = MainScreen.imW;
			if (1 == SwapHeap.isPortrait(idx))
			{
				H = MainScreen.imW;
				W = MainScreen.imH;
			}
			
			try
			{	
				YuvImage image = new YuvImage(data, MainScreen.format, W, H,
						null);
				File file = new File(name);
				out = new FileOutputStream(file);
				image.compressToJpeg(new Rect(0, 0, image.getWidth(), image
						.getHeight()), 95, out);
				out.close();
				// EXIF is written only after the stream is closed, so the tag writer sees the
				// complete file.
				AddExiv(file);
			}
			catch (FileNotFoundException e)
			{
				Toast toast = Toast.makeText(getBaseContext(), e.getMessage(), 1000);
				toast.show();
				savingProgressDialog.hide();
				return;
			}
		}
		else
		{
			data = SwapHeap.GetFromBuffer(idx, 2, MainScreen.imH, MainScreen.imW);
			if (data.length == 0)
			{
				Toast.makeText(ViewPicture.this, getResources().getString(R.string.viewpicture_saveerror), Toast.LENGTH_SHORT).show();
				savingProgressDialog.hide();
				return;
			}

			File file = new File(name);
			out = new FileOutputStream(file);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}

			AddExiv(file);
		}
							
		Toast.makeText(ViewPicture.this, getResources().getString(R.string.viewpicture_imagesaved) + name, Toast.LENGTH_SHORT).show();

		MainScreen.FramesShot = true;
		
		// Only slot 0 is replaced; paths left in other slots by earlier saves are passed to the
		// scanner again.
		filesSavedNames[0] = name; 
		MediaScannerConnection.scanFile(getBaseContext(), filesSavedNames,
				null, null);

		savingProgressDialog.hide();
		
		// Ads are maintained only on API level 14 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			ActivityAds.maintainAds(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning true for ACTION_DOWN is what makes the view deliver the matching ACTION_UP. A
		// leftward swipe (up X smaller) goes to the next frame and a rightward one to the
		// previous; equal X changes nothing.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			touchDownX = event.getX();
			break;
		}
		case MotionEvent.ACTION_UP:
			if (touchDownX > event.getX())
			{
				idx = idx + 1;
				Show();
			} 
			else if (touchDownX < event.getX())
			{
				idx = idx - 1;
				Show();
			}
		}

		return true;
	}

	/**
	 * A preference of "1" probes four removable-card paths in a fixed order and takes the first
	 * whose root exists. "2" uses MainScreen.SaveToPath. Anything else, or "1" with no card root
	 * found, uses DCIM/Camera. If the chosen directory still does not exist after mkdirs,
	 * DCIM/Camera is used instead, and it is returned even if creating it failed too.
	 */
	public static File GetSaveDir()
	{
		File saveDir = null;
		
		boolean useDefaultDirectory = true;
		
		if (Integer.parseInt(MainScreen.SaveToPreference) == 1)
		{
			// getExternalStorageDirectory()
			// points to the root of the external storage
			File sdRoot = Environment.getExternalStorageDirectory();
			File externalSdRoot = new File(sdRoot, "external_sd");
			if (externalSdRoot.exists())
			{
				saveDir = new File(sdRoot, "external_sd/DCIM/Camera");
				useDefaultDirectory = false;
			}
			else
			{
				externalSdRoot = new File(sdRoot, "sdcard-ext");
				if (externalSdRoot.exists())
				{
					saveDir = new File(sdRoot, "sdcard-ext/DCIM/Camera");
					useDefaultDirectory = false;
				}
				else
				{
					externalSdRoot = new File("/mnt", "sdcard-ext");
					if (externalSdRoot.exists())
					{
						saveDir = new File("/mnt", "sdcard-ext/DCIM/Camera");
						useDefaultDirectory = false;
					}
					else
					{
						externalSdRoot = new File("/", "sdcard");
						if (externalSdRoot.exists())
						{
							saveDir = new File("/", "sdcard/DCIM/Camera");
							useDefaultDirectory = false;
						}
					}
				}
			}
		}
		else if (Integer.parseInt(MainScreen.SaveToPreference) == 2)
		{
			saveDir = new File(MainScreen.SaveToPath);
			useDefaultDirectory = false;
		}

		if (useDefaultDirectory)
		{
			File sdRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			saveDir = new File(sdRoot, "Camera");
		}

		// Create the directory if it doesn't exist
		if (!saveDir.exists())
			saveDir.mkdirs();

		// Check again - if not created then fallback to default directory in
		// internal memory
		if (!saveDir.exists())
		{
			File sdRoot = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			saveDir = new File(sdRoot, "Camera");

			// Create the directory if it doesn't exist
			if (!saveDir.exists())
				saveDir.mkdirs();
		}

		return saveDir;
	}

	private static void AddExiv(File file)
	{
		// Date.getYear counts from 1900 and getMonth from 0. The parts are not zero-padded, so 9 h
		// 5 min 3 s becomes "9:5:3".
		Date date = new Date();
		String yr = String.valueOf(date.getYear()+1900);
		String mn = String.valueOf(date.getMonth()+1);
		String dt = String.valueOf(date.getDate());
		String hr = String.valueOf(date.getHours());
		String mt = String.valueOf(date.getMinutes());
		String sc = String.valueOf(date.getSeconds());
		String time1 = yr +":"+mn+":"+dt+" "+hr+":"+mt+":"+sc;										
		// Build.MANUFACTURER and Build.MODEL get fixed fallbacks when they are null.
		Exiv2.writeGeoDataIntoImage(file.getAbsolutePath(),
				false, 
				0,0,
				time1,
				Build.MANUFACTURER != null ? Build.MANUFACTURER : "Google",
				Build.MODEL != null ? Build.MODEL : "Android device");
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the plain accelerometer drives navigation, and only once mini frames exist and no
		// tilt switch is still waiting for handleMessage.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (!startShow && miniframesReady.get()) {
				double ax = event.values[0] / 10.0;
			
				double aax = Math.abs(ax);
				long mustWait = 1000; //One second
				if (aax > SlidingAccelerometerDeadzone && aax < SlidingAccelerometerNoDelay) {
					mustWait = (long) (mustWait * (1.0 - (aax - SlidingAccelerometerDeadzone) / (SlidingAccelerometerNoDelay - SlidingAccelerometerDeadzone)));
				}
				else if (aax >= SlidingAccelerometerNoDelay) {
					mustWait = 0;
				}
				// A switch needs a tilt past the dead zone and at least mustWait ms since the last
				// switch. Positive ax steps idx back and negative ax steps it forward.
				boolean switchImage = aax > SlidingAccelerometerDeadzone && System.currentTimeMillis() - slidingLast >= mustWait;
				if (switchImage) {
					startShow = true;
					iSrc = 1;
					idx -= (int) Math.signum(ax);
					slidingLast = System.currentTimeMillis();
				}
				// A message is also posted when the tilt falls from above 0.15 to below it. It
				// runs after this callback returns, when slidingVelocity already holds the small
				// value, so Show redraws the frame at full resolution.
				if (switchImage || (slidingVelocity > SlidingLowResThreshold && Math.abs(ax) < SlidingLowResThreshold)) {
					handler.sendEmptyMessage(MSG_SHOW);
				}
				slidingVelocity = Math.abs(ax);
			}
		}
		else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
			if (startShow) {
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHOW:
			// Show applies the step and clamp. startShow is cleared at once, or after 500 ms when
			// iSrc is 2, which reopens tilt handling.
			Show();
			if (iSrc == 2) {
				new CountDownTimer(500, 500)
				{
					@Override
					public void onTick(long millisUntilFinished)
					{

					}

					@Override
					public void onFinish()
					{
						startShow = false;
						iSrc = 0;
					}
				}.start();
			}
			else startShow = false;
			break;
		}
		
		return true;
	}

	/**
	 * Like SaveAll, this only starts when no save is running and the reserved copy succeeds, but
	 * the working frames are kept, so viewing continues; the task frees the reserved copy itself.
	 */
	private void SaveMovie()
	{
		if (1 != SwapHeap.IsSaving())
		{
			if (1 == SwapHeap.MakeCopy())
			{
				new SaveMovieTask().execute(0l);
			}
		}
	}
	
	/**
	 * Does not check IsSaving and reads the working buffer directly rather than a reserved copy.
	 */
	private void SaveGIF()
	{
		new SaveGIFTask().execute();
	}
	
	/**
	 * The preference is written before the dialog opens, so it counts as shown even if the
	 * activity goes away at once.
	 */
	private void fireupAccelerometerShowoffDialog() {
		// mark this dialog as shown
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_KEY_ACCELEROMETER_SHOWOFF, true).commit();
		
		accelerometerHelp = new AlertDialog.Builder(this).create();
		View custom = LayoutInflater.from(this).inflate(R.layout.accelerometer_showoff, null);
		
		custom.findViewById(R.id.accelerometer_control_showoff_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				accelerometerHelp.dismiss();
			}
		});
		accelerometerHelp.setView(custom);
		accelerometerHelp.show();
		
	}
	
	/**
	 * Asks SwapHeap to record an MP4 named with the session prefix at preview size, then scans it
	 * and frees the reserved frames.
	 */
	private class SaveMovieTask extends AsyncTask<Long, Integer, Long>
	{
		PowerManager.WakeLock wl_preview;
		
		@Override
		protected void onPreExecute() 
		{
			savingProgressDialog.show();
			if (MainScreen.pm!=null)
			{
				// The wake lock exists only when MainScreen.pm is non-null; the release in
				// onPostExecute is guarded by the same test.
				wl_preview = MainScreen.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Processing");
				wl_preview.acquire();
			}
		}


		@Override
		protected Long doInBackground(Long... l)
		{	
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
	        
			String name = GetSaveDir() + "/" + time + "_video";
			
	    	SwapHeap.StartRecording(name+".mp4", MainScreen.isSlowMode, MainScreen.previewW, MainScreen.previewH);
	        
	        filesSavedNames[0] = name + ".mp4";
	        
			MainScreen.FramesShot = true;
			//Scan saved images
			MediaScannerConnection.scanFile(ViewPicture.this, filesSavedNames,
					null, null);
			
			//Delete frames from reserved
			SwapHeap.FreeBufferReserved();
			return 1l;
		}


		@Override
		protected void onProgressUpdate(Integer... p)
		{
			setProgress(p[0]);
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			if (MainScreen.pm!=null)
				wl_preview.release();

			savingProgressDialog.hide();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ActivityAds.maintainAds(ViewPicture.this);
			}
		}
	}
	
	/**
	 * Writes each reserved frame as "<time>_<n>of<count>.jpg". An empty frame ends the task with 0
	 * right away. Open or compress failures free the reserved frames and return 0, and a full run
	 * scans all names and frees the reserved frames.
	 */
	private class SaveFilesTask extends AsyncTask<Long, Integer, Long>
	{
		PowerManager.WakeLock wl_preview;
		
		@Override
		protected void onPreExecute() 
		{
			savingProgressDialog.show();
			if (MainScreen.pm!=null)
			{
				wl_preview = MainScreen.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Processing");
				wl_preview.acquire();
			}
		}


		@Override
		protected Long doInBackground(Long... l)
		{	
			byte[] data;
			int H, W;
			FileOutputStream out;
			String name;
		
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			// The count comes from the reserved copy, not imgCnt, because SaveAll has already
			// freed the working frames.
			int ImgCnt = SwapHeap.GetReservedImageCount();
	        
			for (int i = 0; i < ImgCnt; i++)
			{
				if (!MainScreen.isSlowMode)
				{
					// As in SaveThis, normal mode gets raw image bytes that are compressed at
					// quality 95, while the slow branch writes the returned bytes to the file as
					// they are.
					data = SwapHeap.GetFromBufferReservedJPG(i, 0, 0, 0);

					if (data.length == 0)
						return 0l;

					H = MainScreen.imH;
					W = MainScreen.imW;
					if (1 == SwapHeap.isReservedPortrait(i))
					{
						H = MainScreen.imW;
						W = MainScreen.imH;
					}
					try
					{
						YuvImage image = new YuvImage(data, MainScreen.format,
								W, H, null);
						name = GetSaveDir() + "/" + time + "_"
								+ String.valueOf(i + 1) + "of" + ImgCnt + ".jpg";
						File file = new File(name);
						out = new FileOutputStream(file);
						boolean res = image.compressToJpeg(new Rect(0, 0, image
								.getWidth(), image.getHeight()), 95, out);
						out.close();
						// A failed compression stops the save like a file that can't be written.
						if (res == false)
						{
							Log.i("CameraTest", "Error while image saving");
							SwapHeap.FreeBufferReserved();
							return 0l;
						}
						filesSavedNames[i] = name;
						
						AddExiv(file);
					}
					catch (IOException e)
					{
						SwapHeap.FreeBufferReserved();
						return 0l;
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					data = SwapHeap.GetFromBufferReservedJPG(i, 1, MainScreen.imH, MainScreen.imW);
					name = GetSaveDir() + "/" + time + "_"
							+ String.valueOf(i + 1) + "of" + ImgCnt + ".jpg";
					if (data.length == 0)
						return 0l;

					File file = new File(name);
					out = null;
					try
					{
						out = new FileOutputStream(file);
					}
					catch (FileNotFoundException e)
					{
						SwapHeap.FreeBufferReserved();
						return 0l;
					}
					try
					{
						out.write(data);
						out.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					filesSavedNames[i] = name;
					
					AddExiv(file);
				}
			}
			MainScreen.FramesShot = true;
			//Scan saved images
			MediaScannerConnection.scanFile(ViewPicture.this, filesSavedNames,
					null, null);
			
			//Delete frames from reserved
			SwapHeap.FreeBufferReserved();
			return 1l;
		}


		@Override
		protected void onProgressUpdate(Integer... p)
		{
			setProgress(p[0]);
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			if (MainScreen.pm!=null)
				wl_preview.release();

			savingProgressDialog.hide();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ActivityAds.maintainAds(ViewPicture.this);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			if (MainScreen.pm!=null)
				wl_preview.release();
		}
	}
	
	/**
	 * Shows a wait dialog while prepareMiniFrames runs, then raises miniframesReady on the UI
	 * thread so tilt navigation can start.
	 */
	private class MiniFramesPreparingTask extends AsyncTask<Void, Void,Void>
	{
		private ProgressDialog mProgressDialog;

		public MiniFramesPreparingTask(Context context)
		{
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(context.getResources().getString(R.string.please_wait));
		}


		@Override
		protected void onPreExecute() 
		{
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... v)
		{	
			prepareMiniFrames();
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			mProgressDialog.hide();
			miniframesReady.set(true);
		}
	}
	
	/**
	 * Builds one GIF named "<time>.gif" from the working frames at preview size. It returns 0 on
	 * success and 1 on any Throwable, including running out of memory, and onPostExecute picks the
	 * toast text from that code.
	 */
	private class SaveGIFTask extends AsyncTask<Void, Void,Integer>
	{
		PowerManager.WakeLock wl_preview;

		private String name;
		
		@Override
		protected void onPreExecute()
		{
			savingProgressDialog.show();
			if (MainScreen.pm!=null)
			{
				wl_preview = MainScreen.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Processing");
				wl_preview.acquire();
			}
		}

		@Override
		protected Integer doInBackground(Void... v)
		{
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

	        name = GetSaveDir() + "/" + time + ".gif";
			try
			{
				// With no frames left (save-all frees them) there is no GIF to write, and a GIF
				// saved before under this name stays.
				if (SwapHeap.GetImageCount() == 0)
					throw new IOException();
				File file = new File(name);
				if (!file.exists())
					file.createNewFile();
				if (!file.exists())
					throw new IOException();
				
				FileOutputStream os = new FileOutputStream(file);

				int amount = SwapHeap.GetImageCount();
				
				// All frames must be portrait for portrait output; for example, three frames with
				// one landscape give a landscape GIF, and every frame is fetched with that
				// orientation flag.
				boolean portrait = true;
				for (int i = 0; i < amount; i++)
				{
					if (1 != SwapHeap.isPortrait(i))
					{
						portrait = false;
						break;
					}
				}
				int HR, WR;
				if (portrait)
				{
					HR = MainScreen.previewW;
					WR = MainScreen.previewH;
				}
				else
				{
					HR = MainScreen.previewH;
					WR = MainScreen.previewW;
				}
				
				System.gc();
				// One bitmap is reused for every frame; setPixels overwrites it fully before each
				// addFrame, so each buffer must hold WR * HR pixels.
				Bitmap bitmap = Bitmap.createBitmap(WR, HR, Config.ARGB_8888);
				AnimatedGifEncoder encoder = new AnimatedGifEncoder();  
				encoder.start(os);  
				for(int i=0; i< amount; i++){
					int[] buffer;
					if (!MainScreen.isSlowMode)
					{
						buffer = SwapHeap.GetFromBufferJPG(i, true, portrait);
					}
					else
					{
						buffer = SwapHeap.GetFromBufferToShowInSlow(i, MainScreen.previewH, MainScreen.previewW, true, portrait);	
					}
					
					bitmap.setPixels(buffer, 0, WR, 0, 0, WR, HR);
					
					encoder.addFrame(bitmap);  
				}
				encoder.finish();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				return 1;
			}	
			Log.e("gifflen", "Gif created");
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer v)
		{
			if (MainScreen.pm!=null)
				wl_preview.release();
			savingProgressDialog.hide();
			// On success the toast appends the GIF's path; otherwise it shows the GIF error text.
			Toast.makeText(ViewPicture.this,
					v == 0 ? getResources().getString(R.string.viewpicture_gifsaved) + name : getResources().getString(R.string.viewpicture_giferror),
					Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onCancelled()
		{
			if (MainScreen.pm!=null)
				wl_preview.release();
		}
	}
}
