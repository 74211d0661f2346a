/*
 * Lists the user's notifications from a paged server query in a list fragment, reusing the message
 * screen layout and the message row layout. A tap opens a screen chosen by the notification type:
 * want detail for comments, likes, tags and rewants, the user profile for follows, and message
 * detail for private messages. The notification is then marked read on the server in a background
 * task. The adapter is kept in a field, so rebuilt views reuse it and only the first build starts
 * loading.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetNotificationsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Notification;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.adapter.AbstractPagedAdapter;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;

public class NotificationsFragment extends BaseListFragment {
    private NotificationListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.messages_screen, container, false);

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        // The shared layout's empty text is replaced with a notification-specific message.
        emptyView.setText("Bummer, no notifications...");

        // A rebuilt view gets the existing adapter back without reloading.
        if (mAdapter != null) {
            setListAdapter(mAdapter);
        } else {
            mAdapter = new NotificationListAdapter(getContext());
            setListAdapter(mAdapter);
            mAdapter.load();
        }

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Notification not = mAdapter.getItem(position);
        
        Fragment fr = null;
        switch (not.getType()) {
        case COMMENT:
        case LIKE:
        case TAG:
        case REWANT:
            Want w = not.getWantPayload();
            // The want payload is null when the want no longer exists. In that case a toast is
            // shown and no screen opens, but the notification is still marked read below.
            if(w != null) {
                fr = WantDetailFragment
                        .createForWant(not.getWantPayload());            
            } else {
                Toast.makeText(getContext(), "Bummer, this Want does not exist anymore", Toast.LENGTH_SHORT).show();
            }
            break;
        case FOLLOW:
            fr = UserProfileFragment.create(not.getUserPayload());
            break;
        case PRIVATE_MESSAGE:
            // Types not covered by a case leave fr null, so nothing opens.
            fr = MessageDetailFragment.create(not.getMessagePayload());
        }
        if(fr != null) {
            getParentActivity().showFragment(fr);
        }
        // Marking as read runs for every tap, whether or not a screen was opened, and its result
        // is not used here.
        new NotificationReadAsyncTask(getParentActivity(), not).execute();
    }

    private class NotificationReadAsyncTask extends DataLoaderAsyncTask {

        private Notification notification;
        private LiveWantsServer server;

        public NotificationReadAsyncTask(Context ctx, Notification n) {
            // Unlike the send task, no loading title or text is passed to the base task.
            super(ctx);
            this.notification = n;
            this.server = LiveWantsServer.getInstance(ctx);
        }

        @Override
        protected void doInSaveBackground() throws Exception {
            server.setNotificationRead(notification);

        }

        @Override
        protected void onNoExceptionPostExecute() {
        }
    }

    private class NotificationListAdapter extends
            AbstractPagedAdapter<Notification> {
        private ImageLoader loader;

        public NotificationListAdapter(Context context) {
            // Rows use the same layout as private messages, and notifications come from
            // GetNotificationsQuery.
            super(context, new GetNotificationsQuery(context),
                    R.layout.message_list_item, "Loading notifications",
                    "Please wait...", AbstractPagedAdapter.ProgressConfig.ONCE);

            loader = ImageLoader.getInstance(context);
        }

        @Override
        protected void onStartLoadingPage() {
        }

        @Override
        protected void onPageLoaded(
                AbstractListServerQuery<Notification> query,
                PagedResult<Notification> res) {
        }

        @Override
        protected View bindViewData(View v, Notification n) {
            MessageItemHolder holder = (MessageItemHolder) v.getTag();
            if (holder == null) {
                holder = new MessageItemHolder();
                v.setTag(holder);

                holder.portraitView = (ImageView) v.findViewById(R.id.portrait);
                holder.fromView = (TextView) v.findViewById(R.id.from);
                holder.titleView = (TextView) v.findViewById(R.id.title);
                // The layout's count field is reused to show the notification date.
                holder.dateView = (TextView) v.findViewById(R.id.count);
            }

            holder.portraitView.setImageResource(R.drawable.ic_contact_picture);
            loader.loadImageIfValidUrl(holder.portraitView, n.getSender()
                    .getPictureUrl());
            holder.fromView.setText(n.getSender().getName());
            holder.titleView.setText(n.getText());

            // The timestamp is shown relative to now, for example "5 minutes ago".
            CharSequence result = DateUtils.getRelativeTimeSpanString(
                    n.getTimestamp().getTime());
            holder.dateView.setText(result);

            // Unread notifications get a translucent red tint. Read ones are reset to transparent,
            // so recycled rows do not keep the tint.
            if (n.isUnread()) {
                v.setBackgroundColor(0x33FF0000);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }

        private class MessageItemHolder {
            ImageView portraitView;
            TextView fromView;
            TextView titleView;
            TextView dateView;
        }
    }
}
