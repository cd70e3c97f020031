package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.FavoritesNavigationActivity;
import de.mirorix.api.FavoriteBasket;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.objects.BasketType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Favourite baskets. <code>menu://memos</code> opens the memo list,
 * <code>menu://memos/&lt;basketId&gt;</code> the list of that basket, and
 * <code>menu://favourites</code> an overview of all visible baskets, each entry leading to its
 * list.
 */
public final class FavoritesUri extends NavigationUri {

    private static final String MEMOS = "memos";

    private final String mBasket;

    public FavoritesUri(final String basket) {
        super("menu://" + basket);
        mBasket = basket;
    }

    @Override
    public boolean canHandleUri(final String uri) {
        if (uri == null) {
            return false;
        }
        final String menuUri = UriParser.dismissQuery(uri);
        return menuUri.equals(mScheme) || (MEMOS.equals(mBasket) && menuUri.startsWith(mScheme + "/"));
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        if (MEMOS.equals(mBasket)) {
            final String menuUri = UriParser.dismissQuery(uri);
            String basketId = BasketType.MEMOS.getId();
            if (menuUri.length() > mScheme.length() + 1) {
                basketId = menuUri.substring(mScheme.length() + 1);
            }
            String headerText = header;
            // Only standard baskets have a name resource; for a custom basket with no header,
            // headerText stays null and no header extra is put.
            if (headerText == null && !BasketType.isCustom(basketId)) {
                headerText = context.getString(BasketType.getById(basketId).getNameResId());
            }
            final Intent intent = new Intent(context, DetailListTabActivity.class);
            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_FAVORITES);
            intent.putExtra(DetailListTabActivity.KEY_BASKET_ID, basketId);
            if (headerText != null) {
                intent.putExtra("headerText", headerText);
            }
            return intent;
        }

        final Intent intent = new Intent(context, FavoritesNavigationActivity.class);
        intent.putExtra("headerText", header);
        return intent;
    }

    /**
     * The overview's entries: the visible baskets, each leading to its list.
     */
    public static NavigationItem createBasketMenu(final Context context) {
        final List<FavoriteBasket> baskets = FavoritesAccess.getManager(context).getVisibleFavoriteBaskets();
        final NavigationItem menu = NavigationItem.createMenu(baskets.size());
        for (FavoriteBasket basket : baskets) {
            final BasketType type = BasketType.getById(basket.getId());
            String title = basket.getTitle();
            // The resource name is used only when the type has one (id not 0); otherwise an empty
            // or null title stays as it is.
            if ((title == null || title.length() == 0) && type.getNameResId() != 0) {
                title = context.getString(type.getNameResId());
            }
            // Encoding the id keeps characters such as '?' or '/' from being cut off by
            // dismissQuery or merged into the path.
            menu.addNavigationItem(new NavigationItem(title, "menu://" + MEMOS + "/" + encode(basket.getId()), type.getIconResId()));
        }
        return menu;
    }

    private static String encode(final String value) {
        try {
            // Form encoding turns spaces into '+'; UTF-8 is always supported, so the fallback
            // below returns the raw id only in theory.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
