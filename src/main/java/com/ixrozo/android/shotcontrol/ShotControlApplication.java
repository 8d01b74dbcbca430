/*
 * Holds app-wide camera state: static settings and caches shared across screens, the current film
 * roll, the last known location and a per-install identifier. getFilmRoll builds the roll on
 * demand from the display size and sets up the shared date loader, and getStorageMode reads the
 * storage mode from default preferences. sendDeviceReport posts device and camera parameters over
 * HTTP, tagged with getInstallID, which creates a random UUID file on first use and caches what it
 * reads. Static helpers inflate control rows and pick status icons for photos.
 */
package com.ixrozo.android.shotcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.PhotoDateCache;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;
import com.ixrozo.android.shotcontrol.data.PhotoFileDateLoader;
import com.ixrozo.android.shotcontrol.listadaptors.FilmRollListAdaptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShotControlApplication extends Application {

	public static final String	CUSTOM_ROLL_PATH_KEY			= "customRollPath";
	public static File			unlocksDir						= null;
	public static PhotoFileDateLoader dateLoader				= null;
	public static PhotoDateCache photoDateCache					= null;
	public static HashMap<File, Long> idMap = new HashMap<File, Long>();

	public static boolean isProcessing = false;

	public static int MINI_HEIGHT = 384;
	public static int MINI_WIDTH = 512;

	public static int MICRO_HEIGHT = 96;
	public static int MICRO_WIDTH = 96;

	/**
	 * The labels in CONTROL_MODE_LABEL_LONG follow these values in order, so mode 4 pairs with
	 * "ISO" and mode 9 with "Watermark". CONTOL_MODE_NONE (-1) has no label, and indexing the
	 * array with it would throw.
	 */
	public static final int CONTOL_MODE_NONE = -1;
	public static final int CONTOL_MODE_WHITE_BALANCE = 0;
	public static final int CONTOL_MODE_FOCUS = 1;
	public static final int CONTOL_MODE_FLASH = 2;
	public static final int CONTOL_MODE_SCENE = 3;
	public static final int CONTOL_MODE_ISO = 4;
	public static final int CONTOL_MODE_FILTER = 5;
	public static final int CONTOL_MODE_SIZE = 6;
	public static final int CONTOL_MODE_TOUCH_REGION = 7;
	public static final int CONTOL_MODE_EXPOSURE = 8;
	public static final int CONTOL_MODE_WATERMARK = 9;

	static String[]				CONTROL_MODE_LABEL_LONG		= { "White Balance", "Focus", "Flash", "Scene", "ISO", "Filter", "Image Size",
			"Touch Region", "Exposure ", "Watermark" };

	/**
	 * The row is inflated with attachToRoot false, so parent only supplies layout parameters and
	 * the caller must add the view itself. The given id lets the caller find the row again later.
	 */
	public static View getControlSettingTwoRowView(ViewGroup parent, String line1String, String line2String, int id) {

		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflated = inflater.inflate(R.layout.fragment_control_twoline, parent, false);

		TextView line1 = (TextView) inflated.findViewById(R.id.control_twoline_line1_textview);
		TextView line2 = (TextView) inflated.findViewById(R.id.control_twoline_line2_textview);

		line1.setText(line1String);
		line2.setText(line2String);
		inflated.setId(id);
		return inflated;
	}

	/**
	 * Reuses the line-one text view id from the two-line layout. Unlike the two-row helper, it
	 * sets no view id.
	 */
	public static View getControlSettingItem(ViewGroup parent, String line1String) {

		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflated = inflater.inflate(R.layout.fragment_control_item, parent, false);

		TextView line1 = (TextView) inflated.findViewById(R.id.control_twoline_line1_textview);
		line1.setText(line1String);
		return inflated;
	}

	String	installID	= null;

	/**
	 * Set directly through setFilmRoll or built lazily by getFilmRoll. sendDeviceReport only reads
	 * EXIF data when this is non-null.
	 */
	FilmRollInterface filmRoll = null;

	public void setFilmRoll(FilmRollInterface roll) {
		this.filmRoll = roll;
	}

	public static File rollPath										= null;

	public static String						CUSTOM_STARS_PATH_KEY	= "customStarsPath";
	public static File						starredPath						= null;

	public static int							IMAGE_STORAGE_MODE_V1		= 0;
	public static int							IMAGE_STORAGE_MODE_MEDIASTORE	= 1;
	/**
	 * Stays V1 until getStorageMode overwrites it with the stored preference.
	 */
	public static int							IMAGE_STORAGE_MODE			= IMAGE_STORAGE_MODE_V1;
	public static String						IMAGE_STORAGE_MODE_KEY		= "IMAGE_STORAGE_MODE_KEY";

	/**
	 * The preference is stored as a string. A missing key falls back to "0" (V1), and "1" yields
	 * MEDIASTORE. An unparsable value returns 0 without updating IMAGE_STORAGE_MODE.
	 */
	public int getStorageMode() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			this.IMAGE_STORAGE_MODE = Integer.parseInt(prefs.getString(this.IMAGE_STORAGE_MODE_KEY, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
		return this.IMAGE_STORAGE_MODE;
	}

	boolean returnToCamera = false;

	public Location location = null;

	MyLocation myLocation = new MyLocation();

	/**
	 * locationReady is set before the request starts, so only the first call asks for a location,
	 * even if that request never succeeds. The result arrives asynchronously, and location stays
	 * null until gotLocation runs.
	 */
	void getLocation(final Activity activity) {

		if (!locationReady) {

			locationReady = true;
			final MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location newLocation) {

					location = newLocation;

				}
			};

			// The MyLocation request always starts on the activity's UI thread, whichever thread
			// calls this method.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					myLocation.getLocation(ShotControlApplication.this, locationResult);

				}
			});

		}
	}

	FilmRollListAdaptor				viewfinderSmallRollAdaptor	= null;

	/**
	 * Milliseconds since the epoch, and 0 until a report succeeds in this process.
	 */
	public long						lastReportTime				= 0;

	boolean							sendingReport				= false;

	/**
	 * sendingReport makes overlapping calls return at once. The HTTP request runs on the calling
	 * thread and blocks it until the server answers or an IOException ends it.
	 */
	public void sendDeviceReport(final Preview preview) {

		if (!sendingReport) {
			sendingReport = true;

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://reports.example/devicereport.php");

			String parametersString = preview.getParametersString();

			if (parametersString != null) {

				// Without a roll or without both EXIF make and model, nothing is sent and no time
				// is recorded.
				if (filmRoll != null && filmRoll.getExifMake() != null && filmRoll.getExifModel() != null) {

					try {
						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("device_uuid", getInstallID()));
						nameValuePairs.add(new BasicNameValuePair("device", preview.DEVICE_DEVICE));
						nameValuePairs.add(new BasicNameValuePair("model", preview.DEVICE_MODEL));
						nameValuePairs.add(new BasicNameValuePair("manufacturer", preview.DEVICE_MANUFACTURER));
						nameValuePairs.add(new BasicNameValuePair("brand", preview.DEVICE_BRAND));
						nameValuePairs.add(new BasicNameValuePair("sdk", String.valueOf(preview.DEVICE_SDK)));
						nameValuePairs.add(new BasicNameValuePair("os", preview.DEVICE_RELEASE));
						nameValuePairs.add(new BasicNameValuePair("exifmodel", this.getFilmRoll().getExifModel()));
						nameValuePairs.add(new BasicNameValuePair("exifmanufacturer", this.getFilmRoll().getExifMake()));
						nameValuePairs.add(new BasicNameValuePair("cameranum", String.valueOf(preview.getCameraNumber())));

						nameValuePairs.add(new BasicNameValuePair("rawdata", parametersString));

						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);

						// Only status 200 counts as success. The time is stored per camera, so
						// camera 0 writes key "lastReportTime0" and camera 1 writes
						// "lastReportTime1".
						if (response.getStatusLine().getStatusCode() == 200) {
							this.lastReportTime = System.currentTimeMillis();
							Log.d("ManualCamera", "Device data reported");
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							prefs.edit().putLong("lastReportTime" + preview.getCameraNumber(), this.lastReportTime).commit();
						} else {
							Log.d("ManualCamera", "Device data NOT reported");
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached on the skip paths and after the caught exceptions, so a later call can send
			// again.
			sendingReport = false;
		}
	}

	/**
	 * Synchronized so two threads cannot both create the file. The id comes from a file named
	 * "installid" in the app's private files directory. Any exception is swallowed and null is
	 * returned, and the next call retries because installID stays null.
	 */
	public synchronized String getInstallID() {
		if (installID != null) {
			return installID;
		} else {
			File installation = new File(getFilesDir(), "installid");
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				installID = readInstallationFile(installation);
			} catch (Exception e) {
			}
			return installID;
		}
	}

	/**
	 * Reads the whole file, using its length cast to int as the buffer size, and decodes it with
	 * the platform default charset.
	 */
	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile file;

		file = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) file.length()];
		file.readFully(bytes);
		file.close();
		return new String(bytes);

	}

	/**
	 * Writes the 36-character UUID text without a newline, so a later read returns exactly that
	 * string.
	 */
	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * The display size is passed to FilmRoll. getStorageMode runs first and stores its parsed
	 * value into IMAGE_STORAGE_MODE before the right-hand side is read, so the two match unless
	 * parsing failed. The date loader is created once, but its context is reset on every call.
	 */
	public FilmRollInterface getFilmRoll() {

		WindowManager wm = (WindowManager) this.getBaseContext().getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (filmRoll == null || getStorageMode() != IMAGE_STORAGE_MODE) {

			if (this.getStorageMode() == this.IMAGE_STORAGE_MODE_V1) {
				filmRoll = new FilmRoll(display.getWidth(), display.getHeight(), getBaseContext(), this);
			} else {
				filmRoll = new FilmRoll(display.getWidth(), display.getHeight(), getBaseContext(), this);
			}
		}

		if (dateLoader == null) {
			dateLoader = new PhotoFileDateLoader();
		}
		dateLoader.setContext(getApplicationContext());
		return filmRoll;
	}

	/**
	 * The flag set here is read by inReturnToCamera and cleared or set by setReturnToCamera.
	 */
	public void returnToCamera() {
		returnToCamera = true;

	}

	public boolean inReturnToCamera() {
		return returnToCamera;
	}

	public void setReturnToCamera(boolean b) {
		returnToCamera = b;

	}

	public ProManager proManager = null;

	/**
	 * A star takes precedence over a lock, so a photo that is both starred and locked shows the
	 * star icon.
	 */
	public static int getPhotoStatusModeIconResource(File photoFile) {
		if (PhotoFileData.hasStar(photoFile)) {
			return R.drawable.btnstarbigonpressed;
		} else {
			if (!PhotoFileData.hasLock(photoFile)) {
				return R.drawable.unlocked;
			} else {
				return R.drawable.locked;
			}
		}

	}

	/**
	 * Any mode other than STARRED or UNLOCKED, including unknown values, maps to the locked icon.
	 */
	public static int getPhotoStatusModeIconResource(int photoStatusMode) {
		if (photoStatusMode == FilmRoll.FILE_MODE_STARRED) {
			return R.drawable.btnstarbigonpressed;
		} else {
			if (photoStatusMode == FilmRoll.FILE_MODE_UNLOCKED) {
				return R.drawable.unlocked;
			} else {
				return R.drawable.locked;
			}
		}

	}

	/**
	 * Set by getLocation before its first request and never cleared here.
	 */
	boolean	locationReady	= false;

}
