/*
 * Lets the user pick several users from a paged list of users related to the current one. The
 * dialog and its FriendAdapter share one selection list, so a tap adds or removes the user and
 * redraws the check icons. The progress and empty views follow the adapter's paging callbacks.
 * Done passes that same list to FriendPickerListener.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetRelatedUsersQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.adapter.AbstractPagedAdapter;
import com.b2.livewants.ui.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private View mEmptyView, mProgressView;
    private FriendPickerListener mListener;
    /**
     * This is the list the caller passed in, and it is changed in place. The caller's list
     * therefore shows the picks even before Done is pressed.
     */
    private List<User> mSelected;
    private FriendAdapter mAdapter;

    public FriendPickerDialog(Context context, FriendPickerListener l) {
        this(context, l, new ArrayList<User>());
    }

    public FriendPickerDialog(Context context, FriendPickerListener l, List<User> selected) {
        super(context);
        mListener = l;
        mSelected = selected;
        setTitle("Create a Team");

        View v = LayoutInflater.from(getContext()).inflate(R.layout.friend_picker_dialog, null);
        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mEmptyView = v.findViewById(R.id.empty);
        mProgressView = v.findViewById(R.id.progress);

        // The adapter gets the same list object as mSelected, which is why a toggle in onItemClick
        // shows up once notifyDataSetChanged() is called.
        mAdapter = new FriendAdapter(context, DataStore.getInstance(context).getUser(), selected);
        mListView.setAdapter(mAdapter);
        mAdapter.load();

        setView(v);
        setButton(DialogInterface.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onFriendsPicked(mSelected);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User u = mAdapter.getItem(position);
        // indexOf and contains rely on User.equals. A tapped user that equals one already in the
        // list is removed; otherwise it is added.
        int idx = mSelected.indexOf(u);
        if (idx >= 0) {
            mSelected.remove(idx);
        } else {
            mSelected.add(u);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class FriendAdapter extends AbstractPagedAdapter<User> {

        private List<User> selected;
        private ImageLoader loader;

        public FriendAdapter(Context ctx, User u, List<User> sel) {
            super(ctx, new GetRelatedUsersQuery(ctx, true, u), R.layout.friend_picker_list_item);
            selected = sel;
            loader = ImageLoader.getInstance(ctx);
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            mProgressView.setVisibility(View.GONE);
        }

        @Override
        protected void onStartLoadingPage() {
            // The spinner appears only for the first page. Later pages load without it.
            if (isFirstLoad()) {
                mProgressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPageLoaded(AbstractListServerQuery<User> q, PagedResult<User> res) {
            mProgressView.setVisibility(View.GONE);
            // This checks only the page just loaded, so an empty later page can also reveal the
            // empty view.
            if (res.getResult().size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected View bindViewData(View v, User item) {
            // The child views are looked up once per row view and kept in its tag. Reused rows
            // skip findViewById.
            FriendViewHolder holder = (FriendViewHolder) v.getTag();
            if (holder == null) {
                holder = new FriendViewHolder();
                v.setTag(holder);
                holder.portraitView = (ImageView) v.findViewById(R.id.portrait);
                holder.nameView = (TextView) v.findViewById(R.id.name);
                holder.checkView = (ImageView) v.findViewById(R.id.selected);
            }

            // The default picture is set before the async load, so a reused row does not keep
            // showing the previous user's portrait while the new one loads.
            holder.portraitView.setImageResource(R.drawable.ic_contact_picture);
            loader.loadImage(holder.portraitView, item.getPictureUrl());
            holder.nameView.setText(item.getName());

            holder.checkView.setImageResource(selected.contains(item) ?
                    R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
            holder.checkView.setTag(item);

            return v;
        }

        private class FriendViewHolder {
            ImageView portraitView;
            TextView nameView;
            ImageView checkView;
        }
    }


    public interface FriendPickerListener {
        public void onFriendsPicked(List<User> selected);
    }
}
