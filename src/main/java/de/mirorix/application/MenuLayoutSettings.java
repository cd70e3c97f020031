/*
 * Builds and caches the layout descriptions for the splash screen, main menu, submenus and
 * category menus, and also two info-button flags. Colour resource ids come from the
 * IMenuColorSettings fetched in the constructor. Alignment, footer and margin values are read from
 * resources through the inherited getBoolean and getString. Each layout object is created on its
 * first request and reused after that.
 */
package de.mirorix.application;

import de.mirorix.alpregio.Limes.R;

public class MenuLayoutSettings extends PropertyLoader {

  private ScreenLayout mSplashScreenLayout;
  private NavigationLayout mMainMenuLayout;
  private NavigationLayout mSubMenuLayout;
  private NavigationLayout mCategoryMenuLayout;
  private Boolean useBlackInfoButton = null;
  private Boolean showInfoButton = null;
  private IMenuColorSettings mColors;

  /**
   * The colour settings are fetched once here and shared by every layout getter below.
   */
  public MenuLayoutSettings(){
    mColors = AppProperties.getMenuColors();
  }

  public ScreenLayout getSplashScreenLayout() {
    if (mSplashScreenLayout == null) {
      mSplashScreenLayout = new ScreenLayout(mColors.getSplashBackgroundResId(),
          getBoolean(R.bool.splash_align_background_image_on_top),
          getBoolean(R.bool.splash_show_outdooractive_footer));
    }
    return mSplashScreenLayout;
  }

  public NavigationLayout getMainScreenLayout() {
    if (mMainMenuLayout == null) {
      // The margins are percentages stored as string resources and parsed with Float.parseFloat. A
      // resource that is not numeric would throw NumberFormatException on this first call.
      mMainMenuLayout = new NavigationLayout(mColors.getMainBackgroundResId(),
          getBoolean(R.bool.align_background_image_on_top),
          getBoolean(R.bool.show_outdooractive_footer),
          MenuLayoutType.getMenuLayoutType(),
          Float.parseFloat(getString(R.string.mainlist_margin_top_percent)),
          Float.parseFloat(getString(R.string.mainlist_margin_bottom_percent)),
          mColors.getTableDividerColorResId());
    }
    return mMainMenuLayout;
  }

  public NavigationLayout getSubScreenLayout() {
    if (mSubMenuLayout == null) {
      // Submenus never show the footer: the third argument is fixed to false, unlike the main
      // menu, which reads show_outdooractive_footer.
      mSubMenuLayout = new NavigationLayout(mColors.getSubmenuBackgroundResId(),
          getBoolean(R.bool.submenu_align_background_image_on_top),
          false,
          MenuLayoutType.getSubmenuLayoutType(),
          Float.parseFloat(getString(R.string.submenulist_margin_top_percent)),
          Float.parseFloat(getString(R.string.submenulist_margin_bottom_percent)),
          mColors.getTableDividerColorSubmenuResId());
    }
    return mSubMenuLayout;
  }

  public NavigationLayout getCategoryScreenLayout() {
    if (mCategoryMenuLayout == null) {
      // The category menu reuses the submenu settings but must be a list. If the submenu type is
      // LIST or LISTWITHICONS, it is kept together with the submenu bottom margin. For a grid type
      // such as ICONGRID, the category menu falls back to LIST with a bottom margin of 0.
      mCategoryMenuLayout = new NavigationLayout(mColors.getSubmenuBackgroundResId(),
          getBoolean(R.bool.submenu_align_background_image_on_top),
          false,
          MenuLayoutType.getSubmenuLayoutType().isListLayout() ? MenuLayoutType.getSubmenuLayoutType() : MenuLayoutType.LIST,
          Float.parseFloat(getString(R.string.submenulist_margin_top_percent)),
          MenuLayoutType.getSubmenuLayoutType().isListLayout() ? Float.parseFloat(getString(R.string.submenulist_margin_bottom_percent)) : 0f,
          mColors.getTableDividerColorSubmenuResId());
    }
    return mCategoryMenuLayout;
  }

  public boolean useBlackInfoButton() {
    if (useBlackInfoButton == null) {
      useBlackInfoButton = getBoolean(R.bool.use_black_info_button);
    }
    // The black button applies only when the info button is shown at all. When showInfoButton() is
    // false, the result is false whatever use_black_info_button says.
    return showInfoButton() && useBlackInfoButton;
  }

  public boolean showInfoButton() {
    if (showInfoButton == null) {
      // The info button is shown exactly when AppProperties reports no info menu.
      showInfoButton = !AppProperties.hasInfoMenu();
    }
    return showInfoButton;
  }
}
