package de.mirorix.objects;

/**
 * A server-defined menu: its entries have the format of the resource menu entries
 * (R.array.navigationItems). JSON: {"navigationItems": ["...", ...]}.
 */
public class DynamicMenu {
	private String[] navigationItems;

	public DynamicMenu() {
	}

	/**
	 * Never null.
	 */
	public String[] getNavigationItems() {
		return navigationItems != null ? navigationItems : new String[0];
	}
}
