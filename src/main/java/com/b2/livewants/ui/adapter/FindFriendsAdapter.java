/*
 * Lists people to follow or invite. They come from Facebook friends, server suggestions or signup
 * users, depending on AdapterType, and each row has a button whose label and style follow the
 * item's next action. loadFriends empties the list, creates a progress dialog and runs
 * FriendLoaderAsyncTask. That task builds the items in the background and, on success, gives them
 * both to the adapter and to FriendFilter as its unfiltered source; filtering then replaces the
 * adapter's contents with the matches. A button tap runs FriendActionAsyncTask, which performs the
 * invite, follow or unfollow, moves the item to its next action and restyles the button.
 */
package com.b2.livewants.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.FacebookClient;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.NoConnectionException;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.FacebookFriend;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.util.UiHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class FindFriendsAdapter extends ArrayAdapter<FindFriendsAdapter.FindFriendItem> implements View.OnClickListener {

    public enum AdapterType {
        FACEBOOK, SUGGESTED, SIGNUP
    }

    /**
     * One row can hold a Facebook friend, a LiveWants user, or both; when fbFriend is set, its
     * name and image take priority.
     */
    public static class FindFriendItem {
        /**
         * Each action carries the label shown on its button, and it names what the next tap will
         * do, not what has already been done.
         */
        public enum NextAction {
            INVITE ("Invite"),
            INVITE_WAIT ("Invited"),
            FOLLOW ("Follow"),
            UNFOLLOW ("Unfollow");

            public final String buttonText;

            private NextAction(String text) {
                buttonText = text;
            }
        }

        public User livewantsUser;
        public FacebookFriend fbFriend;
        /**
         * Both the Facebook and the server-user paths set this explicitly; INVITE is only the
         * starting value.
         */
        public NextAction nextAction = NextAction.INVITE;

        public String getImageUrl() {
            return fbFriend != null ? fbFriend.getImageUrl() : livewantsUser.getPictureUrl();
        }

        public String getName() {
            return fbFriend != null ? fbFriend.getName() : livewantsUser.getName();
        }
    }

    private ImageLoader mImageLoader;
    /**
     * loadFriends sets this and hideLoadingDialog nulls it, so it is non-null only from the start
     * of a load until the loader's onPostExecute.
     */
    private Dialog mLoadingDialog;
    /**
     * Created once in the constructor and kept, so its unfiltered source list lasts across
     * repeated filter calls.
     */
    private FriendFilter mFriendFilter;
    private LiveWantsServer mServer;
    private FacebookClient mFacebook;
    private AdapterType mType;

    /**
     * Passing true for load starts loading at once, while false leaves it to a later loadFriends
     * call. Only FACEBOOK and SIGNUP get a Facebook client; mFacebook stays null for SUGGESTED.
     */
    public FindFriendsAdapter(Context context, boolean load, AdapterType type) {
        super(context, R.layout.find_friend_list_item, R.id.name);
        mImageLoader = ImageLoader.getInstance(context);
        mFriendFilter = new FriendFilter(this);
        mServer = LiveWantsServer.getInstance(context);

        mType = type;
        if (type == AdapterType.FACEBOOK ||
                type == AdapterType.SIGNUP) {
            mFacebook = FacebookClient.getInstance(context);
        }

        if (load) {
            loadFriends();
        }
    }

    public void loadFriends() {
        // A FACEBOOK adapter without an authorized session returns before the list is cleared or a
        // dialog is made, so existing rows remain.
        if (mType == AdapterType.FACEBOOK && !mFacebook.isAuthorized()) {
            return;
        }

        // The visible list is emptied now; new rows are added only when the loader finishes
        // successfully.
        clear();

        notifyDataSetChanged();

        // The dialog is created but not shown here. setSelected(true) shows it, and the loader's
        // onPostExecute dismisses it and drops the reference.
        mLoadingDialog = UiHelper
                .createProgressDialog(getContext(), "Loading users", "Please wait");

        FriendLoaderAsyncTask loader = new FriendLoaderAsyncTask(getContext());
        loader.execute();
    }

    /**
     * Selecting shows a dialog only while a load is running; once the load has ended
     * mLoadingDialog is null and nothing appears.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            showLoadingDialog();
        } else {
            hideLoadingDialog();
        }
    }

    private boolean showLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
            return true;
        } else {
            return false;
        }
    }

    private void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or reuses the row and puts the item's string form into R.id.name;
        // setText below replaces it with the real name.
        View v = super.getView(position, convertView, parent);
        FindFriendItem ff = getItem(position);

        FriendViewHolder holder = (FriendViewHolder) v.getTag();
        if (holder == null) {
            holder = new FriendViewHolder();
            v.setTag(holder);

            holder.portraitView = (ImageView) v.findViewById(R.id.portrait);
            holder.nameView = (TextView) v.findViewById(R.id.name);
            holder.buttonView = (Button) v.findViewById(R.id.button);

            // Attached once per inflated row; onClick finds the item through the button's tag,
            // which is refreshed on every bind.
            holder.buttonView.setOnClickListener(FindFriendsAdapter.this);
        }

        holder.buttonView.setTag(ff);

        // The placeholder is set first so a reused row does not keep the previous friend's
        // portrait while the new image loads.
        holder.portraitView.setImageResource(R.drawable.ic_contact_picture);
        mImageLoader.loadImage(holder.portraitView, ff.getImageUrl());

        holder.nameView.setText(ff.getName());

        holder.buttonView.setText(ff.nextAction.buttonText);
        // INVITE and FOLLOW get white text on their own backgrounds, while INVITE_WAIT and
        // UNFOLLOW get black text on the light background.
        switch (ff.nextAction) {
        case INVITE:
            holder.buttonView.setBackgroundResource(R.drawable.button_invite_background);
            holder.buttonView.setTextColor(Color.WHITE);
            break;
        case INVITE_WAIT:
            holder.buttonView.setBackgroundResource(R.drawable.button_light_background);
            holder.buttonView.setTextColor(Color.BLACK);
            break;
        case FOLLOW:
            holder.buttonView.setBackgroundResource(R.drawable.button_highlighted_background);
            holder.buttonView.setTextColor(Color.WHITE);
            break;
        case UNFOLLOW:
            holder.buttonView.setBackgroundResource(R.drawable.button_light_background);
            holder.buttonView.setTextColor(Color.BLACK);
            break;
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        return mFriendFilter;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the item last bound to this button; without one, the tap is ignored.
        FindFriendItem ff = (FindFriendItem) v.getTag();
        if (ff != null) {
            // The task gets the button so it can restyle it afterwards, and the item so it can
            // check that the button still shows that item.
            FriendActionAsyncTask task = new FriendActionAsyncTask(getContext(), ff, (Button) v);
            task.execute();
        }
    }

    public AdapterType getAdapterType() {
        return mType;
    }

    /**
     * Simple struct like class to store views in an instance of friend list item.
     * Makes finding the correct id only necessary once
     */
    private class FriendViewHolder {
        public ImageView portraitView;
        public TextView nameView;
        public Button buttonView;
    }

    /**
     * Used by friend list filter to remove and re-add friends
     */
    private class FriendFilter extends Filter {
        /**
         * The constructor passes the enclosing adapter, so this is the same instance as
         * FindFriendsAdapter.this.
         */
        private FindFriendsAdapter adapter;
        private List<FindFriendItem> filteredList;
        /**
         * It starts empty, so filtering before the first successful load gives no rows; the loader
         * later replaces it with its result list.
         */
        private List<FindFriendItem> unfilteredList = new ArrayList<FindFriendItem>();

        public FriendFilter(FindFriendsAdapter adapter) {
            this.adapter = adapter;
        }

        public void setUnfilteredFriends(List<FindFriendItem> unfilteredList) {
            this.unfilteredList = unfilteredList;
        }

        @SuppressLint("NewApi")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The field filteredList is read here, not results.values; both refer to the list made
            // by performFiltering, which Filter runs on a worker thread before it calls this on
            // the UI thread.
            adapter.clear();
            if (filteredList != null && filteredList.size() > 0) {
                // ArrayAdapter.addAll exists only from Honeycomb on; older platforms add the items
                // one at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    adapter.addAll(filteredList);
                } else {
                    for (FindFriendItem i : filteredList) {
                        FindFriendsAdapter.this.add(i);
                    }
                }
            }

            FindFriendsAdapter.this.notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty constraint returns the unfiltered list itself and not a copy. Before any
            // load has finished, unfilteredList is empty.
            filteredList = getFilteredResult(constraint.toString());

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        /**
         * A non-empty constraint keeps the items whose name contains it, ignoring case. For
         * example, "An" becomes "an" and keeps "Joanna" and "Andrew" but not "Bob".
         */
        private List<FindFriendItem> getFilteredResult(final String constraint) {
            List<FindFriendItem> sp = null;
            if (constraint == null || constraint.length() <= 0) {
                sp = unfilteredList;
            } else {
                // A fixed locale keeps lowercasing the same on every device; under a Turkish
                // locale, for example, "I" would not lowercase to "i".
                final Locale defLoc = Locale.US;
                String constantConstraint = constraint.toLowerCase(defLoc);

                sp = new ArrayList<FindFriendItem>();
                for (FindFriendItem ff : unfilteredList) {
                    if (ff.getName().toLowerCase(defLoc)
                            .indexOf(constantConstraint) >= 0) {
                        sp.add(ff);
                    }
                }
            }
            return sp;
        }
    }

    /**
     * Async task to load list of friends from facebook and compare with livewants user list
     */
    private class FriendLoaderAsyncTask extends DataLoaderAsyncTask {
        /**
         * Written in the background step and read in onNoExceptionPostExecute; it stays null if
         * the background step throws before assigning it.
         */
        private List<FindFriendItem> friends;

        public FriendLoaderAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void doInSaveBackground() throws Exception {
            // Each branch assigns friends; the type was fixed when the adapter was constructed.
            switch (mType) {
            case FACEBOOK:
                friends = getFbUsers(false);
                break;

            case SUGGESTED:
                friends = getSuggestedUsers();
                break;

            case SIGNUP:
                // SIGNUP starts from the server's signup users, all set to FOLLOW. With Facebook
                // authorized, it then adds the Facebook friends returned for the app-users-only
                // call.
                List<FindFriendItem> f = getSignupUsers();
                if (mFacebook.isAuthorized()) {
                    List<FindFriendItem> ff = getFbUsers(true);
                    // Collects the signup users' Facebook ids; empty or null ids are skipped, so
                    // they never match a friend.
                    List<String> fuids = new ArrayList<String>();
                    for (FindFriendItem it : f) {
                        String fid = it.livewantsUser.getFbUid();
                        if (fid != null && fid.length() > 0) {
                            fuids.add(fid);
                        }
                    }

                    for (FindFriendItem it : ff) {
                        // For example, signup users with Facebook ids "a" and "b" and friends "b"
                        // and "c" append only friend "c"; "b" appears once, as the signup user.
                        if (!fuids.contains(it.fbFriend.getFbUid())) {
                            f.add(it);
                        }
                    }
                }

                // Items with a Facebook friend sort before plain LiveWants users, and each group
                // is ordered by name with String.compareTo, which is case-sensitive, so "Zoe"
                // comes before "adam".
                Collections.sort(f, new Comparator<FindFriendItem>() {
                    @Override
                    public int compare(FindFriendItem lhs,
                            FindFriendItem rhs) {
                        if (lhs.fbFriend != null && rhs.fbFriend == null) {
                            return -1;
                        } else if (lhs.fbFriend == null && rhs.fbFriend != null) {
                            return 1;
                        } else {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    }
                });

                // Only the first 100 items after sorting are kept, so plain signup users are
                // dropped first when there are many Facebook friends.
                while (f.size() > 100) {
                    f.remove(f.size() - 1);
                }

                friends = f;
                break;
            }
        }

        private List<FindFriendItem> getFbUsers(boolean justAppUsers) throws MalformedURLException,
                IOException, JSONException, NoConnectionException, DataFormatException, ServerStatusException {
            // SIGNUP passes true and FACEBOOK passes false; the friends are sorted with their own
            // natural ordering.
            List<FacebookFriend> fbFriends = mFacebook.getFacebookFriends(justAppUsers);
            Collections.sort(fbFriends);

            // The account's followed users, keyed by Facebook id, decide which friends get
            // UNFOLLOW; users without Facebook are left out of the map.
            List<User> lwUser = mServer.getFollowingUsers();
            HashMap<String, User> lwUserMap = new HashMap<String, User>();
            for (User u : lwUser) {
                if (u.hasFacebook()) {
                    lwUserMap.put(u.getFbUid(), u);
                }
            }

            List<FindFriendItem> l = new ArrayList<FindFriendItem>();
            for (FacebookFriend ff : fbFriends) {
                FindFriendItem ffi = new FindFriendItem();
                ffi.fbFriend = ff;
                ffi.nextAction = FindFriendItem.NextAction.INVITE;

                // A friend found in the map gets UNFOLLOW and the matching LiveWants user; a
                // friend marked as a LiveWants user gets FOLLOW; everyone else keeps INVITE.
                if (lwUserMap.containsKey(ff.getFbUid())) {
                    ffi.livewantsUser = lwUserMap.get(ff.getFbUid());
                    ffi.nextAction = FindFriendItem.NextAction.UNFOLLOW;
                } else if (ff.isLiveWantsUser()) {
                    ffi.nextAction = FindFriendItem.NextAction.FOLLOW;
                }

                l.add(ffi);
            }
            return l;
        }

        private List<FindFriendItem> getSuggestedUsers() throws NoConnectionException, DataFormatException, ServerStatusException {
            List<User> users = mServer.getSuggestedFriends();
            return usersToFriendFindItemList(users);
        }

        private List<FindFriendItem> getSignupUsers() throws NoConnectionException, DataFormatException, ServerStatusException {
            List<User> users = mServer.getSignupUsers();
            return usersToFriendFindItemList(users);
        }

        /**
         * Every server user starts with FOLLOW; whether they are already followed is not checked.
         */
        private List<FindFriendItem> usersToFriendFindItemList(List<User> l) {
            List<FindFriendItem> ffi = new ArrayList<FindFriendItem>();
            for (User u : l) {
                FindFriendItem it = new FindFriendItem();
                it.livewantsUser = u;
                it.nextAction = FindFriendItem.NextAction.FOLLOW;
                ffi.add(it);
            }
            return ffi;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed after the base handling, whether or not the background step
            // threw.
            super.onPostExecute(result);
            hideLoadingDialog();
        }

        @Override
        protected void onNoExceptionPostExecute() {
            // The filter's source list is set even for an empty result, so it never keeps friends
            // of an earlier load.
            mFriendFilter.setUnfilteredFriends(friends);
            // An empty result adds nothing and skips the notify, since loadFriends already cleared
            // the list and notified it.
            if (friends.size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    FindFriendsAdapter.this.addAll(friends);
                } else {
                    for (FindFriendItem it : friends) {
                        FindFriendsAdapter.this.add(it);
                    }
                }

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Task to invite a friend or follow a fb friend/user
     */
    private class FriendActionAsyncTask extends DataLoaderAsyncTask {

        /**
         * The item whose action this task performs; its nextAction is changed in place, so the
         * adapter's copy changes too.
         */
        private FindFriendItem friend;
        private Button button;

        public FriendActionAsyncTask(Context ctx, FindFriendItem friend, Button button) {
            super(ctx);
            this.friend = friend;
            this.button = button;
        }

        @Override
        protected void doInSaveBackground() throws Exception {
            // Runs in the background, and nextAction changes only after the remote call returns,
            // so a call that throws leaves the item's state unchanged.
            switch (friend.nextAction) {
            case INVITE:
                // Only Facebook friends can be invited; for an item without one, INVITE does
                // nothing and stays INVITE.
                if (friend.fbFriend != null) {
                    mFacebook.postToFriendsWall(friend.fbFriend.getFbUid(),
                                                "I think you will like liveWants. Here is an invite.");
                    friend.nextAction = FindFriendItem.NextAction.INVITE_WAIT;
                }
                break;
            case INVITE_WAIT:
                break;
            case FOLLOW:
                if (friend.fbFriend != null) {
                    mServer.followFbUser(friend.fbFriend.getFbUid());
                } else {
                    mServer.followUser(friend.livewantsUser);
                }
                // Both ways of following lead to UNFOLLOW, and unfollowing leads back to FOLLOW,
                // so the button toggles between the two.
                friend.nextAction = FindFriendItem.NextAction.UNFOLLOW;
                break;
            case UNFOLLOW:
                if (friend.fbFriend != null) {
                    mServer.unfollowFbUser(friend.fbFriend.getFbUid());
                } else {
                    mServer.unfollowUser(friend.livewantsUser);
                }
                friend.nextAction = FindFriendItem.NextAction.FOLLOW;
                break;
            }
        }

        @Override
        protected void onNoExceptionPostExecute() {
            // A button whose row now shows another friend is left to getView().
            if (button.getTag() != friend) {
                // The rebind redraws every visible row, so the changed item appears with its new
                // action wherever it is now shown.
                notifyDataSetChanged();
                return;
            }
            // The button still shows this friend, so it is restyled directly from the new action
            // without rebinding the list.
            button.setText(friend.nextAction.buttonText);
            switch (friend.nextAction) {
            case INVITE:
                button.setBackgroundResource(R.drawable.button_highlighted_background);
                button.setTextColor(Color.WHITE);
                break;
            case INVITE_WAIT:
                button.setBackgroundResource(R.drawable.button_light_background);
                button.setTextColor(Color.BLACK);
                break;
            case FOLLOW:
                button.setBackgroundResource(R.drawable.button_highlighted_background);
                button.setTextColor(Color.WHITE);
                break;
            case UNFOLLOW:
                button.setBackgroundResource(R.drawable.button_light_background);
                button.setTextColor(Color.BLACK);
                break;
            }
        }
    }
}
