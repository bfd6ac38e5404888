/*
 * Reacts to the survey reminder action by cancelling the shown notification and setting an alarm
 * to publish it again one hour later. onReceive reads the notification id and the built
 * Notification from the intent, then calls scheduleNotification. That method wraps both values in
 * a broadcast to NotificationPublisher and hands it to AlarmManager.
 */
package com.draranor.tarfeeh.Firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class NotficiationReminder extends BroadcastReceiver {
    Context context;
    /**
     * Static, so the id read in onReceive is shared with scheduleNotification and with any later
     * receiver instance.
     */
    public static int NID;
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 909090 is used only when the intent has no "notification-id" extra.
        NID = intent.getIntExtra("notification-id", 909090);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // 3600000 ms is 60 × 60 × 1000, one hour after the action is tapped.
        scheduleNotification(notification, 3600000);

        if (notificationManager != null) {
            notificationManager.cancel(NID);
        }
    }

    private void scheduleNotification(Notification notification, int delay) {

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, NID);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

        // Request code 0 with FLAG_UPDATE_CURRENT gives every reminder the same PendingIntent with
        // its extras replaced, so a new alarm replaces any reminder still pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The delay is measured on the elapsed-realtime clock, which counts time in sleep and
        // ignores wall-clock changes.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }
}
