/*
 * Parses each user object of a paged server response, updating the cached User with the same id in
 * place when there is one and building a new User otherwise; subclasses only supply the request.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.JsonParser;
import com.b2.livewants.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractGetUserQuery extends AbstractListServerQuery<User> {

	public AbstractGetUserQuery(Context ctx) {
		super(ctx);
	}

	public AbstractGetUserQuery(Context ctx, OnResultListener<User> listener) {
		super(ctx, listener);
	}

	@Override
	protected User parseResult(JSONObject json) throws DataFormatException {
		try {
			// Reuse the cached user object if there is one
			User old = DataCache.getInstance().getUser(json.getString("id"));
			if (old != null) {
				return JsonParser.fillUserData(json, old);
			}else{
				return JsonParser.getUser(json);
			}
		} catch (JSONException e) {
			// A missing "id" field or any other JSON error becomes a DataFormatException that
			// carries the raw JSON text.
			throw new DataFormatException("Could not parse user", json.toString(), e);
		}
	}

}
