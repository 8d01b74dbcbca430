/*
 * Runs each request on the IntentService's worker thread, one at a time. The photo is decoded,
 * drawn on and re-encoded in memory, and its EXIF is put back into the new bytes; only then is the
 * file overwritten, so a failure in any earlier step leaves the photo as it was. Cache cleanup and
 * the media rescan run whether or not the rewrite succeeded.
 */
package com.ixrozo.android.shotcontrol;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;

import com.ixrozo.android.shotcontrol.data.FilmRoll;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Started by FilmRoll.processPhoto for a user who is not pro. Draws the trial watermark onto the
 * photo named by the extra FILE_PATH and writes it back with the EXIF it had, then drops the
 * photo's cached thumbnails so they are rebuilt from the watermarked file, and rescans it.
 */
public class WatermarkService extends IntentService {

	public WatermarkService() {
		super("WatermarkService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File photo = new File(intent.getStringExtra("FILE_PATH"));
		try {
			// The EXIF is read the way Utils.savePhotoWithExifGPSTag reads it; none gives an empty set.
			TiffOutputSet outputSet = null;
			JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(photo);
			if (metadata != null && metadata.getExif() != null) {
				outputSet = metadata.getExif().getOutputSet();
			}
			if (outputSet == null) {
				outputSet = new TiffOutputSet();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A Canvas can draw only on a mutable bitmap, and a plain decode returns an immutable
			// one.
			options.inMutable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
			ProManager.watermarkCanvas(new Canvas(bitmap), getResources());
			ByteArrayOutputStream watermarked = new ByteArrayOutputStream();
			// 100 is the quality the camera is asked for (Preview).
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, watermarked);
			bitmap.recycle();

			ByteArrayOutputStream withExif = new ByteArrayOutputStream();
			// compress writes a JPEG without the original metadata, so the saved set is written
			// into the new bytes before they reach the file.
			new ExifRewriter().updateExifMetadataLossy(watermarked.toByteArray(), withExif, outputSet);
			Utils.writeFile(photo.getPath(), withExif.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (ImageWriteException e) {
			e.printStackTrace();
		}

		// As Utils.rotateImage* do: every cached file named after the photo goes, to be rebuilt.
		File[] cached = FilmRoll.getCacheDir().listFiles();
		if (cached != null) {
			for (File file : cached) {
				// This is a substring test, so every cached file whose name contains the photo's
				// file name anywhere is deleted.
				if (file.getName().indexOf(photo.getName()) >= 0) {
					file.delete();
				}
			}
		}

		MediaScannerConnection.scanFile(this, new String[] { photo.getAbsolutePath() }, null, null);
	}
}
