package de.mirorix.iconnav;

import de.mirorix.navigation.NavigationItem;

/**
 * Receives the edit and delete requests of a navigation list in edit mode.
 */
public interface IEditNavigationItemListener {

    void onEditTitleRequested(NavigationItem item);

    void onDeleteItemRequested(NavigationItem item);
}
