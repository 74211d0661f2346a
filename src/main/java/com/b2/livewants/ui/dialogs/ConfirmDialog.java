/*
 * A plain yes/no dialog that shows a title and a message. The OK button runs the caller's
 * ConfirmListener and then closes the dialog; the cancel button only closes it.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.b2.livewants.R;

public class ConfirmDialog extends AlertDialog implements View.OnClickListener {

    private ConfirmListener mListener;

    public ConfirmDialog(Context context, String title, String text, ConfirmListener l) {
        super(context);
        mListener = l;
        setTitle(title);
        setupView(text);
    }

    private void setupView(String text) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.confirm_dialog, null);

        v.findViewById(R.id.ok).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.text)).setText(text);

        setView(v);
    }

    @Override
    public void onClick(View v) {
        // Any click other than OK, which here means cancel, skips the listener. The listener runs
        // before dismiss(), so it still sees the dialog open.
        if (v.getId() == R.id.ok) {
            mListener.onConfirmed();
        }
        dismiss();
    }


    public interface ConfirmListener {
        public void onConfirmed();
    }

}
