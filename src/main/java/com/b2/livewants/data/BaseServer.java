package com.b2.livewants.data;

import android.content.Context;
import android.util.Log;

import com.b2.livewants.R;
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

/**
 * This class provides basic functionality used by the LiveWantsServer.
 * 
 */
public abstract class BaseServer {
	private static final String BASE_URL = "%1$s/%2$s";
	private static final String TAG = BaseServer.class.getSimpleName();

	private final Context mCtx;
	private final String mServerUrl;
	private final int mConnectionTimeout;
	private final int mSocketTimeout;
	private User mUser;

	/**
	 * Constructs a new BaseServer object. Will get all server-related variables from the context.
	 * 
	 * @param ctx the context which contains the necessary server variables.
	 */
	public BaseServer(final Context ctx) {
		mCtx = ctx;
		mServerUrl = ctx.getString(R.string.server_url);
		mConnectionTimeout = ctx.getResources().getInteger(R.integer.connection_timeout);
		mSocketTimeout = ctx.getResources().getInteger(R.integer.socket_timeout);
	}

	/**
	 * Retrieves the Context that is used by the current instance of BaseServer.
	 * 
	 * @return the Context instance provided to the class in the constructor.
	 */
	protected Context getContext() {
		return mCtx;
	}

	/**
	 * Sets the User that will be logged in. Normally, this is not necessary. However, if you are
	 * logged in as one user and want to check the data in the perspective of another user, this
	 * method allows you to switch.
	 * 
	 * @param u the User to use.
	 */
	public void setUser(final User u) {
		mUser = u;
	}

	/**
	 * Gets the User instance that is used by the current instance of BaseServer.
	 * 
	 * @return the logged-in User or null if there is no user data present.
	 */
	public User getUser() {
		if (mUser == null) {
			User u = DataStore.getInstance(mCtx).getUser();
			if (u != null) {
				Log.i(TAG, "User recovered from persistent data store");
				setUser(u);
			}
		}

		return mUser;
	}

	/**
	 * The token is added before the host is prefixed, so both relative actions and absolute URLs
	 * that begin with "http" carry it.
	 */
	protected String getRequestUrl(final String action) {
		String s = addAuthToken(action);

		if (!s.startsWith("http")) {
			s = String.format(BASE_URL, mServerUrl, s);
		}

		return s;
	}

	protected String addAuthToken(final String url) {
		String ret = url;

		// A URL that already contains "authToken" is left alone so the parameter is never added
		// twice.
		if (getUser() != null && ret.indexOf("authToken") < 0) {
			// The separator depends on what is already there: "a" becomes "a?authToken=..",
			// "a?x=1" becomes "a?x=1&authToken=..", and "a?" is used as it is.
			if (url.contains("?")) {
				if (!url.endsWith("?") && !url.endsWith("&")) {
					ret += "&";
				}
			} else {
				ret += "?";
			}

			ret += "authToken=" + getUser().getToken();
		}

		return ret;
	}

	protected JSONObject getPagedRequest(final String action, final int page, final int resultsPerPage)
			throws NoConnectionException, DataFormatException {
		return getRequest(getPagedUrl(action, page, resultsPerPage));
	}

	protected String getPagedUrl(final String url, final int page, final int resultsPerPage) {
		String format;
		if (url.contains("?")) {
			format = "%1$s&pageNr=%2$s";
		} else {
			format = "%1$s?pageNr=%2$s";
		}

		// For example, ("items", 2, 20) gives "items?pageNr=2&itemsCount=20"; a resultsPerPage of
		// zero or less leaves itemsCount to the server.
		String ret = String.format(format, url, page);

		if (resultsPerPage > 0) {
			ret = ret + "&itemsCount=" + resultsPerPage;
		}

		return ret;
	}

	/**
	 * Retrieves a url using the HTTP GET method.
	 * 
	 * @param action the (relative) URL of the page to get
	 * @return the data
	 * @throws NoConnectionException if the server is not reachable
	 * @throws DataFormatException if the server returns invalid data
	 */
	protected JSONObject getRequest(final String action) throws NoConnectionException,
			DataFormatException {
		String url = getRequestUrl(action);
		HttpGet request = new HttpGet(url);
		return this.baseRequest(request);
	}

	/**
	 * Retrieves a url using the HTTP POST method.
	 * 
	 * @param action the url of the page to get w/o the host name; will be appended
	 * @return the data
	 * @throws NoConnectionException if the server is not reachable
	 * @throws DataFormatException if the server returns invalid data
	 */
	protected JSONObject postRequest(final String action) throws NoConnectionException,
			DataFormatException {
		String url = getRequestUrl(action);
		HttpPost request = new HttpPost(url);
		return this.baseRequest(request);
	}

	/**
	 * Sends a HTTP DELETE method request.
	 * 
	 * @param action the url of the page to hit
	 * @return the data that came back
	 * @throws NoConnectionException if the server can't be reached
	 * @throws DataFormatException if the server returns invalid data
	 */
	protected JSONObject deleteRequest(final String action) throws NoConnectionException,
			DataFormatException {
		String url = getRequestUrl(action);
		HttpDelete request = new HttpDelete(url);
		return this.baseRequest(request);
	}

	protected JSONObject uploadImage(final String action, final File img)
			throws NoConnectionException, DataFormatException {
		String url = getRequestUrl(action);
		HttpPost post = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		FileBody fileBody = new FileBody(img, "image/jpeg");
		reqEntity.addPart("image", fileBody);
		post.setEntity(reqEntity);
		return baseRequest(post);
	}

	protected JSONObject baseRequest(final HttpUriRequest request) throws NoConnectionException,
			DataFormatException {
		JSONObject json = null;

		// A new client is created for every request, so the timeouts from the resources apply to
		// each call separately.
		HttpClient client = new DefaultHttpClient();

		HttpConnectionParams.setConnectionTimeout(client.getParams(), mConnectionTimeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), mSocketTimeout);

		BufferedReader in = null;
		try {
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer();
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}

			try {
				// The whole body must be a single JSON object; an array or empty body fails here.
				json = new JSONObject(sb.toString());
			} catch (JSONException e) {
				try {
					// The raw body that could not be parsed is written to a file for inspection; a
					// failure to write it is only logged, so the DataFormatException below is
					// still thrown.
					File errFile = new File(Helper.getTempImageDirecory(mCtx), "baderror.txt");
					FileOutputStream fos = new FileOutputStream(errFile);
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					try {
						osw.write(sb.toString());
					} finally {
						osw.close();
					}
					Log.e(TAG, "Raw response logged to " + errFile.getAbsolutePath());
				} catch (Throwable e2) {
					Log.e(TAG, "Could not even write the baderror file...", e2);
				}

				throw new DataFormatException("Could not parse to JSON", sb.toString(), e);
			}

		} catch (HttpHostConnectException e) {
			throw new NoConnectionException(e);
		} catch (ConnectTimeoutException e) {
			throw new NoConnectionException(e);
		} catch (IOException e) {
			throw new NoConnectionException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "baseRequest() ... in.close()", e);
				}
			}
			client.getConnectionManager().shutdown();
		}

		return json;
	}

	/**
	 * Checks if the server gave the correct return status.
	 * 
	 * @param json the JSONObject that was returned from the server
	 * @throws ServerStatusException if the server gave the wrong status code
	 * @throws DataFormatException if the JSON object does not contain the status code and/or message
	 */
	protected void checkReturnStatus(final JSONObject json) throws ServerStatusException,
			DataFormatException {
		this.checkReturnStatus(json, HttpStatus.SC_OK);
	}

	/**
	 * Checks if the server gave the correct return status.
	 * 
	 * @param json the JSONObject that was returned from the server
	 * @param expectedCode the status that the server was expected to give
	 * @throws ServerStatusException if the server gave the wrong status code
	 * @throws DataFormatException if the JSON object does not contain the status code and/or message
	 */
	protected void checkReturnStatus(final JSONObject json, final int expectedCode)
			throws ServerStatusException, DataFormatException {
		this.checkReturnStatus(json, new int[] { expectedCode });
	}

	/**
	 * The response is accepted if its "status" matches any one of the given codes; an empty array
	 * therefore rejects every response.
	 */
	protected void checkReturnStatus(final JSONObject json, final int... expectedCodes)
			throws ServerStatusException, DataFormatException {
		try {
			int code = json.getInt("status");
			boolean correct = false;
			for (int expectedCode : expectedCodes) {
				if (code == expectedCode) {
					correct = true;
					break;
				}
			}

			if (!correct) {
				// A mismatched status with no "message" field ends up as a DataFormatException
				// through the catch below.
				throw new ServerStatusException(code, json.getString("message"));
			}
		} catch (JSONException e) {
			throw new DataFormatException("Could not get status code or message from JSON", json.toString(), e);
		}
	}

	protected String urlEncode(final String value) {
		String ret = value;

		try {
			ret = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "urlEncode", e);
		}

		return ret;
	}

}
