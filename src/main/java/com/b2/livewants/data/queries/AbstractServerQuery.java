/*
 * Runs one HTTP request per execute() call. On a background AsyncTask thread it calls
 * loadRequirements, the subclass's prepareRequest, baseRequest, validateResult and onResult, in
 * that order. Then, on the UI thread, it calls onDone on success, or passes the exception to
 * Helper and then to onError. Request helpers build GET, POST, DELETE and multipart image
 * requests, adding the signed-in user's authToken and the server URL. The server URL and timeouts
 * are read from resources once into static fields shared by every query.
 */
package com.b2.livewants.data.queries;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.b2.livewants.R;
import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.NoConnectionException;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.User;
import com.b2.livewants.utils.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServerQuery<T> {

	private static final String TAG = AbstractServerQuery.class.getSimpleName();

	private static final String BASE_URL = "%1$s/%2$s";

	private static String sServerUrl;
	private static int sConnectionTimeout;
	private static int sSocketTimeout;

	private final Context mCtx;
	private boolean mShowError = true;

	public AbstractServerQuery(Context ctx) {
		mCtx = ctx;
		initStaticValues(ctx);
	}

	/**
	 * Only the first query constructed loads these values; contexts passed to later queries are
	 * not read.
	 */
	private void initStaticValues(Context ctx) {
		if (sServerUrl == null) {
			sServerUrl = ctx.getString(R.string.server_url);
			sConnectionTimeout = ctx.getResources().getInteger(R.integer.connection_timeout);
			sSocketTimeout = ctx.getResources().getInteger(R.integer.socket_timeout);
		}
	}

	protected Context getContext() {
		return mCtx;
	}

	public void setShowErrorToasts(boolean show) {
		mShowError = show;
	}

	public boolean showErrorToast() {
		return mShowError;
	}

	public User getUser() {
		return DataStore.getInstance(mCtx).getUser();
	}

	protected String getRequestUrl(String action) {
		String fullAction = addAuthToken(action);
		// URLs that begin with "http" are used as they are. Any other action gets the server URL
		// and a slash in front, so "api/v1/pmessages" becomes the server URL followed by
		// "/api/v1/pmessages?authToken=" and the token when a user is signed in.
		return !fullAction.startsWith("http") ? String.format(BASE_URL, sServerUrl, fullAction) : fullAction;
	}

	/**
	 * Adds the token only when a user is signed in and the URL has no "authToken" yet. For
	 * example, "a" becomes "a?authToken=t" and "a?x=1" becomes "a?x=1&authToken=t", while "a?" and
	 * "a?x=1&" take the token with no extra separator.
	 */
	protected String addAuthToken(String url) {
		if (getUser() != null) {
			if (url.indexOf("authToken") < 0) {
				if (url.contains("?")) {
					if (!url.endsWith("?") && !url.endsWith("&")) {
						url += "&";
					}
				} else {
					url += "?";
				}
				url += "authToken=" + getUser().getToken();
			}
		}
		return url;
	}

	protected HttpUriRequest getRequest(String action) {
		String url = getRequestUrl(action);
		return new HttpGet(url);
	}

	protected HttpUriRequest postRequest(String action) {
		String url = getRequestUrl(action);
		return new HttpPost(url);
	}

	protected HttpUriRequest deleteRequest(String action) {
		String url = getRequestUrl(action);
		return new HttpDelete(url);
	}

	protected HttpUriRequest uploadImageRequest(String action, File img) {
		String url = getRequestUrl(action);

		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		FileBody fileBody = new FileBody(img, "image/jpeg");

		reqEntity.addPart("image", fileBody);
		request.setEntity(reqEntity);
		return request;
	}

	/**
	 * Creates a new client with the shared timeouts on every call and shuts its connection manager
	 * down in finally. The HTTP status code is not checked here: any body that parses as a JSON
	 * object is returned.
	 */
	protected JSONObject baseRequest(HttpUriRequest request) throws NoConnectionException, DataFormatException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), sConnectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), sSocketTimeout);

		BufferedReader in = null;
		try {
			HttpResponse response = httpClient.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// Load json string
			StringBuffer sb = new StringBuffer();
			String newLine = System.getProperty("line.separator");
			String line;

			while (((line = in.readLine()) != null)) {
				sb.append(line + newLine);
			}

			try {
				return new JSONObject(sb.toString());
			} catch (JSONException e) {
				// Write the raw response to a file for inspection
				try {
					// Each parse failure overwrites the same file in the temp image directory.
					File errLog = new File(Helper.getTempImageDirecory(mCtx), "baderror.txt");
					FileOutputStream fOut = new FileOutputStream(errLog);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.write(sb.toString());
					myOutWriter.close();

					Log.e(TAG, "Raw response logged to " + errLog.getAbsolutePath());
				} catch (Throwable t) {
					Log.e(TAG, "Could not even write the baderror file...", e);
				}

				throw new DataFormatException("Could not parse to JSON", sb.toString(), e);
			}
		} catch (HttpHostConnectException e) {
			throw new NoConnectionException(e);
		} catch(ConnectTimeoutException e) {
			throw new NoConnectionException(e);
		} catch(IOException e) {
			throw new NoConnectionException(e);
		} finally {
			// Close reader
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "baseRequest() ... in.close()", e);
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

	protected void checkReturnStatus(JSONObject jsonObj) throws ServerStatusException, DataFormatException {
		checkReturnStatus(jsonObj, HttpStatus.SC_OK);
	}

	protected void checkReturnStatus(JSONObject jsonObj, int expectedStatus) throws ServerStatusException, DataFormatException {
		checkReturnStatus(jsonObj, new int[] { expectedStatus });
	}

	/**
	 * Returns when "status" matches any expected code; otherwise it throws ServerStatusException
	 * with the server's "message". A missing status, or a missing message on a mismatch, gives
	 * DataFormatException instead. An empty array never matches.
	 */
	protected void checkReturnStatus(JSONObject jsonObj, int[] expectedStatus) throws ServerStatusException, DataFormatException {
		try {
			int status = jsonObj.getInt("status");
			for (int expected : expectedStatus) {
				if (status == expected) {
					return;
				}
			}
			throw new ServerStatusException(status, jsonObj.getString("message"));
		} catch (JSONException e) {
			throw new DataFormatException("Could not get status code or message from JSON", jsonObj.toString(), e);
		}
	}

	protected String urlEncode(String val) {

		try {
			// If the encoding fails, the value is returned unencoded.
			val = URLEncoder.encode(val, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "urlEncode", e);
		}

		return val;
	}

	abstract protected HttpUriRequest prepareRequest() throws NoLocationException;

	abstract protected T parseResult(JSONObject json) throws DataFormatException;

	abstract protected void onResult(JSONObject json) throws JSONException, DataFormatException;

	abstract protected void onDone();

	/**
	 * Hook run on the background thread before prepareRequest, for loading data that the request
	 * or the parsing depends on. An exception thrown here ends the run the same way a failed
	 * request does.
	 */
	protected void loadRequirements() throws NoConnectionException, DataFormatException, ServerStatusException {

	}

	/**
	 * By default only status 200 is accepted; subclasses can override this to accept other codes.
	 */
	protected void validateResult(JSONObject result) throws ServerStatusException, DataFormatException {
		checkReturnStatus(result);
	}

	public void execute() {
		// This version has no in-flight guard, so each call starts a new task.
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected void onPreExecute() {
				AbstractServerQuery.this.onPreExecute();
			}

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					AbstractServerQuery.this.loadRequirements();
					HttpUriRequest request = prepareRequest();
					JSONObject result = baseRequest(request);
					validateResult(result);
					onResult(result);
				} catch (Exception e) {
					// Any exception, including runtime ones, is returned so that onPostExecute
					// handles it on the UI thread.
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception exp) {
				if (exp == null) {
					onDone();
				} else {
					Helper.handleServerException(getContext(), exp, this.getClass().getSimpleName(), mShowError);
					onError(exp);
				}
			}
		}.execute();
	}

	protected void onPreExecute() {

	}

	/**
	 * Runs on the UI thread after Helper has handled the exception; it does nothing by default.
	 */
	protected void onError(Exception e) {

	}
}
