package de.mirorix.saveoffline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.utils.Log;

/**
 * Entry point of "save offline" in the menus: checks that saving is possible, asks the user, and
 * then lets the activity (an IOfflineSaver) start the saving.
 */
public class OfflineSaving {

    private OfflineSaving() {
    }

    /**
     * @param activity   the screen, which must implement IOfflineSaver
     * @param objectType type of the objects to save (DetailedTourOrPoiType name), or null for
     *                   mixed lists such as favourites. Tours and mixed lists also save the map
     *                   around them, which the question mentions.
     */
    public static void start(final FragmentActivity activity, final String objectType) {
        if (!(activity instanceof IOfflineSaver)) {
            Log.e(OfflineSaving.class, activity + " does not implement IOfflineSaver");
            return;
        }
        if (!AppProperties.getOfflineSettings().offlineSavingEnabled()) {
            Log.d(OfflineSaving.class, "offline saving is disabled in this app");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Offline_speichern);

        if (AppProperties.getOfflineSettings().isInOfflineMode()) {
            // nothing can be loaded without a connection
            builder.setMessage(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            String message = activity.getString(R.string.Save_Offline_Description);
            if (objectType == null || DetailedTourOrPoiType.isTour(objectType)) {
                message = message + "\n\n" + activity.getString(R.string.Save_Offline_Hint);
            }
            builder.setMessage(message)
                    .setPositiveButton(R.string.Offline_speichern, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((IOfflineSaver) activity).startOfflineSaving();
                        }
                    })
                    .setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        }
        builder.create().show();
    }
}
