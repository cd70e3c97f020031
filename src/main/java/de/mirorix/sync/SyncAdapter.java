package de.mirorix.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import de.mirorix.community.CommunityApi;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.WebBasket;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.List;

/**
 * Synchronises the baskets of the basket content provider with those the community keeps for the
 * logged-in member. LOCAL_TO_WEB sends the local changes (new, changed and deleted baskets) and
 * takes the web's answer; WEB_TO_LOCAL takes the web's baskets for all baskets without local
 * changes; ALL (also a sync without mode) does both. Default baskets have their type id as web id.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        final String mode = extras.getString(Synchronizer.SYNC_MODE, Synchronizer.SyncMode.ALL.name());
        final LocalBasketClient local = new LocalBasketClient(getContext());
        final CommunityApi web = new CommunityApi(getContext());
        try {
            if (!Synchronizer.SyncMode.WEB_TO_LOCAL.name().equals(mode)) {
                sendLocalChanges(local, web);
            }
            if (!Synchronizer.SyncMode.LOCAL_TO_WEB.name().equals(mode)) {
                takeWebBaskets(local, web);
            }
        } catch (IOException e) {
            Log.e(getClass(), "basket sync failed: " + e.getMessage());
            syncResult.stats.numIoExceptions++;
        }
    }

    private static void sendLocalChanges(LocalBasketClient local, CommunityApi web) throws IOException {
        for (LocalBasket basket : local.getSyncableBaskets()) {
            final String webId = webId(basket);
            final String state = basket.getSyncState();
            if (Contract.SyncState.DELETED.equals(state)) {
                if (webId.length() > 0) {
                    web.deleteBasket(webId);
                }
                local.deleteBasket(basket.getLocalId());
            } else if (webId.length() == 0) {
                take(local, basket, web.saveBasket(null, basket.getTitle(), basket.getContentIdsString(), null));
            } else if (!Contract.SyncState.SYNCHRONIZED.equals(state)) {
                take(local, basket, web.saveBasket(webId, basket.getTitle(), basket.getAddedContentString(), basket.getRemovedContentString()));
            }
        }
    }

    /**
     * Baskets with local changes wait for the next LOCAL_TO_WEB, whose answer brings the web's state.
     */
    private static void takeWebBaskets(LocalBasketClient local, CommunityApi web) throws IOException {
        final List<WebBasket> webBaskets = web.getBaskets();
        final List<LocalBasket> localBaskets = local.getSyncableBaskets();
        for (WebBasket webBasket : webBaskets) {
            LocalBasket match = null;
            for (LocalBasket basket : localBaskets) {
                if (webBasket.getId().equals(webId(basket))) {
                    match = basket;
                }
            }
            if (match == null) {
                local.addBasket(webBasket);
            } else if (Contract.SyncState.SYNCHRONIZED.equals(match.getSyncState())) {
                take(local, match, webBasket);
            }
        }
        // An own basket deleted on the web goes here too.
        for (LocalBasket basket : localBaskets) {
            boolean onWeb = false;
            for (WebBasket webBasket : webBaskets) {
                onWeb |= webBasket.getId().equals(webId(basket));
            }
            if (!onWeb && basket.getWebId().length() > 0 && BasketType.isCustom(basket.getLocalId())
                    && Contract.SyncState.SYNCHRONIZED.equals(basket.getSyncState())) {
                local.deleteBasket(basket.getLocalId());
            }
        }
    }

    private static void take(LocalBasketClient local, LocalBasket basket, WebBasket webBasket) {
        basket.setWebId(webBasket.getId());
        if (BasketType.isCustom(basket.getLocalId())) {
            basket.setTitle(webBasket.getTitle());
        }
        basket.clearContentIds();
        basket.addContentIds(webBasket.getContentIdsString());
        local.updateBasket(basket);
    }

    private static String webId(LocalBasket basket) {
        return BasketType.isCustom(basket.getLocalId()) ? basket.getWebId() : basket.getLocalId();
    }
}
