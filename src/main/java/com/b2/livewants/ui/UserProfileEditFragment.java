/*
 * Two-tab editor for the stored user. The Profile tab holds name, hometown, gender, birthday,
 * website and bio, and the Login Info tab holds a new password. setupTabs inflates both tab views
 * once, and the TabHost gets them through createTabContent, since this class is its
 * TabContentFactory. Saving compares the fields with the stored User and runs SaveUserAsyncTask on
 * a copy only when something differs or a portrait was set. A password change runs the same task
 * after a confirm dialog and validation. Save results and Cancel both go to the listener from
 * setSaveListener, so it must be set before the tabs are used.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.dialogs.ConfirmDialog;
import com.b2.livewants.ui.loader.SaveUserAsyncTask;
import com.b2.livewants.ui.util.UiHelper;
import com.b2.livewants.utils.Helper;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class UserProfileEditFragment extends Fragment implements TabHost.TabContentFactory, KeyboardView {
    private static final String TAG = UserProfileEditFragment.class.getSimpleName();

    private LayoutInflater mInflater;
    private List<String> mTabNames;
    /**
     * Tab views keyed by tab name, created in setupTabs together with mTabNames.
     */
    private Hashtable<String, View> mTabViews;

    /**
     * Shared by the Cancel buttons on both tabs. It reads mSaveListener at click time, so a
     * listener set later is still used.
     */
    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSaveListener.onCancel();
        }
    };

    private User mUser;
    private SaveUserAsyncTask.OnUserSavedListener mSaveListener;

    /**
     * The portrait is either a local file path or a URL. Each setter clears the other, so at most
     * one of the two is non-null.
     */
    private String mPortraitFilePath;
    private String mPortraitUrl;

    private TextView mNameView;
    private TextView mHometownView;
    private Spinner mGenderView;
    private TextView mBirthdayView;
    private TextView mWebsiteView;
    private TextView mBioView;

    private TextView mPasswordErrorView;
    private EditText mPasswordView;
    private EditText mPassword2View;

    /**
     * The birthday being edited. It starts as the stored birthday and is changed only through the
     * date picker.
     */
    private Date mBirthday;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = savedInstanceState;
        if (args == null) {
            Log.d(TAG, "Using arguments for parameters");
            args = getArguments();
        } else {
            Log.d(TAG, "Using savededInstanceState for parameters");
        }

        // A stored user is required here, because mUser is used at once and throughout the tabs.
        mUser = DataStore.getInstance(getActivity()).getUser();
        mBirthday = mUser.getBirthday();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept because getProfileView and getLoginInfoView inflate with it when setupTabs calls
        // them.
        mInflater = inflater;

        View v = inflater.inflate(R.layout.tab_fragment, container, false);

        // Must run before setTabs, because adding the tabs asks createTabContent for the views
        // stored in mTabViews.
        setupTabs();
        final TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        setTabs(tabHost, mTabNames);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onPageView();
        FlurryAgent.onEvent(this.getClass().getSimpleName());
    }


    public void setSaveListener(SaveUserAsyncTask.OnUserSavedListener l) {
        mSaveListener = l;
    }


    @Override
    public void closeKeyboard() {
        Activity act = getActivity();
        // Closes the keyboard for each text field on both tabs, since any of them may hold the
        // focus.
        UiHelper.closeKeyboard(act, mNameView);
        UiHelper.closeKeyboard(act, mHometownView);
        UiHelper.closeKeyboard(act, mWebsiteView);
        UiHelper.closeKeyboard(act, mBioView);
        UiHelper.closeKeyboard(act, mPasswordView);
        UiHelper.closeKeyboard(act, mPassword2View);
    }

    public void setProfileImagePath(String path) {
        mPortraitFilePath = path;
        mPortraitUrl = null;
    }

    public void setProfileImageUrl(String url) {
        mPortraitFilePath = null;
        mPortraitUrl = url;
    }


    private void setupTabs() {
        // Builds the views only once. Later calls to onCreateView reuse the same views, which
        // keeps typed values and the field references.
        if (mTabNames == null) {
            mTabViews = new Hashtable<String, View>();

            mTabNames = new ArrayList<String>();
            mTabNames.add("Profile");
            mTabViews.put("Profile", getProfileView());

            mTabNames.add("Login Info");
            mTabViews.put("Login Info", getLoginInfoView());
        }
    }

    private void setTabs(TabHost tabHost, List<String> tabNames) {
        tabHost.setup(); // you must call this before adding your tabs!
        for (String tabName : tabNames) {
            tabHost.addTab(getTab(tabHost, tabName));
        }
    }

    private TabHost.TabSpec getTab(TabHost host, String tag) {
        TabHost.TabSpec tabSpec = host.newTabSpec(tag);
        tabSpec.setIndicator(tag);
        // Tab content comes from createTabContent in this class.
        tabSpec.setContent(this);
        return tabSpec;
    }


    @Override
    public View createTabContent(String tag) {
        // Tab tags match the names used as keys in setupTabs, so each tag resolves to its prebuilt
        // view; one kept from an earlier view of this fragment leaves its old tab host first.
        View v = mTabViews.get(tag);
        if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);
        return v;
    }


    private View getProfileView() {
        View v = mInflater.inflate(R.layout.user_profile_edit_screen, null);

        mNameView = (TextView) v.findViewById(R.id.name);
        mHometownView = (TextView) v.findViewById(R.id.hometown);
        mGenderView = (Spinner) v.findViewById(R.id.gender);
        mBirthdayView = (TextView) v.findViewById(R.id.birthday);
        mWebsiteView = (TextView) v.findViewById(R.id.website);
        mBioView = (TextView)v.findViewById(R.id.bio);

        mNameView.setText(mUser.getName());
        mHometownView.setText(mUser.getHometown());
        mBirthdayView.setText(Helper.getReadableDate(mUser.getBirthday()));
        mWebsiteView.setText(mUser.getWebsite());
        mBioView.setText(mUser.getBio());

        // Finds the stored gender's position in the gender array. No match, including a null
        // gender, leaves index 0. saveUserProfile stores position 0 as an empty gender, so the two
        // mappings agree.
        String[] genders = getResources().getStringArray(R.array.genders);
        String gender = mUser.getGender();
        int idx = 0;
        for(int i=0; i<genders.length; i++) {
            if(genders[i].equals(gender)) {
                idx = i;
                break;
            }
        }
        mGenderView.setSelection(idx);

        mBirthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBirthday();
            }
        });

        v.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserProfile();
            }
        });
        v.findViewById(R.id.cancel).setOnClickListener(mCancelListener);

        return v;
    }


    private View getLoginInfoView() {
        View v = mInflater.inflate(R.layout.user_profile_edit_login_screen, null);

        mPasswordView = (EditText) v.findViewById(R.id.password);
        mPassword2View = (EditText) v.findViewById(R.id.password2);
        mPasswordErrorView = (TextView) v.findViewById(R.id.error);

        CheckBox showPassword = (CheckBox)v.findViewById(R.id.show_password);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Combines the text class with either the visible or the hidden password
                // variation. Each field's caret is then put back at the end of its text.
                int inputType = InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mPasswordView.setInputType(inputType);
                mPasswordView.setSelection(mPasswordView.getText().length());
                mPassword2View.setInputType(inputType);
                mPassword2View.setSelection(mPassword2View.getText().length());
            }
        });


        // The activity is captured now, while the view is built, and later passed to the confirm
        // dialog.
        final Activity activity = getActivity();
        v.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(activity, "Change Password", "Are you sure that you want to change you password",
                        new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        changePassword();
                    }
                }).show();
            }
        });
        v.findViewById(R.id.cancel).setOnClickListener(mCancelListener);

        return v;
    }


    private void getBirthday() {
        Calendar cal = Calendar.getInstance();
        Date d = mBirthday;
        // Opens on the date chosen last, else the stored birthday; with neither, on today.
        cal.setTimeInMillis(d != null ? d.getTime() : new Date().getTime());
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // DatePicker reports months counting from 0, as Calendar.set expects, so the month
                // passes through unchanged; the time of day stays at the current time.
                cal.set(year, monthOfYear, dayOfMonth);
                setBirthday(cal.getTime());
            }
        };

        UiHelper.showDatePicker(getActivity(), cal, listener, "Select birthday");
    }

    private void setBirthday(Date d) {
        mBirthdayView.setText(Helper.getReadableDate(d));
        mBirthday = d;
    }


    private void saveUserProfile() {
        File image = null;
        String url = "";
        // A file path is used as is, while a URL is looked up in the image cache. url keeps the
        // source string for the menu image.
        if (mPortraitFilePath != null) {
            image = new File(mPortraitFilePath);
            url = mPortraitFilePath;
        } else if (mPortraitUrl != null) {
            image = Helper.getImageFileFromCache(getActivity(), mPortraitUrl);
            url = mPortraitUrl;
        }

        String name = mNameView.getText().toString();
        String hometown = mHometownView.getText().toString();
        String gender;
        // The first spinner entry means no gender and is saved as an empty string.
        if (mGenderView.getSelectedItemPosition() == 0) {
            gender = "";
        } else {
            gender = mGenderView.getSelectedItem().toString();
        }
        String website = mWebsiteView.getText().toString();
        String bio = mBioView.getText().toString();

        boolean hasChanges;
        // An image always counts as a change. A null mBirthday counts as unchanged, so editing
        // only the bio makes hasChanges true.
        if (image == null
                && name.equals(Helper.getString(mUser.getName()))
                && hometown.equals(Helper.getString(mUser.getHometown()))
                && gender.equals(Helper.getString(mUser.getGender()))
                && (mBirthday == null || mBirthday.equals(mUser.getBirthday()))
                && website.equals(Helper.getString(mUser.getWebsite()))
                && bio.equals(Helper.getString(mUser.getBio()))) {
            hasChanges = false;
        } else {
            hasChanges = true;
        }

        if (hasChanges) {
            // The edits go onto a copy, and the task receives both the copy and the original
            // mUser.
            User updatedUser = mUser.copy();
            updatedUser.setName(name);
            updatedUser.setHometown(hometown);
            updatedUser.setGender(gender);
            updatedUser.setBirthday(mBirthday);
            updatedUser.setWebsite(website);
            updatedUser.setBio(bio);
            SaveUserAsyncTask saveTask = new SaveUserAsyncTask(getActivity(), updatedUser, mUser, image);
            saveTask.setOnUserSavedListener(mSaveListener);
            saveTask.execute();
        } else {
            Toast.makeText(getActivity(), "No changes", Toast.LENGTH_SHORT).show();
        }

        // Updates the side menu through the MainScreenActivity singleton.
        MainScreenActivity.getInstance().setupMenuProfileName(name);
        if (image != null) {
            MainScreenActivity.getInstance().setupMenuProfileImage(url);
        }
    }

    private void changePassword() {
        // Both entries are trimmed before comparing, so "abc " and "abc" match. Matching is
        // checked before length, and the minimum length comes from a resource.
        String p1 = mPasswordView.getText().toString().trim();
        String p2 = mPassword2View.getText().toString().trim();
        if(!p1.equals(p2)) {
            mPasswordErrorView.setText("Passwords do not match");
        } else if(p1.length() < getResources().getInteger(R.integer.min_password_length)) {
            mPasswordErrorView.setText("Password too short");
        } else {
            // Clears any earlier error before saving.
            mPasswordErrorView.setText(null);

            // This save passes the new password with mUser instead of a copy of edited profile
            // fields.
            SaveUserAsyncTask saveTask = new SaveUserAsyncTask(getActivity(), mUser, p1);
            saveTask.setOnUserSavedListener(mSaveListener);
            saveTask.execute();
        }
    }

}
