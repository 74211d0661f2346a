// Stand-in for the Facebook SDK's Request: answers the graph calls FacebookClient makes from the
// stand-in account in facebook-account.json, without network. "me" is the account, "/fql" its
// friends (only app users when the query asks for them); photo and feed posts are kept in POSTS.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

	/**
	 * Posts made through the stand-in, oldest first.
	 */
	public static final List<Request> POSTS = Collections.synchronizedList(new ArrayList<Request>());

	private static JSONObject sAccount;
	private static int sPostIds;

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mMethod = httpMethod;
	}

	public String getGraphPath() {
		return mGraphPath;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	/**
	 * Unlike the SDK, which sends the request in the background and returns a task, this answers
	 * it on the calling thread and only posts the callback to the main thread.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final Response response = new Request(session, "me", new Bundle(), HttpMethod.GET).executeAndWait();
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				GraphObject go = response.getGraphObject();
				callback.onCompleted(go == null ? null : new GraphUser(go.getInnerJSONObject()), response);
			}
		});
	}

	public static Response executeAndWait(Request request) {
		return request.executeAndWait();
	}

	public Response executeAndWait() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, new FacebookRequestError("An open session is required"));
		}
		try {
			JSONObject account = account();
			JSONObject answer = new JSONObject();
			if (mMethod == HttpMethod.POST && (mGraphPath.endsWith("/photos") || mGraphPath.endsWith("/feed"))) {
				POSTS.add(this);
				synchronized (Request.class) {
					answer.put("id", account.getString("id") + "_" + (++sPostIds));
				}
			} else if (mMethod == HttpMethod.GET && mGraphPath.equals("me")) {
				answer = new JSONObject(account.toString());
				answer.remove("friends");
			} else if (mMethod == HttpMethod.GET && mGraphPath.equals("/fql")) {
				boolean appUsersOnly = mParameters.getString("q").contains("WHERE is_app_user");
				JSONArray friends = account.getJSONArray("friends");
				JSONArray data = new JSONArray();
				for (int i = 0; i < friends.length(); i++) {
					if (!appUsersOnly || friends.getJSONObject(i).getBoolean("is_app_user")) {
						data.put(friends.getJSONObject(i));
					}
				}
				answer.put("data", data);
			} else {
				return new Response(null, new FacebookRequestError("Unknown path components: " + mGraphPath));
			}
			return new Response(new GraphObject(answer), null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
	}

	private static synchronized JSONObject account() throws Exception {
		if (sAccount == null) {
			InputStream in = Request.class.getClassLoader().getResourceAsStream("facebook-account.json");
			try {
				sAccount = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		}
		return sAccount;
	}

	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}
}
