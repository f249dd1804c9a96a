/*
 * Saves one frame, all frames, a video or a GIF from ViewPicture. It checks the files in the save
 * folder, their size and EXIF tags, the toasts, and SwapHeap's state. capture fills the buffer,
 * tap clicks a button and then runs the background save with Phone.settle, and saved finds the one
 * file with a given ending.
 */
package com.branetor.pixfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.branetor.SwapHeap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class SaveTest
{
	/** Captures count frames in landscape fast mode (or slow mode) and opens ViewPicture. */
	private static ViewPicture capture(String mode, int count)
	{
		RuntimeEnvironment.setQualifiers("+land");
		// saveToPref "0" saves to DCIM/Camera. imageSizePref 2 picks the 800x600 picture size in
		// slow mode; in fast mode, with only two preview sizes, the index falls back to 0.
		MainScreen main = Phone.start("modePref", mode, "fps", "10", "backInTime", "3", "pauseBetweenShots", "1",
				"saveToPref", "0", "imageSizePref", "2");
		// In fast mode, frames 100 ms apart all fit the 10 fps interval, so every fed frame is
		// kept.
		if (mode.equals("0"))
			Phone.feed(count, 100);
		else
		{
			Phone.feed(1, 0);
			// One second per picture plus 100 ms, so count pictures are taken before the shutter.
			Phone.idle(count * 1000 + 100);
		}
		return Phone.shutter(main);
	}

	private static File saved(String suffix)
	{
		File[] files = ViewPicture.GetSaveDir().listFiles((dir, name) -> name.endsWith(suffix));
		// The suffix doubles as the assert message, and more than one match also fails.
		assertEquals(suffix, 1, files.length);
		return files[0];
	}

	private static void tap(ViewPicture view, int button)
	{
		view.findViewById(button).performClick();
		Phone.settle();
	}

	private static void assertJpeg(File file, int w, int h) throws Exception
	{
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		assertEquals(w, bitmap.getWidth());
		assertEquals(h, bitmap.getHeight());
		ExifInterface exif = new ExifInterface(file.getPath());
		assertEquals(Build.MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
		// The date must have the EXIF shape year:month:day hour:minute:second.
		assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d+:\\d+ \\d+:\\d+:\\d+"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
	}

	@Test
	public void saveThisFrameWritesAJpegWithExifTags() throws Exception
	{
		ViewPicture view = capture("0", 5);
		tap(view, R.id.savethis_button);
		// The middle one of five frames is saved with its place in the name.
		File file = saved("_3of5.jpg");
		assertJpeg(file, MainScreen.imW, MainScreen.imH);
		assertEquals("Saved: " + file.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void slowModeSavesThePicturesAsShot() throws Exception
	{
		ViewPicture view = capture("1", 3);
		tap(view, R.id.savethis_button);
		assertJpeg(saved("_2of3.jpg"), 800, 600);
		tap(view, R.id.saveall_button);
		// Save all leaves exactly one file ending _3of3, and it too is 800x600.
		assertJpeg(saved("_3of3.jpg"), 800, 600);
	}

	@Test
	public void slowModeSavesThatCannotWriteTheirFilesSaySoAndLetTheNextSaveRun() throws Exception
	{
		ViewPicture view = capture("1", 3);
		// The saved names begin with ViewPicture's static time, read through reflection to build
		// the blocking folders.
		String time = ReflectionHelpers.getStaticField(ViewPicture.class, "time");
		// Folders standing where the files go can't be opened as files.
		new File(ViewPicture.GetSaveDir(), time + "_2of3.jpg").mkdirs();
		new File(ViewPicture.GetSaveDir(), time + "_1of3.jpg").mkdirs();
		tap(view, R.id.savethis_button);
		assertEquals("The frame could not be saved", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(view, R.id.saveall_button);
		// A failed save all still ends with IsSaving at 0, so a later save is not refused.
		assertEquals(0, SwapHeap.IsSaving());
	}

	@Test
	public void saveAllWritesEveryFrameAndFreesTheBuffer() throws Exception
	{
		ViewPicture view = capture("0", 3);
		tap(view, R.id.saveall_button);
		for (int i = 1; i <= 3; i++)
			assertJpeg(saved("_" + i + "of3.jpg"), MainScreen.imW, MainScreen.imH);
		assertEquals(0, SwapHeap.GetImageCount());

		// Nothing is left to show or save.
		tap(view, R.id.next_button);
		assertEquals("No images", ShadowToast.getTextOfLatestToast());
		tap(view, R.id.savethis_button);
		assertEquals("The frame could not be saved", ShadowToast.getTextOfLatestToast());
		tap(view, R.id.savegif_button);
		assertEquals("The GIF could not be saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveVideoWritesOneVideoFrameForEachFrame() throws Exception
	{
		ViewPicture view = capture("0", 4);
		tap(view, R.id.savevideo_button);
		File video = saved("_video.mp4");
		assertEquals(4, SampleCount(video));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
		assertEquals(0, SwapHeap.IsSaving());
	}

	/** The sample count of the MP4's only track, from its sample size box. */
	private static int SampleCount(File video) throws Exception
	{
		byte[] data = Files.readAllBytes(video.toPath());
		// In an stsz box the type is followed by version and flags, then the sample size, then the
		// sample count at type+12, read big-endian. The loop bound keeps those bytes inside the
		// file. The first "stsz" bytes found count, and -1 means there were none.
		for (int i = 0; i < data.length - 16; i++)
			if (data[i] == 's' && data[i + 1] == 't' && data[i + 2] == 's' && data[i + 3] == 'z')
				return ByteBuffer.wrap(data, i + 12, 4).getInt();
		return -1;
	}

	@Test
	public void saveGifWritesOneImageForEachFrameOrSaysItFailed() throws Exception
	{
		ViewPicture view = capture("1", 3);
		tap(view, R.id.savegif_button);
		File gif = saved(".gif");
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		assertEquals(3, reader.getNumImages(true));
		// The GIF takes the preview size, not the 800x600 of the pictures.
		assertEquals(MainScreen.previewW, reader.getWidth(0));
		assertEquals(MainScreen.previewH, reader.getHeight(0));
		assertEquals("GIF saved: " + gif.getPath(), ShadowToast.getTextOfLatestToast());

		// A save folder that is a file can't take the GIF.
		File notAFolder = File.createTempFile("pixfix", ".txt");
		// Choice "2" uses SaveToPath as the folder, which here is a regular file.
		MainScreen.SaveToPreference = "2";
		MainScreen.SaveToPath = notAFolder.getPath();
		tap(view, R.id.savegif_button);
		assertEquals("The GIF could not be saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondSaveIsRefusedWhileOneIsRunning()
	{
		ViewPicture view = capture("0", 3);
		view.findViewById(R.id.savevideo_button).performClick();
		// The video save is still queued in the paused executor, so save all is refused.
		view.findViewById(R.id.saveall_button).performClick();
		// Save all would have freed the live buffer.
		assertEquals(3, SwapHeap.GetImageCount());
		Phone.settle();
		// The refused save does not run later either.
		assertEquals(0, ViewPicture.GetSaveDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
	}

	@Test
	public void portraitFramesAreSavedUpright() throws Exception
	{
		RuntimeEnvironment.setQualifiers("+port");
		MainScreen main = Phone.start("modePref", "0", "fps", "10", "backInTime", "1", "saveToPref", "0");
		Phone.feed(3, 100);
		ViewPicture view = Phone.shutter(main);
		tap(view, R.id.savethis_button);
		Bitmap saved = BitmapFactory.decodeFile(saved("_2of3.jpg").getPath());
		Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.selected_image)).getDrawable()).getBitmap();
		// Portrait frames come out turned, imH wide and imW high.
		assertEquals(MainScreen.imH, saved.getWidth());
		assertEquals(MainScreen.imW, saved.getHeight());
		// At every 37th column and 41st row, blue, green and red must each match the shown bitmap
		// within 24, leaving room for JPEG loss.
		for (int x = 0; x < saved.getWidth(); x += 37)
			for (int y = 0; y < saved.getHeight(); y += 41)
				for (int shift = 0; shift < 24; shift += 8)
					assertEquals(shown.getPixel(x, y) >> shift & 0xff, saved.getPixel(x, y) >> shift & 0xff, 24);
	}

	@Test
	public void theSaveFolderFollowsTheSaveToChoice() throws Exception
	{
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		MainScreen.SaveToPreference = "0";
		assertEquals(camera, ViewPicture.GetSaveDir());

		File sdRoot = Environment.getExternalStorageDirectory();
		// Choice "1" is checked with an external_sd folder present, and saves go to its
		// DCIM/Camera.
		new File(sdRoot, "external_sd").mkdirs();
		MainScreen.SaveToPreference = "1";
		assertEquals(new File(sdRoot, "external_sd/DCIM/Camera"), ViewPicture.GetSaveDir());

		File picked = new File(sdRoot, "Picked/Moments");
		MainScreen.SaveToPreference = "2";
		MainScreen.SaveToPath = picked.getPath();
		assertEquals(picked, ViewPicture.GetSaveDir());
		// GetSaveDir creates a picked folder that is missing.
		assertTrue(picked.isDirectory());

		// A folder that can't be made falls back to DCIM/Camera.
		File file = File.createTempFile("pixfix", ".txt");
		MainScreen.SaveToPath = new File(file, "sub").getPath();
		assertEquals(camera, ViewPicture.GetSaveDir());
	}
}
