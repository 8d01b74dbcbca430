/*
 * Static helpers for a camera app that write, copy, move and sort files, parse "WxH" size strings,
 * add or remove a .nomedia marker, and rotate JPEGs by rewriting only their EXIF orientation tag.
 * Both rotate methods save the new tag first and then delete matching entries in FilmRoll's cache
 * directory, so later reads rebuild from the updated file. savePhotoWithExifGPSTag keeps the EXIF
 * already in the JPEG bytes and adds a GPS tag through Sanselan. The only shared state is the
 * public static monthInMillis field; every method works just on its arguments.
 */
package com.ixrozo.android.shotcontrol;

import android.location.Location;
import android.media.ExifInterface;
import android.os.Debug;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class Utils {
	/**
	 * Thirty days in milliseconds, 2,592,000,000. This overflows an int, so the L suffix makes the
	 * whole product long.
	 */
	public static long monthInMillis = 30L*24*60*60*1000;
	
	/**
	 * True when f1 is f2 or lies anywhere below it. Appending the separator keeps siblings out:
	 * "/a/bc" does not start with "/a/b/", so it is not inside "/a/b".
	 */
	static public boolean isDirInDir(File f1, File f2){
		if ( f1.equals(f2) )
			return true;
		
		// This is a text prefix test on absolute paths, so it is true when f1's path starts with
		// f2's path and a separator.
		if ( f1.getAbsolutePath().indexOf( f2.getAbsolutePath() + File.separator ) == 0){ 
			// These logs run only on the nested-path branch, not on equality.
			Log.d("ManualCamera","Parent and child");
			Log.d("ManualCamera",f1.getAbsolutePath());
			Log.d("ManualCamera",f2.getAbsolutePath());
			return true; 
		}
		return false;
	}
	
	/**
	 * Estimates whether a decoded bitmap of this size still fits in memory. It adds the request to
	 * the native heap already allocated plus a safety pad and compares the sum with the VM's
	 * maximum heap.
	 */
	static public boolean checkBitmapFitsInMemory(long bmpwidth,long bmpheight,int bytesPerPixel) {
		// For example, 2000 x 1500 at 4 bytes per pixel is 12,000,000 bytes.
		long reqsize=bmpwidth*bmpheight*bytesPerPixel;
        long maxmem = Runtime.getRuntime().maxMemory();
        long allocmem = Debug.getNativeHeapAllocatedSize();
        // The pad is the larger of 4 MiB and 10% of the max heap. For example, a 64 MiB heap gives
        // 6.4 MiB and a 32 MiB heap gives 4 MiB.
        long heapPad = (long) Math.max((long) 4*1024*1024,maxmem*0.1);
        // Reaching the limit exactly also counts as not fitting.
        if ((reqsize + allocmem + heapPad) >= maxmem) 
                return false;
        return true;
    }   

	/**
	 * Null and empty input come back as the same object. Any other input gives a new list that
	 * keeps the first occurrence of each string, in the original order.
	 */
	static public List<String> deduplicate(List<String> inList) {
        if (inList == null)
            return inList;
        if (inList.size() == 0)
            return inList;
        // create a temporary list for storing
        // elements
        List<String> outList = new ArrayList<String>();

      //Iterate through the array list and add each
        // element to the new list once
        for (String element : inList) {
                // contains uses equals, so each element costs a scan of the output list, and
                // repeated nulls also collapse to one.
                if (!outList.contains(element)) {
                        outList.add(element);
                }
        }
      //Return the new list
        return outList;
	}

	/**
	 * Sorts the given array in place by file name, case-sensitive, and returns that same array.
	 */
	public static File[] sortFilesAsc( File[] files ) {
		Arrays.sort( files, new Comparator<File>() {
			@Override
			public int compare( final File file, final File file2 ){
				return new String( file.getName() ).compareTo( file2.getName() );
			}
			});
		return files;
	}
	
	/**
	 * Sorts the array in place by lastModified, with the oldest first, and returns that same
	 * array.
	 */
	public static File[] sortFilesDesc( File[] files ) {
		Arrays.sort( files, new Comparator<File>() {
			@Override
			public int compare( final File file, final File file2 ){
				return file.lastModified() > file2.lastModified() ? 1
						: file.lastModified() == file2.lastModified() ? 0 : -1;
			}
			} );
		return files;
	}
	
	/**
	 * Sorts the list in place by lastModified, with the newest first.
	 */
	public static void sortFilesDesc( List<File> files ) {
		// Sorting while holding the list's own lock makes other code that synchronizes on the same
		// list wait until the sort ends.
		synchronized (files) {
			Collections.sort( files, new Comparator<File>() {
				@Override
				public int compare( final File file, final File file2 ){
						return file.lastModified() > file2.lastModified() ? -1
								: file.lastModified() == file2.lastModified() ? 0 : 1;
					}
				});
		}
	}
	
	/**
	 * Upper-casing both names makes the order ignore case, so "b.jpg" sorts after "A.jpg".
	 */
	public static void sortFilesAsc( List<File> files ) {
		synchronized (files) {
			Collections.sort( files, new Comparator<File>() {
				public int compare (File file, File file2 ) {
					return new String( file.getName().toUpperCase() ).compareTo( file2.getName().toUpperCase() );
				}
				});
		}
	}
	
	/**
	 * Creates the file if needed and replaces its contents with data. It returns a fresh File for
	 * the path, or null after printing the stack trace. A missing parent folder is not created, so
	 * it ends in the IOException branch.
	 */
	public static File writeFile( final String filePath, final byte[] data ) {
		final File outFile = new File( filePath );
		try {
			if ( !outFile.exists() )
				outFile.createNewFile();
			final FileOutputStream outStream = new FileOutputStream( filePath );
			try {
				outStream.write( data );
			} finally {
				outStream.close();
			}
			return new File( filePath );
		} catch ( final NullPointerException e ) {
			e.printStackTrace();
		} catch ( final FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( final IOException e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes data exactly as the two-argument overload does and returns the same kind of result.
	 */
	public static File writeFile( final String filePath, final byte[] data, Location location ) {
		final File outFile = new File( filePath );
		try {
			if ( !outFile.exists() )
				outFile.createNewFile();
			final FileOutputStream outStream = new FileOutputStream( filePath );
			try {
				outStream.write( data );
			} finally {
				outStream.close();
			}
			
			return new File( filePath );
		} catch ( final NullPointerException e ) {
			e.printStackTrace();
		} catch ( final FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( final IOException e ) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes the text before the first 'x': "1920x1080" gives 1920. Non-numeric text returns -1. A
	 * string without 'x' makes substring throw, because the end index is -1, and that is not
	 * caught.
	 */
	public static int parseResolutionX( String size ) {
		int x;
		final String xS = size.substring( 0, size.indexOf( 'x' ) );
		try {
			x = Integer.parseInt( xS );
		} catch ( final NumberFormatException e ) {
			x = -1;
			e.printStackTrace();
		}
		return x;
	}
	
	public static int parseResolutionY( String size ) {
		int y;
		// With no 'x', indexOf gives -1, so the whole string is parsed: "1080" gives 1080.
		final String yS = size.substring( size.indexOf( 'x' ) + 1 );
		try {
			y = Integer.parseInt( yS );
		} catch ( final NumberFormatException e ) {
			y = -1;
			e.printStackTrace();
		}
		return y;
	}
	
	/**
	 * For a directory, adds a .nomedia file if it is missing. For a file, it acts only when the
	 * parent folder is absent: it creates the folder and then the marker. An existing parent gets
	 * no marker.
	 */
	public static void hideFromMediaScanner( File f ) {
		if ( f.isDirectory() ) {
			File noMedia = new File( f, ".nomedia" );
			if ( !noMedia.exists() ) {
				try {
					noMedia.createNewFile();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		} else {
			if ( !f.getParentFile().exists() ) {
				f.getParentFile().mkdirs();
				File noMedia = new File( f.getParentFile(), ".nomedia" );
				try {
					noMedia.createNewFile();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the .nomedia marker only when given a directory; a plain file is ignored.
	 */
	public static void showToMediaScanner( File f ) {
		if ( f.isDirectory() ) {
			File noMedia = new File( f, ".nomedia" );
			if ( noMedia.exists() ) {
				noMedia.delete();
			}
		}
	}
	
	/**
	 * Turns the image clockwise by stepping the EXIF tag 0→90→180→270→0 without touching the
	 * pixels. It returns false for a null or missing file or an IOException.
	 */
	public static boolean rotateImageRight( File f ) {
		if ( f != null && f.exists() ) {
			try {
				ExifInterface exif = new ExifInterface( f.getPath() );
				// A missing orientation tag reads as normal. Any value other than 90, 180 or 270,
				// including flipped orientations, counts as 0 and becomes 90.
				int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
				float rotate = 0;
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 ) rotate = 90; 
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_180 ) rotate = 180;
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_270 ) rotate = 270; 
				// rotate does not change between these checks, so exactly one setAttribute runs.
				if ( rotate == 0 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_90 ) );
				if ( rotate == 90 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_180 ) );
				if ( rotate == 180 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_270 ) );
				if ( rotate == 270 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_NORMAL ) );
				exif.saveAttributes();
				
				// Deletes every cache file whose name contains the image's name, such as
				// "thumb_IMG_1.jpg" for "IMG_1.jpg", so stale renderings are not reused.
				File cacheDirectory = FilmRoll.getCacheDir();
				if ( cacheDirectory.exists() && cacheDirectory.isDirectory() ) {
					File[] files = cacheDirectory.listFiles();
					for ( File file : files ) {
						if ( file.getName().indexOf( f.getName() ) >= 0 ) {
							file.delete();
						}
					}
				}
			} catch ( IOException e ) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else
			return false;	
	}
	
	/**
	 * Counter-clockwise counterpart: 0→270, 90→0, 180→90, 270→180. It uses the same cache clearing
	 * and the same return values.
	 */
	public static boolean rotateImageLeft( File f ) {
		if ( f != null && f.exists() ) {
			try {
				ExifInterface exif = new ExifInterface( f.getPath() );
				int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
				float rotate = 0;
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 ) rotate = 90; 
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_180 ) rotate = 180;
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_270 ) rotate = 270; 
				if ( rotate == 0 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_270 ) );
				if ( rotate == 90 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_NORMAL ) );
				if ( rotate == 180 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_90 ) );
				if ( rotate == 270 ) exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_180 ) );
				exif.saveAttributes();
				
				File cacheDirectory = FilmRoll.getCacheDir();
				if ( cacheDirectory.exists() && cacheDirectory.isDirectory() ) {
					File[] files = cacheDirectory.listFiles();
					for ( File file : files ) {
						if ( file.getName().indexOf( f.getName() ) >= 0 ) {
							file.delete();
						}
					}
				}
			} catch ( IOException e ) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else
			return false;	
	}

	/**
	 * Any existing target is deleted and recreated so the copy starts from an empty file. It
	 * returns false after printing the error.
	 */
	public static boolean copyFile( File from, File to ) {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			if ( !to.exists() ) {
				to.createNewFile();
			} else {
				to.delete();
				to.createNewFile();
			}
			try {
				source = new FileInputStream( from ).getChannel();
				destination = new FileOutputStream( to ).getChannel();
				// Transfers source.size() bytes into the destination starting at position 0.
				destination.transferFrom( source, 0, source.size() );
			} finally {
				if ( source != null )
					source.close();
				if ( destination != null )
					destination.close();
			}
			return true;
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			return false;
		} catch ( IOException e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Tries a plain rename first. If that fails, for example across file systems, it copies the
	 * bytes and then removes the source.
	 */
	public static boolean moveFile( File from, File to ) {
		FileChannel source = null;
		FileChannel destination = null;
		if ( from.renameTo( to ) ) {
			return true;
		} else {
			try {
				if ( !to.exists() ) {
					to.createNewFile();
				} else {
					to.delete();
					to.createNewFile();
				}
				try {
					source = new FileInputStream( from ).getChannel();
					destination = new FileOutputStream( to ).getChannel();
					destination.transferFrom( source, 0, source.size() );
				} finally {
					if ( source != null )
						source.close();
					if ( destination != null )
						destination.close();
				}
			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
				return false;
			} catch ( IOException e ) {
				e.printStackTrace();
				return false;
			}
			// The source is deleted only after the copy finishes, so a failed copy leaves the
			// original in place.
			from.delete();
			return true;
		}
	}
	
	public static List<ImageView> getVisibleImageViews( AdapterView widget ) {
		ArrayList<ImageView> list = new ArrayList<ImageView>();
		int firstView = widget.getFirstVisiblePosition();
		int lastView = widget.getLastVisiblePosition();
		// With positions 10 to 14 visible, the loop checks children 0 to 4.
		for ( int i = firstView; i <= lastView; i++ ) {
			// child views are indexed relative to the first visible position
			if ( widget.getChildAt(i - firstView) instanceof ImageView ) {
				list.add( (ImageView) widget.getChildAt(i - firstView) );
			}
		}
		return list;
	}
	
	/**
	 * Set GPS tag to existing EXIF and save image to dst file
	 */
	public static void savePhotoWithExifGPSTag( final byte[] jpegImageFile, final File dst, final Location location ) throws IOException, ImageReadException, ImageWriteException {
	    OutputStream os = null;
		try {
			// Reads existing metadata from the in-memory JPEG bytes; the source is never read from
			// disk.
			final IImageMetadata metadata = Sanselan.getMetadata( jpegImageFile );
			final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
			
			TiffOutputSet outputSet = null;
			if( jpegMetadata != null ) {
				final TiffImageMetadata exif = jpegMetadata.getExif();
				if( exif != null ) {
					outputSet = exif.getOutputSet();
				}
			}
			if (outputSet == null) {
				Log.d("ManualCamera","EXIF NOT FOUND");
			}
			// Without existing EXIF, an empty output set is used, so only the GPS tag (if any) is
			// written.
			if(outputSet == null) {
				outputSet = new TiffOutputSet();
			}
			
			// With no location given, no GPS tag is written.
			if ( location != null ) {
				final double ld_longitude = location.getLongitude();
				final double ld_latitude = location.getLatitude();
				Log.d("ManualCamera","Setting Sanslan Location to: "+ld_longitude+" :: "+ld_latitude);
				// Sanselan takes longitude first, then latitude, matching the variables above.
				outputSet.setGPSInDegrees( ld_longitude, ld_latitude );	
			}
			
			// Missing parent folders are created first, so opening the stream does not fail on a
			// new folder path.
			if ( !dst.getParentFile().exists() ) dst.getParentFile().mkdirs();
			if ( !dst.exists() ) dst.createNewFile();
			
		    os = new FileOutputStream( dst );
			os = new BufferedOutputStream( os );
	
			// Copies the image data to dst with the EXIF segment rebuilt from outputSet.
			new ExifRewriter().updateExifMetadataLossy( jpegImageFile, os, outputSet );
			
			// Closing here lets a close failure propagate. Nulling os keeps the finally block from
			// closing it twice; the finally block only closes quietly after an earlier error.
			os.close();
			os = null;
			
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Sorts PhotoFileData in place by lastModified with the newest first. Unlike the File list
	 * version, it takes no lock on the list.
	 */
	public static void sortPhotoFilesDesc( List<PhotoFileData> files ) {
		Collections.sort(files, new Comparator<PhotoFileData>() {
			public int compare (PhotoFileData file, PhotoFileData file2 ) {
				return file.lastModified() > file2.lastModified() ? -1
						: file.lastModified() == file2.lastModified() ? 0 : 1;
			}
		});
	}
}
