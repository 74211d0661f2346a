/*
 * Lists the users related to a given user, with the relation chosen by mType, through a paged
 * UserAdapter, and opens a user when a row is tapped. setUser must be called before the view is
 * created, because the query is built from mUser and mType at that point. When BaseFragment's
 * onCreateView returns a view, that view is returned unchanged; otherwise the layout is inflated,
 * registered with setView and wired up.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetRelatedUsersQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.adapter.UserAdapter;
import com.b2.livewants.ui.util.OnUserItemClickListener;

public class UserListFragment extends BaseFragment {

    private UserAdapter mAdapter;
    private ListView mListView;

    private User mUser;
    private User.RelationType mType;

    public void setUser(User u, User.RelationType type) {
        mUser = u;
        mType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(v == null) {
            v = inflater.inflate(R.layout.simple_list_view, container, false);
            setView(v);

            // The adapter is kept in a field, so a rebuilt view reuses the rows already loaded
            // instead of querying again.
            if(mAdapter == null) {
                // The query receives true only for FOLLOWING; every other relation type, null
                // included, passes false.
                GetRelatedUsersQuery query = new GetRelatedUsersQuery(getContext(), mType == User.RelationType.FOLLOWING, mUser);
                mAdapter = new UserAdapter(getContext(), query) {
                    @Override
                    protected void onStartLoadingPage() {
                        // The progress indicator shows while each page loads and is hidden when
                        // that page arrives.
                        showActionProgress();
                    }
                    @Override
                    protected void onPageLoaded(AbstractListServerQuery<User> query, PagedResult<User> res) {
                        hideActionProgress();
                    }
                };
                mAdapter.load();
            }
            
            mListView = (ListView)v.findViewById(android.R.id.list);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new OnUserItemClickListener(getParentActivity(), mAdapter));
        }
        return v;
    }

}
