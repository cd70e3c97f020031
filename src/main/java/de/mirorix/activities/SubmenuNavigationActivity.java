/*
 * Shows a single submenu, given as a NavigationItem in the starting intent, in the sub-screen
 * navigation layout, and can offer a version dialog in the action bar. Subclasses such as
 * FavoritesNavigationActivity override getNavigationMenu to supply their own menu while reusing
 * this setup and options menu.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.AppVersionInfo;
import de.mirorix.application.NavigationLayout;
import de.mirorix.navigation.NavigationItem;

/**
 * Screen of one submenu: shows the NavigationItem of the "navigationMenu" extra in the submenu
 * layout. With "showVersionInfo" the action bar offers the version information of the app.
 */
public class SubmenuNavigationActivity extends AbstractNavigationActivity {

    public static final String KEY_NAVIGATION_MENU = "navigationMenu";
    public static final String KEY_SHOW_VERSION_INFO = "showVersionInfo";

    /**
     * The menu from the intent; not null once onCreate has run.
     */
    private NavigationItem mNavigationMenu;
    private boolean mShowVersionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read before initializeUI builds the screen.
        mNavigationMenu = getIntent().getParcelableExtra(KEY_NAVIGATION_MENU);
        if (mNavigationMenu == null) {
            // Without a menu there is nothing to show.
            mNavigationMenu = NavigationItem.createMenu(0);
        }
        mShowVersionInfo = getIntent().getBooleanExtra(KEY_SHOW_VERSION_INFO, false);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.submenu_navigation_activity);
        // initializeUI runs once here with the current configuration; FavoritesNavigationActivity
        // calls it again to rebuild its list.
        initializeUI(getResources().getConfiguration());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Version entry is added only when the intent asked for it.
        if (mShowVersionInfo) {
            final MenuItem item = menu.add(Menu.NONE, R.id.versioninfo_menu_item, Menu.NONE, R.string.Version);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the Version entry is handled here; other items, including those a subclass passes
        // on, go to the superclass.
        if (menuItem.getItemId() == R.id.versioninfo_menu_item) {
            showVersionInfo();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected NavigationLayout getNavigationLayout() {
        // Layout chosen by the app's menu layout settings for sub-screens.
        return AppProperties.getMenuLayoutSettings().getSubScreenLayout();
    }

    @Override
    protected NavigationItem getNavigationMenu() {
        return mNavigationMenu;
    }

    private void showVersionInfo() {
        // The dialog shows the readable version text from AppVersionInfo and closes on OK.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Versionsinformation)
                .setMessage(new AppVersionInfo(this).getAsReadableString())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
