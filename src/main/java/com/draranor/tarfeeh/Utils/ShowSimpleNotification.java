/*
 * Posts a high-priority, auto-cancelling notification that shows the title and body, expands to
 * the full body, and opens BaseDrawerActivity when tapped. On Android O and later it registers the
 * "Default" channel before posting, so the builder's channel ID names a real channel. When save is
 * true it also records the notification through MyFirebaseMessagingService.SaveNotification, after
 * posting.
 */
package com.draranor.tarfeeh.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.Firebase.MyFirebaseMessagingService;
import com.draranor.tarfeeh.Firebase.NotificationID;
import com.draranor.tarfeeh.R;

public class ShowSimpleNotification {
    public static void ShowNotification(Context appCtx, String title, String BodyText, boolean save) {
        try {
            String NOTIFICATION_CHANNEL_ID = "Default";

            NotificationCompat.Builder Nbuilder = new NotificationCompat.Builder(appCtx, NOTIFICATION_CHANNEL_ID);

            // BigTextStyle lets a long body expand past the single collapsed line; the title is
            // set on both so the collapsed and expanded views match.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            bigTextStyle.bigText(BodyText);
            bigTextStyle.setBigContentTitle(title);

            Nbuilder.setSmallIcon(R.drawable.ic_logo_primary);
            Nbuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            Nbuilder.setContentTitle(title);
            Nbuilder.setContentText(BodyText);
            Nbuilder.setTicker("Notification ticker!");
            Nbuilder.setStyle(bigTextStyle);

            int NOTIFICATION_ID = NotificationID.getID();

            Intent intent = new Intent(appCtx, BaseDrawerActivity.class);
            // If BaseDrawerActivity is already in the task, activities above it are cleared and
            // that instance receives the intent instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(appCtx, 0, intent, 0);
            Nbuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26, and a notification naming a channel that was never
            // created is not shown there, so this must run before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Nbuilder.setAutoCancel(true);
            notificationManager.notify(NOTIFICATION_ID, Nbuilder.build());

            // The empty strings fill the remaining SaveNotification fields, since this path has
            // only a title and body.
            if(save) {
                MyFirebaseMessagingService.SaveNotification(appCtx, false, title, BodyText, "", "", "", "", "");
            }

        } catch (Exception ex) {
            // Any exception is printed and swallowed, so callers get no sign that posting or
            // saving failed.
            ex.printStackTrace();
        }
    }
}
