/*
 * Stand-in for the phone's camera device: a Robolectric shadow of android.hardware.Camera that
 * extends Robolectric's ShadowCamera (registered in robolectric.properties). Two cameras, back and
 * front, report their parameters as a camera driver does and keep what setParameters pushes;
 * autoFocus reports a focus and counts it (focusCount); takePicture hands the JPEG callback a real
 * JPEG of the current picture size carrying the EXIF a camera writes (Make, Model, DateTime,
 * Orientation). Preview frames are fed by the host through feedPreviewFrame.
 */
package com.ixrozo.android.shotcontrol.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

	/** The back camera's parameters as its driver reports them on open. */
	static final String BACK = "preview-size=640x480;preview-size-values=640x480,320x240;"
			+ "preview-format=yuv420sp;preview-format-values=yuv420sp;preview-frame-rate=30;"
			+ "picture-size=1600x1200;picture-size-values=1600x1200,1440x960,1280x960,640x480;"
			+ "picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95;rotation=0;"
			+ "focus-mode=auto;focus-mode-values=auto,infinity,macro,continuous-picture,continuous-video;"
			+ "flash-mode=auto;flash-mode-values=off,auto,on,torch;"
			+ "whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;"
			+ "scene-mode=auto;scene-mode-values=auto,action,portrait,landscape,night,sunset;"
			+ "effect=none;effect-values=none,mono,negative,sepia;iso=auto;iso-values=auto,100,200,400,800;"
			+ "exposure-compensation=0;min-exposure-compensation=-4;max-exposure-compensation=4;"
			+ "exposure-compensation-step=0.5;zoom=0;max-zoom=10;zoom-supported=true;"
			+ "zoom-ratios=100,110,120,130,140,150,160,170,180,190,200;smooth-zoom-supported=false;"
			+ "auto-exposure-lock=false;auto-exposure-lock-supported=true;"
			+ "auto-whitebalance-lock=false;auto-whitebalance-lock-supported=true;"
			+ "max-num-focus-areas=1;max-num-metering-areas=1;"
			+ "sharpness=3;sharpness-min=0;sharpness-max=6;saturation=5;saturation-min=0;saturation-max=10";

	/** The front camera: fixed focus, no flash, no zoom, no scenes. */
	static final String FRONT = "preview-size=640x480;preview-size-values=640x480,320x240;"
			+ "preview-format=yuv420sp;preview-format-values=yuv420sp;preview-frame-rate=30;"
			+ "picture-size=640x480;picture-size-values=640x480,320x240;"
			+ "picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95;rotation=0;"
			+ "focus-mode=fixed;focus-mode-values=fixed;"
			+ "whitebalance=auto;whitebalance-values=auto,incandescent,daylight;"
			+ "effect=none;effect-values=none,mono;"
			+ "exposure-compensation=0;min-exposure-compensation=-2;max-exposure-compensation=2;"
			+ "exposure-compensation-step=1;zoom-supported=false;"
			+ "auto-exposure-lock=false;auto-exposure-lock-supported=true;"
			+ "auto-whitebalance-lock=false;auto-whitebalance-lock-supported=false;"
			+ "max-num-focus-areas=0;max-num-metering-areas=1";

	private static int shots = 0;

	@RealObject
	private Camera camera;

	private int cameraId;
	private String parameters;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = cameraId == 0 ? 90 : 270;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		Camera camera = Shadow.newInstanceOf(Camera.class);
		StandInCamera device = Shadow.extract(camera);
		device.cameraId = cameraId;
		device.parameters = cameraId == 0 ? BACK : FRONT;
		return camera;
	}

	/** Like a driver, hands out a copy: changes reach the camera only through setParameters. */
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ClassParameter.from(Camera.class, camera));
		copy.unflatten(parameters);
		return copy;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		// Stores whatever it is given, unchecked; a real Camera throws RuntimeException when a
		// value is invalid or unsupported, such as a picture size outside picture-size-values.
		parameters = params.flatten();
	}

	public int getCameraId() {
		return cameraId;
	}

	/** How many focuses were asked of this camera. */
	public int focusCount;

	/** The focus completes on the camera's looper, unless it is cancelled first. */
	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		focusCount++;
		// The focus always succeeds and is always delivered on the main looper; a real Camera can
		// report a failed focus and delivers it on the looper of the thread that opened the
		// camera.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasRequestedAutoFocus()) {
					invokeAutoFocusCallback(true, camera);
				}
			}
		});
	}

	/**
	 * As on a device, the preview stops for the capture, and the callbacks arrive later on the
	 * camera's looper: shutter, raw (no raw buffer was given, so null), then the JPEG.
	 */
	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		stopPreview();
		final byte[] data = jpeg(getParameters());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) shutter.onShutter();
				if (raw != null) raw.onPictureTaken(null, camera);
				if (jpeg != null) jpeg.onPictureTaken(data, camera);
			}
		});
	}

	/** One NV21 preview frame of the current preview size: soft light and dark patches. */
	public void feedPreviewFrame() {
		Camera.Size size = getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (128 + 100 * Math.sin(x / 50.0) * Math.cos(y / 40.0));
			}
		}
		for (int i = size.width * size.height; i < frame.length; i++) {
			frame[i] = (byte) 128;
		}
		invokePreviewCallback(frame);
	}

	private static byte[] jpeg(Camera.Parameters params) {
		Camera.Size size = params.getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		int tint = Color.HSVToColor(new float[] { (shots++ * 47) % 360, 0.6f, 0.9f });
		paint.setShader(new LinearGradient(0, 0, 0, size.height, tint, Color.BLACK, Shader.TileMode.CLAMP));
		new Canvas(picture).drawRect(0, 0, size.width, size.height, paint);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, params.getJpegQuality(), plain);
		picture.recycle();
		try {
			TiffOutputSet exif = new TiffOutputSet();
			TiffOutputDirectory root = exif.getOrCreateRootDirectory();
			root.add(ascii(TiffConstants.TIFF_TAG_MAKE, Build.MANUFACTURER, exif.byteOrder));
			root.add(ascii(TiffConstants.TIFF_TAG_MODEL, Build.MODEL, exif.byteOrder));
			root.add(ascii(TiffConstants.TIFF_TAG_DATE_TIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()),
					exif.byteOrder));
			root.add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, exif.byteOrder,
					Integer.valueOf(exifOrientation(params.getInt("rotation")))));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, exif);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A text field whose count is its length (Sanselan's create(TagInfo, int, String) counts 1). */
	private static TiffOutputField ascii(TagInfo tag, String value, int byteOrder) throws ImageWriteException {
		byte[] bytes = TiffFieldTypeConstants.FIELD_TYPE_ASCII.writeData(value, byteOrder);
		return new TiffOutputField(tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
	}

	private static int exifOrientation(int rotation) {
		switch (rotation) {
		case 90: return 6;
		case 180: return 3;
		case 270: return 8;
		default: return 1;
		}
	}
}
