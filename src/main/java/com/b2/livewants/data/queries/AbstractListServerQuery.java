/*
 * Loads a server list one page per execute() call on an AsyncTask and appends each page's parsed
 * items to a list that is kept across calls until reset(). Each run requests the page after the
 * last PagedResult, or page 1 if there is none. It parses the "data" array through the subclass's
 * per-object parseResult and passes the PagedResult to the listener on the UI thread. Calls made
 * while a load is running, or after the last page, do nothing.
 */
package com.b2.livewants.data.queries;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.JsonParser;
import com.b2.livewants.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractListServerQuery<T> extends AbstractServerQuery<T> {

	private static final String TAG = AbstractListServerQuery.class.getSimpleName();

	private List<T> mAllResultsList;

	private List<T> mResultList;
	private PagedResult<T> mLastResult;

	private OnResultListener<T> mListener;

	private int mPageNr = 1;
	private int mResultsPerPage = 20;
	private boolean mNeedsOddResultCount = false;

	private boolean mIsLoading = false;
	/**
	 * Item held back from the previous page in odd-count mode. It is added to the accumulated list
	 * before the next page's items, so list order is kept.
	 */
	private T mStashedItem;

	public interface OnResultListener<T> {
		void onResult(AbstractListServerQuery<T> query, PagedResult<T> result);

		void onError(Exception e);
	}

	public AbstractListServerQuery(Context ctx) {
		this(ctx, null);
	}

	public AbstractListServerQuery(Context ctx, OnResultListener<T> listener) {
		super(ctx);
		mListener = listener;
		reset();
	}

	public void setOnResultLisener(OnResultListener<T> l) {
		mListener = l;
	}

	public void setPageNumber(int pageNumber) {
		mPageNr = pageNumber;
	}

	public void setResultsPerPage(int resultsPerPage) {
		mResultsPerPage = resultsPerPage;
	}

	public int getResultsPerPage() {
		return mResultsPerPage;
	}

	public int getTotalCount() {
		return mLastResult != null ? mLastResult.getMaxItems() : 0;
	}

	public void setNeedsOddResultCount(boolean odd) {
		mNeedsOddResultCount = odd;
	}

	public void disablePaging() {
		mResultsPerPage = Integer.MAX_VALUE; // disable paging, get all items
	}

	/**
	 * mPageNr, mIsLoading and the odd-count flag are left alone; the next execute() starts at page
	 * 1 because mLastResult is null again.
	 */
	public void reset() {
		mAllResultsList = new ArrayList<T>();
		mLastResult = null;
		mStashedItem = null;
	}

	public List<T> getList() {
		return mAllResultsList;
	}
	
	@Override
	public void execute() {
		if (!hasMorePages() || mIsLoading) {
			return;
		}

		mIsLoading = true;
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected void onPreExecute() {
				AbstractListServerQuery.this.onPreExecute();
			}

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					// The page comes from the last response, so a value given to setPageNumber
					// before execute() is overwritten; for example, a last page of 3 gives a
					// request for page 4.
					int page = mLastResult != null ? mLastResult.getPage() + 1 : 1;
					AbstractListServerQuery.this.setPageNumber(page);

					AbstractListServerQuery.this.loadRequirements();
					HttpUriRequest request = prepareRequest();
					JSONObject result = baseRequest(request);
					validateResult(result);

					// onResult fills mResultList, which getPagingData reads, so these two calls
					// must stay in this order.
					onResult(result);
					mLastResult = JsonParser.getPagingData(result, mResultList);

					// Add the item stashed from the previous page back
					if (mStashedItem != null) {
						Log.i(TAG, "Add stashed item back to list");
						mAllResultsList.add(mStashedItem);
						mStashedItem = null;
					}

					List<T> resList = mLastResult.getResult();

					if (mNeedsOddResultCount && mLastResult.hasMorePages()) {
						// Example: with 4 items held and a page of 20, the total of 24 is even, so
						// the page's last item is stashed and the list grows to 23. With 5 held,
						// 25 is odd and nothing is stashed. On the last page nothing is stashed,
						// whatever the total.
						if ((mAllResultsList.size() + resList.size()) % 2 == 0) {
							Log.i(TAG, "Stash the last item");
							mStashedItem = resList.remove(resList.size() - 1);
						}
					}
					mAllResultsList.addAll(resList);
				} catch (Exception e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception exp) {
				if (exp == null) {
					onDone();
				} else {
					Helper.handleServerException(getContext(), exp, this.getClass().getSimpleName(), showErrorToast());
					onError(exp);
				}
				// The flag is cleared only after the callbacks return, so an execute() made from
				// inside a listener callback is ignored. A failure before the paging data is
				// stored leaves mLastResult as it was, so the next execute() requests the same
				// page again.
				mIsLoading = false;
			}
		}.execute();
	}

	public boolean hasMorePages() {
		return mLastResult == null || mLastResult.hasMorePages();
	}

	public boolean isEmpty() {
		return mAllResultsList == null || mAllResultsList.size() == 0;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	@Override
	protected HttpUriRequest getRequest(String action) {
		// Paging parameters are added before the base class appends authToken and the server
		// prefix.
		action = getPagedUrl(action, mPageNr, mResultsPerPage);
		return super.getRequest(action);
	}

	private String getPagedUrl(String url, int page, int resultsPerPage) {
		String format;

		// Uses & when the URL already has a query and ? otherwise, and leaves out itemsCount when
		// the size is not positive. For example, "api/v1/pmessages" with page 2 and size 20
		// becomes "api/v1/pmessages?pageNr=2&itemsCount=20".
		if (url.contains("?")) {
			format = "%1$s&pageNr=%2$s";
		} else {
			format = "%1$s?pageNr=%2$s";
		}
		String ret = String.format(format, url, page);

		if (resultsPerPage > 0) {
			ret += "&itemsCount=" + resultsPerPage;
		}

		return ret;
	}

	protected List<T> parseResult(JSONArray json) throws DataFormatException {
		List<T> list = new ArrayList<T>();

		try {
			for (int i = 0; i < json.length(); ++i) {
				list.add(parseResult(json.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new DataFormatException("Could not get json array", json.toString(), e);
		}

		return list;
	}

	@Override
	protected void onResult(JSONObject result) throws JSONException, DataFormatException {
		mResultList = parseResult(result.getJSONArray("data"));
	}

	@Override
	protected void onDone() {

		if (mListener != null) {
			mListener.onResult(this, mLastResult);
		}
	}

	@Override
	protected void onError(Exception e) {
		super.onError(e);

		if (mListener != null) {
			mListener.onError(e);
		}
	}
}
