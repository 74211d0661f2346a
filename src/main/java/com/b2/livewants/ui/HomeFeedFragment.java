/*
 * Home screen showing a feed of wants in a pull-to-refresh list, backed by a paged
 * WantFeedAdapter. The adapter reloads on first creation, on a pull and on resume after a
 * successful post. A plus button or the keyboard's Go key opens an image picker, and the picked
 * file or URL, with the draft text, is packed into arguments for PostWantFragment. The action
 * button opens DiscoverFragment and a header tap scrolls to the top. The adapter's load callbacks
 * show a progress dialog until the first page arrives and re-enable the list when a load ends or
 * fails.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetWantsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.adapter.WantAdapter;
import com.b2.livewants.ui.util.ImagePicker;
import com.b2.livewants.ui.util.InstructionHelper;
import com.b2.livewants.ui.util.UiHelper;
import com.b2.livewants.utils.Helper;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class HomeFeedFragment extends BaseFragment implements View.OnClickListener, ImagePicker.OnImagePickedListener {

    private static final String TAG = HomeFeedFragment.class.getSimpleName();

    private View createWantBtn;
    private PullToRefreshListView mFeedListView;
    private ImagePicker mImagePicker;
    private EditText mNewWantText;

    private WantFeedAdapter mWantsFeedAdapter;

    /**
     * Installed in onResume and removed in onPause, so header taps only scroll the list while this
     * fragment is resumed.
     */
    private View.OnClickListener mActionBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.e(TAG, "Header click");
            mFeedListView.getRefreshableView().smoothScrollToPosition(0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard means the adapter, its first reload and the temp-image cleanup happen only
        // while this instance has no adapter.
        if (mWantsFeedAdapter == null) {
            mWantsFeedAdapter = new WantFeedAdapter(getParentActivity(), DataStore.getInstance(getContext()).getUser());
            mWantsFeedAdapter.reload();

            // remove all previously created temp files
            Helper.removeTempororyImages(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same pattern as the other fragments: a view from the base class is reused, and only on
        // null is the layout built and handed to setView.
        View homeView = super.onCreateView(inflater, container, savedInstanceState);

        if (homeView == null) {
            homeView = inflater.inflate(R.layout.home_screen, null);

            mFeedListView = (PullToRefreshListView) homeView.findViewById(R.id.feed_list);
            mFeedListView.setAdapter(mWantsFeedAdapter);
            mFeedListView.setOnItemClickListener(new OnFeedItemClickListener());
            mFeedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    mWantsFeedAdapter.reload();
                    // The list is disabled during a refresh; loadingComplete re-enables it on both
                    // success and error.
                    mFeedListView.getRefreshableView().setEnabled(false);
                }
            });

            createWantBtn = homeView.findViewById(R.id.create_want_button);
            createWantBtn.setOnClickListener(this);

            mNewWantText = (EditText) homeView.findViewById(R.id.create_want_text);

            mNewWantText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Go starts the image picker; returning false leaves the event to the default
                    // handling as well.
                    if (actionId == EditorInfo.IME_ACTION_GO)
                        createNewWant();
                    return false;
                }
            });

            setView(homeView);
        }

        return homeView;
    }

    @Override
    public void onPause() {
        super.onPause();
        setHeaderClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderClickListener(mActionBarClickListener);
        setupActionButton();
        hideActionSpinner();
        // After a successful post, the activity flag clears the draft text and reloads the feed
        // once and is then reset.
        if (getParentActivity().mSuccessfulPostFlag) {
            mNewWantText.setText("");
            mWantsFeedAdapter.reload();
            getParentActivity().mSuccessfulPostFlag = false;
        }
        if (mWantsFeedAdapter != null) {
            // Called on every resume, whether or not a reload was triggered just above.
            mWantsFeedAdapter.checkForInvalidWants();
        }
        // we don't want to have the user text input box focused when user returns to the home screen
        mNewWantText.clearFocus();
    }

    private void setupActionButton() {
        ImageView actionButton = getActionButton();

        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageResource(R.drawable.ic_action_search);
            actionButton.setOnClickListener(this);
        }
    }

    /**
     * Lazily created with this fragment as both host and picked-image listener, so picks come back
     * to onFileImagePicked or onUrlImagePicked.
     */
    private synchronized ImagePicker getImagePicker() {
        if (mImagePicker == null) {
            mImagePicker = new ImagePicker(this, this, true);
        }
        return mImagePicker;
    }

    private void onFeedItemClicked(Want want) {
        WantDetailFragment wantDetailFragment = WantDetailFragment.createForWant(want);
        getParentActivity().showFragment(wantDetailFragment);
    }

    private void createNewWant() {
        // The keyboard is closed before the picker opens so it does not sit over the source
        // chooser.
        UiHelper.closeKeyboard(getContext(), mNewWantText);
        getImagePicker().startImageSourcePicker();
    }

    @Override
    public void onClick(View v) {
        // Shared by the action-bar button and the plus button and told apart by view id; other ids
        // are ignored.
        switch (v.getId()) {
        case R.id.action_image:
            // photo search

            DiscoverFragment discoverFragment = new DiscoverFragment();
            getParentActivity().showFragment(discoverFragment);
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("From", "Home");
            FlurryAgent.logEvent("discover_click", eventParams);
            break;
        case R.id.create_want_button:
            FlurryAgent.logEvent("plusButton_click");
            createNewWant();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled: the picker gets the first chance, unclaimed ones go to the
        // base class, and cancelled results go nowhere.
        if (resultCode == Activity.RESULT_OK) {
            if (!getImagePicker().onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onFileImagePicked(String path) {
        postWant(null, path, null);
    }

    @Override
    public void onUrlImagePicked(String baseUrl, String imageUrl) {
        postWant(imageUrl, null, baseUrl);
    }

    /**
     * Null arguments are left out of the bundle: a file pick gives text and image_file, while a
     * URL pick gives text, image_url and base_url.
     */
    private void postWant(String imageUrl, String filePath, String originalUrl) {
        PostWantFragment fragment = new PostWantFragment();

        Bundle args = new Bundle();

        args.putString("text", mNewWantText.getText().toString());
        if (originalUrl != null) {
            args.putString("base_url", originalUrl);
        }

        if (imageUrl != null) {
            args.putString("image_url", imageUrl);
        }

        if (filePath != null) {
            args.putString("image_file", filePath);
        }

        fragment.setArguments(args);
        getParentActivity().showFragment(fragment);
    }

    private class WantFeedAdapter extends WantAdapter {

        private boolean mFirstPageLoaded = false;
        private ProgressDialog mProgressDialog;

        public WantFeedAdapter(MainScreenActivity activity, User user) {
            super(activity, activity, new GetWantsQuery(activity));
        }

        @Override
        protected void onStartLoadingPage() {
            // The dialog shows only until a first page has loaded; later pages and pull refreshes
            // rely on the list's own refresh indicator.
            if (!mFirstPageLoaded) {
                mProgressDialog = UiHelper.createProgressDialog(getContext(), "Loading Wants", "Please wait...");
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPageLoaded(AbstractListServerQuery<Want> query, PagedResult<Want> res) {
            // Results arriving after the fragment is detached stop here, before touching the list
            // or the context.
            if (!HomeFeedFragment.this.isAdded()) {
                Log.w(TAG, "Fragment is not added to an activity. It's probably already closed.");
                return;
            }

            // Set only on a successful page, so the instruction check runs after every page and
            // later loads skip the dialog.
            mFirstPageLoaded = true;
            loadingComplete();
            InstructionHelper.getInstance(getContext()).checkHomeFeedInstructions();
            
        }

        @Override
        public void onError(Exception e) {
            // An error ends loading but leaves mFirstPageLoaded unchanged, so the next load shows
            // the dialog again if no page has arrived yet.
            loadingComplete();
        }

        private void loadingComplete() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Views are null-checked because a load can finish after the screen's views are gone.
            if (mFeedListView != null) {
                mFeedListView.onRefreshComplete();
                View v = mFeedListView.getRefreshableView();
                if (v != null) {
                    mFeedListView.getRefreshableView().setEnabled(true);
                } else {
                    Log.e(TAG, "RefreshableView is null, could not enable");
                }
            } else {
                Log.e(TAG, "FeedListView is null. Is the app already closed?");
            }
        }

    }

    private class OnFeedItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // headerView is at position 0;
            position--;
            // Example: tapping the first want gives position 1, which becomes index 0; the header
            // at position 0 becomes -1 and is ignored.
            if (position >= 0)
                onFeedItemClicked(mWantsFeedAdapter.getItem(position));
        }
    }
}
