/*
 * Holds one page of results together with the page index and the totals reported for the query.
 * hasMorePages lets a caller decide whether to request the next page.
 */
package com.b2.livewants.data.queries;

import java.util.List;

public class PagedResult<T> {

	private int mPage;
	private int mMaxPages;
	private int mMaxItems;

	private List<T> mResult;

	public PagedResult(int page, int maxPages, int maxItems, List<T> result) {
		mPage = page;
		mMaxPages = maxPages;
		mMaxItems = maxItems;
		mResult = result;
	}

	public int getPage() {
		return mPage;
	}

	public int getMaxPages() {
		return mMaxPages;
	}

	public int getMaxItems() {
		return mMaxItems;
	}

	public List<T> getResult() {
		return mResult;
	}

	/**
	 * True while the page is below maxPages: page 2 of 3 gives true, page 3 of 3 gives false.
	 */
	public boolean hasMorePages() {
		return getPage() < getMaxPages();
	}
}
