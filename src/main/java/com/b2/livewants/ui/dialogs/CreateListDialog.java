/*
 * Collects a category and a name for a new wish list and saves it through LiveWantsServer. The
 * category spinner is filled from DataCache, or from the server through a background task when the
 * cache returns null. Both paths use getCategoryAdapter, which puts a placeholder entry first.
 * save() checks the input and starts SaveListAsyncTask. On success that task hands the saved list
 * to CreateListListener and closes the dialog.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CreateListDialog extends AlertDialog implements View.OnClickListener {

    private CreateListListener mListener;
    private Spinner mCategorySpinner;
    private EditText mNameText;
    /**
     * The placeholder entry at the top of the spinner. It is rebuilt each time an adapter is made,
     * so save() always compares against the placeholder of the current adapter.
     */
    private Category mFakeCat;

    public CreateListDialog(Context context, CreateListListener l) {
        super(context);
        mListener = l;
        setTitle("Create new List");
        setupView();
    }

    private void setupView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.create_list_dialog, null);

        mCategorySpinner = (Spinner) v.findViewById(R.id.category);
        mNameText = (EditText) v.findViewById(R.id.name);
        v.findViewById(R.id.save).setOnClickListener(this);

        loadCategories();
        setView(v);
    }

    private void loadCategories() {
        List<Category> l = DataCache.getInstance().getCategoriesList();
        // A null list means nothing is cached yet. The spinner stays without an adapter until the
        // server request ends successfully.
        if (l == null) {
            new CategoriesLoaderAsyncTask(getContext()).execute();
        } else {
            mCategorySpinner.setAdapter(getCategoryAdapter(l));
        }
    }

    private class CategoriesLoaderAsyncTask extends DataLoaderAsyncTask {
        private ArrayAdapter<Category> adapter;

        public CategoriesLoaderAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void doInSaveBackground() throws Exception {
            List<Category> l = LiveWantsServer.getInstance(getContext()).getCategories();
            // The adapter is built here, so onNoExceptionPostExecute only has to attach it.
            adapter = getCategoryAdapter(l);
        }

        @Override
        protected void onNoExceptionPostExecute() {
            mCategorySpinner.setAdapter(adapter);
        }
    }

    /**
     * The placeholder goes first, and only categories with a parent come after it. For example,
     * [Food (no parent), Fruit (parent Food)] gives the spinner ["Select a Category", Fruit]. The
     * loop needs a non-null list.
     */
    private ArrayAdapter<Category> getCategoryAdapter(List<Category> l) {
        List<Category> cats = new ArrayList<Category>();
        mFakeCat = new Category();
        mFakeCat.setName("Select a Category");
        cats.add(mFakeCat);
        for (Category c: l) {
            if (c.getParent() != null) {
                cats.add(c);
            }
        }

        ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(getContext(),
                android.R.layout.simple_spinner_item, cats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void save() {
        Category cat = (Category) mCategorySpinner.getSelectedItem();

        // The placeholder is matched by reference, not by name. Choosing it shows its own name,
        // "Select a Category", as the warning.
        if (cat != null && cat == mFakeCat) {
            Toast.makeText(getContext(), cat.getName(), Toast.LENGTH_SHORT).show();
        } else {
            String text = mNameText.getText().toString();

            // A null selection happens when no adapter is set yet or the adapter is empty.
            if (cat == null) {
                Toast.makeText(getContext(), "No category selected", Toast.LENGTH_SHORT).show();
            } else if (text.length() == 0) {
                Toast.makeText(getContext(), "No name specified", Toast.LENGTH_SHORT).show();
            } else {
                WantList l = new WantList();
                l.setCategory(cat);
                l.setName(text);

                new SaveListAsyncTask(getContext(), l).execute();
            }
        }
    }

    private class SaveListAsyncTask extends DataLoaderAsyncTask {
        private WantList list;

        public SaveListAsyncTask(Context ctx, WantList l) {
            super(ctx, "Saving List", "Please wait...");
            this.list = l;
        }

        @Override
        protected void doInSaveBackground() throws Exception {
            // The list returned by the server replaces the local one. The listener therefore gets
            // the server's version, not the object built in save().
            list = LiveWantsServer.getInstance(getContext()).saveOrCreateWantList(list);
        }

        @Override
        protected void onNoExceptionPostExecute() {
            mListener.onListCreated(list);
            CreateListDialog.this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            save();
        }
    }


    public interface CreateListListener {
        public void onListCreated(WantList list);
    }
}
