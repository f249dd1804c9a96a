/*
 * Drives MainScreen through Phone with fed test-pattern frames. It checks what SwapHeap holds and
 * what ViewPicture shows after the shutter. The landscape and portrait qualifiers set the
 * orientation flag that MainScreen stores with each frame.
 */
package com.branetor.pixfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.branetor.SwapHeap;
import com.branetor.stubs.ShadowFedCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest
{
	private static Bitmap shown(ViewPicture view)
	{
		// The image view's bitmap, that is, the frame ViewPicture shows now.
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.selected_image)).getDrawable()).getBitmap();
	}

	@Test
	public void fastModeKeepsTheLastSecondsOfPreviewFrames()
	{
		RuntimeEnvironment.setQualifiers("+land");
		MainScreen main = Phone.start("modePref", "0", "fps", "10", "backInTime", "3");
		// 50 ms apart at 10 fps: every other frame goes in.
		Phone.feed(40, 50);
		assertEquals(20, SwapHeap.GetImageCount());
		// Of 40 frames the last 3 seconds, 30 frames, stay.
		Phone.feed(20, 100);
		assertEquals(30, SwapHeap.GetImageCount());
		// The newest slot, 29, holds pattern 19, the last frame of the second feed, because feed
		// numbers its patterns from 0 on each call.
		assertArrayEquals(ShadowFedCamera.pattern(19), SwapHeap.GetFromBuffer(29, 0, 0, 0));

		ViewPicture view = Phone.shutter(main);
		// ViewPicture opens on the middle frame: 15 of 30 here, 2 of 3 below.
		assertEquals("15 of 30", Phone.counter(view));
		assertEquals(MainScreen.imW, shown(view).getWidth());
		assertEquals(MainScreen.imH, shown(view).getHeight());
	}

	@Test
	public void slowModeTakesAPictureEveryPause()
	{
		RuntimeEnvironment.setQualifiers("+port");
		MainScreen main = Phone.start("modePref", "1", "pauseBetweenShots", "1", "backInTime", "3", "imageSizePref", "2");
		Phone.feed(1, 0);
		// With a 1 s pause and 3 s back in time the buffer has 3 slots, so idling 4 s fills it.
		Phone.idle(4000);
		assertEquals(3, SwapHeap.GetImageCount());
		// imageSizePref 2 picks the third picture size, which is 800 wide.
		assertEquals(800, MainScreen.imW);

		ViewPicture view = Phone.shutter(main);
		assertEquals("2 of 3", Phone.counter(view));
		// A portrait picture is shown upright at the preview size.
		assertEquals(MainScreen.previewH, shown(view).getWidth());
		assertEquals(MainScreen.previewW, shown(view).getHeight());
	}

	@Test
	public void browsingStepsThroughTheFramesWithArrowsHiddenAtTheEnds()
	{
		// 1 s at 10 fps gives 10 slots, so all 3 frames fed 100 ms apart stay.
		MainScreen main = Phone.start("modePref", "0", "fps", "10", "backInTime", "1");
		Phone.feed(3, 100);
		ViewPicture view = Phone.shutter(main);
		View prev = view.findViewById(R.id.prev_button);
		View next = view.findViewById(R.id.next_button);
		assertEquals("2 of 3", Phone.counter(view));

		next.performClick();
		assertEquals("3 of 3", Phone.counter(view));
		assertEquals(View.INVISIBLE, next.getVisibility());
		prev.performClick();
		prev.performClick();
		assertEquals("1 of 3", Phone.counter(view));
		assertEquals(View.INVISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		// A swipe to the left goes on to the next frame, one to the right back.
		swipe(view, 200, 50);
		assertEquals("2 of 3", Phone.counter(view));
		swipe(view, 50, 200);
		assertEquals("1 of 3", Phone.counter(view));
	}

	private static void swipe(ViewPicture view, float from, float to)
	{
		// Down and up share one down time, lie 100 ms apart and sit on the same row, so only the x
		// distance makes the swipe.
		View image = view.findViewById(R.id.selected_image);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 100, 0));
	}
}
