/*
 * Start screen for users who are not logged in. It offers login and signup buttons that hand
 * navigation to StartActivity, above a short preview list of wants. The preview adapter fetches
 * one unpaged page of five wants. Likes and rewants made there are stored in ActionBuffer and
 * logged as Flurry events rather than applied at once. Load errors and page-load callbacks are
 * ignored.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.b2.livewants.R;
import com.b2.livewants.data.ActionBuffer;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetWantsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.adapter.WantAdapter;
import com.flurry.android.FlurryAgent;

public class StartScreenFragment extends Fragment implements View.OnClickListener {

    private StartActivity mParentActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View startView = inflater.inflate(R.layout.start_screen, null);

        startView.findViewById(R.id.login).setOnClickListener(this);
        startView.findViewById(R.id.signup).setOnClickListener(this);

        // A new adapter is built for each created view, and reload starts fetching its single
        // page.
        WantAdapter adapter = new StartWantsAdapter(getActivity());
        ListView lv = (ListView) startView.findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        adapter.reload();

        return startView;
    }


    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onPageView();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Ties this fragment to StartActivity; attaching it to any other activity throws
        // ClassCastException.
        mParentActivity = (StartActivity) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login:
            mParentActivity.showLoginScreen();
            break;
        case R.id.signup:
            mParentActivity.showRegisterScreen();
            break;
        }
    }

    private class StartWantsAdapter extends WantAdapter {

        public StartWantsAdapter(Context ctx) {
            super(ctx, null, new GetWantsQuery(ctx));
            // With paging off and the query limited to five results, the list holds one short
            // page.
            disablePaging();
            getQuery().setResultsPerPage(5);
            setSimulationModeOn();
        }

        @Override
        public void onError(Exception e) {
            // Ignore for now
        }

        @Override
        protected void onStartLoadingPage() {
            // Ignore
        }

        @Override
        protected void onPageLoaded(AbstractListServerQuery<Want> query, PagedResult<Want> res) {
            // Ignore
        }

        @Override
        protected void likeWant(Want w, boolean like) {
            ActionBuffer.getInstance(getContext()).like(w, like);
            FlurryAgent.logEvent("want_likeBeforeSignup");
            // Redraws the rows so the liked state shows at once. rewantWant does not redraw.
            notifyDataSetChanged();
        }

        @Override
        protected void rewantWant(Want w) {
            ActionBuffer.getInstance(getContext()).rewant(w);
            FlurryAgent.logEvent("want_rewantBeforeSignup");
        }
    }

}
