/*
 * Creates the "storefront" notification channel at default importance, titled by the
 * notification_channel string, through the system NotificationManager.
 */
package app.storefront.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The app's one notification channel. */
final class StorefrontNotifications {

    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "storefront", context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
