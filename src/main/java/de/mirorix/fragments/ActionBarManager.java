/*
 * Drives action-bar navigation over registered items, each pairing a tab with a TabListener that
 * owns one fragment tag. Items are added with addABNavigationItem, and init then shows the visible
 * ones either as tabs or as a spinner list, chosen by a boolean resource. Hiding or showing an
 * item rebuilds the bar through init. The current and previous selections are indexes into the
 * full item list, hidden items included. In tab mode an internal global listener updates them, in
 * spinner mode onNavigationItemSelected does, and navigateBack reads the previous one. The class
 * also handles the home-as-up button.
 */
package de.mirorix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ActionBarManager implements ActionBar.OnNavigationListener {

  /**
   * -1 means nothing has been selected yet, and both selection fields index the full
   * mABNavigationItems list.
   */
  private int mCurrentSelection = -1;
  private int mHistorySelection = -1;
  private final boolean mSpinnerNavigation;
  private int mHomeId;
  private final boolean mShowAppLogo;
  private boolean mNavigationHidden;
  private final List<ActionBarNavigationItem> mABNavigationItems;
  private final Activity mActivity;
  private List<GlobalTabListener> mGlobalTabListeners;

  public interface GlobalTabListener {

    void onTabSelected(String tag);

  }

  public ActionBarManager(Activity activity) {
    try {
      mHomeId = android.R.id.home;
    } catch (Exception e) {
      e.printStackTrace();
      // fall back to default id
      mHomeId = android.R.id.home;
    }

    mSpinnerNavigation = activity.getResources().getBoolean(R.bool.actionbar_use_spinner_navigation);
    mShowAppLogo = activity.getResources().getBoolean(R.bool.actionbar_show_applogo);
    mNavigationHidden = false;
    mABNavigationItems = new ArrayList<ActionBarNavigationItem>();
    mActivity = activity;
    mGlobalTabListeners = new ArrayList<GlobalTabListener>();
    // This built-in listener shifts the current selection into history and looks up the new tag's
    // full index; indexOf gives -1 for an unknown tag. It is registered here so that every item
    // added later receives it.
    mGlobalTabListeners.add(new GlobalTabListener() {

      @Override
      public void onTabSelected(String tag) {
        mHistorySelection = mCurrentSelection;
        mCurrentSelection = getFragmentsTags().indexOf(tag);
      }

    });

  }

  public void init(ActionBar actionBar) {
    // The navigation mode is only set when items exist, while home-as-up is enabled in every case.
    if (mActivity != null && mABNavigationItems.size() > 0) {
      if (mSpinnerNavigation) {
        enableSpinnerNavigation(actionBar);
      } else {
        enableTabNavigation(actionBar);
      }
    }
    // enable up navigation in the action bar
    actionBar.setDisplayHomeAsUpEnabled(true);
    if (!mShowAppLogo) {
      // A fully transparent drawable replaces the logo to hide it.
      actionBar.setLogo(new ColorDrawable(0x0));
    }
  }

  private void enableTabNavigation(ActionBar actionBar) {
    // Existing tabs are removed first, because init runs again on every hide or show of an item
    // and would otherwise duplicate tabs.
    actionBar.removeAllTabs();
    if (mNavigationHidden) {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    } else {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    // Add tabs for all visible navigation items
    for (ActionBarNavigationItem item : mABNavigationItems) {
      if (item.visible) {
        actionBar.addTab(item.tab);
      }
    }
  }

  private void enableSpinnerNavigation(ActionBar actionBar) {
    if (mNavigationHidden) {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    } else {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }

    // Spinner entries hold only the visible items' tab texts, so spinner positions must be mapped
    // back with toFullIndex.
    List<String> spinner_content = new ArrayList<String>();
    for (ActionBarNavigationItem item : mABNavigationItems) {
      if (item.visible) {
        spinner_content.add(item.tab.getText().toString());
      }
    }
    SpinnerAdapter spinnerAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item,
        spinner_content);
    actionBar.setListNavigationCallbacks(spinnerAdapter, this);
  }

  public void setGlobalTabListener(GlobalTabListener listener) {
    // The listener is stored once in the manager's list, which serves items added later, and is
    // also handed to every item that already exists.
    if (!this.mGlobalTabListeners.contains(listener)) {
      this.mGlobalTabListeners.add(listener);
    }

    for (ActionBarNavigationItem item : this.mABNavigationItems) {
      item.tabListener.addGlobalTabListener(listener);
    }
  }

  public void hideNavigation(ActionBar actionBar) {
    mNavigationHidden = true;
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
  }

  public void showNavigation(ActionBar actionBar) {
    mNavigationHidden = false;
    if (mSpinnerNavigation) {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    } else {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }
  }

  public void addABNavigationItem(ActionBar.Tab tab, TabListener<?> tabListener) {
    // The tab carries its fragment tag, so a tab can be matched to its fragment.
    tab.setTag(tabListener.getFragmentTag());
    ActionBarNavigationItem item = new ActionBarNavigationItem(tab, tabListener);

    for (GlobalTabListener listener : this.mGlobalTabListeners) {
      if (listener != null) {
        item.tabListener.addGlobalTabListener(listener);
      }
    }
    mABNavigationItems.add(item);
  }

  public boolean containsABNavigationItem(ActionBar actionBar, String tag) {
    boolean result = false;
    // Matches hidden items too, unlike containsAndShowsABNavigationItem.
    for (ActionBarNavigationItem item : mABNavigationItems) {
      if (item.tabListener.getFragmentTag().equals(tag)) {
        result = true;
        break;
      }
    }
    return result;
  }

  public List<String> getFragmentsTags() {
    List<String> tags = new ArrayList<String>();
    for (ActionBarNavigationItem item : mABNavigationItems) {
      tags.add(item.tabListener.getFragmentTag());
    }
    return tags;
  }

  public void navigateBack(ActionBar actionBar) {
    Log.e(this.getClass(), "NavigateBack(): CurrentSelection=" + mCurrentSelection + " , HistorySelection="
      + mHistorySelection);
    // Falls back to the first navigation position when there is no previous selection.
    actionBar.setSelectedNavigationItem(mHistorySelection >= 0 ? mHistorySelection : 0);
  }

  public boolean containsAndShowsABNavigationItem(ActionBar actionBar, String tag) {
    boolean result = false;
    if (!mNavigationHidden) {
      for (ActionBarNavigationItem item : mABNavigationItems) {
        if (item.visible && item.tabListener.getFragmentTag().equals(tag)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public void hideABNavigationItem(ActionBar actionBar, String tag) {
    for (ActionBarNavigationItem item : mABNavigationItems) {
      if (item.tabListener.getFragmentTag().equals(tag)) {
        item.visible = false;
        break;
      }
    }
    init(actionBar);
  }

  public void showABNavigationItem(ActionBar actionBar, String tag) {
    for (ActionBarNavigationItem item : mABNavigationItems) {
      if (item.tabListener.getFragmentTag().equals(tag)) {
        item.visible = true;
        break;
      }
    }
    init(actionBar);
  }

  /**
   * index counts only the visible items before the match, which turns a full-list position into an
   * action-bar position. For example, with items A visible, B hidden and C visible, selecting C
   * sets position 1.
   */
  public void selectNavigationItem(ActionBar actionBar, String tag) {
    int index = 0;
    for (ActionBarNavigationItem item : mABNavigationItems) {
      if (item.tabListener.getFragmentTag().equals(tag)) {
        actionBar.setSelectedNavigationItem(index);
      }
      if (item.visible) {
        index++;
      }
    }
  }

  /**
   * Ties a tab to its TabListener and wires the tab's callbacks to that listener; every item
   * starts visible.
   */
  private class ActionBarNavigationItem {

    private ActionBar.Tab tab;
    private TabListener<?> tabListener;
    private boolean visible;

    public ActionBarNavigationItem(ActionBar.Tab tab, TabListener<?> tabListener) {
      this.tab = tab;
      this.tabListener = tabListener;
      this.tab.setTabListener(this.tabListener);
      visible = true;
    }

  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // The spinner path assumes the activity is a FragmentActivity; any other activity would fail
    // this cast.
    FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();

    // Check if we need to hide the current fragment
    if (mCurrentSelection != -1) {
      TabListener<?> mTabListener = mABNavigationItems.get(mCurrentSelection).tabListener;
      if (mTabListener.getFragment() != null) {
        ft.detach(mTabListener.getFragment());
      }
    }

    // Set selected fragment in view and TabListener
    int index = toFullIndex(itemPosition);
    TabListener<?> mTabListener = mABNavigationItems.get(index).tabListener;

    // A fragment is created lazily on its first selection, from the listener's class and
    // arguments, and added under the listener's tag.
    if (mTabListener.getFragment() == null) {
      Fragment fragment = Fragment.instantiate(mActivity, mTabListener.getFragmentClass().getName(),
          mTabListener.getFragmentArgs());
      ft.add(R.id.realtabcontent, fragment, mTabListener.getFragmentTag());
      mTabListener.setFragment(fragment);
    } else {
      ft.attach(mTabListener.getFragment());
    }
    ft.commit();
    mHistorySelection = mCurrentSelection;
    mCurrentSelection = index;

    Log.e(this.getClass(), "CurrentSelection=" + mCurrentSelection + " , HistorySelection=" + mHistorySelection);
    return true;
  }

  /**
   * Maps a spinner position to a full-list index by counting visible items. For example, with
   * visibility [true, false, true], position 1 gives index 2. If no visible item matches, the
   * position is returned unchanged.
   */
  private int toFullIndex(int visiblePosition) {
    int visibleIndex = -1;
    for (int i = 0; i < mABNavigationItems.size(); i++) {
      if (mABNavigationItems.get(i).visible && ++visibleIndex == visiblePosition) {
        return i;
      }
    }
    return visiblePosition;
  }

  public int getHomeId() {
    return mHomeId;
  }

  /**
   * The home id is always consumed. A non-empty fragment back stack is popped first. Otherwise the
   * activity finishes, and it first starts MainActivity with CLEAR_TOP when it was opened from a
   * notification, or with data but without the mirorixIntentFilter extra.
   */
  public boolean handleHomeAsUp(MenuItem item) {
    if (item.getItemId() == getHomeId()) {
      if (mActivity instanceof FragmentActivity) {
        FragmentManager manager = ((FragmentActivity) mActivity).getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
          manager.popBackStack();
          return true;
        }
      }

      // if this activity was launched from a notification or an external link, start MainActivity
      if (mActivity.getIntent().getBooleanExtra("launchedFromNotification", false)
        || (mActivity.getIntent().getData() != null && !mActivity.getIntent().getBooleanExtra(
            "mirorixIntentFilter", false))) {
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
      }
      mActivity.finish();
      return true;
    }
    return false;
  }

}
