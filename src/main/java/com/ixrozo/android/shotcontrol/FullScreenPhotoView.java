/*
 * Shows one image of a roll centred on a SurfaceView and moves to the next or previous image when
 * a horizontal drag passes 100 pixels. Surface callbacks start the painting and scroll threads,
 * and goToSleep stops them. Those threads and the UI thread share offset and the redraw flags.
 * Decoded images are kept in a map keyed by file path, with the view height in front of the path
 * in full-screen mode. A release within 10 pixels of the press counts as a click and switches the
 * activity to the large roll display.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolder;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Shows one photo of a roll full width and lets the user swipe to the neighbouring photos.
 * Painting runs on DrawingThread, which calls update() while needsDrawUpdate is set, and after
 * ScrollManagerThread sets offsetNeedsDrawUpdate. Horizontal offset changes come from the touch
 * handler and ScrollManagerThread.
 */
public class FullScreenPhotoView extends SurfaceView  implements SurfaceHolder.Callback {
	
	/**
	 * Set while the selected image's bitmap is not ready, so both threads keep asking for repaints
	 * until it draws.
	 */
	private boolean imageLoadsPending = false;
	private volatile boolean needsDrawUpdate = false; //a flag used to say whether or not we need to repaint the screen
	private boolean isVisible = false;
	private volatile DrawingThread drawingThread = null; //paints the selected image onto the surface
	private ScrollManagerThread touchThread = null; //the scroll manager thread
	/**
	 * Stay -1 until surfaceChanged reports the size, which is then used for thumbnail scaling and
	 * full-screen cache keys.
	 */
	private int viewHeight = -1;
	private int viewWidth = -1;
	private ManualCameraActivity base = null;
	private FilmRoll roll = null;

	private File selectedImage = null;
	private File nextImage = null;
	private File previousImage = null;
	/**
	 * Horizontal shift in pixels added to the centred x position; written by the UI thread and the
	 * scroll thread.
	 */
	private volatile float offset = 0.0f;
	private float overFlow = 0.0f;
	private int maxOffset = -1;
	
	/**
	 * Entries are never removed here; goToNextImage and goToPrevImage only clear the bitmap of the
	 * holder they leave.
	 */
	private HashMap<String, ThumbnailHolder> imageCache = new HashMap<String, ThumbnailHolder>();
	
	Paint blackPaint = null;
	
	/**
	 * xTouch is the reference for the drag offset and is moved after each photo switch;
	 * xClickOffset keeps the press position for click detection.
	 */
	int xTouch = -1, yTouch = -1;
	int xClickOffset = 0, yClickOffset = 0;
	boolean fingerDown = false;
	
	boolean isFullScreen = false;
	/**
	 * After a drag switches photo, later moves in the same gesture are ignored until ACTION_UP, so
	 * one swipe moves at most one photo.
	 */
	boolean touchDrivenPhotoSwitch = false;
	
	TouchDragBuffer touchBuffer = new TouchDragBuffer();
	volatile boolean offsetNeedsDrawUpdate = true; //true on startup
	
	public SurfaceHolder holder = null;

	public FullScreenPhotoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		holder.setFormat(PixelFormat.TRANSPARENT);
		if(isInEditMode() == false)
		{
			// Places this surface above other SurfaceViews in the window; skipped in the layout
			// editor.
			setZOrderMediaOverlay(true);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		isVisible = true;
		// Only the drawing thread starts here; the scroll thread starts in surfaceChanged, once
		// the size is known.
		this.startDrawingThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		isVisible = false;
		this.goToSleep();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,
			int format, int width,
			int height) 
	{
		isVisible = true;
		this.holder = holder;
		viewWidth = width;
		viewHeight = height;
		
		Log.d("ManualCamera", "Full Screen Photo Window: "+width+"x"+height);
		
		this.needsDrawUpdate = true;
		startTouchThread();
	}

	private void startDrawingThread()
	{
		// At most one drawing thread runs at a time. goToSleep nulls this field, so a later call
		// can start a fresh one.
		if(drawingThread == null)
		{
			drawingThread = new DrawingThread();
			drawingThread.setRunning(true);
			drawingThread.start();
		}
	}
	
	/** Tells the touch and drawing threads to stop. */
	public void goToSleep()
	{
		Log.d("ManualCamera","FilmRollView is going to sleep, minimizing memory, shutting down threads.");
		if(touchThread != null)
			touchThread.setRunning(false);
		touchThread = null;
		if(drawingThread != null)
			drawingThread.setRunning(false);
		drawingThread = null;
	}
	

	public void clearAllImage()
	{
	}
	
	/**
	 * setImage calls into base before this method assigns it, so setBase must have supplied the
	 * activity before the first call.
	 */
	public void displayPhoto(File filmImage, FilmRoll roll, ManualCameraActivity base)
	{
		this.setRoll(roll);
		this.setImage(filmImage);
		this.base = base;
		needsDrawUpdate = true;
		startDrawingThread();
		Log.d("ManualCamera","Image set to "+filmImage.getName());
	}

	private void setRoll(FilmRoll roll)
	{
		this.roll = roll;
	}
	public File getSelectedImage()
	{
		return selectedImage;
	}
	/**
	 * Either neighbour is null at the ends of the roll. Also called from update() on the drawing
	 * thread, and it moves both gallery selections to the new file's position.
	 */
	private void setImage(File newImage)
	{
		this.selectedImage = newImage;
		this.nextImage = this.roll.getImageAfter(selectedImage);
		this.previousImage = this.roll.getImageBefore(selectedImage);
		
		needsDrawUpdate = true;
		
		Log.d("ManualCamera","Image set to "+newImage.getName());
		if(nextImage != null)
			Log.d("ManualCamera","nextImage set to "+nextImage.getName());
		if(previousImage != null)
			Log.d("ManualCamera","previousImage set to "+previousImage.getName());

		this.startDrawingThread();

		base.smallRollGallery.setSelection(roll.getFilePosition(newImage));
		base.largeRollGallery.setSelection(roll.getFilePosition(newImage));
		
		
	}
	
	public void onRollUpdate()
	{
		Log.d("ManualCamera","FullScreenPhotoView onRollUpdate()");
		// When the shown file has left the roll, it falls back to the old next, then the old
		// previous, else clears all three. update() then keeps polling every 30 ms with nothing
		// drawn.
		if(roll.contains(selectedImage) == false)
		{
			if(nextImage != null)
			{
				setImage(nextImage);
			}
			else if(previousImage != null)
			{
				setImage(previousImage);
			}
			else
			{
				Log.d("ManualCamera","selected/next/previous are all null");
				selectedImage = null;
				nextImage = null;
				previousImage = null;
			}
		}
	}
	
	private String getCacheKey(File file)
	{
		// With height 1080 and path /a/b.jpg the key is "1080/a/b.jpg", else "/a/b.jpg", so the
		// two modes cache separately.
		if(this.isFullScreen)
			return String.valueOf(viewHeight)+file.getPath();
		
		//else
		return file.getPath();
	}
	
	private void userClicked(float x, float y)
	{
		// The coordinates are only logged; any click switches to the large roll state.
		Log.d("ManualCamera","Click at "+x+","+y);
		base.setDisplayState(ManualCameraActivity.DISPLAY_STATE_LARGE_ROLL);
	}
	
	/**
	 * Runs on the drawing thread, and on the UI thread through goToNextImage and goToPrevImage.
	 * needsDrawUpdate is cleared only after the image has actually been drawn.
	 */
	private void update()
	{
		if(selectedImage == null)
		{ //update() during the next frame when the image is loaded
			//Try to set immediately in case it will be ready
			if(nextImage != null)
			{
				setImage(nextImage);
			}
			else if(this.previousImage != null)
			{
				setImage(previousImage);
			}
			imageLoadsPending = true;
			this.needsDrawUpdate = true;
		}
		else
		{
			// lockCanvas returns null while the surface is unavailable; the flags are then left
			// set, so the next pass retries.
			Canvas canvas = holder.lockCanvas();
			if(canvas != null)
			{
				if(this.blackPaint == null)
				{
					blackPaint = new Paint();
					blackPaint.setColor(Color.BLACK);
					blackPaint.setStyle(Style.FILL_AND_STROKE);
				}
				canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), blackPaint);
				if(selectedImage != null)
				{
					ThumbnailHolder tmpImg = this.getThumbnailHolderFromCache(selectedImage);
					// A missing or not yet ready bitmap marks a pending load, so the loop repaints
					// until it appears.
					if(tmpImg != null && tmpImg.getImageIfReady(true) != null)
					{
						// Canvas width 1080 and image width 800 give xStart 140; with offset -30
						// the image spans x 110 to 910, top-aligned at its own height.
						int xStart = Math.round((canvas.getWidth()/2.0f) - (tmpImg.getWidth()/2.0f));
						try
						{
							canvas.drawBitmap(tmpImg.getImage(), new Rect(0,0,tmpImg.getImage().getWidth(),tmpImg.getImage().getHeight()), new Rect(Math.round(this.offset)+xStart,0, Math.round(this.offset)+xStart+tmpImg.getImage().getWidth(), tmpImg.getImage().getHeight()), new Paint());
						}
						catch(Exception ex)
						{
							Log.d("ManualCamera", "Exception thrown while drawing image...");
						}
						this.imageLoadsPending = false;
					}
					else
					{
						this.imageLoadsPending = true;
						needsDrawUpdate = true;
					}
				}
				else
				{
					this.imageLoadsPending = true;
					this.needsDrawUpdate = true;
				}
				
				if(this.imageLoadsPending == false)
					needsDrawUpdate = false;
				
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
	

	
	/**
	 * Creates the holder on the first lookup, scaled from the view height and width. If creation
	 * throws, it is logged, null is returned and the next call tries again.
	 */
	private ThumbnailHolder getThumbnailHolderFromCache(File imageFile)
	{
		if(this.imageCache.containsKey(this.getCacheKey(imageFile)) == false)
		{ //The image is not in the list, go ahead and add it...

			try {
				this.imageCache.put(this.getCacheKey(imageFile), ThumbnailHolderFactory.createUsingHeight(selectedImage, viewHeight, viewWidth, viewHeight, true));
			} 
			catch (Exception e) 
			{
				//Warn of error
				Log.d("ManualCamera", String.valueOf(e));
			}
			
		}
		return this.imageCache.get(this.getCacheKey(imageFile));
	}


	private void startTouchThread()
	{
		if(this.touchThread == null)
		{
			this.touchThread = new ScrollManagerThread();
			this.touchThread.setRunning(true);
			this.touchThread.start();
		}
	}
	
	private void goToNextImage()
	{
		// The holder is fetched before switching so the old image's bitmap can be released
		// afterwards. On the last image nothing changes, but the view still repaints at once on
		// the calling thread.
		ThumbnailHolder tmpImg = this.getThumbnailHolderFromCache(selectedImage);
		
		if(nextImage != null)
		{
			setImage(nextImage);
			if(tmpImg != null)
				tmpImg.clearImage();
		}

		if(selectedImage != null)
		{
			Log.d("ManualCamera","Go to next image"+selectedImage.getName());
		}
		needsDrawUpdate = true;
		
		this.update();
	}
	
	private void goToPrevImage()
	{
		// Mirrors goToNextImage in the other direction; on the first image it only repaints.
		ThumbnailHolder tmpImg = this.getThumbnailHolderFromCache(selectedImage);

		if(this.previousImage != null)
		{
			setImage(previousImage);
			if(tmpImg != null)
				tmpImg.clearImage();
		}

		if(selectedImage != null)
		{
			Log.d("ManualCamera","Go to previous image"+selectedImage.getName());
		}
		needsDrawUpdate = true;
		
		this.update();
	}

	/**
	 * Example: press at x 300, move to 180 gives offset -120, which is below -100, so the next
	 * image shows and xTouch becomes 180. Returning true keeps the rest of the gesture coming
	 * here.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			fingerDown = true;
			// Discards drag distance left over in the buffer, and resetGravity stops any coasting
			// from the previous gesture.
			touchBuffer.pullGravity();
			this.touchBuffer.setNewX(event.getX());
			this.startTouchThread();
			this.touchThread.resetGravity();
			xTouch = (int)event.getX();
			yTouch = (int)event.getY();
			xClickOffset = xTouch;
			yClickOffset = yTouch;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(touchDrivenPhotoSwitch == false)
			{
				offset = event.getX() - xTouch;

				Log.d("ManualCamera","offset: "+offset);
				if(offset > 100)
				{
					touchDrivenPhotoSwitch = true;
					goToPrevImage();
					offset = 0;
					xTouch = (int)event.getX();
				}
				if(offset < -100)
				{
					touchDrivenPhotoSwitch = true;
					goToNextImage();
					offset = 0;
					xTouch = (int)event.getX();
				}
				needsDrawUpdate = true;
			}
			else
			{ //touchDrivenPhotoSwitch
				offset = 0;
				xTouch = (int)event.getX();
				touchBuffer.pullGravity();
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			fingerDown = false;
			touchDrivenPhotoSwitch = false;
			offset = 0;
			// A release less than 10 pixels from the press x counts as a click, whatever the
			// vertical movement.
			if( Math.abs(event.getX() - xClickOffset) < 10)
			{
				userClicked(event.getX(), event.getY());
			}
		}

		return true;
	}



	/** The scroll manager thread */
	public class ScrollManagerThread extends Thread 
	{
		float pulledGravity;
		
		/**
		 * SCROLL_MANAGER_MODE holds the current mode; the other five are its possible values.
		 */
		int SCROLL_MANAGER_MODE = 0;
		int SCROLL_MANAGER_MODE_IDLE = 0;
		int SCROLL_MANAGER_MODE_HAS_GRAVITY = 1;
		int SCROLL_MANAGER_MODE_HAS_MOMENTUM = 2;
		int SCROLL_MANAGER_MODE_OVERSCROLL = 3;
		int SCROLL_MANAGER_MODE_UNDERSCROLL = 4;

		public ScrollManagerThread()
		{
		}

		/** A variable used to trigger the thread to shutdown */
		volatile boolean running = false;

		/** Used by the UI to trigger the thread to shutdown*/
		void setRunning(boolean run) 
		{
			running = run;
		}
		
		int sleepTime = 20;

		public void resetGravity()
		{
			this.pulledGravity = 0;
		}
		
		private void setScrollManagerMode(int newMode)
		{
			// Acts only on a real change; entering idle requests a garbage collection.
			if(SCROLL_MANAGER_MODE != newMode)
			{
				if(newMode == SCROLL_MANAGER_MODE_HAS_GRAVITY)
				{
					
				}
				if(newMode == SCROLL_MANAGER_MODE_HAS_MOMENTUM)
				{
					
				}
				if(newMode == SCROLL_MANAGER_MODE_OVERSCROLL)
				{
					
				}
				if(newMode == SCROLL_MANAGER_MODE_UNDERSCROLL)
				{
					
				}
				if(newMode == SCROLL_MANAGER_MODE_IDLE)
				{
					System.gc();
				}
				SCROLL_MANAGER_MODE = newMode;
			}
		}

		public void run() 
		{
			while (running) 
			{				
				if(touchBuffer.hasGravity())
				{
					this.setScrollManagerMode(SCROLL_MANAGER_MODE_HAS_GRAVITY);
					pulledGravity = touchBuffer.pullGravity();
					//Now update the scroll!
					offset += pulledGravity;
					offsetNeedsDrawUpdate = true;
					sleepTime = 20;
				}
				else if(
						fingerDown == false &&
						(
								pulledGravity > 1 ||
								pulledGravity < -1
								)
				)
				{ //there is momentum but no gravity, and the finger is not down! (let it coast!)
					this.setScrollManagerMode(SCROLL_MANAGER_MODE_HAS_MOMENTUM);
					// Coasting example with offset at most 0: 10, 9.5, 9.03 and so on; with offset
					// above 0 it halves: 10, 5, 2.5, 1.25, 0.625. It ends once the magnitude is 1
					// or less.
					if(offset > 0)
						pulledGravity = pulledGravity * 0.5f; //coast
					else
						pulledGravity = pulledGravity * 0.95f; //coast
					//Now update the scroll!
					offset += pulledGravity;
					offsetNeedsDrawUpdate = true;
					sleepTime = 20;
				}
				else if(fingerDown == false &&
						(offset > (viewWidth/2))
				  )
				{//not within proper bounds
					this.setScrollManagerMode(SCROLL_MANAGER_MODE_UNDERSCROLL);
					// Width 1080 gives a limit of 540; offset 600 becomes 540 on the next pass,
					// which no longer exceeds the limit.
					offset = offset * 0.90f;
					pulledGravity = 0; //zero this out so we don't appear to still "have momentum" when scrolling in the next direction
					offsetNeedsDrawUpdate = true;
					sleepTime = 20;
				}

				else if(
						fingerDown == false &&
						(Math.abs(offset) > maxOffset)
				  )
				{
					this.setScrollManagerMode(SCROLL_MANAGER_MODE_OVERSCROLL);
					if(overFlow > 0.25f)
					{
						offset += overFlow * 0.90f;
						offsetNeedsDrawUpdate = true;
					}
					sleepTime = 20;
				}
				else
				{ //Thread is idle, probably nothing in the buffer...
					this.setScrollManagerMode(SCROLL_MANAGER_MODE_IDLE);
					if(imageLoadsPending == true)
					{
						//try to drawUpdate again until photo is loaded!
						offsetNeedsDrawUpdate = true;
						sleepTime = 20;
					}
					else
						sleepTime = 50;
				}

				try 
				{
					// Set on every pass, whatever the case, so the drawing thread repaints at
					// least once per scroll pass.
					offsetNeedsDrawUpdate = true;
					sleep(sleepTime);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/** The top level thread that manages the painting of the canvas (drawing the image)*/
	public class DrawingThread extends Thread 
	{
		float pulledGravity;

		public DrawingThread()
		{
		}

		/** A variable used to trigger the thread to shutdown */
		volatile boolean running = false;

		/** Used by the UI to trigger the thread to shutdown*/
		void setRunning(boolean run) 
		{
			running = run;
		}
		
		int sleepTime = 20;

		public void run() 
		{
			while (running) 
			{
				if(needsDrawUpdate || offsetNeedsDrawUpdate)
				{
					// Cleared before painting, so a request made during update() is kept for the
					// next pass.
					offsetNeedsDrawUpdate = false;
					update();
					if(imageLoadsPending == true)
						sleepTime = 30;
					else
						sleepTime = 15;
				}
				else
				{
					sleepTime = 30;
				}
				try 
				{
					sleep(sleepTime);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			Log.d("ManualCamera","Preparing to exit drawing thread...");
			// Clears the field only if it still refers to this thread, so a newer thread started
			// after goToSleep keeps its reference.
			if(drawingThread == this)
				drawingThread = null;
			Log.d("ManualCamera","Drawing thread exiting...");
			System.gc();
		}
	}
	
	/**
	 * Needed before the first displayPhoto, because setImage moves the activity's galleries.
	 */
	public void setBase( ManualCameraActivity base )
	{
		this.base = base;
	}

}
