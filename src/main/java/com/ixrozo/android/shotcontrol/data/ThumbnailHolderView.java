/*
 * An ImageView that shows a photo thumbnail with a status badge (star, lock or unlock icon) in its
 * top-right corner, and opens a popup to change that status. setPhotoFile records the file, then
 * initPhotoFile tries a cached bitmap from ThumbnailHolderFactory.getCacheFile; otherwise it
 * builds a ThumbnailHolder, may show a scaled placeholder, starts loadImage and pushes the view
 * onto a static stack that pullFromQueue drains through displayImage. The decoded icons, paints,
 * placeholder cache and stack are static and shared by every instance. Tasks that set a cached or
 * loaded image first check the view still shows that file. onDraw updates selection from the
 * roll's shared position file and picks the badge from photoStatusMode, which checkForStarChange
 * keeps in step with PhotoFileData.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.listadaptors.FileStatusSelectAdaptor;

import java.io.File;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

public class ThumbnailHolderView extends ImageView{
	/**
	 * Pixel width of a 48dip touch target, computed once in onTouchEvent; -1 means it has not been
	 * computed yet.
	 */
	static int touchTargetPX = -1;
	static float touchTargetDip = 48f;
	/**
	 * Shared placeholder decoded once from a drawable resource; recycle never recycles it, and
	 * scaled copies of it are cached in baseMap.
	 */
	static Bitmap baseImage = null;
	/**
	 * Shared by all views: initPhotoFile pushes and pullFromQueue pops, so the most recently
	 * requested view is displayed first.
	 */
	static Stack<ThumbnailHolderView> queue = new Stack<ThumbnailHolderView>();
	static boolean isLoading;
	static Bitmap starOn = null;
	/**
	 * Scaled placeholders keyed by "base" followed by width then height, so 120 by 90 gives
	 * "base12090".
	 */
	static HashMap<String, Bitmap> baseMap = new HashMap<String, Bitmap>();
	static Bitmap unlocked=null;
	static Bitmap locked=null;
	static Rect lockedSize=null;
	static Rect unlockedSize=null;
	static Paint drawPaint = null;
	static Paint drawPaintA100 = null;
	private FilmRollInterface roll;
	int photoStatusMode = 0;
	public ThumbnailHolder th = null;
	Context ctx;
	boolean newLoad = true;
	boolean showUnlocked = true;
	boolean setDisabledStarsVisible = true;
	public File baseFile = null;
	int loadDelay = 0;
	/**
	 * Badge area and touch hit area, built on the first draw of a loaded view from the current
	 * width and then reused; while null, touches never open the popup.
	 */
	RectF starRect = null;
	Rect selectedRect = null;
	/**
	 * -1 means the star's left edge must be recomputed; it is reset whenever a cached bitmap is
	 * shown.
	 */
	int starLeft = -1;
	/**
	 * Gates badge drawing, so no badge appears until an image has been set for the current file.
	 */
	boolean isLoaded = false;
	
	/**
	 * Shared bitmaps are decoded only while still null, so only the first view created pays for
	 * it; the size rects serve as source rects when the lock icons are scaled into starRect.
	 */
	public ThumbnailHolderView(Context context) {
		super(context);
		ctx = context;
		if(baseImage == null){
			baseImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.blackpixel);
		}
		if(starOn == null)
			starOn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.btnstarbigonpressed);
		if (locked == null)
			locked = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.locked);
		if (unlocked == null)
			unlocked = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.unlocked);
		if (lockedSize == null)
			lockedSize = new Rect(0, 0, locked.getWidth(), locked.getHeight());
		if (unlockedSize == null)
			unlockedSize = new Rect(0, 0, unlocked.getWidth(), unlocked.getHeight());
	}
	
	public ThumbnailHolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		if(baseImage == null){
			baseImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.blackpixel);
		}
		if(starOn == null)
			starOn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.btnstarbigonpressed);
		if (locked == null)
			locked = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.locked);
		if (unlocked == null)
			unlocked = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.unlocked);
		if (lockedSize == null)
			lockedSize = new Rect(0, 0, locked.getWidth(), locked.getHeight());
		if (unlockedSize == null)
			unlockedSize = new Rect(0, 0, unlocked.getWidth(), unlocked.getHeight());
	}
	
	public void setRoll(FilmRollInterface newRoll){
		roll = newRoll;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// The view is selected exactly when the roll's shared position file equals baseFile; with
		// no roll or no such file, selection is left as it was.
		if (roll != null){
			if (roll.getSharedRollPositionFile() != null){
				if (roll.getSharedRollPositionFile().equals(baseFile)){
					setSelected(true);
				}else{
					setSelected(false);
				}
			}
		}
		// Exceptions from the image drawing are printed and swallowed so the badge is still drawn.
		try{
			super.onDraw(canvas);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(isLoaded){
			if(baseFile != null){
				// Paints are created once on the first loaded draw and shared by all views.
				if (drawPaint == null){
					drawPaint = new Paint();
					drawPaint.setColor(this.getResources().getColor(R.color.icsBlue));
					drawPaint.setStyle(Paint.Style.STROKE);
					drawPaint.setStrokeWidth(4);
					drawPaint.setAlpha(255);
				}
				if (drawPaintA100 == null){
					drawPaintA100 = new Paint();
					drawPaintA100.setColor(this.getResources().getColor(R.color.icsBlue));
					drawPaintA100.setStyle(Paint.Style.STROKE);
					drawPaintA100.setStrokeWidth(4);
					drawPaintA100.setAlpha(100);
				}
				// 2 = starred, 0 = unlocked, anything else = locked
				if(photoStatusMode == FilmRoll.FILE_MODE_STARRED){
					if(starRect == null){
						// Example: width 200 and a 64 by 64 star give starRect from 136 to 200 and
						// 0 to 64; the star is drawn unscaled at starLeft while the lock icons are
						// scaled into starRect.
						starRect = new RectF(getWidth() - starOn.getWidth(), 0, getWidth() , starOn.getHeight());
					}
					if(starLeft == -1){
						starLeft = getWidth() - starOn.getWidth();
					}
					canvas.drawBitmap(starOn, starLeft, 0,  drawPaint );
				}else if(photoStatusMode == FilmRoll.FILE_MODE_UNLOCKED){
					// With showUnlocked false and no earlier draw, starRect stays null, so a touch
					// in the corner opens no popup.
					if(showUnlocked){
						if(starRect == null){
							starRect = new RectF(getWidth() - starOn.getWidth(), 0, getWidth() , starOn.getHeight());
						}
						if(starLeft == -1){
							starLeft = getWidth() - starOn.getWidth();
						}
						canvas.drawBitmap(unlocked, unlockedSize, starRect, drawPaint);
					}
				}else{
					if(starRect == null){
						starRect = new RectF(getWidth() - starOn.getWidth(), 0, getWidth() , starOn.getHeight());
					}
					if(starLeft == -1){
						starLeft = getWidth() - starOn.getWidth();
					}
					canvas.drawBitmap(locked, lockedSize, starRect, drawPaint);
				}
			}
		}
	}
	
	public void setShowUnlocked(boolean showUnlocked){
		this.showUnlocked = showUnlocked;
	}
	
	/**
	 * Shows th's image on the UI thread only if it exists and is not recycled. th is checked again
	 * inside the posted task because it may be cleared or replaced before the task runs; if it is
	 * gone or holds another file than the view now shows, the image is loaded again instead.
	 */
	public void displayImage(){
		if((th!= null) && (th.getImage() != null) && (!th.getImage().isRecycled())){
			post(new Runnable(){
				public void run(){
					if(th!=null && th.getFile().equals(baseFile)){
						ThumbnailHolderView.this.setImageBitmap(th.getImage());
						isLoaded = true;
					}else{
						loadImage();
					}
				}
			});
		}else{
			// With no usable image yet, a new thread waits a second and calls displayImage again,
			// repeating until th has a live bitmap.
			new Thread(new Runnable(){
				public void run(){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					displayImage();
				}
			}).start();
		}
	}
	
	/**
	 * Runs on a new thread. The NullPointerException catch covers a missing th or cache file.
	 * Without a cached file it polls th.getImageIfReady until a bitmap appears or th is gone, then
	 * requests a redraw. A cached file is shown only while the view still shows its photo.
	 */
	public void loadImage(){
		isLoaded = false;
		// The file is captured now so a later setPhotoFile changing baseFile is caught in the
		// posted task and the stale bitmap is dropped.
		final File file = baseFile;
		new Thread(new Runnable(){
			boolean skipLoad = false;
			public void run(){
				Bitmap cached;
				try{
					cached = BitmapFactory.decodeFile(ThumbnailHolderFactory.getCacheFile(file, th.getHeight()).getPath());
				}catch(NullPointerException e){
					cached = null;
				}
				if (cached == null){
					Bitmap bm = null;
					try {
						bm = th.getImageIfReady(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Spins until th yields a bitmap or is cleared; postInvalidate then redraws
					// with whatever the view now holds.
					while(bm == null && th != null){
						try {
							bm = th.getImageIfReady(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Thread.yield();
					}
					if(!skipLoad){
						ThumbnailHolderView.this.postInvalidate();
					}
				}else{
					final Bitmap shown = cached;
					post(new Runnable(){
						public void run(){
							if(!file.equals(baseFile)) return;
							ThumbnailHolderView.this.setImageBitmap(shown);
							starLeft = -1;
							isLoaded = true;
						}
					});
				}
			}
		}).start();
	}
	
	public File getPhotoFile(){
		return baseFile;
	}
	
	/**
	 * Returns true only when the stored mode differed; e.g. stored 2 against current 0 sets mode
	 * 2, requests a redraw and returns true. On any exception the mode becomes locked and false is
	 * returned.
	 */
	public boolean checkForStarChange(){
		boolean changed = true;
		try{
			if(photoStatusMode != PhotoFileData.getPhotoStatusMode(baseFile)){
				photoStatusMode = PhotoFileData.getPhotoStatusMode(baseFile);
				this.postInvalidate();
			}else
				changed = false; 
		}catch(Exception e){
			photoStatusMode = FilmRoll.FILE_MODE_LOCKED;
			changed = false;
		}
		return changed;
	}
	
	private void initPhotoFile(final File file, final int height, final boolean initialSizeSet){
		// A zero height or null file makes this a no-op.
		if((height != 0) && (file != null)){
			newLoad = true;
			checkForStarChange();
			// Without an initial size the disk cache is tried first; on OutOfMemoryError it
			// collects garbage and retries after a second on a new thread, returning so nothing
			// below runs twice.
			if(!initialSizeSet){
				final Bitmap cached;
				try{
					cached = BitmapFactory.decodeFile(ThumbnailHolderFactory.getCacheFile(file, height).getPath());
				}catch(OutOfMemoryError e){
					System.gc();
					new Thread(new Runnable(){
						public void run(){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							System.gc();
							initPhotoFile(file,height,initialSizeSet);
						}
					}).start();
					return;
				}
				// A cache hit ends here, so no ThumbnailHolder is created or queued for this file.
				if(cached != null){
					post(new Runnable(){
						public void run(){
							if(!file.equals(baseFile)) return;
							ThumbnailHolderView.this.setImageBitmap(cached);
							starLeft = -1;
							isLoaded = true;
						}
					});
					return;
				}
			}
			th = ThumbnailHolderFactory.createUsingHeight(file, height, 0, height, true);
			if(th == null){
				return;
			}
			// An invalid size shows the plain placeholder, and the check below then stops the
			// load.
			if((th.getHeight() < 1) || (th.getWidth() < 1)){
				post(new Runnable(){
					public void run(){
						ThumbnailHolderView.this.setImageBitmap(baseImage);
					}
				});
			}		
			if((th == null) || (th.getHeight() < 1) || (th.getWidth() < 1)){
				return;
			}
			
			// The view gets a copy via createBitmap, so recycle on this view recycles the copy and
			// never the cached scaled entry.
			if(initialSizeSet){
				String baseKey = "base"+th.getWidth() + th.getHeight();
				Bitmap bm = baseMap.get(baseKey);
				synchronized(baseImage){
					if((bm==null) & (! baseImage.isRecycled()))
						try{
							bm = Bitmap.createScaledBitmap(baseImage, th.getWidth(), th.getHeight(), false);
						}catch(OutOfMemoryError e){
							System.gc();
							bm = Bitmap.createScaledBitmap(baseImage, th.getWidth(), th.getHeight(), false);
							e.printStackTrace();
						}
				}
				baseMap.put(baseKey, bm);
				this.setImageBitmap(Bitmap.createBitmap(bm));
			}
			// If loadImage throws, the view is not queued for displayImage.
			try{
				loadImage();
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			// Each call starts a loader, so several loaders may drain the shared stack at once.
			queue.add(ThumbnailHolderView.this);
			try{
				pullFromQueue();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The image is cleared and baseFile set synchronously before any loading, so posted tasks
	 * compare against the new file. With initialSizeSet the work runs on the caller's thread and
	 * calls setImageBitmap directly, so the caller must be the UI thread.
	 */
	public void setPhotoFile(final File file, final int height, final boolean initialSizeSet){
		isLoaded = false;
		this.setImageBitmap(null);
		this.baseFile = file;
		if(initialSizeSet)
			initPhotoFile(file,height,initialSizeSet);
		else
			new Thread(new Runnable(){
				public void run(){
					initPhotoFile(file,height,initialSizeSet);
				}
			}).start();
	}
	
	private void pullFromQueue(){
		if(!queue.isEmpty()){
			isLoading=true;
			Thread loader = new Thread(new Runnable(){
				public void run(){
					int count=0;
					// isEmpty is checked outside the lock, so another loader may empty the stack
					// first; the EmptyStackException is caught and the loop checks again.
					while(!queue.isEmpty()){
						count++;
						synchronized(queue){
							try{
								ThumbnailHolderView thv = queue.pop();
								try{
									thv.displayImage();
								}catch(Exception e){
									// A failing displayImage starts another loader for whatever
									// remains.
									pullFromQueue();
									e.printStackTrace();
								}
							}catch(EmptyStackException e){
								continue;
							}
						}
					}
				}
			});
			loader.start();
		}
	}
	
	/**
	 * Recycles the shown bitmap unless it is the shared placeholder, then clears th's image; if
	 * anything throws, the view and th are still cleared.
	 */
	public void recycle(){
		try{
			Drawable d = this.getDrawable();
			if(d instanceof BitmapDrawable){
				BitmapDrawable dw = (BitmapDrawable)d;
				Bitmap bm = dw.getBitmap();
				if(bm != baseImage)
					bm.recycle();
			}
			this.setImageBitmap(null);
			if(th!=null)
				th.clearImage();
		}catch(Exception e){
			this.setImageBitmap(null);
			if(th!=null)
				th.clearImage();
		}
	}
	
	@Override 
	public boolean onTouchEvent (MotionEvent event){
		// Only a press inside the badge opens the popup and consumes the event; anything else goes
		// to ImageView.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if((starRect != null) && (starRect.contains(event.getX(), event.getY()))){
				if(touchTargetPX == -1){
					touchTargetPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchTargetDip, getResources().getDisplayMetrics());
				}
				final ListPopupWindow popup = new ListPopupWindow(this.getContext());
				FileStatusSelectAdaptor list = new FileStatusSelectAdaptor();
				list.setFile(baseFile);
				popup.setAdapter(list);
				popup.setWidth(touchTargetPX);
				popup.setAnchorView(this);
				popup.setModal(true);
				// Example: view 200 wide, badge 64, target 144px: offset -(144-64) = -80, then
				// below +200-64 gives 56, so the popup's right edge meets the view's right edge.
				if(starRect.width() < touchTargetPX)
					popup.setHorizontalOffset(-(touchTargetPX-Math.round(starRect.width())));
				popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
				// The anchor places the popup below the view; shifting up by height minus star
				// height, e.g. 200-64 = -136, puts it just under the badge.
				popup.setVerticalOffset(-getHeight()+starOn.getHeight());
				popup.setHorizontalOffset(popup.getHorizontalOffset() + getWidth() - Math.round(starRect.width()));
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						popup.dismiss();
						// Item ids follow the status modes: 2 stars, 0 unlocks, others lock.
						// Starring toggles the star on if absent; locking or unlocking removes
						// any star.
						if(view.getId() == FilmRoll.FILE_MODE_STARRED){
							if(!PhotoFileData.hasStar(baseFile)){
								//Star not present for this file. Toggle it and then continue
								FilmRoll.toggleStar(baseFile, view.getContext());						
							}
						}else if(view.getId() == FilmRoll.FILE_MODE_UNLOCKED){
							Log.d("ManualCamera", "Unlock requested");
							if(PhotoFileData.hasStar(baseFile)){
								FilmRoll.toggleStar(baseFile, view.getContext());	
							}
							PhotoFileData.setPhotoLock(baseFile, false);
						}else{
							Log.d("ManualCamera", "Lock requested " + view.getId());
							if(PhotoFileData.hasStar(baseFile)){
								FilmRoll.toggleStar(baseFile, view.getContext());	
							}
							PhotoFileData.setPhotoLock(baseFile, true);
						}
						// Re-reads the stored status so the badge redraws with the new choice.
						checkForStarChange();
					}					
				});
				popup.show();
        		return true;
        	}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * starRect must already be set by a draw of a loaded view.
	 */
	public boolean isMotionEventOnStar(MotionEvent e){
		return starRect.contains(e.getX(), e.getY());
	}

	public boolean onClick(View v) {
		return false;
	}
}
