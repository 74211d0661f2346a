/*
 * Shows a title and one radio button per string, with the button whose text equals `selected`
 * checked. OK reports the checked text to RadioListener and closes.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.b2.livewants.R;

public class RadioDialog extends AlertDialog implements View.OnClickListener {
	
	public static final String RESULT_SELECTED_TIME = "selected";
	
	private RadioGroup mRadio;
	private RadioListener mListener;
	
	public RadioDialog(Context context, String title, String[] items, String selected, RadioListener l) {
		super(context);
		
		mListener = l;
		setTitle(title);
		setupView(items, selected);
	}
	
	private void setupView(String[] items, String selected) {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.radio_dialog, null);
		
    	v.findViewById(R.id.ok).setOnClickListener(this);
    	
    	mRadio = (RadioGroup) v.findViewById(R.id.radio);
    	for (String s: items) {
    		RadioButton rb = new RadioButton(getContext());
    		rb.setText(s);
    		mRadio.addView(rb);
    		// The match uses equals on the text. A null `selected` or one that matches no item
    		// leaves every button unchecked. The reported value is the button text, so callers get
    		// back one of the strings they passed in.
    		rb.setChecked(s.equals(selected));
    	}
    	
    	setView(v);
	}

	@Override
	public void onClick(View v) {
		// With nothing checked the id is -1 and rb is null, so nothing is selected.
		RadioButton rb = (RadioButton) findViewById(mRadio.getCheckedRadioButtonId());
		if (rb != null) {
			mListener.onItemSelected(rb.getText().toString());
		}
		// The dialog closes even when nothing was selected and the listener was not called.
		dismiss();	
	}
	
	public interface RadioListener {
		public void onItemSelected(String item);
	}
}
