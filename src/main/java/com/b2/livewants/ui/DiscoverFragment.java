/*
 * Shows a grid of wants filtered by the category picked in the host's action-bar spinner.
 * Categories come from DataCache, or CategoryLoaderAsyncTask fetches them. setCategories then
 * fills the spinner with two fixed entries followed by the top-level categories. Each selection
 * builds a DiscoverWantsQuery and a fresh WantTileAdapter, which loads tiles and shows the
 * action-bar progress while a page loads. Tapping a tile opens that want's detail screen. The
 * adapter survives view recreation, so coming back to the screen reuses the tiles already loaded.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.DiscoverWantsQuery;
import com.b2.livewants.data.queries.DiscoverWantsQuery.DiscoverType;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.adapter.WantTileAdapter;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverFragment extends BaseFragment implements OnItemClickListener, OnItemSelectedListener {
	/**
	 * Labels for the two entries that are not real categories; setCategories always puts them at
	 * spinner positions 0 and 1.
	 */
	private static final String CATEGORY_AROUND_ME = "Around Me";
	private static final String CATEGORY_POPULAR = "Popular";
	
	private GridView mGridView;
	private Spinner mCategorySpinner;
	private DiscoverCategoriesAdapter mCategoriesAdapter;
	
	private WantTileAdapter mAdapter;

	/**
	 * Kept so onItemSelected can tell these entries apart by identity rather than by name.
	 */
	private CategoryListItem mPopularListItem;
	private CategoryListItem mAroundMeListItem;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mGridView = (GridView) inflater.inflate(R.layout.discover_screen, container, false);
		mGridView.setOnItemClickListener(this);
		
		// The spinner belongs to the host and was hidden by BaseFragment on attach, so it is shown
		// again here.
		mCategorySpinner = getParentActivity().getActionSpinner();
		mCategorySpinner.setVisibility(View.VISIBLE);
		mCategorySpinner.setOnItemSelectedListener(this);
		
		// On first creation, setting the spinner adapter makes the spinner report its first item,
		// Popular, as selected; that selection creates mAdapter.
		if(mAdapter == null) {
			List<Category> cats = DataCache.getInstance().getCategoriesList();
			if(cats != null) {
				//We already loaded the categories
				setCategories(cats);
			} else {
				new CategoryLoaderAsyncTask(getContext()).execute();
			}
		} else {
			// When the view is recreated, the existing adapter is reattached and no new query is
			// made.
			mGridView.setAdapter(mAdapter);
		}
		return mGridView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Want w = mAdapter.getItem(position);
		getParentActivity().showFragment(WantDetailFragment.createForWant(w));

	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		CategoryListItem cat = mCategoriesAdapter.getItem(position);
		
		// Logs the chosen entry under its display text, e.g. Category=Popular.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("Category", cat.toString());
		FlurryAgent.logEvent("discover_categoryClick", eventParams);
		
		if(cat == mPopularListItem) {
			setAdapter(DiscoverType.POPULAR, null);
		} else if(cat == mAroundMeListItem) {
			setAdapter(DiscoverType.AROUND_ME, null);
		} else {
			setAdapter(DiscoverType.CATEGORY, cat.getCategory());
		}
	}
	
	
	/**
	 * Each call replaces the previous adapter and query, so switching categories throws away the
	 * tiles loaded before.
	 */
	private void setAdapter(DiscoverType type, Category cat) {
		
		
		DiscoverWantsQuery query = new DiscoverWantsQuery(getContext(), type, cat, DataStore.getInstance(getContext()).getUser());
		mAdapter = new WantTileAdapter(getContext(), query) {
			// Progress shows when a page starts loading and hides when it finishes or fails.
			protected void onStartLoadingPage() {
				showActionProgress();
			}
			
			protected void onPageLoaded(AbstractListServerQuery<Want> query, PagedResult<Want> result) {
				hideActionProgress();
			}
			public void onError(Exception e) {
				hideActionProgress();
			}
		};
		
		// Popular is a single page: paging is turned off, the page size is 30, and an odd result
		// count is not required.
		if(type == DiscoverType.POPULAR) {
			mAdapter.disablePaging();
			query.setResultsPerPage(30);
			query.setNeedsOddResultCount(false);
		}
		mGridView.setAdapter(mAdapter);
		mAdapter.load();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With nothing selected, the grid falls back to Popular.
		setAdapter(DiscoverType.POPULAR, null);
	}
	
	private void setCategories(List<Category> cats) {
		List<CategoryListItem> catItems = new ArrayList<CategoryListItem>();
		catItems.add(mPopularListItem = new CategoryListItem(CATEGORY_POPULAR));
		catItems.add(mAroundMeListItem = new CategoryListItem(CATEGORY_AROUND_ME));

		// Only categories with no parent are added, so subcategories never appear in the spinner.
		for(Category c: cats) {
			if(c.getParent() == null) {
				catItems.add(new CategoryListItem(c));
			}
		}
		
		mCategoriesAdapter = new DiscoverCategoriesAdapter(getContext(), catItems);
		mCategorySpinner.setAdapter(mCategoriesAdapter);
	}

	
	/**
	 * Spinner entry that wraps either a fixed label or a Category. toString gives the category
	 * name when there is one, and the label otherwise. getCategory returns null for the two fixed
	 * entries.
	 */
	private class CategoryListItem {
		private String name;
		private Category cat;
		
		public CategoryListItem(String name) {
			this.name = name;
		}
		
		public CategoryListItem(Category cat) {
			this.cat = cat;
		}
		
		public Category getCategory() {
			return cat;
		}
		
		@Override
		public String toString() {
			return cat != null ? cat.getName(): name;
		}
	}
	
	/**
	 * Fetches the categories off the main thread, then fills the spinner through setCategories.
	 */
	private class CategoryLoaderAsyncTask extends DataLoaderAsyncTask {
		private LiveWantsServer server;
		private List<Category> cats;
	
		public CategoryLoaderAsyncTask(Context ctx) {
			super(ctx, "Loading Categories", "Please wait...");
			server = LiveWantsServer.getInstance(ctx);
		}
		@Override
		protected void doInSaveBackground() throws Exception {
			cats = server.getCategories();
		}

		@Override
		protected void onNoExceptionPostExecute() {
			setCategories(cats);
		}
	}
	
	
	private class DiscoverCategoriesAdapter extends ArrayAdapter<CategoryListItem> {

		public DiscoverCategoriesAdapter(Context context, List<CategoryListItem> objects) {
			super(context, android.R.layout.simple_spinner_item, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
			// The collapsed spinner text is drawn in white; the drop-down rows keep the platform's
			// default look.
			v.setTextColor(getContext().getResources().getColor(android.R.color.white));
			return v;
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}

	}
	

}
