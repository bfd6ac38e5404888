/*
 * Re-posts a notification when its broadcast arrives. The sender puts the Notification and its id
 * into the intent under the two key constants.
 */
package com.draranor.tarfeeh.Firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm NotficiationReminder sets: posts the carried notification again under its
 * id.
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // An id already used by a shown notification replaces that one; a missing id falls back to
        // 0.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        // Nothing is posted if the notification extra is missing.
        if (notificationManager != null && notification != null) {
            notificationManager.notify(id, notification);
        }
    }
}
