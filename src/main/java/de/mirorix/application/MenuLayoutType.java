/*
 * Enumerates the menu layouts along with the integer identifiers used in integer resources. It
 * resolves the configured main-menu and submenu layouts once and caches them in static fields.
 * Both unknown ids and missing resources fall back to LIST.
 */
package de.mirorix.application;

import android.content.res.Resources;

import de.mirorix.alpregio.Limes.R;

public enum MenuLayoutType {

  LIST(0),
  LISTWITHICONS(1),
  ICONGRID(2),
  ICONGRIDTRANSPARENT(3),
  ICONGRIDADAC(4),
  ICONLISTADAC(-4),
  ICONGRIDVERTICAL(5),
  ICONGRIDVERTICALTRANSPARENT(6);

  private int mIdentifier;
  /**
   * Static caches shared by all callers for the rest of the process; null means the value is not
   * resolved yet.
   */
  private static MenuLayoutType menuLayoutType = null;
  private static MenuLayoutType subMenuLayoutType = null;

  MenuLayoutType(int identifier) {
    mIdentifier = identifier;
  }

  public int getIdentifier() {
    return mIdentifier;
  }

  public boolean isListLayout() {
    return (this == MenuLayoutType.LIST || this == MenuLayoutType.LISTWITHICONS);
  }

  public static MenuLayoutType getMenuLayoutType() {
    if (menuLayoutType == null) {
      menuLayoutType = getMenuLayoutType(R.integer.menu_layout_type);
      // The main menu has no vertical grid variant. Ids 5 and 6 map to ICONGRID and
      // ICONGRIDTRANSPARENT, so a resource value of 5 yields ICONGRID.
      if (menuLayoutType == ICONGRIDVERTICAL) {
        menuLayoutType = ICONGRID;
      } else if (menuLayoutType == ICONGRIDVERTICALTRANSPARENT) {
        menuLayoutType = ICONGRIDTRANSPARENT;
      }
    }
    return menuLayoutType;
  }

  public static MenuLayoutType getSubmenuLayoutType() {
    if (subMenuLayoutType == null) {
      subMenuLayoutType = getMenuLayoutType(R.integer.submenu_layout_type);
      // In submenus, ICONGRIDADAC (4) is replaced by ICONLISTADAC (-4). The id -4 is reachable
      // this way, or directly from the resource.
      if (subMenuLayoutType == ICONGRIDADAC) {
        subMenuLayoutType = ICONLISTADAC;
      }
    }
    return subMenuLayoutType;
  }

  private static MenuLayoutType getMenuLayoutType(int typeResId) {
    MenuLayoutType menuLayoutType;
    try {
      menuLayoutType = getById(MyApplication.getIntValue(typeResId));
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
      menuLayoutType = LIST;
    }
    return menuLayoutType;
  }

  private static MenuLayoutType getById(int id) {
    // Linear scan over all constants. The ids are distinct, so at most one constant matches, and
    // an unmatched id such as 7 returns LIST.
    for (MenuLayoutType menuLayoutType : MenuLayoutType.values()) {
      if (menuLayoutType.getIdentifier() == id) {
        return menuLayoutType;
      }
    }
    return LIST;
  }

}
