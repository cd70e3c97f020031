/*
 * Lists the favourite baskets and, depending on app properties and login, lets the user create,
 * rename, delete and synchronise them. Each change goes through the manager from FavoritesAccess
 * and is followed by reload. reload rebuilds the screen, re-applies edit mode and refreshes the
 * options menu. mEditMode is the shared switch between the options menu, whose edit entry reads
 * Fertig or Bearbeiten, and reload, which turns on the list fragment's edit mode. Basket ids are
 * taken from the last path segment of each entry's uri.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.application.AppProperties;
import de.mirorix.community.UserData;
import de.mirorix.iconnav.IEditNavigationItemListener;
import de.mirorix.iconnav.NavigationListFragment;
import de.mirorix.navigation.FavoritesUri;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.BasketType;
import de.mirorix.sync.Synchronizer;
import de.mirorix.views.TitleInputDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The overview of the favourite baskets (menu://favourites), each entry leading to its list. Where
 * own lists may be added and deleted (community_can_add_and_delete_baskets) it offers a new list and
 * an edit mode that renames and deletes own lists; a logged-in member can synchronise the lists.
 */
public class FavoritesNavigationActivity extends SubmenuNavigationActivity implements IEditNavigationItemListener {

    /**
     * The menu last built by getNavigationMenu; reload reads its entries to find the default
     * baskets.
     */
    private NavigationItem mMenu;
    /**
     * Toggled by the edit menu entry; it only takes effect through reload.
     */
    private boolean mEditMode;

    @Override
    protected void onRestart() {
        super.onRestart();
        // a list may have been added by copying or by a sync meanwhile
        reload();
    }

    @Override
    protected NavigationItem getNavigationMenu() {
        // A fresh basket menu is built on each call, so new, renamed or deleted lists appear.
        mMenu = FavoritesUri.createBasketMenu(this);
        return mMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add and edit entries exist only where own lists may be changed; the edit entry's caption
        // reflects the current mode.
        if (AppProperties.canEditFavoriteBaskets()) {
            menu.add(Menu.NONE, R.id.add_menu_item, Menu.NONE, R.string.Neue_Liste);
            menu.add(Menu.NONE, R.id.edit_menu_item, Menu.NONE, mEditMode ? R.string.Fertig : R.string.Bearbeiten)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (UserData.userLoggedIn()) {
            menu.add(Menu.NONE, R.id.sync_menu_item, Menu.NONE, R.string.Synchronisieren);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handled entries return true below; anything else goes to the superclass.
        if (menuItem.getItemId() == R.id.add_menu_item) {
            TitleInputDialog.create(this, new TitleInputDialog.ITitleInputListener() {
                @Override
                public void onTitleEntered(String title) {
                    FavoritesAccess.getManager(FavoritesNavigationActivity.this).addCustomBasket(title);
                    reload();
                }
            }).setCaption(R.string.Neue_Liste).setConfirmCaption(R.string.Erstellen).show();
        } else if (menuItem.getItemId() == R.id.edit_menu_item) {
            mEditMode = !mEditMode;
            reload();
        } else if (menuItem.getItemId() == R.id.sync_menu_item) {
            // Starts syncing all baskets; the toast only tells that syncing runs, and this method
            // does not wait for it.
            Synchronizer.syncBaskets(Synchronizer.SyncMode.ALL);
            Toast.makeText(this, R.string._Synchronisierung_laeuft____, Toast.LENGTH_SHORT).show();
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onEditTitleRequested(final NavigationItem item) {
        TitleInputDialog.create(this, new TitleInputDialog.ITitleInputListener() {
            @Override
            public void onTitleEntered(String title) {
                // Renaming is keyed by the basket id parsed from the entry's uri, not by its shown
                // title.
                FavoritesAccess.getManager(FavoritesNavigationActivity.this).renameBasket(basketId(item), title);
                reload();
            }
        }).setCaption(R.string.Neuer_Titel).setEditText(item.getTitle()).setConfirmCaption(R.string.Umbenennen).show();
    }

    @Override
    public void onDeleteItemRequested(final NavigationItem item) {
        // Deletion happens only after the user confirms with Ja; Nein just closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.Soll_die_Liste_wirklich_geloescht_werden_)
                .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavoritesAccess.getManager(FavoritesNavigationActivity.this).deleteCustomBasket(basketId(item));
                        reload();
                    }
                }).setNegativeButton(R.string.Nein, null).show();
    }

    /**
     * Builds the entries again; in edit mode the own lists can be renamed and deleted, the default
     * ones not.
     */
    private void reload() {
        initializeUI(getResources().getConfiguration());
        // Edit mode is applied only when the navigation fragment is a list; otherwise the flag
        // changes just the menu caption.
        if (mEditMode && getNavigationFragment() instanceof NavigationListFragment) {
            final List<NavigationItem> defaults = new ArrayList<NavigationItem>();
            for (NavigationItem item : mMenu.asList()) {
                // Non-custom baskets are collected and handed to the fragment as the items that
                // edit mode leaves alone.
                if (!BasketType.isCustom(basketId(item))) {
                    defaults.add(item);
                }
            }
            ((NavigationListFragment) getNavigationFragment()).setEditModeEnabled(true, this, defaults.toArray(new NavigationItem[defaults.size()]));
        }
        // Rebuilds the options menu so the edit caption switches between Fertig and Bearbeiten.
        invalidateOptionsMenu();
    }

    private static String basketId(NavigationItem item) {
        // Takes the text after the last slash and decodes it, e.g. a uri ending in "/my%20list"
        // gives "my list"; a uri without a slash is decoded whole, since lastIndexOf gives -1 and
        // the substring starts at 0.
        return Uri.decode(item.getUri().substring(item.getUri().lastIndexOf('/') + 1));
    }
}
