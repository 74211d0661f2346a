/*
 * Hosts the main screen: a sliding side menu behind a content area whose fragments are tracked on
 * the back stack mFragmentStack. onCreate picks the first fragment from the launching intent. A
 * shared image URI, or shared text or a URL, is routed to PostWantFragment; when a page offers
 * several images, ImageSelectorFragment is shown first. Otherwise the stored user's tutorial state
 * chooses between the tutorial and the home feed. showFragment pushes and animates fragments and
 * locks drawer swiping while more than one is stacked; back and the home button pop the stack,
 * close the activity or toggle the menu. The activity also forwards lifecycle calls to the
 * Facebook UiLifecycleHelper, runs data sync between onStart and onStop, and lets fragments reach
 * the action-bar views through lazy getters.
 */
package com.b2.livewants.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.ActionBuffer;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.DataSynchronizer;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.adapter.MenuAdapter;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.loader.LoadImageUrlsAsyncTask;
import com.b2.livewants.ui.loader.LogoutAsyncTask;
import com.b2.livewants.ui.util.UiHelper;
import com.b2.livewants.utils.Helper;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;
import java.util.Stack;

/**
 * Main Screen Activity. Contains the SlidingMenue, "Home" button, Menue-Bar and the current
 * Contentfragment.
 * 
 * 
 */
public class MainScreenActivity extends SlidingFragmentActivity implements
    PostWantFragment.OnSuccessfulPostListener, View.OnClickListener,
    PreferenceListFragment.OnPreferenceAttachedListener, Session.StatusCallback {

  private static final String TAG = MainScreenActivity.class.getSimpleName();
  public static final String EXTRA_IMAGE_URI = "extra_image_uri";
  public static final String EXTRA_START_DATA = "extra_start_data";

  /**
   * Set in onCreate to the latest instance; getInstance returns null until then.
   */
  private static MainScreenActivity sInstance;
  private HomeFeedFragment mHomeFragment;
  private Spinner mActionSpinner;
  private TextView mActionTitle;
  private TextView mTextActionButton;
  private View mDividerView;
  private View mHomeButton;
  private View mProgressBar;
  private View mActionBackImage;
  private ImageView mImageActionButton;
  private RelativeLayout profileLayout;
  private ImageView profileImageView;
  private TextView profileTextView;
  private MenuAdapter mMenuAdapter;
  /**
   * Back stack of content fragments, with the visible one on top. A size above one disables drawer
   * swiping and makes back and home pop instead of finishing or toggling.
   */
  private Stack<Fragment> mFragmentStack;
  private DataSynchronizer mDataSynchronizer;
  private Handler mHandler;
  private UiLifecycleHelper mUiHelper;
  /**
   * Holds the last value passed to onSuccessfulPost.
   */
  public boolean mSuccessfulPostFlag;
  /**
   * Guards logout so repeated calls start only one logout task; nothing in this class sets it back
   * to false.
   */
  private boolean mIsLogginOut = false;

  public static MainScreenActivity getInstance() {
    return sInstance;
  }

  
  public void setupMenuProfileImage(String path){
    ImageLoader.getInstance(this).loadImageIfValidUrl(profileImageView, path);
  }
  
  public void setupMenuProfileName(String name){
    profileTextView.setText(name);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stored first so getInstance already returns this activity while the fragments below are
    // created.
    sInstance = this;
    mDataSynchronizer = DataSynchronizer.getInstance(this);
    mUiHelper = new UiLifecycleHelper(this, this);
    // The helper must receive this and each later lifecycle callback to track the Facebook
    // session; this activity is its status callback.
    mUiHelper.onCreate(savedInstanceState);
    mHandler = new Handler();

    setContentView(R.layout.main_screen);
    setBehindContentView(R.layout.menu_screen);
    profileImageView = (ImageView) findViewById(R.id.profile_image);
    profileTextView = (TextView) findViewById(R.id.profile_name);
    profileLayout = (RelativeLayout) findViewById(R.id.profile_layout);
    

    profileLayout.setOnClickListener(this);
    findViewById(R.id.fragment_content).setOnClickListener(this);

    
    
    mFragmentStack = new Stack<Fragment>();

    // Expects a user to be stored. It is read for the menu header and for the tutorial check
    // below.
    User user = DataStore.getInstance(this).getUser();
    profileTextView.setText(user.getName());
    ImageLoader.getInstance(this).loadImageIfValidUrl(profileImageView, user.getPictureUrl());

    Intent intent = getIntent();
    // An image share takes priority over text. Only when neither extra is present does the
    // tutorial state decide what shows.
    if (intent.hasExtra(EXTRA_IMAGE_URI)) {
      postWantWithImageUri(intent.getParcelableExtra(EXTRA_IMAGE_URI));
    }
    else if (intent.hasExtra(EXTRA_START_DATA)) {
      String data = intent.getStringExtra(EXTRA_START_DATA);
      postWantWithText(data);
    }
    else {
      if (!user.hasFinishedTutorial()) {
        // Im Tutorial gaben wir los
        showFragment(new SignupWantSelectFragment());
      }
      else {
        showHomeFragment();
      }
    }
    // Buffered actions are replayed once per creation, after the first fragment has been chosen.
    ActionBuffer actionBuffer = ActionBuffer.getInstance(this);
    if (actionBuffer.hasWorkToDo()) {
      actionBuffer.doWork(this);
    }
  }

  private void postWantWithImageUri(Parcelable uri) {
    Bundle args = new Bundle();
    args.putParcelable("image_uri", uri);
    postWantFromShareIntent(args);
  }

  private void postWantWithText(String text) {

    // A URL is scanned for images in the background; any other text becomes the want text
    // directly.
    if (Helper.isValidUrl(text)) {
      LoadImageUrlsAsyncTask.OnUrlsLoadedListener listener = new LoadImageUrlsAsyncTask.OnUrlsLoadedListener() {

        @Override
        public void onUrlsLoaded(String baseUrl, List<String> imgUrls) {

          // Runs once the image scan finishes. Every branch that continues passes on the same base
          // URL that was scanned.
          switch (imgUrls.size()) {
          // Kein passendes Bild gefunden
          case 0:
            UiHelper.showNoImageInUrlFoundDialog(MainScreenActivity.this, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog closes the activity, since there is no image to post.
                finish();
              }
            });
            break;
          // Ein Bild gefunden -> direkt gehen
          case 1:
            Bundle args = new Bundle();
            args.putString("base_url", baseUrl);
            args.putString("image_url", imgUrls.get(0));
            postWantFromShareIntent(args);
            break;
          // N Bilder gefunden -> Auswahl anzeigen
          default:
            // Converted to an array so it fits in a Bundle. The keys below equal
            // ImageSelectorFragment's EXTRA_BASE_URL and EXTRA_IMAGE_URLS values.
            String[] urlArray = new String[imgUrls.size()];
            urlArray = imgUrls.toArray(urlArray);

            args = new Bundle();
            args.putString("base_url", baseUrl);
            args.putStringArray("image_urls", urlArray);

            ImageSelectorFragment fr = new ImageSelectorFragment();
            fr.setArguments(args);
            fr.setOnImageSelectedListener(new ImageSelectorFragment.OnImageSelectedListener() {

              @Override
              public void onImageSelected(String image, String baseUrl) {
                Bundle bundleArgs = new Bundle();
                bundleArgs.putString("base_url", baseUrl);
                bundleArgs.putString("image_url", image);
                postWantFromShareIntent(bundleArgs);
              }
            });
            showFragment(fr);
            break;
          }

        }
      };
      new LoadImageUrlsAsyncTask(this, text, listener).execute();

    }
    else {
      Bundle args = new Bundle();
      args.putString("want_text", text);
      postWantFromShareIntent(args);
    }
  }

  private void postWantFromShareIntent(Bundle args) {
    PostWantFragment fr = new PostWantFragment();
    // Every share-started post gets close_after_publish set to true, whatever keys the caller
    // already put in args.
    args.putBoolean("close_after_publish", true);
    fr.setArguments(args);
    showFragment(fr);
  }

  @Override
  public void onResume() {
    super.onResume();
    mUiHelper.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mUiHelper.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    mUiHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mUiHelper.onDestroy();
    DataStore ds = DataStore.getInstance(this);
    ds.close();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mUiHelper.onSaveInstanceState(outState);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Frees the cache of the ImageLoader obtained through getInstance.
    ImageLoader.getInstance(this).clearCache();
  }

  private void setupSlidingDrawer() {
    // customize the SlidingMenu
    getSlidingMenu().setBehindScrollScale(0.0f);
    getSlidingMenu().setShadowDrawable(R.drawable.defaultshadow);
    getSlidingMenu().setShadowWidth(20);
    getSlidingMenu().setFadeEnabled(true);
    getSlidingMenu().setFadeDegree(0.50f);
    // Each time the menu opens, it reloads the profile picture from the stored user and rebuilds
    // the menu entries.
    getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
      
      @Override
      public void onOpen() {
        User user = DataStore.getInstance(MainScreenActivity.this).getUser();
        if(user.getPictureUrl() != null) {
          ImageLoader.getInstance(MainScreenActivity.this).loadImageIfValidUrl(profileImageView, user.getPictureUrl());
        }
        mMenuAdapter.updateMenus();  
      }
    });

  }
  
  /**
   * Called only from the first showHomeFragment, after setupSlidingDrawer. mMenuAdapter, which
   * onOpen uses, is null until then.
   */
  private void setupMenue(){
    ListView menuListView = (ListView)findViewById(R.id.menu_list);
    mMenuAdapter = new MenuAdapter(this);
    menuListView.setAdapter(mMenuAdapter);
    menuListView.setOnItemClickListener(new OnMenuClickListener());
    mMenuAdapter.updateMenus();
  }
  
  private class OnMenuClickListener implements AdapterView.OnItemClickListener{

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Each menu entry runs its own action when tapped.
      mMenuAdapter.getItem(position).execute();
    }
  } 

  
  private void setupHomeButton(){
    mHomeButton = findViewById(R.id.action_home);
    mHomeButton.setOnClickListener(this);
    // The behind offset needs the home button's width, which is known only after layout. The
    // listener therefore waits for a non-zero width, applies it once and then removes itself.
    mHomeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int width = mHomeButton.getMeasuredWidth();
        if (width != 0) {
          // set offset now that the width of menu button is known
          getSlidingMenu().setBehindOffset(mHomeButton.getMeasuredWidth());

          // remove layout listener
          mHomeButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
    Log.e(TAG, "Start data sync");
    // Sync runs only between onStart and onStop, that is, while the activity is visible.
    mDataSynchronizer.startSynchronizing();
    
    FlurryAgent.onStartSession(this, Helper.getFlurryKey(this));
    FlurryAgent.onPageView();
  }
  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
    Log.e(TAG, "Stop data sync");
    mDataSynchronizer.stopSynchronizing();
    FlurryAgent.onEndSession(this);
  }

  /**
   * 
   * @param fr
   * @param removeTopFragment removes the current fragment from stack
   */
  public void showFragment(Fragment fr, boolean removeTopFragment) {
    // Dropping the top first makes fr replace it rather than stack on it. For example, stack
    // [home, A] given B with true becomes [home, B].
    if (removeTopFragment && !mFragmentStack.isEmpty()) {
      mFragmentStack.pop();
    }
    showFragment(fr);
  }
  
  public void popTopFragment() {
    
      // Trace: stack [home, A, B] pops to [home, A] and shows A; the drawer stays locked until a
      // later pop leaves one entry.
      int count = mFragmentStack.size();
      Log.d(TAG, String.format("Popping Fragment %s from stack", count));
      if(count > 0) {
        mFragmentStack.pop();
        --count;
        
        // When the last entry is popped, nothing new is shown and the current view stays.
        if(count > 0) {          
          animateToFragment(mFragmentStack.peek());
        }
        
      }
      // With one or no entries left, only the root remains, so margin swiping can open the drawer
      // again.
      if(count <= 1) {
        Log.d(TAG, "Enable drawer");
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
      } 
  }
  
  private void animateToTopFragment() {
    if(mFragmentStack.size() > 0) {
      animateToFragment(mFragmentStack.peek());
    }
  }
  
  private void animateToFragment(Fragment fr) {
    
    // Replaces whatever occupies fragment_content, sliding the new fragment in from the left.
    if(fr != null) {
      getSupportFragmentManager()
          .beginTransaction()
          .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
          .replace(R.id.fragment_content, fr).commit();
    } 
  }
  
  public void showFragment(final Fragment fr) {
    // Fragment transactions are done on the main thread. Calls from other threads re-run this
    // method there through mHandler, which is created in onCreate.
    if (!UiHelper.runsOnMainThread()) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          showFragment(fr);
        }
      });
    }
    else {
      // Compared against what is actually on screen, not against the stack top.
      Fragment showingFragment = getSupportFragmentManager()
          .findFragmentById(R.id.fragment_content);
      // Showing a fragment of the same class as the visible one pushes nothing, so repeated taps
      // never stack duplicates; only an emptied stack gets the visible one back as its root.
      if((showingFragment != null) && (fr.getClass().equals(showingFragment.getClass()))) {
        // Fragment of this type is already showing -> keep it
        if (mFragmentStack.isEmpty()) {
          mFragmentStack.push(showingFragment);
        }
        showAbove();
      } else {        
        mFragmentStack.push(fr);
        animateToTopFragment();
      }
      
      // Drawer swiping is locked while a pushed fragment sits above the root, which leaves the
      // home button as the way back.
      if(mFragmentStack.size() > 1) {
        Log.d(TAG, "Disable drawer");
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
      } else {
        Log.d(TAG, "Enable drawer");
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
      }
        
      
      // Always ends with the content in front, so choosing an entry from the open menu also closes
      // the menu.
      showAbove();
    }
  }

  private void navigateBack() {
    // The content is brought in front first. With one entry left, back finishes the activity
    // instead of emptying the stack.
    showAbove();
    if (mFragmentStack.size() > 1) {
      popTopFragment();
    }
    else {
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    navigateBack();
  }

  /**
   * The action-bar getters look up views lazily and cache them. The hide methods check for null,
   * so a layout without that view is tolerated.
   */
  public ImageView getActionButton() {
    if (mImageActionButton == null) {
      mImageActionButton = (ImageView) findViewById(R.id.action_image);
    }
    return mImageActionButton;
  }

  public View getActionProgress() {
    if (mProgressBar == null) {
      mProgressBar = findViewById(R.id.action_progress);
    }
    return mProgressBar;
  }

  public TextView getTextActionButton() {
    if (mTextActionButton == null) {
      mTextActionButton = (TextView) findViewById(R.id.action_text);
    }
    return mTextActionButton;
  }

  public View getActionDivider() {
    if (mDividerView == null) {
      mDividerView = findViewById(R.id.action_divider);
    }
    return mDividerView;
  }

  public void hideActionButton() {
    View ab = getActionButton();
    if (ab != null) ab.setVisibility(View.GONE);
  }

  public void hideTextActionButton() {
    View tab = getTextActionButton();
    if (tab != null) tab.setVisibility(View.GONE);
  }

  public void hideActionDivier() {
    View divider = getActionDivider();
    if (divider != null) {
      divider.setVisibility(View.GONE);
    }
  }

  public Spinner getActionSpinner() {
    if (mActionSpinner == null) {
      mActionSpinner = (Spinner) findViewById(R.id.action_spinner);
    }
    return mActionSpinner;
  }

  /**
   * Verstecke den Titel
   */
  public void hideActionTitle() {
    View title = getActionTitle();
    if (title != null) title.setVisibility(View.GONE);
  }

  public TextView getActionTitle() {
    if (mActionTitle == null) {
      mActionTitle = (TextView) findViewById(R.id.action_title);
    }
    return mActionTitle;
  }

  public View getActionBackImage() {
    if (mActionBackImage == null) {
      mActionBackImage = findViewById(R.id.action_back_image);
    }
    return mActionBackImage;
  }

  public void hideActionBackImage() {
    View v = getActionBackImage();
    if (v != null) v.setVisibility(View.GONE);
  }

  public void showActionBackImage() {
    View v = getActionBackImage();
    if (v != null) v.setVisibility(View.VISIBLE);
  }

  public void hideActionSpinner() {
    View spinner = getActionSpinner();
    // INVISIBLE, unlike the GONE used elsewhere, keeps the spinner's space in the bar.
    if (spinner != null) spinner.setVisibility(View.INVISIBLE);
  }

  protected void setActionProgressVisibility(int visibility) {
    View progress = getActionProgress();
    if (progress != null) {
      progress.setVisibility(visibility);
    }
  }

  /**
   * The first call also builds the drawer, menu and home button, so those exist only after the
   * home feed has been shown; later calls reuse the same fragment.
   */
  public void showHomeFragment() {
    if(mHomeFragment == null) {
      mHomeFragment = new HomeFeedFragment();
      setupSlidingDrawer();
      setupMenue();
      setupHomeButton();  
    }
    // Clearing the stack leaves home as the only entry, which re-enables drawer swiping.
    mFragmentStack.clear();
    showFragment(mHomeFragment);
  }

  /**
   * Being synchronized, together with mIsLogginOut, makes a second call do nothing. Sync stops and
   * local user data is wiped before the background logout starts.
   */
  public synchronized void logout() {
    if (!mIsLogginOut) {
      mIsLogginOut = true;
      DataSynchronizer.getInstance(this).stopSynchronizing();
      DataStore.getInstance(this).deleteUser();
      DataCache.getInstance().deleteUserData();
      new LogoutAsyncTask(this).execute();
    }
  }

  private void homeAction() {
    // With pushed fragments, the home button acts as back; at the root it opens or closes the
    // menu.
    if (mFragmentStack.size() > 1) {
      navigateBack();
    }
    else {
      toggle();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.action_home:
      homeAction();
      break;
    case R.id.profile_layout:
      // Opens the profile of the stored user.
      UserProfileFragment fr = UserProfileFragment.create(DataStore.getInstance(this).getUser());
      FlurryAgent.logEvent("profile_click");
      showFragment(fr);
      break;
    }
  }

  @Override
  public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
  }

  @Override
  public void onSuccessfulPost(boolean successfulPost) {
    mSuccessfulPostFlag = successfulPost;
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    // Facebook session changes are only logged here, with the exception attached when there is
    // one.
    if (exception == null) {
      Log.e(TAG, "Facebook status changes to " + state);
    }
    else {
      Log.e(TAG, "Facebook status changes to " + state, exception);
    }
  }

}
