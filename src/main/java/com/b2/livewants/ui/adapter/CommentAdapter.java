/*
 * Shows each Comment as a list row with a portrait, name, text and relative time, and passes
 * portrait taps to a listener as the comment's User. getView lets ArrayAdapter inflate or reuse
 * the row, keeps the child views in a holder stored as the row's tag, and then overwrites every
 * field. The portrait carries the row's User as its tag, so the single onClick can tell whose
 * picture was tapped.
 */
package com.b2.livewants.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.ImageLoader;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> implements View.OnClickListener {

    public interface OnUserClickedListener {
        public void onUserClicked(User user);
    }


    private ImageLoader loader;
    private OnUserClickedListener mListener;

    public CommentAdapter(Context context, List<Comment> objects, OnUserClickedListener l) {
        super(context, R.layout.comment_list_item, R.id.text, objects);
        loader = ImageLoader.getInstance(context);
        mListener = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates comment_list_item or reuses convertView, and puts the item's
        // string form into R.id.text; that text is replaced further down.
        View v = super.getView(position, convertView, parent);
        Comment c = getItem(position);

        CommentViewHolder holder = (CommentViewHolder) v.getTag();
        if (holder == null) {
            holder = new CommentViewHolder();
            v.setTag(holder);

            holder.portraitView = (ImageView) v.findViewById(R.id.portrait);
            holder.nameView = (TextView) v.findViewById(R.id.name);
            holder.textView = (TextView) v.findViewById(R.id.text);
            holder.dateView = (TextView) v.findViewById(R.id.date);

            // The listener is attached once per inflated row; a reused row keeps it, and onClick
            // reads the current user from the tag.
            holder.portraitView.setOnClickListener(CommentAdapter.this);
        }

        holder.portraitView.setTag(c.getUser());
        // The placeholder is set first so a reused row does not show the previous comment's
        // portrait while the new image loads.
        holder.portraitView.setImageResource(R.drawable.ic_contact_picture);
        loader.loadImageIfValidUrl(holder.portraitView, c.getUser().getPictureUrl());
        holder.nameView.setText(c.getUser().getName());
        holder.textView.setText(c.getText());

        // The timestamp's milliseconds become text relative to now, for example "5 minutes ago".
        CharSequence result = DateUtils.getRelativeTimeSpanString(c.getTimestamp().getTime());
        holder.dateView.setText(result);

        return v;
    }

    @Override
    public void onClick(View v) {
        // The tag was set to the row's User in getView, so the cast matches what was stored.
        mListener.onUserClicked((User) v.getTag());
    }

    /**
     * Simple struct like class to store views in an instance of a comment list item.
     * Makes finding the right id only necessary once
     */
    private class CommentViewHolder {
        public ImageView portraitView;
        public TextView nameView;
        public TextView textView;
        public TextView dateView;
    }

}
