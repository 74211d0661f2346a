package com.b2.livewants.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.ui.util.UiHelper;

/**
 * Base adapter to run a list server query and add a loading indicator to the
 * end of the list when more pages are available.
 *
 * @param <T> type of item the adapter will display in the list
 */
public abstract class AbstractPagedAdapter<T> extends AbstractBaseAdapter<T>
        implements AbstractListServerQuery.OnResultListener<T> {

    /**
     * Controls when load() shows a blocking progress dialog. The default is NEVER.
     */
    public enum ProgressConfig {
        /**
         * Never show a progress dialog. Paged loading will still work
         */
        NEVER,
        /**
         * Show progress dialog for first load
         */
        ONCE,
        /**
         * Show progress dialog for every load
         */
        ALWAYS
    }

    private AbstractListServerQuery<T> mQuery;
    private View mLoadingIndicatorView;
    private boolean mWrapProgressHeight = true;
    private boolean mPagingEnabled = true;
    private ProgressDialog mProgressDialog;
    private String mProgressTitle;
    private String mProgressText;
    private ProgressConfig mProgressConfig = ProgressConfig.NEVER;
    /**
     * This stays true until the first page has arrived, so onPageLoaded() sees true only for a
     * result of that first query.
     */
    private boolean mFirstLoad = true;
    private int mCount;

    /**
     * Create new adapter for query and associated layout
     * <p>
     * Progress dialog will never be shown
     *
     * @param ctx
     * @param query
     * @param layoutResourceId
     */
    public AbstractPagedAdapter(Context ctx, AbstractListServerQuery<T> query, int layoutResourceId) {
        super(ctx, layoutResourceId);
        mQuery = query;
        if (mQuery != null) {
            // Results come back through onResult() and onError(). A null query is accepted here,
            // but load() and getView() would then fail.
            mQuery.setOnResultLisener(this);
        }
    }

    /**
     * Create new adapter for query and associated layout
     *
     * @param ctx
     * @param query
     * @param layoutResourceId
     * @param title
     * @param text
     * @param progressConfig
     */
    public AbstractPagedAdapter(Context ctx, AbstractListServerQuery<T> query, int layoutResourceId,
                                String title, String text, ProgressConfig progressConfig) {
        this(ctx, query, layoutResourceId);
        mProgressTitle = title;
        mProgressText = text;
        mProgressConfig = progressConfig;
    }

    /**
     * Start / execute query of this adapter and show progress dialog according to progress config.
     */
    public void load() {
        if (mProgressConfig == ProgressConfig.ALWAYS ||
                (mProgressConfig == ProgressConfig.ONCE && mFirstLoad)) {
            mProgressDialog = UiHelper.createProgressDialog(getContext(), mProgressTitle, mProgressText);
            mProgressDialog.show();
        }

        onStartLoadingPage();
        mQuery.execute();
    }

    /**
     * Reset query and re-run it
     */
    public void reload() {
        mQuery.reset();
        load();
    }

    /**
     * All items to be shown by this adapter should be loaded at once
     */
    public void loadAllAtOnce() {
        // This changes the query itself; disablePaging() only hides the loading row.
        mQuery.disablePaging();
    }

    /**
     * Call this before load() to disable paging (and load on demand) for this adapter
     */
    public void disablePaging() {
        mPagingEnabled = false;
    }

    /**
     * If set to true the height of the progress bar (after the last item) will be set to
     * ViewGroup.LayoutParams.WRAP_CONTENT. Otherwise it will be set to 'height of convertView'
     * (the height of the last row shown in the list)
     *
     * @param wrap set to true if you want to wrap the height
     */
    public void setWrapProgressHeight(boolean wrap) {
        mWrapProgressHeight = wrap;
    }

    /**
     * Get the query this adapter executes
     *
     * @return the query
     */
    public AbstractListServerQuery<T> getQuery() {
        return mQuery;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is told only of the count it is notified of: the query fills its list and
        // pages in the background, and reload() empties it before the new result arrives.
        mCount = countItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    private int countItems() {
        if (mQuery != null && mPagingEnabled) {
            // One extra row for the loading indicator is added while more pages exist and the
            // query has returned something. For example, 20 items plus more pages give a count of
            // 21.
            return (mQuery.hasMorePages() && !mQuery.isEmpty() ?
                    super.getCount() + 1 :
                    super.getCount());
        } else {
            return super.getCount();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // The loading row is not clickable, so not every item is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only real items are enabled; the loading row at index super.getCount() is not.
        return position >= 0 && position < super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        int c = super.getCount();
        if (position < c) {
            // The loading view must never be reused as an item row, so it is passed on as if no
            // view could be recycled.
            v = super.getView(position, convertView == mLoadingIndicatorView ? null : convertView, parent);
        } else {
            // Showing the loading row starts the next page. The isLoading() check stops a second
            // request while one is still running.
            if (position == c && mQuery.hasMorePages() && !mQuery.isLoading()) {
                load();
            }

            if (mLoadingIndicatorView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                mLoadingIndicatorView = inflater.inflate(R.layout.progress_list_item, parent, false);
                if (!mWrapProgressHeight) {
                    // On first use convertView is usually null, which makes the indicator
                    // MATCH_PARENT. The height is fixed only once because the view is created
                    // once.
                    int h = convertView != null ? convertView.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
                    ViewGroup.LayoutParams params = mLoadingIndicatorView.getLayoutParams();
                    params.height = h;
                    mLoadingIndicatorView.setLayoutParams(params);
                }
            }

            v = mLoadingIndicatorView;
        }

        return v;
    }

    /**
     * Called before adapter will perform query
     *
     * @see #onPageLoaded(AbstractListServerQuery, PagedResult)
     */
    protected abstract void onStartLoadingPage();

    /**
     * Called when adapter performed query and loaded new results.
     * Adapter will add results to current list.
     *
     * @param query   same query as returned by #getQuery()
     * @param results results of query
     * @see #getQuery()
     * @see #onStartLoadingPage()
     */
    protected abstract void onPageLoaded(AbstractListServerQuery<T> query, PagedResult<T> results);

    @Override
    public void onResult(AbstractListServerQuery<T> query, PagedResult<T> res) {
        // The query's own list is used, so it holds all pages loaded so far and not just the new
        // page. setList() notifies before the subclass hook runs.
        setList(query.getList());
        onPageLoaded(query, res);
        // Cleared after the subclass hook, so a load triggered by scrolling does not count as the
        // first one again.
        mFirstLoad = false;
        closeProgressDialog();
    }

    @Override
    public void onError(Exception e) {
        // On error only the dialog closes; the list and the loading row stay as they are.
        closeProgressDialog();
    }

    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling the field makes a second close call do nothing.
            mProgressDialog = null;
        }
    }

    /**
     * During #onPageLoaded(AbstractListServerQuery, PagedResult) this method can be used to determine if the page loaded is
     * the first one (true) or not (false).
     *
     * @return true if (and only if) this is the first page being loaded, false otherwise
     * @see #onPageLoaded(AbstractListServerQuery, PagedResult)
     */
    protected boolean isFirstLoad() {
        return mFirstLoad;
    }
}
