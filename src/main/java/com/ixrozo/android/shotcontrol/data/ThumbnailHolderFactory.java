/*
 * Builds thumbnails of image files scaled to a target height and caches them as JPEG files in
 * FilmRoll's cache directory, named "h" + size + "-" + original file name. createUsingHeight first
 * looks for the cache file for the target size. On a hit it either decodes that file or, for the
 * browser case, reads only its dimensions from EXIF. On a miss it works out a sample size, decodes
 * a downsampled bitmap from a screen-height cached copy or from the original, applies EXIF
 * rotation, scales to the target height and writes the result back to the cache. The two
 * synchronized helpers serialize the large decode and scale steps under the class lock.
 */
package com.ixrozo.android.shotcontrol.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.ixrozo.android.shotcontrol.ManualCameraActivity;
import com.ixrozo.android.shotcontrol.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailHolderFactory {

	private static final String SLASH = "/";

	public static final String H = "h";
	public static final String DASH = "-";

	/**
	 * Only checks whether the cache file exists, using the same naming as getCacheFile; for
	 * example, targetSize 200 and IMG.jpg look for "h200-IMG.jpg".
	 */
	public static boolean isProcessedUsingHeight(File oryginal, int targetSize){
		String imageName = H + targetSize + DASH + oryginal.getName();
		File myCacheFile = new File(FilmRoll.getCacheDir(),imageName);
		return myCacheFile.exists();
	}
	
	/**
	 * Takes width and height before targetSize and passes them on in the full overload's order,
	 * with is4Browser false.
	 */
	public static ThumbnailHolder createUsingHeight(File original, int width, int height,  int targetSize ){
		
		return createUsingHeight(original, targetSize, width, height, false);
	}
	
	public static File getCacheFile(File original,  int targetSize){
		if(original == null) return null;
		String imageName = H + targetSize + DASH + original.getName();
		return new File(FilmRoll.getCacheDir(),imageName);
	}
	
	/**
	 * A null fullSize yields null instead of throwing.
	 */
	public static String getCacheFileString(File fullSize,  int screenSize){
		if(fullSize == null) return null;
		return getCacheFile(fullSize, screenSize).getPath();
	}


	
	/**
	 * Returns null when the downsampled decode runs out of memory; an exception while loading a
	 * cache hit falls through to regenerating the file.
	 */
	public static ThumbnailHolder createUsingHeight(File original,  int targetSize, int screenWidth, int screenHeight, boolean is4Browser){
		String imageName;
		long timeStart;
		Bitmap dstImage = null;

		float scale;
		
		BitmapFactory.Options bmo = new BitmapFactory.Options();
		bmo.inDither = false;
		bmo.inScaled = false;
		
		imageName = H + targetSize + DASH + original.getName();
		// The cache file for the screen height is used below as a smaller source to decode from,
		// when it exists.
		String cacheScreenImageName = H + screenHeight + DASH + original.getName();
		File myCacheFile = new File(FilmRoll.getCacheDir(),imageName);

		File myCacheScreenFile = new File(FilmRoll.getCacheDir(),cacheScreenImageName);

		if (myCacheFile.exists()){
			//cache hit
			try{
			  long cacheLoadAB = System.currentTimeMillis();
				
				if(is4Browser){
					// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
					// and returns no pixels, so the browser path never holds the image.
					bmo.inJustDecodeBounds = true;
				}
				
				ExifInterface exif = new ExifInterface(myCacheFile.getPath());
				int width=0,height=0;
				// Dimensions already stored in EXIF are parsed directly; a malformed value throws
				// into the catch below and leads to regeneration.
				if(is4Browser && exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)!= null ){
					width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
					height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
				}else{
					if (is4Browser){
						width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
						height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
						// The memory check only logs, and the bounds decode goes ahead either way.
						if (!Utils.checkBitmapFitsInMemory(width, height,2)){
							ManualCameraActivity.log("Almost out of memory");
							System.gc();
							if (!Utils.checkBitmapFitsInMemory(width, height,2)){
								ManualCameraActivity.log("Still out of memory.  Crash pending?");
							}
						}						
						
						dstImage = BitmapFactory.decodeFile(myCacheFile.getPath(), bmo);
						width = bmo.outWidth;
						height = bmo.outHeight;
						// Writing the measured size into the cache file's EXIF lets later browser
						// loads take the parse branch above and skip decoding.
						exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
						exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
						exif.saveAttributes();
					}
				}
				// Non-browser hits decode the full cached bitmap; a null result is logged as a
				// corrupt cache file.
				if (!is4Browser && dstImage == null){
					dstImage = BitmapFactory.decodeFile(myCacheFile.getPath(), bmo);
				}
				if (!is4Browser && dstImage == null){
					ManualCameraActivity.log("*****CORRUPT CACHE FILE***** "+myCacheFile.getName());
				}
				ThumbnailHolder result = new ThumbnailHolder();
				if(is4Browser){
					result.setImageMeta(original, width, height);
				} else{
					result.setImage(dstImage, original);
				}
				result.setSizeConstraint(ThumbnailHolder.SIZE_CONSTRAINT_Y);
				result.screenHeight = screenHeight;
				result.screenWidth = screenWidth;
				return result;
				
			}catch(Exception e){
				ManualCameraActivity.log("ERROR Loading cached thumbnail for "+myCacheFile.getName());
				e.printStackTrace();
			}
		}
		ManualCameraActivity.log("CACHE MISS Loading cached thumbnail for "+myCacheFile.getName());
		
		

	    int dstHeight,dstWidth;
	    dstHeight=0;
	    dstWidth=0;
	    
	    int imageHeight, imageWidth;
	    imageHeight=0;
	    imageWidth=0;
	    
	    float ratio;
	    
	    Bitmap bitmap;
	    
	    // Regeneration runs only when no bitmap came from the cache.
	    if(dstImage==null){
		    
		    if(!FilmRoll.getCacheDir().exists()){
		    	FilmRoll.getCacheDir().mkdirs();
			}
	    
		    // we need to calculate scale at basic size
		    
		    /// Step 1 - create raw thumbnail
		    timeStart = System.currentTimeMillis();
		    
	       	// Bounds pass: reads the source dimensions without allocating pixels, preferring the
	       	// screen-height cached copy.
	       	bmo.inJustDecodeBounds = true;
	       	File x = new File(FilmRoll.getCacheDir(),cacheScreenImageName);
	       	if(x.exists()){
	       		BitmapFactory.decodeFile(x.getPath(),bmo);
	       	}else{
	       		BitmapFactory.decodeFile(original.getPath(),bmo);
	       	}
		    
		    imageHeight = bmo.outHeight;
		    imageWidth = bmo.outWidth;
		    
		    // Example: a 4000x3000 source with targetSize 200 gives scale 0.0667, so dstWidth is
		    // 267 and dstHeight is 200.
		    scale = (float)targetSize / imageHeight;	
		    dstWidth = Math.round(imageWidth * scale);
		    dstHeight = targetSize;
	       	ManualCameraActivity.log("Creating Cache File - Step 1 "+(dstWidth)+"x"+(dstHeight) +"px thumbnail ("+(System.currentTimeMillis()-timeStart)+"ms) for "+myCacheFile.getName());

		    	/// Step 2 - find the sample size
		    	timeStart = System.currentTimeMillis();
	    		// Steps even sample sizes until the sampled height drops below targetSize, then
	    		// backs off one step. For height 3000 and target 200, 16 gives 187.5, so it
	    		// settles on 14, about 214px. A source shorter than twice the target ends at 0,
	    		// which the decoder treats as no subsampling.
	    		boolean isOk = false;
			    int myScale = 2;
			    while (!isOk){
			    	scale = (float)imageHeight/(float)myScale;
			    	if(scale < targetSize){
			    		myScale = myScale-2;
			    		isOk = true;
			    	
			    	}else{
			    		myScale = myScale+2;
			    	}
			    }
		    	bmo.inSampleSize = myScale;
			    
			    

		       	ManualCameraActivity.log("Creating Cache File - Step 2 "+(targetSize)+"px thumbnail ("+(System.currentTimeMillis()-timeStart)+"ms) for "+myCacheFile.getName());
				
		    bitmap = null;
			  /// Step 3 - get bitmap
		    timeStart = System.currentTimeMillis();
		    bmo.inJustDecodeBounds = false;
		    // The same bmo, now with inSampleSize set, decodes the screen-height copy. Files this
		    // method writes are saved after rotation, so no EXIF rotation is applied on this path.
		    File y = new File(FilmRoll.getCacheDir(),cacheScreenImageName);
	       	if(y.exists()){
	       		bitmap = BitmapFactory.decodeFile(y.getPath(),bmo);
	       	}else{
	    		bitmap = decodeDownscaledBitmap(original, myScale);
	       		if (bitmap == null) return null; // we have ran out of memory, return null
	       		// rotate if needed
				ExifInterface exif = null;
	         	try {
	    			exif = new ExifInterface(original.getPath());
	    			int eO=0;
	    			try{
	    				// A missing tag makes parseInt throw; eO then stays 0, which is not
	    				// ORIENTATION_NORMAL, so the bitmap is still copied through a zero-degree
	    				// matrix.
	    				eO = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
	    			}catch (NumberFormatException e) {
	    				e.printStackTrace();
	    			}
	    			if (eO!=ExifInterface.ORIENTATION_NORMAL){
		    			float rotate = 0;
		    			if (eO == ExifInterface.ORIENTATION_ROTATE_90) {
							rotate = 90;
						}
						if (eO == ExifInterface.ORIENTATION_ROTATE_180) {
							rotate = 180;
						}
						if (eO == ExifInterface.ORIENTATION_ROTATE_270) {
							rotate = 270;
						}
						Matrix mtx = new Matrix();
		                mtx.postRotate(rotate);
		                ManualCameraActivity.log("Image rotation of "+eO+" is needed");

		                /// on OOM, trigger reclaim and retry
		                if (rotate == 90 || rotate == 270){
		                	try{
		                		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		                	} catch (OutOfMemoryError err) {
		                	    System.gc();
		                    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		                	    err.printStackTrace();
		              	  	}
		                	
		        	       	ManualCameraActivity.log("Image is rotated "+rotate+" to "+bitmap.getWidth()+"x"+bitmap.getHeight());
		                    
		        		    ratio = targetSize / (float) bitmap.getHeight();
		        		    dstWidth = Math.round(bitmap.getWidth() * ratio);
		        		    dstHeight = targetSize;
		                	
		                }else{
		                	// A 180-degree turn keeps the dimensions, so the Step 1 target size
		                	// still applies.
		                	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		                }
						
						
	    			}else{
			           	ManualCameraActivity.log("Image rotation is NOT needed");
	    			}
	    			
				} catch (IOException e) {
					e.printStackTrace();
				}
	       	}
			ManualCameraActivity.log("Creating Cache File - Step 3 "+(targetSize)+"px thumbnail ("+(System.currentTimeMillis()-timeStart)+"ms) for "+myCacheFile.getName());

			   if (bitmap == null) return null; // we have ran out of memory, return null
			   
		    timeStart = System.currentTimeMillis();
         	
        	// Scales to the exact target size, retrying once after a garbage collection on
        	// OutOfMemoryError.
        	try{
            	dstImage = decodeScaledBitmap(bitmap,  dstWidth, dstHeight);
        	} catch (OutOfMemoryError e) {
          	    System.gc();
          	  	dstImage = decodeScaledBitmap(bitmap,  dstWidth, dstHeight);
         	  	e.printStackTrace();
          	}
        	
         	
            try {
        		// Only runs when the cache directory is still absent at this point.
        		if(!myCacheFile.getParentFile().exists()){
        			Utils.hideFromMediaScanner(myCacheFile.getParentFile());
        		}
                FileOutputStream out = new FileOutputStream(myCacheFile);
                try {
                    // Saved as JPEG at quality 85; a write failure is only printed, and the
                    // in-memory thumbnail is still returned.
                    dstImage.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    ManualCameraActivity.log("Saved cached thumbnail for "+myCacheFile.getName()+" at "+dstImage.getWidth()+"x"+dstImage.getHeight());
                } finally {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // createScaledBitmap can hand back the same bitmap when the size already matches, so
            // the source is recycled only when it is a distinct object.
            if (dstImage != bitmap)
                bitmap.recycle();
	       	ManualCameraActivity.log("Creating Cache File - Step 4 "+(targetSize)+"px thumbnail ("+(System.currentTimeMillis()-timeStart)+"ms) for "+myCacheFile.getName());
		    	
	
	    }
	    

	    
        // Miss path: passes is4Browser through to setImage instead of storing only metadata as the
        // hit path does.
        ThumbnailHolder result = new ThumbnailHolder();
		result.setImage(dstImage,original,is4Browser);
		result.setSizeConstraint(ThumbnailHolder.SIZE_CONSTRAINT_Y);
		result.screenHeight = screenHeight;
		result.screenWidth = screenWidth;
        return result;
	}
	
	
	
	
	/**
	 * Static synchronized, so it shares the class lock with decodeDownscaledBitmap and only one of
	 * these large allocations runs at a time.
	 */
	private static synchronized Bitmap decodeScaledBitmap(Bitmap b, int dstWidth, int dstHeight){
		return Bitmap.createScaledBitmap(b, dstWidth, dstHeight, true);
	}
	
	/**
	 * Uses fresh Options with only inSampleSize set. After a second OutOfMemoryError it returns
	 * null, which the caller turns into a null holder.
	 */
	private static synchronized Bitmap decodeDownscaledBitmap(File f, int scale){
		Bitmap result=null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = scale;
		try{
			result = BitmapFactory.decodeFile(f.getPath(),o);
		} catch (OutOfMemoryError e) {
    	    System.gc();
    	    try{
    	    	result = BitmapFactory.decodeFile(f.getPath(),o);
        	}catch (OutOfMemoryError er) {
        		Log.d("ManualCamera","Unrecoverable OutOfMemoryError");
          	    result=null;
        	}
        }
		return result;
	}
	
}
