/*
 * Parses the whole response object into one value on the background thread, keeps it in mResult,
 * and passes it to the subclass's onResult(T) on the UI thread after a successful run.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.DataFormatException;

import org.json.JSONObject;

public abstract class AbstractSingleServerQuery<T> extends AbstractServerQuery<T> {

	private T mResult;

	public AbstractSingleServerQuery(Context ctx) {
		super(ctx);
	}

	@Override
	protected void onResult(JSONObject result) throws DataFormatException {
		mResult = parseResult(result);
	}

	@Override
	protected void onDone() {
		onResult(mResult);
	}

	abstract protected void onResult(T result);
}
