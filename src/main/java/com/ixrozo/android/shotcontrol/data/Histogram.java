/*
 * Builds a 256-bin brightness histogram, scaled so its tallest bin is 1.0, from a Bitmap, a
 * YuvImage or a raw preview frame. Each entry point first turns its input into packed ARGB ints in
 * rgbData, by copying bitmap pixels, taking only the luma plane as grey, or decoding full colour
 * from YUV bytes. It then runs convertToHistogram on rgbData in a new thread. isCalculating is set
 * true before that thread starts and false when it ends; being volatile, the worker's write is
 * seen by threads that poll it.
 */
package com.ixrozo.android.shotcontrol.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

public class Histogram {
	/**
	 * These working values are static, so every instance and every thread calling
	 * convertToHistogram shares them; convertToHistogram is synchronized so one pass uses them at a
	 * time.
	 */
	static int max = 0;
	static int pixel, red, green, blue = 0;
	static int tmpCursor = 0;
	static int tmp[] = new int[256];

	public volatile boolean isCalculating = false;
	/**
	 * Each bin is a count divided by the largest count, so values run from 0.0 to 1.0;
	 * convertToHistogram fills it in place and setEnabled swaps in a zeroed array.
	 */
	public double[] histogram = new double[256];
	public int[] rawHistogram = new int[256];
	private byte[] rawData = null;
	public int[] rgbData = null;
	public int imageWidth = 0;
	public int imageHeight = 0;
	private boolean isEnabled = true;
	/**
	 * getImageSize returns this same Rect, so callers see later updates to it.
	 */
	private Rect imageSize = new Rect(0,0,0,0);

	public Rect getImageSize() {
		return imageSize;
	}

	
	int bytesExpected=-1;
	int pixelsExpected=-1;

	public void setBitmap(final Bitmap bm) {
		this.isCalculating = true;
		this.imageWidth = bm.getWidth();
		this.imageHeight = bm.getHeight();
		this.imageSize.set(0, 0,this.imageWidth,this.imageHeight);
		// Pixels are copied on the calling thread; the worker thread then reads only rgbData and
		// never the bitmap.
		rgbData = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(rgbData, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				convertToHistogram(rgbData, histogram);
				isCalculating = false;
			}
		});
		t.start();

	}

	public void setYUV420SP(final byte[] data, final int previewWidth, final int previewHeight, final int previewPixels) {
		try {
			this.imageWidth = previewWidth;
			this.imageHeight = previewHeight;
			this.imageSize.right = this.imageWidth;
			this.imageSize.bottom = this.imageHeight;
			
			// The expected byte count is worked out on the first frame only and kept for every
			// later frame.
			if (this.bytesExpected == -1) {
				this.bytesExpected = ImageFormat.getBitsPerPixel(ImageFormat.NV21)*this.imageWidth*this.imageWidth/8;
			}
			
			if (this.bytesExpected == data.length) {
				processYUV420SP(data, previewWidth, previewHeight, previewPixels);
			} else {
				processYUV420SP(data, previewWidth, previewHeight, previewPixels);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void processYUV420SP(byte[] data, int previewWidth, int previewHeight, int previewPixels) {
		try {
			// The buffer is reallocated only when the pixel count changes, so frames of one size
			// reuse it.
			if (this.rgbData == null || previewPixels != this.rgbData.length)
				rgbData = new int[previewPixels];
			// Only the first previewPixels bytes, the luma plane, are read, so the histogram input
			// is grey.
			decodeYUV420SPGrayscale(rgbData, data, previewPixels);
			// build the histogram on a background thread; frames are skipped until it is done
			this.isCalculating = true;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					convertToHistogram(rgbData, histogram);
					isCalculating = false;
				}
			});
			t.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public void setBitmap(final YuvImage bm) {
		rawData = bm.getYuvData();
		this.imageWidth = bm.getWidth();
		this.imageHeight = bm.getHeight();
		this.isCalculating = true;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				processYuvHistogram();
			}
		});
		t.start();
	}

	private void processYuvHistogram() {
		// Sized to the whole YUV byte count, which meets the width*height minimum that
		// decodeYUV_impl checks.
		rgbData = new int[rawData.length];
		decodeYUV_impl(rgbData,rawHistogram,histogram,rawData, imageWidth, imageHeight);
		long hstart = System.currentTimeMillis();
		convertToHistogram(rgbData, histogram);
		isCalculating = false;
	}
	
		
	/**
	 * Decodes a semi-planar frame: width*height luma bytes come first, then interleaved chroma
	 * byte pairs, one pair for each 2x2 block of pixels.
	 */
	private static void decodeYUV_impl(int[] rgb, int[] rawHistogram, double histogram[], byte[] yuv, int width, int height) throws NullPointerException, IllegalArgumentException {
        int sz = width * height;
        if (rgb == null)
            throw new NullPointerException("buffer out is null");
        if (rgb.length < sz)
            throw new IllegalArgumentException("buffer out size " + rgb.length
                    + " < minimum " + sz);
        if (yuv == null)
            throw new NullPointerException("buffer 'fg' is null");
        if (yuv.length < sz)
            throw new IllegalArgumentException("buffer fg size " + yuv.length + " < minimum " + sz * 3 / 2);
     
        int Y = 0;
		int i = 0;
        int pixPtr = 0;
        int jDiv2 = 0;
        int R = 0, G = 0, B = 0;
        int cOff = 0;
        int w = width;
        int h = height;
        int cr = 0;
        int cb = 0;
        for (int j = 0; j < h; j++) {
            pixPtr = j * w;
            jDiv2 = j >> 1;
            for (i = 0; i < w; i++) {
                Y = yuv[pixPtr];
                if (Y < 0) Y += 255;
                // Chroma is read on even columns and reused for the odd column after it; in a 4x2
                // frame sz is 8, and pixel j=1, i=2 reads its pair at 8 + 0*4 + 1*2 = 10 and 11.
                if ((i & 0x1) != 1) {
                    cOff = sz + jDiv2 * w + (i >> 1) * 2;
                    cb = yuv[cOff];
                    if (cb < 0) cb += 127; else cb -= 128;
                    cr = yuv[cOff + 1];
                    if (cr < 0) cr += 127; else cr -= 128;
                }
              
                // Shift sums replace multiplications: the R chroma factor is 1 + 1/4 + 1/8 + 1/32
                // = 1.40625 and the B factor is 1 + 1/2 + 1/4 + 1/64 = 1.765625.
                R = Y + cr + (cr >> 2) + (cr >> 3) + (cr >> 5);
                G = Y - (cb >> 2) + (cb >> 4) + (cb >> 5) - (cr >> 1) + (cr >> 3) + (cr >> 4) + (cr >> 5);
                B = Y + cb + (cb >> 1) + (cb >> 2) + (cb >> 6);
                // The sums can fall outside 0..255, so each channel is clamped before Color.rgb
                // packs it.
                R = clamp(R);
                G = clamp(G);
                B = clamp(B);
                rgb[pixPtr++] = Color.rgb(R, G, B);
            }
        }
    }

	private static int clamp(int n) {
		if (n > 0xff) {
			n = 0xff;
		} else if (n < 0) {
			n = 0;
		}
		return n;
	}

	public static synchronized void convertToHistogram(int[] data, double[] histogram) {
		if (data != null) {
			max = 0;
			tmp = new int[256];
			try {
				for (int i = 0; i < data.length; i++) {
					tmpCursor = 0;
					pixel = data[i];
					red = Color.red(pixel);
					green = Color.green(pixel);
					blue = Color.blue(pixel);
					// The bin is the integer mean of the three channels, 0 to 255; pure red (255,
					// 0, 0) lands in bin 85.
					tmpCursor = (red + green + blue) / 3;
					tmp[tmpCursor]++;
					// max follows the tallest bin as counts grow, so no second pass is needed to
					// find it.
					if (tmpCursor >= 0 && tmp[tmpCursor] > max) {
						max = tmp[tmpCursor];
					}
				}
				for (int i = 0; i < 256; i++) {
					// For an empty array max stays 0 and each bin becomes 0.0/0.0, which is NaN.
					histogram[i] = (double)tmp[i] / (double)max;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	public void setEnabled(boolean enabled) {
		// The histogram is replaced by a zeroed array only when the enabled state changes.
		if (isEnabled != enabled) {
			histogram = new double[256];
		}
		this.isEnabled = enabled;
	}

	public boolean isEnabled() {
		return isEnabled;
	}
	
	static public void decodeYUV420SPGrayscale(int[] rgb, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;
		decodeYUV420SPGrayscale(rgb, yuv420sp, frameSize);
	}
	
	static public void decodeYUV420SPGrayscale(int[] rgb, byte[] yuv420sp, int frameSize) {
		for (int pix = 0; pix < frameSize; pix++) {
			// Masking with 0xff turns the signed byte into 0..255, then 16 is subtracted with a
			// floor of 0: a luma of 235 gives grey 219 and a luma of 10 gives 0.
			int pixVal = (0xff & ((int) yuv420sp[pix])) - 16;
			if (pixVal < 0)
				pixVal = 0;
			if (pixVal > 255)
				pixVal = 255;

			// The grey value goes into red, green and blue, with full alpha.
			rgb[pix] = 0xff000000 | (pixVal << 16) | (pixVal << 8) | pixVal;
		}
	}
}
