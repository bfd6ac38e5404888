/*
 * Handles Firebase Cloud Messaging for the app by turning incoming data messages into stored
 * records and system notifications. onMessageReceived reads known keys from the data map into the
 * tap intent and local variables, then saves the message through SaveNotification, which writes to
 * DBHelper and broadcasts a refresh. It then builds a notification and posts it directly, or after
 * fetching a banner image with Volley. A message whose openActivity is "updateTopics" returns
 * early and only changes topic subscriptions. Survey messages without a banner get an action that
 * fires NotficiationReminder, which re-posts the notification later.
 */
package com.draranor.tarfeeh.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.app.AppController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";
    /**
     * Set in onMessageReceived before either posting path runs; the Volley callbacks read it
     * later.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onNewToken(String token) {
        CommonFunctions ref = new CommonFunctions();
        ref.storeRegIdInPref(token, MyFirebaseMessagingService.this);
        sendRegistrationToServer(token);
    }

    public void sendRegistrationToServer(String regId) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Title and body both fall back to the app name when the message has no non-blank title or
        // body.
        String title = getText(R.string.app_name).toString();
        String body = getText(R.string.app_name).toString();
        Intent notificationIntent = new Intent(this, BaseDrawerActivity.class);
        // clear activities above the target activity
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String bannerImg = null;
        String targetActivity = null;
        String questions = null;
        String transactionID = null;
        String promoURL = null;
        boolean silentPush = false;
        boolean isSurvey = false;
        boolean isvisible = true;


        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        // Push display defaults to allowed when the preference has never been written; it gates
        // only posting, not saving.
        boolean allowedPUSH = sharedPref.getBoolean("PushAllowed", true);


        if (remoteMessage.getData().size() > 0) {

            // This first check accepts any non-null openActivity, so "updateTopics" is caught
            // before the later key checks. Returning skips saving and any notification.
            if (remoteMessage.getData().containsKey("openActivity") && remoteMessage.getData().get("openActivity") != null) {
                targetActivity = remoteMessage.getData().get("openActivity");
                notificationIntent.putExtra("targetActivity", remoteMessage.getData().get("openActivity"));
                if (targetActivity.equalsIgnoreCase("Survey") || targetActivity.equalsIgnoreCase("Surveys")) {
                    isSurvey = true;

                }
                if(targetActivity.equalsIgnoreCase("updateTopics")){
                    UpdateTopics(remoteMessage.getData());

                    return;
                }

            }


            // Every key below is copied only when it is present and non-blank after trimming;
            // otherwise the defaults set above remain.
            if (remoteMessage.getData().containsKey("body") && remoteMessage.getData().get("body") != null && remoteMessage.getData().get("body").trim().length() > 0) {
                body = remoteMessage.getData().get("body");
                notificationIntent.putExtra("topString", remoteMessage.getData().get("body"));
                notificationIntent.putExtra("body", remoteMessage.getData().get("body"));
            }

            if (remoteMessage.getData().containsKey("title") && remoteMessage.getData().get("title") != null && remoteMessage.getData().get("title").trim().length() > 0) {
                title = remoteMessage.getData().get("title");
                notificationIntent.putExtra("title", remoteMessage.getData().get("title"));

            }

            if (remoteMessage.getData().containsKey("transactionID") && remoteMessage.getData().get("transactionID") != null && remoteMessage.getData().get("transactionID").trim().length() > 0) {
                transactionID = remoteMessage.getData().get("transactionID");
                notificationIntent.putExtra("transactionID", remoteMessage.getData().get("transactionID"));
            }
            // Repeats the openActivity handling with an extra non-blank test, and sets the same
            // extras again.
            if (remoteMessage.getData().containsKey("openActivity") && remoteMessage.getData().get("openActivity") != null && remoteMessage.getData().get("openActivity").trim().length() > 0) {
                targetActivity = remoteMessage.getData().get("openActivity");
                notificationIntent.putExtra("targetActivity", remoteMessage.getData().get("openActivity"));
                if (targetActivity.equalsIgnoreCase("Survey") || targetActivity.equalsIgnoreCase("Surveys")) {
                    isSurvey = true;
                }
            }
            if (remoteMessage.getData().containsKey("questions") && remoteMessage.getData().get("questions") != null && remoteMessage.getData().get("questions").trim().length() > 0) {
                questions = remoteMessage.getData().get("questions");
                notificationIntent.putExtra("questions", remoteMessage.getData().get("questions"));
            }
            if (remoteMessage.getData().containsKey("bannerImg") && remoteMessage.getData().get("bannerImg") != null && remoteMessage.getData().get("bannerImg").trim().length() > 0) {
                bannerImg = remoteMessage.getData().get("bannerImg");
                notificationIntent.putExtra("bannerImg", remoteMessage.getData().get("bannerImg"));
            }
            if (remoteMessage.getData().containsKey("promoURL") && remoteMessage.getData().get("promoURL") != null && remoteMessage.getData().get("promoURL").trim().length() > 0) {
                promoURL = remoteMessage.getData().get("promoURL");
                notificationIntent.putExtra("promoURL", remoteMessage.getData().get("promoURL"));

            }
            if (remoteMessage.getData().containsKey("visibility") && remoteMessage.getData().get("visibility") != null && remoteMessage.getData().get("visibility").trim().length() > 0) {
                // Any visibility other than "1" hides the notification, while a missing or blank
                // value keeps it visible; the message is still saved either way.
                if (!remoteMessage.getData().get("visibility").equalsIgnoreCase("1")) {
                    isvisible = false;
                }
            }
            if (remoteMessage.getData().containsKey("silentPush") && remoteMessage.getData().get("silentPush") != null && remoteMessage.getData().get("silentPush").trim().length() > 0) {
                // Only "1" turns on silentPush; a silent message is neither saved nor posted.
                if (remoteMessage.getData().get("silentPush").equalsIgnoreCase("1")) {
                    silentPush = true;
                }
            }


        }

        // Saving happens before posting and does not depend on the PushAllowed preference, so the
        // stored list also holds messages that were not shown.
        SaveNotification(MyFirebaseMessagingService.this, silentPush, title, body, promoURL, questions, targetActivity, transactionID, bannerImg);
        final int NID = NotificationID.getID();
        // NID is both the request code here and the notification id. FLAG_ONE_SHOT lets this tap
        // intent fire only once.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, NID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(body);
        bigText.setBigContentTitle(title);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "Default");
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSmallIcon(R.drawable.ic_logo_primary);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(body);
        mBuilder.setColor(getResources().getColor(R.color.BrandColor));
        mBuilder.setTicker("Notification ticker!");
        mBuilder.setStyle(bigText);

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // With a banner, posting waits for the image download, so the notification appears only
        // from one of the Volley callbacks.
        if (bannerImg != null && bannerImg.trim().length() > 0) {
            final String finalTitle = title;
            final String finalBody = body;
            // The same silent and visibility flags as the path without a banner.
            final boolean shown = isvisible && !silentPush;

            AppController.getInstance().addToRequestQueue(new ImageRequest(bannerImg, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // On success the big-picture style replaces the big-text style set earlier,
                    // and the body becomes the summary line.
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(response)
                            .setBigContentTitle(finalTitle)
                            .setSummaryText(finalBody));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel androidChannel = new NotificationChannel("Default",
                                "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
                        mNotificationManager.createNotificationChannel(androidChannel);
                    }

                    if (allowedPUSH && shown) {
                        mNotificationManager.notify(NID, mBuilder.build());
                    }
                }
            }, 0, 0, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // If the image fails, the builder is posted with its big-text style, under the
                    // same conditions as a successful download.
                    if (allowedPUSH && shown) {
                        mNotificationManager.notify(NID, mBuilder.build());
                    }
                }
            }));
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel androidChannel = new NotificationChannel("Default",
                        "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(androidChannel);
            }

            // The reminder broadcast carries this notification's id and a built copy of it, so
            // NotficiationReminder can cancel it and post it again later.
            Intent notificationIntent2 = new Intent(this, NotficiationReminder.class);
            notificationIntent2.putExtra("notification-id", NID);
            // The copy is built here, before setAutoCancel and the reminder action are added, so
            // the re-posted notification carries neither.
            notificationIntent2.putExtra(NotficiationReminder.NOTIFICATION, mBuilder.build());

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NID, notificationIntent2, PendingIntent.FLAG_ONE_SHOT);


            mBuilder.setAutoCancel(true);

            // Only survey messages without a banner get the remind-me action.
            if (isSurvey) {
                mBuilder.addAction(R.drawable.ic_survey, getText(R.string.remindmeInOneHour), pendingIntent);

            }
            // Posting needs all three of these: push allowed by the preference, the visibility
            // flag on, and the message not silent.
            if (allowedPUSH && isvisible) {
                if (!silentPush) {
                    mNotificationManager.notify(NID, mBuilder.build());
                }
            }
        }
    }

    static void refreshNotifications(Context c) {
        // Sends a plain broadcast on the "notifications_broadcast" action so receivers can reload
        // the stored notifications.
        c.sendBroadcast(new Intent("notifications_broadcast"));
    }

    /**
     * Stores one received message with its time as both text and epoch milliseconds. Silent
     * messages are skipped, and the refresh broadcast is sent only when the insert reports
     * success.
     */
    public static void SaveNotification(Context c, boolean silentPush, String title, String body, String promoURL, String questions, String targetActivity, String transactionID, String bannerImg) {
        DBHelper db = new DBHelper(c);
        // The pattern uses a 12-hour clock with an AM/PM marker, followed by day.month.year;
        // Locale.US keeps the digits and marker in ASCII on any device.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy",Locale.US);
        SimpleDateFormat sdfm = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy",Locale.US);


        // Only sdf gets the Asia/Kuwait zone, so strDate shows Kuwait wall-clock time.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kuwait"));

        Date currentTime = new Date();
        System.out.println(sdf.format(currentTime));
        String strDate = sdf.format(currentTime);
        String strDateM = sdfm.format(currentTime);

        Date d = currentTime;
        try {

            // The Kuwait string is parsed back as Kuwait time, so d is the current instant with the
            // milliseconds dropped, whatever the device zone. If parsing fails, d keeps the
            // current time.
            d = sdf.parse(strDate);
            System.out.println("in milliseconds: " + d.getTime());
            CharSequence actual = DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            System.out.println("in Actual: " + actual);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!silentPush) {
            // The stored text is the Kuwait-formatted string, and the stored number is d's epoch
            // milliseconds as a decimal string.
            if (db.insertNotification(title, body, strDate, d != null ? String.valueOf(d.getTime()) : null, promoURL, questions, targetActivity, transactionID, bannerImg)) {
                refreshNotifications(c);
            }
        }
    }

    /**
     * Reads two optional JSON arrays of topic names from the data map; one message can both
     * subscribe and unsubscribe.
     */
    private void UpdateTopics(Map<String, String> map) {
        if(map.containsKey("subTopicsList")){
            try {
                // A value that is not a valid JSON array throws JSONException, which skips only
                // this list; the unsubscribe list is still handled.
                JSONArray list= new JSONArray(map.get("subTopicsList"));
                List<String> topicsSubscribed=new ArrayList<>();
                for(int i=0;i<list.length();i++){
                   // Each element is turned into a string with toString, so numbers become topic
                   // names as well.
                   topicsSubscribed.add(list.get(i).toString());

                }
                for(String topic:topicsSubscribed){
                    FirebaseMessaging.getInstance().subscribeToTopic(topic);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (map.containsKey("unSubTopicsList")){
            try {
                JSONArray list= new JSONArray(map.get("unSubTopicsList"));
                List<String> topicsUnSubscribed=new ArrayList<>();


                for(int i=0;i<list.length();i++){
                    topicsUnSubscribed.add(list.get(i).toString());
                }
                for(String topic:topicsUnSubscribed){
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



        }

    }


}
