package com.branetor.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the device's YuvImage.compressToJpeg, which Robolectric leaves without an
 * implementation: turns the NV21 bytes into pixels and writes them as a JPEG through
 * Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage
{
	@RealObject
	private YuvImage image;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream)
	{
		// Unlike Android's YuvImage, the format and row strides are ignored here: the bytes are
		// always read as NV21, with rows exactly the width apart.
		Bitmap bitmap = toBitmap(image.getYuvData(), image.getWidth(), image.getHeight());
		bitmap = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
		return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	/** The pixels of an NV21 frame of w x h. */
	public static Bitmap toBitmap(byte[] nv21, int w, int h)
	{
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int uv = w * h + (y / 2) * w + (x & ~1);
				int c = 298 * ((nv21[y * w + x] & 0xff) - 16);
				int v = (nv21[uv] & 0xff) - 128;
				int u = (nv21[uv + 1] & 0xff) - 128;
				argb[y * w + x] = 0xff000000 | clamp(c + 409 * v) << 16
						| clamp(c - 100 * u - 208 * v) << 8 | clamp(c + 516 * u);
			}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value)
	{
		return Math.max(0, Math.min(255, (value + 128) >> 8));
	}
}
