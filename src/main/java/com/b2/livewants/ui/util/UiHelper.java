/*
 * Holds static UI helpers: hiding the soft keyboard, building a blocking progress dialog, setting
 * a want's status icon, detecting the main thread, showing a date picker with a Cancel button, and
 * showing a "no image found in URL" alert.
 */
package com.b2.livewants.ui.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.dialogs.FixedDatePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class UiHelper {
	
	public static void closeKeyboard(Context ctx, TextView et){
		// Either argument may be null; in that case, nothing happens.
		if(ctx != null && et != null){
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);  
		}
	}
	
	public static ProgressDialog createProgressDialog(Context ctx, String title, String text){
		ProgressDialog d = new ProgressDialog(ctx);
        d.setTitle(title);
        d.setMessage(text);
        d.setIndeterminate(true);
        // Because the dialog is not cancelable, the back key cannot dismiss it, so whoever creates
        // it must dismiss it.
        d.setCancelable(false);
        return d;		
	}
	
	public static void setWantStatusColor(Resources res, Want w, ImageView v){
		// This overload fills in the current time for the unused now argument.
		setWantStatusColor(res, w, v, new Date());
	}
	
	/**
	 * Only completed wants get an icon; other statuses clear it, so a view that showed a completed
	 * want is reset. Now is ignored.
	 */
	public static void setWantStatusColor(Resources res, Want w, ImageView v , Date now){		
		switch(w.getStatus()){
			case COMPLETED:
				v.setBackgroundResource(R.drawable.ic_checkmark);
				break;
			default:
				v.setBackgroundResource(0);
				break;
		}					
		
	}
	
	public static boolean runsOnMainThread(){
		// A thread without a looper returns null here, which never equals the main looper, so it
		// counts as not the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	public static void showDatePicker(Context ctx, Date date, DatePickerDialog.OnDateSetListener l, String title){
		Calendar cal = Calendar.getInstance();
		// The Date is turned into a Calendar in the default time zone so the overload below can
		// read its year, month and day.
		cal.setTimeInMillis(date.getTime());
		showDatePicker(ctx, cal, l, title);
	}
	
	public static void showDatePicker(Context ctx, Calendar date, DatePickerDialog.OnDateSetListener l, String title){
		// Calendar's zero-based MONTH is passed straight through, which matches DatePickerDialog's
		// zero-based month.
		DatePickerDialog d = new FixedDatePickerDialog(ctx,l,date.get(Calendar.YEAR), 
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		
		d.setTitle(title);				
		d.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		d.show();
	}
	
	
	public static void showNoImageInUrlFoundDialog(Context ctx, DialogInterface.OnClickListener l){
		
		// The dialog is not cancelable, so only OK closes it. When l is null, as ImagePicker
		// passes it, OK just dismisses the dialog.
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.no_image_found_in_url_title)
			.setMessage(R.string.no_image_found_in_url_text)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, l)
			.create().show();
	}
	
}
