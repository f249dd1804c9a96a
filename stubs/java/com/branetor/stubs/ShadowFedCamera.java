package com.branetor.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The device's camera, as far as the app uses it: Robolectric's camera, fed NV21 preview frames
 * by the runner or a test (feed). Robolectric hands takePicture an empty picture; here the picture
 * is a JPEG, at the picture size, of the last frame fed.
 */
@Implements(Camera.class)
public class ShadowFedCamera extends ShadowCamera
{
	private static ShadowFedCamera previewing;

	@RealObject
	private Camera camera;
	private byte[] fed;

	/** Hands the frame to the camera that shows the preview, as its next preview frame. */
	public static void feed(byte[] nv21)
	{
		previewing.invokePreviewCallback(nv21);
	}

	/** Frame n of a test pattern at the preview size: a ramp of light and colour, and a
	 * bright bar that moves. */
	public static byte[] pattern(int n)
	{
		Camera.Size size = previewing.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				nv21[y * w + x] = (byte) (Math.abs(x - n * 16 % w) < 8 ? 235 : 16 + y * 200 / h);
		for (int i = 0; i < w * h / 2; i += 2)
		{
			nv21[w * h + i] = (byte) (64 + i % w * 128 / w);
			nv21[w * h + i + 1] = (byte) (64 + i / w * 256 / h);
		}
		return nv21;
	}

	@Override
	public void invokePreviewCallback(byte[] data)
	{
		fed = data;
		super.invokePreviewCallback(data);
	}

	@Implementation
	@Override
	protected void startPreview()
	{
		super.startPreview();
		previewing = this;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
	{
		// Unlike Android's Camera, the raw callback is never called here. Until a frame has been
		// fed, jpeg gets an empty array instead of a picture.
		if (shutter != null)
			shutter.onShutter();
		if (jpeg == null)
			return;
		Camera.Parameters params = getParameters();
		Camera.Size preview = params.getPreviewSize();
		Camera.Size picture = params.getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (fed != null)
			Bitmap.createScaledBitmap(ShadowYuvImage.toBitmap(fed, preview.width, preview.height),
					picture.width, picture.height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
