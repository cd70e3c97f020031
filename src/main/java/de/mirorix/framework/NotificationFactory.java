package de.mirorix.framework;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoader;

/**
 * The <code>NotificationFactory</code> class provides methods for creating Notifications on
 * different Android versions.
 * 
 */
public class NotificationFactory {

    /**
     * Creates notification builder based on Android version.
     * 
     * @param context Context to be used
     * @param smallIconResId resource id of Icon
     * @return Builder for Notification
     */
    @SuppressWarnings("deprecation")
    public static NotificationCompat.Builder createBuilder(final Context context
    , final int smallIconResId) {
        NotificationCompat.Builder notifBuilder;
        
        // On Lollipop and newer, the given small icon is used, with the notification icon as the
        // large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notifBuilder = new NotificationCompat.Builder(context);
            notifBuilder
                .setSmallIcon(smallIconResId)
                .setLargeIcon(ImageLoader.getImage(R.drawable.icon_notification));
        } else {
            // Before Lollipop, smallIconResId is ignored and the notification icon is always the
            // small icon.
            notifBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notification);
        }
        
        return notifBuilder;
    }
    
    
}
