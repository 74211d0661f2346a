/*
 * Asks for a web URL, either typed or pasted from the system clipboard. OK passes it to the
 * listener only if it passes the checks in returnUrl. The clipboard service is looked up lazily
 * and kept after the first paste.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.b2.livewants.R;

public class UrlInputDialog extends AlertDialog implements View.OnClickListener {

    private UrlInputListener mListener;
    private EditText mUrlText;
    private ClipboardManager mClipboard;

    public UrlInputDialog(Context context, UrlInputListener l) {
        super(context);
        mListener = l;
        setTitle("Enter a web URL");
        setupView();
    }

    private void setupView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.url_input_dialog, null);
        mUrlText = (EditText) v.findViewById(R.id.url);
        // The cursor goes to the end of any text the layout already sets in the field.
        mUrlText.setSelection(mUrlText.length());

        v.findViewById(R.id.paste).setOnClickListener(this);
        v.findViewById(R.id.ok).setOnClickListener(this);

        setView(v);
    }

    private ClipboardManager getClipboard() {
        if (mClipboard == null) {
            mClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return mClipboard;
    }

    private void pasteUrl() {
        CharSequence s = getClipboard().getText();
        // A null clipboard text, for example an empty clipboard, leaves the field unchanged.
        if (s != null) {
            mUrlText.setText(s);
        }
    }

    private void returnUrl() {
        String url = mUrlText.getText().toString();
        if (url.length() > 7 && URLUtil.isNetworkUrl(url)) {
            mListener.onUrlSelected(url);
            dismiss();
        } else {
            Toast.makeText(getContext(), "URL is not valid", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.paste:
                pasteUrl();
                break;
            case R.id.ok:
                returnUrl();
                break;
        }
    }


    public interface UrlInputListener {
        public void onUrlSelected(String url);
    }
}
