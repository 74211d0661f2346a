package com.b2.livewants.ui.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog that UiHelper.showDatePicker builds; the date is handed to the listener
 * only when it is set, not when the dialog is cancelled.
 */
public class FixedDatePickerDialog extends DatePickerDialog {

	public FixedDatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		// Passes everything through unchanged. monthOfYear counts from 0, as in Calendar.
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
