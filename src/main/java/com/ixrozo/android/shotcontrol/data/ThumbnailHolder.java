/*
 * Holds one thumbnail bitmap for a file, along with its size, original size, screen position and a
 * bounds rectangle, and loads the bitmap on demand. getImage handles only height-constrained
 * holders. It reads a cached file named after the height and file name from FilmRoll's cache
 * directory, or asks ThumbnailHolderFactory for a new holder at that height and takes its bitmap.
 * getImageIfReady never blocks: it returns the bitmap or null, and when asked it starts an
 * ImageLoaderThread that runs getImage once in the background. Callers poll again to get the
 * result.
 */
package com.ixrozo.android.shotcontrol.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;

public class ThumbnailHolder {

	/**
	 * Of these values only SIZE_CONSTRAINT_Y leads getImage to load anything; with any other value
	 * it returns the current bitmap, possibly null.
	 */
	public static final int SIZE_CONSTRAINT_NONE = 0;
	public static final int SIZE_CONSTRAINT_X = 1;
	public static final int SIZE_CONSTRAINT_Y = 2;
	public static final int SIZE_CONSTRAINT_SCALED = 3;
	public File f;
	private int height;
	private int width;
	private int orgHeight;
	private int orgWidth;
	/**
	 * Volatile because the loader thread writes it while the UI reads it through unsynchronized
	 * getters.
	 */
	private volatile Bitmap imageDirect = null;
	public int offset = -1;
	private Rect imageRect = null;
	public int screenWidth;
	public int screenHeight;
	private float posX;
	private float posY;
	/**
	 * Non-null only while a background load is running; the thread clears it when done, so a later
	 * request can start a new one.
	 */
	private volatile ImageLoaderThread loader = null;
	private int sizeConstraint;

	public int getSizeConstraint() {
		return sizeConstraint;
	}

	public void setSizeConstraint(int sizeConstraint) {
		this.sizeConstraint = sizeConstraint;
	}

	public Rect getRect() {
		return imageRect;
	}

	public boolean isStarred() {
		boolean starred = false;
		try {
			starred = PhotoFileData.hasStar(f);
		} catch (Exception e) {}
		return starred;
	}

	/**
	 * The field is nulled before recycle, so a reader that sees it after the swap gets null rather
	 * than a recycled bitmap.
	 */
	public synchronized void clearImage() {
		if (imageDirect != null) {
			Bitmap tmp = imageDirect;
			imageDirect = null;
			tmp.recycle();
		}
	}

	public boolean isImageLoaded() {
		return imageDirect != null;
	}

	public Bitmap getImageIfAvailable() {
		return imageDirect;
	}

	// Load on demand
	public Bitmap getImage() {
		if (imageDirect == null) {

			if (sizeConstraint == SIZE_CONSTRAINT_Y) {

				// For example a height of 120 and file "a.jpg" give the cache name "h120-a.jpg",
				// so thumbnails of different heights don't collide.
				String cacheFileName = "h" + height + "-" + f.getName();

				File cacheFile = new File(FilmRoll.getCacheDir(), cacheFileName);

				if (cacheFile.exists()) {
					imageDirect = loadImage(cacheFile);
				} else {
					ThumbnailHolder newHolder = ThumbnailHolderFactory
							.createUsingHeight(f, this.height,
									screenWidth, screenHeight);
					// Only the new holder's bitmap is taken; this holder's width, height and
					// rectangle stay as they were.
					imageDirect = newHolder.getImage();
				}
			}
		}
		return imageDirect;
	}

	private static Bitmap loadImage(File cacheFile) {
		Bitmap image = null;
		try {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			// inScaled false decodes at the file's own pixel size, with no density scaling; on
			// OutOfMemoryError the result is null.
			opts.inScaled = false;
			image = BitmapFactory.decodeFile(cacheFile.getPath(),
					opts);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return image;
	}

	// Load on demand
	public synchronized Bitmap getImageIfReady(boolean loadIfNecessary) {

		if (imageDirect == null) {
			if (loadIfNecessary) {
				if (loader == null) {
					loader = new ImageLoaderThread();
					loader.setPriority(Thread.NORM_PRIORITY);
					loader.setRunning(true);
					try {
						loader.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		} else {
			return imageDirect;
		}
	}

	public int getOrgWidth() {
		return orgWidth;
	}

	public void setOrgWidth(int orgWidth) {
		this.orgWidth = orgWidth;
	}

	public int getOrgHeight() {
		return orgHeight;
	}

	public void setOrgHeight(int orgHeight) {
		this.orgHeight = orgHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posx) {
		posX = posx;
	}

	public float getPosY() {
		return posY;
	}

	public File getFile() {
		return f;
	}

	/**
	 * Width, height and rectangle come from the bitmap, so a null bitmap throws
	 * NullPointerException.
	 */
	public void setImage(Bitmap bmImage, File file) {
		imageDirect = bmImage;

		this.height = imageDirect.getHeight();
		this.width = imageDirect.getWidth();
		this.f = file;
		imageRect = new Rect(0, 0, width, height);
	}

	/**
	 * Sets the sizes without a bitmap; the height set here is what getImage later uses in the
	 * cache file name.
	 */
	public void setImageMeta(File file, int width, int height) {
		this.f = file;
		this.width = width;
		this.height = height;
		imageRect = new Rect(0, 0, this.width, this.height);
	}

	/**
	 * With metaOnly the sizes and file are kept but the bitmap is recycled and dropped, and
	 * imageRect is left as it was.
	 */
	public void setImage(Bitmap bmImage, File file, boolean metaOnly) {
		imageDirect = bmImage;
		this.height = imageDirect.getHeight();
		this.width = imageDirect.getWidth();
		this.f = file;

		if (metaOnly) {
			if (imageDirect != null) {
				try {
					imageDirect.recycle();
					imageDirect = null;
				} catch (Exception e) {
				}
			}
		}
	}

	public class ImageLoaderThread extends Thread {
		boolean running = false;

		void setRunning(boolean running) {
			this.running = running;
		}

		@Override
		public void run() {
			// The loop body runs once: after a single getImage it clears both flags, so a failed
			// load can be retried by the next getImageIfReady(true).
			while (running) {
				getImage();
				running = false;
				loader = null;
			}
		}
	}
}
