/*
 * Edits the finish-by date and the status of one Want, or deletes it. The constructor copies the
 * want's current date and status into pending fields. The time and status buttons change only
 * those fields, through a date picker and a RadioDialog. OK saves only when a pending value
 * differs from the want, and otherwise just closes. Delete asks through ConfirmDialog first, then
 * deletes on the server, updates DataCache and tells EditWantListener.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.util.UiHelper;

import java.util.Calendar;
import java.util.Date;

public class EditWantDialog extends AlertDialog implements View.OnClickListener {
	private static final int REQUEST_EDIT_STATUS = 334;
	
	private EditWantListener mListener;
	private Want mWant;
	/**
	 * Pending values: the status and date chosen here but not yet saved.
	 */
	private Want.Status mStatus;
	private Date mCompleteBy;
	
	public EditWantDialog(Context context, Want w, EditWantListener l) {
		super(context);

	    mWant = w;
		mListener = l;
		mStatus = mWant.getStatus();
		mCompleteBy = w.getFinishBy();
		
		setTitle("Edit Want");
		setupView();
	}
	
	private void setupView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.edit_want_dialog, null);
		
		v.findViewById(R.id.time).setOnClickListener(this);
		v.findViewById(R.id.status).setOnClickListener(this);
		v.findViewById(R.id.ok).setOnClickListener(this);
		v.findViewById(R.id.delete).setOnClickListener(this);
		
		setView(v);
	}
	
	private void changeTime() {
	    DatePickerDialog.OnDateSetListener l = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The calendar starts at the current moment, and only year, month and day are
				// replaced, so the stored date keeps the current time of day. monthOfYear is
				// zero-based, as DatePicker reports it and Calendar expects it.
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);
				mCompleteBy = cal.getTime();
			}
			
		};
		UiHelper.showDatePicker(getContext(), mCompleteBy, l, "Complete by");
	}
	
	private void changeStatus() {
		Want.Status[] st = Want.Status.values();
		String[] values = new String[st.length];
		for (int i = 0; i < st.length; i++) {
			values[i] = st[i].toString();
		}
		
		// The choices are the enum's toString() values, and the answer goes back through
		// Want.Status.parse. That round trip needs parse to accept what toString() produces.
		showRadioDialog(REQUEST_EDIT_STATUS, "Status", values, mStatus.toString(), new RadioDialog.RadioListener() {
			
			@Override
			public void onItemSelected(String item) {
				mStatus = Want.Status.parse(item);
			}
		});	
	}
	
	private void showRadioDialog(int requestId, String title, String[] items, String selected, RadioDialog.RadioListener l) {
		RadioDialog d = new RadioDialog(getContext(), title, items, selected, l);
		d.show();
	}
	
	private void saveWant() {
		// A save happens if either field differs. For example, with the same date but a new
		// status, the second check is true and the task runs.
		if (!mCompleteBy.equals(mWant.getFinishBy()) || mStatus != mWant.getStatus()) {
			new SaveWantAsyncTask(getContext(), mWant).execute();
		} else {
			dismiss();
		}
	}
	
	private void deleteWant() {
		new ConfirmDialog(getContext(), "Confirm", "Do you really want to give up on this Want?", new ConfirmDialog.ConfirmListener() {
			
			@Override
			public void onConfirmed() {
				new DeleteWantAsyncTask(mWant, getContext()).execute();
			}
		}).show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time:
			changeTime();
			break;
		case R.id.status:
			changeStatus();
			break;
		case R.id.ok:
			saveWant();
			break;
		case R.id.delete:
			deleteWant();
		}
	}
	
	private class SaveWantAsyncTask extends DataLoaderAsyncTask {
		
		private Want want;
		private LiveWantsServer server;
		
		public SaveWantAsyncTask(Context ctx, Want w) {
			super(ctx, "Saving Want", "Please wait");
			want = w;
			server = LiveWantsServer.getInstance(ctx);
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			// The new date and status are set on the object from want.copy(), not on want. The
			// result from the server is then passed to copy(want).
			Want tmp = want.copy();
			tmp.setFinishBy(mCompleteBy);
			tmp.setStatus(mStatus);
			 tmp = server.saveOrCreateWant(tmp, null);
			 tmp.copy(want);
		}
		
		@Override
		protected void onNoExceptionPostExecute() {
			EditWantDialog.this.dismiss();
		}
		
	}
	
	private class DeleteWantAsyncTask extends DataLoaderAsyncTask {

		private Want want;
		private LiveWantsServer server;
		
		public DeleteWantAsyncTask(Want w, Context ctx) {
			super(ctx, "Deleting Want", "Please wait");
			want = w;
			server = LiveWantsServer.getInstance(ctx);
		}
		
		@Override
		protected void doInSaveBackground() throws Exception {
			// If deleteWant throws, the deleted flag and the cache removal below do not run.
			server.deleteWant(want);
			want.setDeleted(true);
			DataCache.getInstance().removeWant(want.getId());
		}
		
		@Override
		protected void onNoExceptionPostExecute() {
			mListener.onWantDeleted();
			EditWantDialog.this.dismiss();
		}
		
	}
	
	public interface EditWantListener {
		public void onWantDeleted();
	}
}
