/*
 * Shows a paged grid of want tiles with each want's image, text, and rewant, like and comment
 * counts. The constructor asks the query for an odd result count and turns off height wrapping for
 * the progress row; AbstractListServerQuery and AbstractPagedAdapter act on these settings.
 */
package com.b2.livewants.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.loader.ImageLoader;

public abstract class WantTileAdapter extends AbstractPagedAdapter<Want> {

	private ImageLoader loader;
	
	public WantTileAdapter(Context context, AbstractListServerQuery<Want> query) {
		super(context, query, R.layout.discover_screen_tile);
		loader = ImageLoader.getInstance(context);
		query.setNeedsOddResultCount(true);
		setWrapProgressHeight(false);
	}

	@Override
	protected View bindViewData(View v, Want item) {
		DiscoverHolder h = (DiscoverHolder) v.getTag();
		if (h == null) {
			h = new DiscoverHolder();
			v.setTag(h);
			h.imageView = (ImageView) v.findViewById(R.id.image);
			h.textView = (TextView) v.findViewById(R.id.text);
			h.rewantView = (TextView) v.findViewById(R.id.rewants);
			h.likesView = (TextView) v.findViewById(R.id.likes);
			h.commentsView = (TextView) v.findViewById(R.id.comments);
		}
		
		// Clears a recycled tile's old image, so a want with no image shows none.
		h.imageView.setImageDrawable(null);
		if (item.getImage() != null) loader.loadImageIfValidUrl(h.imageView, item.getImage().getImageUrl());

		h.textView.setText(item.getText());
		// Concatenating with "" turns the int into text. A bare int passed to setText would be
		// treated as a string resource id.
		h.rewantView.setText(""+item.getRewantsCount());
		h.likesView.setText(""+item.getLikesCount());
		h.commentsView.setText(""+item.getCommentsCount());
		
		return v;
	}
	
	
	private class DiscoverHolder {
		ImageView imageView;
		TextView textView;
		TextView rewantView;
		TextView likesView;
		TextView commentsView;
	}
}
