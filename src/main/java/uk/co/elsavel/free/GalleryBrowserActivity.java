/*
 * Runs a browsable image gallery: GalleryImageView shows the images and file info, a search box
 * narrows them by a text filter, and the chosen image is opened in MainActivity by its file path.
 * Images can also come from any app that answers an image chooser; that result arrives in
 * onActivityResult and goes on to MainActivity as a path or a uri. Navigation is offered either
 * through a side drawer or through action bar items, chosen by the application's drawer
 * preference, which is read again each time it matters. The menu item fields exist only after
 * onCreateOptionsMenu, so each helper that touches them checks for null first. The rating dialog
 * is offered at most once per activity instance, from onStart, and the usage hint is shown only
 * when that dialog isn't.
 */
package uk.co.elsavel.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Activity holding the gallery, filter bar, drawer, menu items and rating dialog, with the
 * application object as the source of all stored preferences.
 */
public class GalleryBrowserActivity extends SherlockActivity
{
  private static final String LOG_TAG = GalleryBrowserActivity.class.getName();

  /**
   * Shared application object that stores the drawer, filter, launch and rating preferences, and
   * the last edited path, and supplies the toast, share, exit and drawer menu helpers.
   */
  private RedEyeRemovalApplication mApplication = null;
  /**
   * Connected in onCreate to this activity, the application and the file info text, and then used
   * for counts, searching and the current file.
   */
  private GalleryImageView mGalleryImageView = null;
  private TextView mFileInfoTextView = null;
  /**
   * Each menu item field stays null until onCreateOptionsMenu runs, so code that may run earlier,
   * such as onRestart, enableShare or disableShare, must check it.
   */
  private MenuItem mExternalGalleryMenuItem = null;
  private MenuItem mEditLastImageMenuItem = null;
  private MenuItem mShareMenuItem = null;
  private MenuItem mChangesMenuItem = null;
  private MenuItem mSettingsMenuItem = null;
  private MenuItem mExitMenuItem = null;
  private MenuItem mSearchMenuItem = null;

  /**
   * Set only when the drawer preference is on; in the other mode the drawer layout is looked up
   * locally and locked shut.
   */
  private DrawerLayout mDrawerLayout = null;
  private ActionBarDrawerToggle mDrawerToggle = null;

  private ListView mDrawerList = null;

  private LinearLayout mFilterLinearLayout = null;
  private TextView mFilterTextView = null;
  private ImageButton mFilterCloseImageButton = null;


  /**
   * Sends a drawer row click to selectItem and then closes the drawer so the chosen screen or
   * action isn't hidden behind it.
   */
  private class DrawerItemClickListener implements ListView.OnItemClickListener
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
      // The row position is matched directly against the drawer menu ids in selectItem.
      selectItem(position);
      mDrawerLayout.closeDrawer(mDrawerList);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Inflates the layout and connects the gallery view before any filter or drawer setup, because
    // later steps rely on these views.
    super.onCreate(savedInstanceState);

    mApplication = (RedEyeRemovalApplication)getApplication();

    setContentView(R.layout.gallery_browser_activity);

    mGalleryImageView = (GalleryImageView)findViewById(
        R.id.gallery_browser_image_view);
    mFileInfoTextView = (TextView)findViewById(
        R.id.gallery_browser_file_info);
    // The gallery view receives the activity, application and file info view before anything asks
    // it for counts or files.
    mGalleryImageView.setActivity(this);
    mGalleryImageView.setApplication(mApplication);
    mGalleryImageView.setFileInfo(mFileInfoTextView);

    mFilterLinearLayout = (LinearLayout)findViewById(
        R.id.gallery_browser_filter_linear_layout);
    mFilterTextView = (TextView)findViewById(
        R.id.gallery_browser_filter_text_view);
    mFilterCloseImageButton = (ImageButton)findViewById(
        R.id.gallery_browser_filter_reset_image_button);

    // The filter bar's close button clears the search and hides the bar, then reports how many
    // images remain after the filter is removed.
    mFilterCloseImageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A null query removes the filter, so getImageCount below returns the unfiltered total.
        mGalleryImageView.search(null);
        mFilterLinearLayout.setVisibility(View.GONE);

        mApplication.showToast(GalleryBrowserActivity.this,
            String.format(getString(R.string.filter_removed_message),
            mGalleryImageView.getImageCount()));
      }
    });

    // Restores the filter bar if a filter was saved earlier; the gallery view's own filtering
    // isn't triggered from here.
    String filter = mApplication.getSearchFilterPreference();
    if (filter != null)
    {
      // For a filter of cats this shows the filtering_on text followed by "cats" in double quotes,
      // the same format used when a query is submitted.
      mFilterTextView.setText(String.format("%s \"%s\"",
          getString(R.string.filtering_on), filter));
      mFilterLinearLayout.setVisibility(View.VISIBLE);
    }

    // Drawer setup comes after the views are found, because it looks up the drawer layout and
    // changes the action bar.
    checkCreateDrawer();

    // Loads a banner ad into the layout's ad view with a default request.
    AdView adView = (AdView)findViewById(R.id.gallery_ad_view);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }


  private void checkCreateDrawer()
  {
    // Sets up the drawer or disables it according to the current preference; it runs from onCreate
    // and again from onRestart, so a preference changed elsewhere takes effect on return.
    if (mApplication.getUseNavigationDrawerPreference())
    {
      mDrawerLayout =
          (DrawerLayout)findViewById(R.id.gallery_browser_drawer_layout);
      // Unlocking is needed because the other branch may have locked the drawer closed during an
      // earlier call.
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      mDrawerList =
          (ListView)findViewById(R.id.gallery_navigation_drawer);
      mDrawerLayout.setDrawerShadow(
          R.drawable.drawer_shadow, GravityCompat.START);
      // The list adapter is built by the application, so row positions must agree with the drawer
      // ids used in selectItem.
      mDrawerList.setAdapter(mApplication.createDrawerMenu(this,
          RedEyeRemovalApplication.PICK_IMAGE_DRAWER_MENU_ID));
      mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
      // The action bar home button becomes the drawer toggle handled in onOptionsItemSelected.
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // The toggle draws the drawer icon state; its open and closed callbacks only call the
      // defaults.
      mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
          R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
      {
        @Override
        public void onDrawerClosed(View view)
        {
          super.onDrawerClosed(view);
        }

        @Override
        public void onDrawerOpened(View drawerView)
        {
          super.onDrawerOpened(drawerView);
        }
      };

      // Registers the toggle so drawer slides update the action bar icon.
      mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
    else
    {
      DrawerLayout drawerLayout =
          (DrawerLayout)findViewById(R.id.gallery_browser_drawer_layout);
      // Locking it closed stops the drawer from being swiped open when the preference is off.
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

      ActionBar actionBar = getSupportActionBar();

      // The action bar may be absent here, so it is checked before the home button is turned off.
      if (actionBar != null)
      {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
      }
    }

    // Called in both modes after the action bar and drawer have been set.
    mApplication.fixDrawerIcon(this);
  }


  /**
   * Coming back to this activity re-applies the drawer preference and menu visibility, then resets
   * the gallery view so it shows current images.
   */
  protected void onRestart()
  {
    super.onRestart();

    checkCreateDrawer();
    updateMenuOptionsVisibility();

    mGalleryImageView.reset();
  }


  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Creates each menu item, stores it in its field, sets up the collapsible search view and
   * applies the drawer preference at the end.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // In drawer mode the drawer offers the external gallery, so the action bar item is hidden.
    mExternalGalleryMenuItem = menu.add(
        0, RedEyeRemovalApplication.EXTERNAL_GALLERY_MENU_OPTION_ID, 0, R.string.external_gallery).
        setIcon(R.drawable.external_gallery).
        setVisible(!mApplication.getUseNavigationDrawerPreference());
    mExternalGalleryMenuItem.setShowAsAction(
        MenuItem.SHOW_AS_ACTION_ALWAYS);

    String editFilePath = mApplication.getEditFilePath();

    // The last edited item is enabled only when a stored path exists, which keeps editLastImage
    // from being reached from this menu without a path.
    mEditLastImageMenuItem = menu.add(
        0, RedEyeRemovalApplication.EDIT_LAST_IMAGE_MENU_OPTION_ID, 0, R.string.last_edited_image).
        setIcon(editFilePath != null ?
            R.drawable.edit_last_image_enabled :
            R.drawable.edit_last_image_disabled).
        setVisible(!mApplication.getUseNavigationDrawerPreference()).
        setEnabled(editFilePath != null);
    mEditLastImageMenuItem.setShowAsAction(
        MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Share starts enabled only when the gallery has at least one image; enableShare and
    // disableShare update it afterwards.
    mShareMenuItem = menu.add(
        0, RedEyeRemovalApplication.SHARE_MENU_OPTION_ID, 0, R.string.share_image).
        setIcon(mGalleryImageView.getImageCount() > 0 ?
                R.drawable.share_enabled : R.drawable.share_disabled).
        setEnabled(mGalleryImageView.getImageCount() > 0);
    mShareMenuItem.setShowAsAction(
        MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Search is always shown and expands into the SearchView attached below.
    mSearchMenuItem = menu.add(
        0, RedEyeRemovalApplication.SEARCH_MENU_OPTION_ID, 0, R.string.search).
        setIcon(R.drawable.search);

    mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
        MenuItem.SHOW_AS_ACTION_ALWAYS);
    // Both callbacks return true so the item may expand and collapse; collapsing brings back the
    // items hidden while searching.
    mSearchMenuItem.setOnActionExpandListener(
        new MenuItem.OnActionExpandListener()
    {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item)
      {
        return true;
      }
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item)
      {
        resetActionBarAfterSearch();
        return true;
      }
    });

    // Uses the action bar's themed context so the search field matches the bar's style.
    final SearchView searchView =
        new SearchView(getSupportActionBar().getThemedContext());

    searchView.setQueryHint(getString(R.string.search_images_hint));
    searchView.setIconified(true);
    searchView.setFocusable(true);
    // Submitting a query shows the filter bar, filters the gallery, collapses the search box and
    // reports the new image count.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String query)
      {
        mFilterTextView.setText(String.format("%s \"%s\"",
            getString(R.string.filtering_on), query));
        mFilterLinearLayout.setVisibility(View.VISIBLE);

        // Search runs before the count is read, so the toast shows the filtered total.
        mGalleryImageView.search(query);

        // Close the search box
        mSearchMenuItem.collapseActionView();

        mApplication.showToast(GalleryBrowserActivity.this,
            String.format(getString(R.string.filter_applied_message),
            mGalleryImageView.getImageCount()));

        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText)
      {
        // Returning false leaves typing to the SearchView's default behaviour, so filtering
        // happens only on submit.
        return false;
      }
    });
    // Opening the search box hides the other items to make room, then fills the field with the
    // saved filter.
    searchView.setOnSearchClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        if (mShareMenuItem != null)
        {
          mShareMenuItem.setVisible(false);
        }

        // In drawer mode these items are already hidden, so they are left alone here and in
        // resetActionBarAfterSearch.
        if (!mApplication.getUseNavigationDrawerPreference())
        {
          if (mExternalGalleryMenuItem != null)
          {
            mExternalGalleryMenuItem.setVisible(false);
          }
          if (mEditLastImageMenuItem != null)
          {
            mEditLastImageMenuItem.setVisible(false);
          }
          if (mChangesMenuItem != null)
          {
            mChangesMenuItem.setVisible(false);
          }
          if (mSettingsMenuItem != null)
          {
            mSettingsMenuItem.setVisible(false);
          }
        }

        // A saved filter of " cats " is shown as cats; with no saved filter the field starts
        // empty, and false means nothing is submitted.
        String query = mApplication.getSearchFilterPreference();
        searchView.setQuery(query == null ? "" : query.trim(), false);
        searchView.requestFocus();
      }
    });
    // Closing the box restores the hidden items; returning false lets the SearchView finish its
    // own close.
    searchView.setOnCloseListener(new SearchView.OnCloseListener()
    {
      @Override
      public boolean onClose()
      {
        resetActionBarAfterSearch();
        return false;
      }
    });

    mSearchMenuItem.setActionView(searchView);

    mChangesMenuItem = menu.add(
        0, RedEyeRemovalApplication.CHANGES_MENU_OPTION_ID, 0, R.string.changes).
        setIcon(R.drawable.info);
    mChangesMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    mSettingsMenuItem = menu.add(
        0, RedEyeRemovalApplication.PREFERENCES_MENU_OPTION_ID, 0, R.string.settings).
        setIcon(R.drawable.settings);
    mSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    // Exit is not hidden while searching and is not restored afterwards; only the drawer
    // preference controls it.
    mExitMenuItem = menu.add(0, RedEyeRemovalApplication.EXIT_MENU_OPTION_ID, 0, R.string.exit).
    setIcon(R.drawable.power_off_enabled);
    mExitMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    // Run last, after every item exists, so all items follow the current drawer preference.
    updateMenuOptionsVisibility();

    return super.onCreateOptionsMenu(menu);
  }


  /**
   * Undoes the hiding done when the search box opened; share is shown in both modes, the others
   * only when the drawer is off.
   */
  private void resetActionBarAfterSearch()
  {
    if (mShareMenuItem != null)
    {
      mShareMenuItem.setVisible(true);
    }
    if (!mApplication.getUseNavigationDrawerPreference())
    {
      if (mExternalGalleryMenuItem != null)
      {
        mExternalGalleryMenuItem.setVisible(true);
      }
      if (mEditLastImageMenuItem != null)
      {
        mEditLastImageMenuItem.setVisible(true);
      }
      if (mChangesMenuItem != null)
      {
        mChangesMenuItem.setVisible(true);
      }
      if (mSettingsMenuItem != null)
      {
        mSettingsMenuItem.setVisible(true);
      }
    }
  }


  /**
   * Shows the action bar items only when the drawer is off and refreshes the last edited item's
   * icon and enabled state; usable before the menu exists because each field is checked.
   */
  private void updateMenuOptionsVisibility()
  {
    boolean isUsingDrawer = mApplication.getUseNavigationDrawerPreference();

    if (mExternalGalleryMenuItem != null)
    {
      mExternalGalleryMenuItem.setVisible(!isUsingDrawer);
    }
    if (mEditLastImageMenuItem != null)
    {
      mEditLastImageMenuItem.setVisible(!isUsingDrawer);

      // Read again here because an image may have been edited since the menu was created.
      String editFilePath = mApplication.getEditFilePath();

      mEditLastImageMenuItem.setIcon(editFilePath != null ?
          R.drawable.edit_last_image_enabled :
          R.drawable.edit_last_image_disabled);
      mEditLastImageMenuItem.setEnabled(editFilePath != null);
    }
    if (mChangesMenuItem != null)
    {
      mChangesMenuItem.setVisible(!isUsingDrawer);
    }
    if (mSettingsMenuItem != null)
    {
      mSettingsMenuItem.setVisible(!isUsingDrawer);
    }
    if (mExitMenuItem != null)
    {
      mExitMenuItem.setVisible(!isUsingDrawer);
    }
  }


  /**
   * Syncs the toggle icon with the drawer state once the activity has been restored.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);

    // mDrawerToggle exists only when checkCreateDrawer ran with the drawer on, so the same check
    // guards this call.
    if (mApplication.getUseNavigationDrawerPreference())
    {
      mDrawerToggle.syncState();
    }
  }


  /**
   * Makes the rating check run at most once for this activity instance, even though onStart can
   * run many times.
   */
  private boolean mAlreadyCheckedRateDialog = false;
  /**
   * True while the rating dialog is open, so a later onStart doesn't lay the hint over it.
   */
  private boolean mRateDialogShowing = false;


  /**
   * Shows the hint unless the rating dialog was just opened or is still open.
   */
  protected void onStart()
  {
    super.onStart();

    if (!checkShowRateDialog(this) && !mRateDialogShowing)
    {
      showHint();
    }
  }


  /**
   * Returns true only when it opened the rating dialog; any early return means the caller may show
   * the hint.
   */
  private boolean checkShowRateDialog(final Activity callingActivity)
  {
    if (mAlreadyCheckedRateDialog)
    {
      return false;
    }

    // Set before the checks, so failing conditions also end checking for this activity instance.
    mAlreadyCheckedRateDialog = true;

    // No dialog if the user opted out or the launch count is still below the set threshold.
    if (!mApplication.getShowRateDialogPreference() ||
        mApplication.getLaunchCountPreference() <
        RedEyeRemovalApplication.LAUNCHES_UNTIL_RATE_DIALOG)
    {
      return false;
    }

    // Check for 3 days after first launch
    long firstLaunchDate = mApplication.getFirstLaunchDatePreference();
    final long now = System.currentTimeMillis();

    // -1 means no first launch date is stored; this launch becomes the start of the waiting
    // period.
    if (firstLaunchDate == -1)
    {
      firstLaunchDate = now;
      mApplication.setFirstLaunchDatePreference(firstLaunchDate);
    }

    // The rate dialog waits until three days after the first recorded launch.
    if (now < firstLaunchDate + RedEyeRemovalApplication.DAYS_UNTIL_RATE_DIALOG *
        RedEyeRemovalApplication.DAY_IN_MILLIS)
    {
      return false;
    }

    // The dialog layout is inflated with the calling activity's save_linear_layout as its parent
    // argument.
    LayoutInflater inflater = (LayoutInflater)getSystemService(
        LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.rate_dialog,
        (ViewGroup)callingActivity.findViewById(R.id.save_linear_layout));
    Button rateNowButton = (Button)layout.findViewById(
        R.id.rate_now_button);
    Button laterButton = (Button)layout.findViewById(
        R.id.rate_later_button);
    Button noThanksButton = (Button)layout.findViewById(
        R.id.rate_no_thanks_button);
    Button getRidOfAdsButton = (Button)layout.findViewById(
        R.id.get_rid_of_ads_button);
    AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity).
        setView(layout);

    // Not cancelable, so the dialog closes only through its buttons.
    builder.setCancelable(false);

    final AlertDialog rateDialog = builder.create();

    // Rate now closes the dialog, stops future prompts, shows the hint and opens this app's market
    // page.
    rateNowButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        rateDialog.cancel();
        mRateDialogShowing = false;

        mApplication.setShowRateDialogPreference(false);
        showHint();

        // The market id is the package name of MainActivity, which is this class's package.
        callingActivity.startActivity(new Intent(
            Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                MainActivity.class.getPackage().getName())));
      }
    });
    // Later closes the dialog and sets the first launch date to now, so the full wait starts again
    // from this moment.
    laterButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        rateDialog.cancel();
        mRateDialogShowing = false;

        mApplication.setFirstLaunchDatePreference(now);
        showHint();
      }
    });
    // No thanks stops future prompts without opening the market.
    noThanksButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        rateDialog.cancel();
        mRateDialogShowing = false;

        mApplication.setShowRateDialogPreference(false);
        showHint();
      }
    });
    // Opens a market page for a package derived from this app's own package, without closing the
    // dialog.
    getRidOfAdsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Get app package name
        String packageName = MainActivity.class.getPackage().getName();

        // Drop the last five characters of the package name
        packageName = packageName.substring(0, packageName.length() - 5);

        // With a package ending in ".free", removing five characters leaves the package without
        // that suffix, so this link opens that package's market page.
        callingActivity.startActivity(new Intent(
            Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                packageName)));
      }
    });

    // Touching outside doesn't close it either.
    rateDialog.setCanceledOnTouchOutside(false);

    rateDialog.show();
    // Set after show so onStart skips the hint while the dialog is up.
    mRateDialogShowing = true;

    // Ensure the dialog can fit on all screen sizes
    rateDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    return true;
  }


  /**
   * Shows the gallery hint overlay with a title and three hint texts through OverlayActivity.
   */
  private void showHint()
  {
    OverlayActivity.showHint(mApplication, this,
        R.string.choose_image_title_hint,
        new int[] {R.string.gallery_browser_hint1,
        R.string.gallery_browser_hint2,
        R.string.gallery_browser_hint3});
  }


  /**
   * Sends configuration changes to the toggle, which exists only in drawer mode.
   */
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    if (mApplication.getUseNavigationDrawerPreference())
    {
      mDrawerToggle.onConfigurationChanged(newConfig);
    }
  }


  /**
   * Handles action bar items; in drawer mode the home button opens or closes the drawer, and every
   * other item is handled the same in both modes.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (mApplication.getUseNavigationDrawerPreference())
    {
      // android.R.id.home is the home button turned on in checkCreateDrawer.
      if (item.getItemId() == android.R.id.home)
      {
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
        {
          mDrawerLayout.closeDrawer(mDrawerList);
        }
        else
        {
          mDrawerLayout.openDrawer(mDrawerList);
        }
      }
      else
      {
        switch (item.getItemId())
        {
        case RedEyeRemovalApplication.SHARE_MENU_OPTION_ID:
          mApplication.shareImage(this);
          break;
        case RedEyeRemovalApplication.EXTERNAL_GALLERY_MENU_OPTION_ID:
          startExternalGallery();
          break;
        case RedEyeRemovalApplication.PREFERENCES_MENU_OPTION_ID:
          Intent preferencesIntent = new Intent(this,
              PreferencesActivity.class);
          // The settings result is not handled in onActivityResult; only the external gallery's
          // is.
          startActivityForResult(preferencesIntent,
              RedEyeRemovalApplication.PREFERENCES_ACTIVITY);
          break;
        case RedEyeRemovalApplication.CHANGES_MENU_OPTION_ID:
          mApplication.showChangesActivity(this);
          break;
        case RedEyeRemovalApplication.EDIT_LAST_IMAGE_MENU_OPTION_ID:
          editLastImage();
          break;
        case RedEyeRemovalApplication.EXIT_MENU_OPTION_ID:
          mApplication.checkExit(this);
          break;
        }
      }
    }
    else
    {
      switch (item.getItemId())
      {
      case RedEyeRemovalApplication.SHARE_MENU_OPTION_ID:
        mApplication.shareImage(this);
        break;
      case RedEyeRemovalApplication.EXTERNAL_GALLERY_MENU_OPTION_ID:
        startExternalGallery();
        break;
      case RedEyeRemovalApplication.PREFERENCES_MENU_OPTION_ID:
        Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
        startActivityForResult(preferencesIntent,
            RedEyeRemovalApplication.PREFERENCES_ACTIVITY);
        break;
      case RedEyeRemovalApplication.CHANGES_MENU_OPTION_ID:
        mApplication.showChangesActivity(this);
        break;
      case RedEyeRemovalApplication.EDIT_LAST_IMAGE_MENU_OPTION_ID:
        editLastImage();
        break;
      case RedEyeRemovalApplication.EXIT_MENU_OPTION_ID:
        mApplication.checkExit(this);
        break;
      }
    }

    // The superclass is always called, even for items handled above.
    return super.onOptionsItemSelected(item);
  }


  /**
   * Turns a chooser result into a MainActivity launch, then re-applies the drawer preference to
   * the external gallery item after any result.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      // The result of the chooser opened by startExternalGallery.
      case RedEyeRemovalApplication.EXTERNAL_GALLERY_ACTIVITY:
        if (resultCode == Activity.RESULT_OK)
        {
          Intent intent = null;

          // The chosen content's uri; if it is null, intent stays null and a load error is shown.
          Uri selectedImage = data.getData();

          if (selectedImage != null)
          {
            String filePath = null;
            // Asks the media store for the image's file path column.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            try
            {
              // A content uri the media store knows yields a cursor; a plain file uri gives null
              // and is read with getPath instead.
              Cursor cursor = getContentResolver().query(selectedImage,
                  filePathColumn, null, null, null);

              if (cursor != null)
              {
                // Found uri points to media store image
                try
                {
                  // The path is read from the first row of the result.
                  cursor.moveToFirst();

                  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                  filePath = cursor.getString(columnIndex);
                }
                finally
                {
                  cursor.close();
                }
              }
              else
              {
                // Assume, uri points to a file
                filePath = selectedImage.getPath();
              }
            }
            catch (Exception e)
            {
            }

            // Any exception above leaves filePath as it was, usually null, so the uri extra is
            // used instead.
            intent = new Intent();

            // For example, a media store image yields a path extra, while an empty or missing path
            // falls back to a uri extra with the uri's text.
            if (filePath != null && !filePath.isEmpty())
            {
              intent.putExtra("path", filePath);
            }
            else
            {
              intent.putExtra("uri", selectedImage.toString());
            }
          }

          // Reached only when the result has no uri.
          if (intent == null)
          {
            mApplication.showToast(this, getString(R.string.load_error));
            break;
          }

          // Sends the path or uri extra to MainActivity.
          intent.setClassName(this, MainActivity.class.getName());

          // MainActivity is opened with the same request code and fade transition as
          // startMainActivity(File).
          startActivityForResult(intent, RedEyeRemovalApplication.MAIN_ACTIVITY);
          overridePendingTransition(android.R.anim.fade_in,
              android.R.anim.fade_out);
        }
        break;
    }

    // Runs after every result, including the settings screen, so a changed drawer preference
    // updates this item.
    if (mExternalGalleryMenuItem != null)
    {
      mExternalGalleryMenuItem.setVisible(
          !mApplication.getUseNavigationDrawerPreference());
    }
  }


  /**
   * Back is sent to the application's exit check and is not passed to super.onKeyDown.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      mApplication.checkExit(this);
      return false;
    }

    return super.onKeyDown(keyCode, event);
  }


  /**
   * Turns the share item off and shows its disabled icon; has no effect before the menu is
   * created.
   */
  public void disableShare()
  {
    if (mShareMenuItem != null)
    {
      mShareMenuItem.setEnabled(false);
      mShareMenuItem.setIcon(R.drawable.share_disabled);
    }
  }


  /**
   * Turns the share item on and shows its enabled icon; has no effect before the menu is created.
   */
  public void enableShare()
  {
    if (mShareMenuItem != null)
    {
      mShareMenuItem.setEnabled(true);
      mShareMenuItem.setIcon(R.drawable.share_enabled);
    }
  }


  /**
   * Runs the action for a drawer row position; positions that match no drawer id are ignored.
   */
  private void selectItem(int position)
  {
    switch (position)
    {
      case RedEyeRemovalApplication.EDIT_LAST_IMAGE_DRAWER_MENU_ID:
        editLastImage();
        break;

      case RedEyeRemovalApplication.PICK_IMAGE_DRAWER_MENU_ID:
        startMainActivity();
        break;

      case RedEyeRemovalApplication.EXTERNAL_GALLERY_DRAWER_MENU_ID:
        startExternalGallery();
        break;

      case RedEyeRemovalApplication.CHANGES_DRAWER_MENU_ID:
        mApplication.showChangesActivity(this);
        break;

      case RedEyeRemovalApplication.SETTINGS_DRAWER_MENU_ID:
        Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
        startActivityForResult(preferencesIntent,
            RedEyeRemovalApplication.PREFERENCES_ACTIVITY);
        break;

      case RedEyeRemovalApplication.EXIT_DRAWER_MENU_ID:
        mApplication.checkExit(this);
        break;
    }
  }


  /**
   * Opens the last edited image in MainActivity and also sets it as the application's current file
   * path.
   */
  private void editLastImage()
  {
    String editFilePath = mApplication.getEditFilePath();

    mApplication.setFilePath(editFilePath);

    // The path is used as is; from the action bar this is reached only when a path is stored,
    // because the item is disabled otherwise.
    startMainActivity(new File(editFilePath));
  }


  /**
   * Opens a system chooser for any app that can supply an image; the pick comes back in
   * onActivityResult under EXTERNAL_GALLERY_ACTIVITY.
   */
  private void startExternalGallery()
  {
    Intent intent = new Intent();

    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);

    startActivityForResult(Intent.createChooser(intent,
        getString(R.string.select_image)),
        RedEyeRemovalApplication.EXTERNAL_GALLERY_ACTIVITY);
  }


  /**
   * Opens the image the gallery view is showing; does nothing when it has no current file, for
   * example when the gallery is empty.
   */
  public void startMainActivity()
  {
    File file = mGalleryImageView.getCurrentFile();

    if (file != null)
    {
      startMainActivity(file);
    }
  }


  /**
   * Passes the file path as the path extra and starts MainActivity with a fade in and fade out.
   */
  private void startMainActivity(File file)
  {
    Intent intent = new Intent();
    intent.putExtra("path", file.getPath());
    intent.setClassName(this, MainActivity.class.getName());
    startActivityForResult(intent, RedEyeRemovalApplication.MAIN_ACTIVITY);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
}
