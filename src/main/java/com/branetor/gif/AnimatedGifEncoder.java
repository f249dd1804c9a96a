/*
 * Turns Android bitmaps into one GIF through the squareup GifEncoder. start only keeps the stream,
 * and the encoder is made lazily from the first frame's width and height.
 */
package com.branetor.gif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Animated GIF writer: start(stream), one addFrame(bitmap) a frame, finish(). The GIF gets the
 * size of the first frame and loops forever.
 */
public class AnimatedGifEncoder
{
	private OutputStream out;
	private GifEncoder encoder;

	public void start(OutputStream os)
	{
		out = os;
	}

	public void addFrame(Bitmap bitmap) throws IOException
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The encoder only exists once a frame has come, so finish with zero frames only closes
		// the stream.
		if (encoder == null)
			encoder = new GifEncoder(out, w, h, 0);
		encoder.addImage(pixels, w, new ImageOptions());
	}

	public void finish() throws IOException
	{
		if (encoder != null)
			encoder.finishEncoding();
		out.close();
	}
}
