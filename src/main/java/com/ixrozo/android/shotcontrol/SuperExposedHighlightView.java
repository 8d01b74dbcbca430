/*
 * Marks bright runs of preview pixels on top of the camera view. onHistogramUpdated scans the
 * histogram's rgbData on a worker thread, turning each horizontal run of bright pixels into a
 * rectangle in fractions of the image size, then publishes them to overExposedProcessed. onDraw
 * scales the fractions to the view size, paints a changing subset as one-pixel-high strips and
 * redraws every 8 ms while strips exist. The static processing flag allows only one scan at a
 * time.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ixrozo.android.shotcontrol.data.Histogram;

import java.util.Random;
import java.util.Stack;
import java.util.Vector;

/**
 * Overlays red strips on preview pixels whose brightness is at or above 233. All data is
 * static, so every instance shares it.
 */
public class SuperExposedHighlightView extends View {

	static int						xCursor						= 0;
	static int						yCursor						= 0;
	static Vector<RectF>					overExposed					= new Vector<RectF>();
	static Vector<RectF>					overExposedProcessed					= new Vector<RectF>();
	static Vector<RectF>					underExposed					= new Vector<RectF>();
	/**
	 * Holds RectF objects for reuse, so a scan can take an existing rectangle before it allocates
	 * a new one.
	 */
	static Stack<RectF>					rectPool					= new Stack<RectF>();
	static boolean							processing		= false;

	boolean										firstRun		= true;
	long										processTime	= 0;

	int												trigger			= 0;
	int												sampleSize	= 3;

	public SuperExposedHighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);

	}

	public SuperExposedHighlightView(Context context) {
		super(context);
		setWillNotDraw(false);

	}

	/**
	 * Frames that arrive while a scan runs are dropped, not queued. postInvalidate is used because
	 * the redraw request comes from the worker thread.
	 */
	public void onHistogramUpdated(final Histogram histogram) {
		if (!processing) {

			AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
			processing = true;

			new Thread(new Runnable() {
				public void run() {
					processPreviewData(histogram);
					postInvalidate();
					overExposed.clear();
					processing = false;
					firstRun = false;
				}
			}).start();
		}
	}

	static RectF tmpRect = new RectF(0, 0, 0, 0);

	/**
	 * The rectangle starts with zero width at the current column. The caller widens its right edge
	 * while the run continues.
	 */
	private static RectF getRectForHyperPixel(Histogram histogram, float top) {

		RectF redRect = null;

		if (!rectPool.isEmpty()) {
			redRect = rectPool.pop();
		} else {
			redRect = new RectF(0, 0, 0, 0);
		}

		// Stored as a fraction of the image width, so column 160 of a 640-pixel image gives 0.25.
		redRect.left = getPercent(xCursor, histogram.imageWidth);
		redRect.top = top;
		redRect.right = getPercent(xCursor, histogram.imageWidth);
		redRect.bottom = top;
		return redRect;
	}

	/**
	 * The int overload casts before dividing, because integer division of 160 by 640 would give 0.
	 */
	private static float getPercent(float num, float total) {
		return num / total;
	}

	private static float getPercent(int num, int total) {
		return getPercent((float) num, (float) total);
	}

	private static void processPreviewData(Histogram histogram) {

		rectPool.addAll(overExposed);
		overExposed.clear();
		underExposed.clear();

		if (histogram.rgbData != null) {

			xCursor = 0;
			yCursor = 0;
			int p_y = yCursor;

			float top = (float) p_y / histogram.imageHeight;
			int flagIntensity = 233;

			for (int i = 0; i < histogram.rgbData.length; i++) {
				int rgb = histogram.rgbData[i];
				xCursor++;
				if (xCursor > histogram.imageWidth - 1) {
					p_y += 1;
					yCursor = p_y;
					xCursor = 0;
					top = (float) yCursor / histogram.imageHeight;
				}

				// Compares the brightness, the mean of red, green and blue, as the histogram bins it.
				if ((Color.red(rgb) + Color.green(rgb) + Color.blue(rgb)) / 3 >= flagIntensity) {
					// Example: in a 640-wide image, a run over columns 100 to 119 gives left
					// 100/640 = 0.15625 and right 119/640, about 0.186.
					RectF r = getRectForHyperPixel(histogram, top);

					// extend the rect along the row while pixels stay over the threshold
					while (xCursor < histogram.imageWidth - 1 && i < histogram.rgbData.length - 2) {
						xCursor++;
						i++;
						rgb = histogram.rgbData[i];
						if ((Color.red(rgb) + Color.green(rgb) + Color.blue(rgb)) / 3 < flagIntensity) {
							break;
						} else {
							r.right = getPercent(xCursor, histogram.imageWidth);
						}
					}
					overExposed.add(r);
				}
			}
			// The drawn list is replaced by clearing and refilling it, so onDraw can briefly see
			// it empty or partly filled. Its try block catches any exception this causes.
			overExposedProcessed.clear();
			overExposedProcessed.addAll(overExposed);

		} else {
			processing = false;
		}
	}
	
	static Paint paint = null;
	static Random random = new Random();
	long	drawTime	= 0;

	@Override
	public void onDraw(Canvas canvas) {
		long startTime = System.currentTimeMillis();

		if (trigger == sampleSize) {
			trigger = 0;
		}
		trigger++;

		// Created once and shared by all instances: solid red at alpha 128, so strips show at half
		// opacity.
		if (paint == null) {
			paint = new Paint();
			paint.setColor(0xFFFF0000);
			paint.setStrokeWidth(1f);
			paint.setTextSize(28f);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			paint.setAlpha(128);

		}

		int width = getWidth();
		int height = getHeight();
		RectF rect = null;
		try {

			// Each step is 2 plus nextInt(sampleSize), which is 2 to 4 with sampleSize 3. Each
			// frame therefore draws a different subset of roughly a third to a half of the strips.
			for (int i = 0; i < overExposedProcessed.size(); i = i + random.nextInt(sampleSize) + 1 + 1) {
				rect = overExposedProcessed.get(i);

				tmpRect.left = rect.left * width;

				tmpRect.top = rect.top * height;

				tmpRect.right = rect.right * width;
				// The strip is always one view pixel high, however the image rows scale to the
				// view.
				tmpRect.bottom = tmpRect.top + 1;

				canvas.drawRect(tmpRect, paint);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		long stopTime = System.currentTimeMillis();
		drawTime = stopTime - startTime;
		// Keeps an 8 ms redraw loop running while strips exist. Once the list is empty, drawing
		// waits for the next scan's postInvalidate.
		if (overExposedProcessed.size() > 0) {
			postInvalidateDelayed(8);
		}
	}

}
