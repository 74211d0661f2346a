/*
 * Lets the user write a support message and send it through whichever email app they choose. When
 * the button is tapped, the text is wrapped with the app's version name, the device manufacturer
 * and model, and the Android release. All of this is placed in an ACTION_SEND intent with a fixed
 * recipient and subject. An empty message shows a toast instead. The spinner selection callbacks
 * do nothing.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.utils.Helper;

public class ContactUsFragment extends BaseFragment implements OnItemSelectedListener{
	private static final String TAG = ContactUsFragment.class.getSimpleName();

	private EditText editText;
	private Button emailButton;

	private OnClickListener emailClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			String text = editText.getText().toString();
			
			if(text != null && text.length() != 0) {
				String version;
				
				// If the version lookup fails, the version becomes "-", so the email can still be
				// sent.
				try {
					Activity a = getParentActivity();
					version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
				} catch (Exception e) {
					Helper.handleException(e, TAG, "Could not get version name from PackageManager");
					version = "-";
				}
				
				

				// Get some OS information 
				String androidOSVersion = Build.VERSION.RELEASE;
				String phoneName = Build.MANUFACTURER + " - " + Build.MODEL;
				// Create the body of email
				String f = "\n%1$s\n\nliveWants v%2$s\n%3$s\nAndroid %4$s";
				String emailBody = String.format(f, text, version, phoneName, androidOSVersion);
					
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@contact.example" });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "liveWants Contact Us Support");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
				// The chooser lets the user pick the sending app; its title is empty.
				startActivity(Intent.createChooser(intent, ""));
			} else {
				Toast.makeText(getContext(), "Please enter some text.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's XML layout parameters are not applied against any
		// container.
		View contactView = inflater.inflate(R.layout.contact_fragment, null);
		editText = (EditText)contactView.findViewById(R.id.editText);
		emailButton = (Button)contactView.findViewById(R.id.emailButton);
		emailButton.setOnClickListener(emailClickListener);
		return contactView;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
