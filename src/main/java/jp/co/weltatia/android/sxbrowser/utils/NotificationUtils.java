/*
 * Posts and cancels status-bar notifications. The three public showNotify variants build the tap
 * intent and pass it to a private builder. That intent is either a bare VIEW action or one that
 * opens a given class. The builder wraps the intent in a PendingIntent and posts the notification
 * under the caller's id, and clearNotify removes it by that same id.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationUtils {

    public static void showNotify(Context context, int id, int icon, String ticker, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        showNotify(context, intent, id, icon, ticker, title, text, false, 0);
    }

    public static void showNotify(Context context, Class<?> clazz, int id, int icon, String ticker, String title, String text) {
        Intent intent = new Intent(context, clazz);
        showNotify(context, intent, id, icon, ticker, title, text, false, 0);
    }

    public static void showNotifyOngoing(Context context, Class<?> clazz, int id, int icon, String ticker, String title, String text) {
        Intent intent = new Intent(context, clazz);
        showNotify(context, intent, id, icon, ticker, title, text, true, Notification.FLAG_ONGOING_EVENT);
    }

    private static void showNotify(Context context, Intent intent, int id, int icon, String ticker, String title, String text, boolean changeFlag, int flags) {
        // Request code 0 and no flags on every call, so equal intents map to the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
        notification.setLatestEventInfo(context, title, text, contentIntent);
        // Only showNotifyOngoing passes true; otherwise the notification's flags are left as
        // constructed and the flags argument has no effect.
        if (changeFlag) {
            notification.flags = flags;
        }

        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        notificationMgr.notify(id, notification);
    }

    public static void clearNotify(Context context, int id) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(id);

    }

}
