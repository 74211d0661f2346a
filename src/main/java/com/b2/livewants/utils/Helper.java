/*
 * Static helpers for app-private temp files, bitmap decoding and downscaling, copying picked
 * images into temp files, date parsing and formatting, error reporting to Flurry, and device
 * checks. Several helpers keep lazily filled static state: the temp directory, the maximum image
 * size, the connectivity manager, the Flurry key and the hashes of errors already reported. Each
 * of these is filled from the first context passed in. A picked image goes from
 * getImageFileFromUri into a temp file, and scaleImageToMaxSize then subsamples, rescales and
 * overwrites that file in place. Failures from other helpers go to handleException or
 * handleServerException, which write to logcat, may show a toast, and send a trimmed stack to
 * FlurryAgent once per distinct error.
 */
package com.b2.livewants.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.NoConnectionException;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.ui.MainScreenActivity;
import com.b2.livewants.ui.loader.ImageLoader;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpStatus;

public class Helper {

	private static final String TAG = Helper.class.getSimpleName();
	/**
	 * Frames whose text contains one of these names after its first character are left out of the
	 * trimmed trace sent to Flurry.
	 */
	private static final String[] ERROR_STACK_SKIP = { "BaseServer", "DataLoaderAsyncTask" };
	/**
	 * Only frames starting with this package prefix are kept in the trimmed trace, and only these
	 * count toward MAX_ERROR_STACK_LINES.
	 */
	private static final String APP_ID = "com.b2.livewants";

	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat READABLE_DATE_FORMAT = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.US);
	private static final SimpleDateFormat READABLE_DATE_DAY_FORMAT = new SimpleDateFormat("MMM dd yyyy", Locale.US);

	private static final TimeZone SERVER_TIMEZONE = TimeZone.getTimeZone("UTC");
	private static final TimeZone CLIENT_TIMEZONE = TimeZone.getDefault();

	static {
		// Full timestamps are read in UTC, while plain dates and readable output use the device
		// zone captured when the class loads, so a parsed timestamp comes out in local time
		// through getReadableDateTime.
		DATETIME_FORMAT.setTimeZone(SERVER_TIMEZONE);
		DATE_FORMAT.setTimeZone(CLIENT_TIMEZONE);

		READABLE_DATE_FORMAT.setTimeZone(CLIENT_TIMEZONE);
		READABLE_DATE_DAY_FORMAT.setTimeZone(CLIENT_TIMEZONE);
	}

	/**
	 * Checked only before each throwable in the cause chain, so a single throwable can add more
	 * than five frames; the loop just stops moving on to further causes.
	 */
	private static final int MAX_ERROR_STACK_LINES = 5;

	/**
	 * Server errors with these codes, 401, 503, 410 and 409, are still toasted and logged to
	 * logcat but are not sent to Flurry.
	 */
	private static final List<Integer> DO_NOT_LOG_SERVER_CODES = new ArrayList<Integer>() {
		private static final long serialVersionUID = 1L;

		{
			add(HttpStatus.SC_UNAUTHORIZED);
			add(HttpStatus.SC_SERVICE_UNAVAILABLE);
			add(HttpStatus.SC_GONE);
			add(HttpStatus.SC_CONFLICT);
		}
	};

	private static ConnectivityManager sConnectivityManager;
	
	public static boolean isValidUrl(String url) {
		return url != null && ( url.startsWith("http://") || url.startsWith("https://"));
	}

    // ------------------------------
    // File utils
    // ------------------------------

	private static File sTempImageDirecory;
	private static final String TMP_IMAGE_PREFIX = "livewants";

	public static File getTempImageDirecory(Context ctx) {
		// Chosen once and cached: the external cache if storage is mounted at the first call,
		// otherwise the internal cache; later mount changes are not picked up.
		if (sTempImageDirecory == null) {
			final String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				sTempImageDirecory = ctx.getExternalCacheDir();
			}
			else {
				sTempImageDirecory = ctx.getCacheDir();
			}
		}
		return sTempImageDirecory;
	}

	public static File createTempJpegFile(Context ctx) throws IOException {
		return createTempFile(ctx, ".jpg");
	}

	public static File createTempFile(Context ctx, String extension) throws IOException {
		// File.createTempFile puts a generated number between prefix and extension, e.g.
		// livewants123.jpg, and the prefix is what removeTempororyImages matches.
		return File.createTempFile(TMP_IMAGE_PREFIX, extension, getTempImageDirecory(ctx));
	}

	public static void removeTempororyImages(final Context ctx) {
		// Deletion runs on a new thread, so the caller returns at once and gets no signal when it
		// finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final FileFilter fileFilter = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						// Lower-casing the name makes the match ignore the case of the prefix.
						return pathname.getName().toLowerCase(
								Locale.US).startsWith(TMP_IMAGE_PREFIX);
					}
				};
				final File[] files = getTempImageDirecory(ctx).listFiles(
						fileFilter);
				// listFiles returns null when the directory is missing or cannot be listed, and
				// then nothing is deleted.
				if (files != null) {
					for (File f : getTempImageDirecory(ctx).listFiles(
							fileFilter)) {
						Log.i(TAG, "Deleting " + f.getAbsolutePath());
						f.delete();
					}
				}
			}
		}).start();
	}

	public static boolean runsOnEmulator() {
		// Only Build.BRAND is compared, lower-cased, to "generic".
		return "generic".equals(Build.BRAND.toLowerCase(Locale.US));
	}

	// ------------------------------
	// bitmap utils
	// ------------------------------

	private static int sMaxImageWidth = -1;
	/**
	 * Both stay -1 until checkImageSize measures the display on first use, and then keep those
	 * values for the life of the process.
	 */
	private static int sMaxImageHeight = -1;

	/** Scales and optimizes image within the given path. */
	public static void scaleImageToMaxSize(Context ctx, String path) throws IOException {
		checkImageSize(ctx);
		scaleImageToMaxSize(path, sMaxImageWidth, sMaxImageHeight);
	}

	public static void scaleImageToMaxSize(String path, int width, int height) throws IOException {
		// The suffix starts at the last dot, so a path without a dot makes lastIndexOf return -1
		// and substring throw before the type check is reached.
		final String suffix = path.substring(path.lastIndexOf(".")).toLowerCase(
				Locale.US);
		final CompressFormat format;
		if (".jpg".equals(suffix) || ".jpeg".equals(suffix)) {
			format = CompressFormat.JPEG;
		}
		else if (".png".equals(suffix)) {
			format = CompressFormat.PNG;
		}
		else {
			throw new IllegalArgumentException(
					"Can not scale images of type " + suffix);
		}

		Log.i(TAG, "Decoding file " + path + " to bitmap");
		final Bitmap bmp = getBitmapFromPath(path, width, height);

		// The file is rewritten in place at JPEG/PNG quality 90 once the bitmap is fully decoded
		// into memory, so the old bytes are no longer needed.
		new File(path).delete();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bmp.compress(format, 90, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public static Bitmap getBitmapFromPath(String path, Context ctx) {
		checkImageSize(ctx);
		return getBitmapFromPath(path, sMaxImageWidth, sMaxImageHeight);
	}

	private static void checkImageSize(Context ctx) {
		// Measured only once; a later call with another context keeps the first values.
		if ( sMaxImageHeight < 0 || sMaxImageWidth < 0 ) {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			sMaxImageHeight = dm.widthPixels;
			sMaxImageWidth= dm.widthPixels;
			Log.e(TAG, "Image size: " + sMaxImageHeight + "x" + sMaxImageWidth );
		}
	}

	public static Bitmap getBitmapFromPath(String path, int width, int height) {
		final Options options = new Options();
		// The first pass fills only options.outWidth and outHeight without allocating pixels; the
		// second decodes with the computed sample size, and the result is then scaled exactly to
		// fit.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		final Bitmap bmp = BitmapFactory.decodeFile(path, options);
		return scaleImageToMaxSize(width, height, bmp);
	}

	/**
	 * In milliseconds, and in effect until setImageLoadTimeouts replaces them.
	 */
	private static int sConnectTimeout = Integer.MAX_VALUE;
	private static int sReadImageTimeout = Integer.MAX_VALUE;

	public static Bitmap getBitmapFromUrl(String urlStr, Context ctx) throws IOException {
		checkImageSize(ctx);
		return getBitmapFromUrl(urlStr, sMaxImageWidth, sMaxImageHeight);
	}

	public static void setImageLoadTimeouts(int connectTimeout, int readTimeout) {
		sConnectTimeout = connectTimeout;
		sReadImageTimeout = readTimeout;
	}

	public static Bitmap getBitmapFromUrl(String urlStr, int width, int height) throws IOException {
		final URL url = new URL(urlStr);
		final URLConnection connection = url.openConnection();
		connection.setConnectTimeout(sConnectTimeout);
		connection.setReadTimeout(sReadImageTimeout);
		final InputStream stream = connection.getInputStream();
		if (stream == null) {
			throw new IOException("Could not read from stream");
		}
		final Bitmap bmp;
		try {
			// The whole stream is decoded at full resolution, unlike getBitmapFromPath, which
			// subsamples while decoding; downscaling happens only afterwards.
			bmp = BitmapFactory.decodeStream(stream);
		} finally {
			stream.close();
		}
		// BitmapFactory.decodeStream returns null when the data is not a decodable image, and that
		// is turned into an IOException here.
		if (bmp == null) {
			throw new IOException("Could not read bitmap from URL");
		}
		return scaleImageToMaxSize(width, height, bmp);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The longer side picks the ratio, rounded to nearest: a 4000x3000 image with a 1080x1080
		// target gives 4000/1080 = 3.70, so 4; 1500x900 gives 1.39, so 1 and no subsampling.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			} else {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			}
		}
		return inSampleSize;
	}

	public static Bitmap scaleImageToMaxSize(int maxWidth, int maxHeight, Bitmap bmp) {
		return scaleImageToMaxSize(maxWidth, maxHeight, bmp, true);
	}

	public static Bitmap scaleImageToMaxSize(int maxWidth, int maxHeight, Bitmap bmp, boolean recylceOld) {
		Bitmap result = bmp;
		if (bmp.getWidth() > maxWidth || bmp.getHeight() > maxHeight) {
			// The larger ratio wins, so the result fits both limits and keeps the aspect ratio:
			// 2160x1080 into 1080x1080 gives fr = 2 and a 1080x540 bitmap; a bitmap already inside
			// both limits is returned unchanged.
			final float fr = Math.max(((float) bmp.getWidth()) / maxWidth,
					((float) bmp.getHeight()) / maxHeight);
			final int w = (int) Math.floor((bmp.getWidth() / fr));
			final int h = (int) Math.floor((bmp.getHeight() / fr));
			result = Bitmap.createScaledBitmap(bmp, w, h, false);
			// By default the input is recycled when a new bitmap was made, so callers must not use
			// bmp afterwards; if no scaling was needed the same object comes back and is not
			// recycled.
			if ( recylceOld ) {
				bmp.recycle();
			}
		}
		return result;
	}

	public static String getImageFileFromUri(Context ctx, Uri uri) {
		final String scheme = uri.getScheme();
		// Any scheme other than "file", including a null scheme, goes through the content
		// resolver.
		return "file".equals(scheme) ? getImageFileFromFileUri(ctx, uri)
				: getImageFileFromContentUri(ctx, uri);
	}

	private static String getImageFileFromFileUri(Context ctx, Uri uri) {
		File f = new File(uri.getPath());
		return f.getAbsolutePath();
	}

	private static String getImageFileFromContentUri(Context ctx, Uri uri) {
		final Cursor cursor = ctx.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA,
						MediaStore.MediaColumns.DISPLAY_NAME }, null,
				null, null);
		// If the query returns no rows, the reads below throw inside the try block, so the cursor
		// is closed and null is returned; a null cursor fails right away.
		String filePath = null;
		try {
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.MediaColumns.DATA);
			filePath = cursor.getString(idx);
			// A null DATA column means there is no local file path, so the bytes are streamed
			// through the content resolver into a temp file with the display name's extension.
			if (filePath == null) {
				Log.i(TAG, "File source: picasa");
				idx = cursor
						.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				final String file = cursor.getString(idx);
				// A display name without a dot throws here, and the outer catch turns that into a
				// null result.
				final String ext = file.substring(file.lastIndexOf('.'));
				InputStream input = null;
				OutputStream output = null;
				try {
					input = ctx.getContentResolver().openInputStream(uri);
					final File outputFile = createTempFile(ctx, ext);
					output = new FileOutputStream(outputFile);
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of stream; the > 0 test also stops on a zero-length
					// read.
					while ((len = input.read(buf)) > 0) {
						output.write(buf, 0, len);
					}
					filePath = outputFile.getAbsolutePath();
				} finally {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				}
			} else {
				Log.i(TAG, "File source: gallery");
				// The file is copied even when a real path exists, so on success the returned path
				// is a temp file and later in-place rewriting leaves the original untouched.
				final String ext = filePath.substring(filePath
						.lastIndexOf('.'));
				final File outputFile = createTempFile(ctx, ext);
				FileChannel source = null;
				FileChannel destination = null;
				try {
					source = new FileInputStream(filePath).getChannel();
					destination = new FileOutputStream(
							outputFile).getChannel();
					// Copies source.size() bytes into the new file starting at its offset 0.
					destination.transferFrom(source, 0, source.size());
					filePath = outputFile.getAbsolutePath();
				} finally {
					if (destination != null) {
						destination.close();
					}
					if (source != null) {
						source.close();
					}
				}
			}
		} catch (Exception e) {
			Helper.handleException(e, TAG, "Could not get image from gallery");
			return null;
		} finally {
			// Runs on every path, including the null return from the catch.
			cursor.close();
		}
		return filePath;
	}

	public static File getImageFileFromCache(Context ctx, String url) {
		final Drawable drawable = ImageLoader.getInstance(ctx).getCachedImage(url);
		if (drawable != null) {
			try {
				// A cached drawable of any other type throws ClassCastException here, which is
				// caught and logged, and the method returns null.
				final Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				final File file = createTempJpegFile(ctx);
				final FileOutputStream stream = new FileOutputStream(file);
				bmp.compress(CompressFormat.JPEG, 90, stream);
				stream.close();
				return file;
			}
			catch (Exception e) {
				Helper.handleException(e, TAG, "Could not save bitmap to file");
			}
		}
		Log.e(TAG, "Could not get image from cache");
		return null;
	}

    // ------------------------------
    // String utils
    // ------------------------------

	public static String joinStrings(List<String> str, String conjunction) {
		// The conjunction goes only between elements: [a, b, c] with ", " gives "a, b, c", and an
		// empty list gives "".
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : str) {
			if (!first) {
				sb.append(conjunction);
			}
			first = false;
			sb.append(s);
		}
		return sb.toString();
	}

    // ------------------------------
    // Date utils
    // ------------------------------


	public static String formatDate(Date date) {
		// Null dates format as an empty string instead of throwing.
		return date != null ? DATE_FORMAT.format(date) : "";
	}

	public static Date parseDate(String date) throws DataFormatException {
		return parseDateTime(date, DATE_FORMAT);
	}

	public static Date parseDateTime(String date) throws DataFormatException {
		return parseDateTime(date, DATETIME_FORMAT);
	}

	private static Date parseDateTime(String date, SimpleDateFormat format)
			throws DataFormatException {
		Date result = null;
		// Null or empty input yields null; only non-empty text that fails to parse raises
		// DataFormatException with the format and the input.
		if (date != null && date.length() > 0) {
			try {
				result = format.parse(date);
			} catch (ParseException e) {
				throw new DataFormatException(
						"Could not parse to date with the format " + format,
						date, e);
			}
		}
		return result;
	}

	public static String getReadableDateTime(Date date) {
		return getReadableDate(date, READABLE_DATE_FORMAT);
	}

	public static String getReadableDate(Date date) {
		return getReadableDate(date, READABLE_DATE_DAY_FORMAT);
	}

	private static String getReadableDate(Date date, SimpleDateFormat format) {
		return date != null ? format.format(date) : "";
	}

    // ------------------------------
    // error handling
    // ------------------------------

	public static String getString(String str) {
		return str == null ? "" : str;
	}

	public static void handleServerException(Context ctx, Exception e,
			String method) {
		handleServerException(ctx, e, method, true);
	}

	public static void handleServerException(Context ctx,
			Exception e, String method, boolean showMessage) {
		if (e instanceof NoConnectionException) {
			if (showMessage) {
				Toast.makeText(
						ctx,
						"Could not connect to server. Are you connected to the Internet?",
						Toast.LENGTH_SHORT).show();
			}
		} else if (e instanceof ServerStatusException) {
			// log unknown responses
			final ServerStatusException sse = (ServerStatusException) e;
			// Filtered codes skip Flurry but still reach the toast and logcat below.
			if (!DO_NOT_LOG_SERVER_CODES.contains(sse.getCode())) {
				logException(sse, method);
			}
			// Only a 401 whose message is exactly "Invalid authToken" triggers logout, and it
			// suppresses the generic toast so the user sees just the log-in notice.
			if (sse.getCode() == HttpStatus.SC_UNAUTHORIZED
					&& "Invalid authToken".equals(sse.getMessage())) {
				final String message = "Authorization failed.\nPlease log back in...";
				Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
				showMessage = false;
				MainScreenActivity.getInstance().logout();
			}
			if (showMessage) {
				Toast.makeText(ctx, sse.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		} else if (e instanceof DataFormatException) {
			logException(e, method);
			if (showMessage) {
				Toast.makeText(ctx, R.string.unknown_error_message,
						Toast.LENGTH_SHORT).show();
			}
		} else if (e instanceof NoLocationException) {
			// Location failures are toasted only, never sent to Flurry.
			if (showMessage) {
				Toast.makeText(ctx, "Could not get location. Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			logException(e, method);
			if (showMessage) {
				Toast.makeText(ctx, R.string.unknown_error_message,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Every branch reaches this line, so each exception is written to logcat whatever
		// showMessage is.
		Log.e(TAG, "Server Exception", e);
	}

	public static void handleException(Exception e, String tag, String message){
		// Shows no toast; the tag also serves as the Flurry error id, so the same exception under
		// two tags is reported twice.
		Log.e(tag, message, e);
		logException(e, tag);
	}

	private static String getExceptionStackTrace(Throwable thr) {
		final StringBuilder s = new StringBuilder();
		Throwable t = thr;
		int lines = 0;
		// Walks the cause chain, appending each throwable's toString and its app frames not on the
		// skip list; e.g. a frame "com.b2.livewants.data.BaseServer.get(...)" contains BaseServer
		// and is dropped.
		while (t != null && lines < MAX_ERROR_STACK_LINES) {
			s.append(t.toString());
			for (StackTraceElement el : t.getStackTrace()) {
				final String str = el.toString();
				boolean log = true;
				for (String skip : ERROR_STACK_SKIP) {
					if (str.indexOf(skip) > 0) {
						log = false;
						break;
					}
				}
				if (log) {
					if (str.startsWith(APP_ID)) {
						s.append("\n  ").append(str);
						lines++;
					}
				}
			}
			t = t.getCause();
			s.append("\n");
		}
		String result;
		// If no app frame was kept at all, the full standard stack trace is sent instead.
		if (lines > 0) {
			result = s.toString();
		} else {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			thr.printStackTrace(pw);
			result = sw.toString();
		}
		return result;
	}

	private static List<Integer> mErrorHashes;

	private static synchronized List<Integer> getErrorHashes() {
		// Filled lazily and only ever grows, holding one hash per error already sent for the life
		// of the process.
		if (mErrorHashes == null) {
			mErrorHashes = new ArrayList<Integer>();
		}
		return mErrorHashes;
	}

	private static void logException(Throwable thr, String tag) {
		logException(thr.toString(), getExceptionStackTrace(thr), tag);
	}

	private static void logException(String msg, String stack, String tag) {
		// Message, stack and tag hashes are summed, so two errors with equal sums count as the
		// same error and only the first is sent.
		final int hc = msg.hashCode() + stack.hashCode() + tag.hashCode();
		final List<Integer> hashes = getErrorHashes();
		// report each distinct error only once
		if (!hashes.contains(hc)) {
			FlurryAgent.onError(msg, stack, tag);
			hashes.add(hc);
		}
	}

	private static String sFlurryKey;

	public static synchronized String getFlurryKey(Context ctx) {
		// Read once from the string resource and cached for later calls.
		if (sFlurryKey == null) {
			sFlurryKey = ctx.getString(R.string.FLURRY_KEY);
		}
		return sFlurryKey;
	}

    // ------------------------------
    // System utils
    // ------------------------------

	public static boolean isConnectedToInternet(Context ctx){
		// The service is fetched once from the first context, and later calls reuse it.
		if (sConnectivityManager == null) {
			sConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		final NetworkInfo activeNetwork = sConnectivityManager.getActiveNetworkInfo();
		// A network that is still connecting counts as connected; no active network gives false.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
	
	public static boolean hasCameraHardware(Context ctx){
		// True only when the device declares FEATURE_CAMERA.
		return ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}
}
