/*
 * Builds Firebase RemoteMessages from key/value pairs and hands them straight to
 * MyFirebaseMessagingService. It then checks what lands in the notifications table, what the
 * shadow NotificationManager has posted, and where tapping each notification leads. The @Before
 * method stores a customer's mobile number, so every push is handled for a signed-in customer. The
 * TYPES rows drive most tests; index 3 of each row is the title that posted and tap look
 * notifications up by. The last test follows the survey's remind action to its alarm and fires the
 * alarm to post the notification again.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.tarfeeh.Activities.Scratch_View;
import com.draranor.tarfeeh.Activities.Survey;
import com.draranor.tarfeeh.Firebase.MyFirebaseMessagingService;
import com.draranor.tarfeeh.Firebase.NotificationPublisher;
import com.draranor.tarfeeh.Fragments.MyActivity;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

import stubserver.StubServer;

/** Receive a push, open it, remind me in an hour. */
public class PushTest extends AppTest {

    /**
     * Image URL on the stub server, used as both the promo link and the banner.
     */
    static final String IMG = StubServer.BASE + "images/promo_1.png";
    /**
     * Each row alternates key and value, so even indexes are keys. Index 1 is the target type and
     * index 3 is the title.
     */
    static final String[][] TYPES = {
            {"openActivity", "Transaction", "title", "Points earned", "body", "You earned 120 points"},
            {"openActivity", "Survey", "title", "How was it?", "body", "Rate your visit", "transactionID", "T88", "questions", "Service_Speed_Taste"},
            {"openActivity", "gamification", "title", "Scratch and win", "body", "A reward waits"},
            {"openActivity", "Promotion", "title", "Weekend offer", "body", "Double points", "promoURL", IMG, "bannerImg", IMG},
            {"openActivity", "popup", "title", "Hello", "body", "Branch opening"},
            {"openActivity", "appUpdate", "title", "New version", "body", "Please update"}};

    Context app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void storeCustomer() {
        // commit() makes the number readable before the service handles the first push.
        app.getSharedPreferences("program_128", Context.MODE_PRIVATE).edit().putString("mobilenumber", "0500000001").commit();
    }

    /** Hands the data to the service as the Firebase library does. */
    static void push(String... kv) {
        // The builder needs a recipient address; the tests set only data pairs.
        RemoteMessage.Builder message = new RemoteMessage.Builder("tarfeeh@fcm.googleapis.com");
        // Steps by two over key/value pairs; an odd-length array would throw at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            message.addData(kv[i], kv[i + 1]);
        }
        // Calls onMessageReceived directly on the created service instead of going through
        // Firebase delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /**
     * Returns the first posted notification whose content title matches, or null when none does.
     */
    Notification posted(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(shadowOf(n).getContentTitle().toString())) {
                return n;
            }
        }
        return null;
    }

    int rows() {
        return new DBHelper(app).numberOfRows(null);
    }

    @Test
    public void eachTypeIsSavedAndPosted() {
        for (String[] type : TYPES) {
            push(type);
        }
        waitFor(() -> shadowOf(nm).size() == TYPES.length);
        assertEquals(TYPES.length, rows());
        try (Cursor c = new DBHelper(app).getAllDataInTable("Notifications", "id")) {
            // Rows come back ordered by id, so position 1 is the second push, the survey.
            c.moveToPosition(1);
            assertEquals("Survey", c.getString(c.getColumnIndex("targetActivity")));
            assertEquals("Service_Speed_Taste", c.getString(c.getColumnIndex("questions")));
        }
        assertEquals("You earned 120 points", shadowOf(posted("Points earned")).getBigText().toString());
        assertNotNull(shadowOf(posted("Weekend offer")).getBigPicture());
        Notification survey = posted("How was it?");
        // Only the survey gets the remind action; the popup has no actions array at all.
        assertEquals(1, survey.actions.length);
        assertEquals("Remind me in one hour", survey.actions[0].title.toString());
        assertNull(posted("Hello").actions);
    }

    @Test
    public void updateTopicsOnlyChangesTopics() {
        push("openActivity", "updateTopics", "subTopicsList", "[\"offers\"]", "unSubTopicsList", "[\"guests\"]");
        // Topic changes go through Firebase's pending-operations queue, read here by reflection.
        // The wait ends when the serialized queue holds the subscribe entry for offers and the
        // unsubscribe entry for guests.
        waitFor(() -> {
            // Firebase's pending topic operations (one store for all tests; without Play services they stay).
            WeakReference<?> store = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference");
            Object queue = store == null || store.get() == null ? null : ReflectionHelpers.getField(store.get(), "topicOperationsQueue");
            String ops = queue == null ? "" : ReflectionHelpers.callInstanceMethod(queue, "serialize");
            return ops.contains("S!offers") && ops.contains("U!guests");
        });
        // A topics update saves no row and posts no notification.
        assertEquals(0, rows());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pushOffSavesWithoutPostingAndSilentPushSavesNothing() {
        // With push turned off, both messages are still saved, but nothing is posted.
        app.getSharedPreferences("program_128", Context.MODE_PRIVATE).edit().putBoolean("PushAllowed", false).commit();
        push(TYPES[0]);
        push(TYPES[4]);
        assertEquals(2, rows());
        assertEquals(0, shadowOf(nm).size());

        app.getSharedPreferences("program_128", Context.MODE_PRIVATE).edit().putBoolean("PushAllowed", true).commit();
        // A silent push neither adds a row nor posts, so the count stays at 2.
        push("openActivity", "popup", "title", "Quiet", "body", "Nothing shown", "silentPush", "1");
        assertEquals(2, rows());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bannerPushMarkedSilentOrHiddenIsNotPosted() {
        push("openActivity", "popup", "title", "Quiet", "body", "Nothing shown", "bannerImg", IMG, "silentPush", "1");
        push("openActivity", "popup", "title", "Hidden", "body", "Nothing shown", "bannerImg", IMG, "visibility", "0");
        push(TYPES[3]);
        // Banner notifications are posted only after their image has loaded. The test waits for
        // the visible one, then lets one more second of real time pass, so a late post of either
        // hidden one would be counted.
        waitFor(() -> posted("Weekend offer") != null);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void savedTimeIsTheMomentOfReceiptOnADeviceOutsideKuwaitTime() {
        TimeZone zone = TimeZone.getDefault();
        // UTC is set only for the push, and finally restores the old zone so later tests are
        // unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            push(TYPES[4]);
        } finally {
            TimeZone.setDefault(zone);
        }
        try (Cursor c = new DBHelper(app).getAllDataInTable("Notifications", "id")) {
            c.moveToFirst();
            // The saved time is epoch milliseconds stored as text, and it must be within 60000 ms,
            // one minute, of now.
            long saved = Long.parseLong(c.getString(c.getColumnIndex("timeAgo")));
            assertTrue(String.valueOf(saved), Math.abs(System.currentTimeMillis() - saved) < 60000);
        }
    }

    static long images() {
        // Counts recorded requests whose path ends with the promo image name.
        return StubServer.store().records("requests").asList().stream().filter(r -> r.getAsString().endsWith("promo_1.png")).count();
    }

    BaseDrawerActivity tap(String[] type) {
        push(type);
        waitFor(() -> posted(type[3]) != null);
        // Takes the intent saved in the notification's content PendingIntent and launches the
        // drawer with it, which is what a tap would deliver.
        Intent opened = shadowOf(posted(type[3]).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(BaseDrawerActivity.class, opened).setup().get();
    }

    @Test
    public void tappingOpensTheDrawerRoutedByTarget() {
        BaseDrawerActivity drawer = tap(TYPES[0]);
        waitFor(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.content_base_drawer) instanceof MyActivity);

        // A survey tap makes the drawer start Survey with the transaction ID and questions copied
        // from the push.
        Intent survey = nextStarted(tap(TYPES[1]));
        assertEquals(Survey.class.getName(), survey.getComponent().getClassName());
        assertEquals("T88", survey.getStringExtra("Transaction_ID"));
        assertEquals("Service_Speed_Taste", survey.getStringExtra("Questions"));

        assertEquals(Scratch_View.class.getName(), nextStarted(tap(TYPES[2])).getComponent().getClassName());

        BaseDrawerActivity promo = tap(TYPES[3]);
        // The promo dialog is found through the framework fragment manager, not the support one.
        GeneralDialogFragment dialog = (GeneralDialogFragment) promo.getFragmentManager().findFragmentByTag("dialog");
        assertEquals("Promo", dialog.getArguments().getString("type"));
        assertEquals(IMG, dialog.getArguments().getString("url"));
        // Opening the promo dialog must request the banner image again, so the count has to rise
        // above its value before the dialog loaded.
        long banners = images();
        waitFor(() -> images() > banners);

        tap(TYPES[4]);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Branch opening", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", popup.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The popup offers only the neutral Close button; its positive button is hidden.
        assertEquals(View.GONE, popup.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        tap(TYPES[5]);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void remindMeCancelsAndTheAlarmPostsItAgain() throws Exception {
        push(TYPES[1]);
        StatusBarNotification shown = nm.getActiveNotifications()[0];
        // Sends the survey's remind action and idles the main looper so its receiver runs; the
        // notification must then be cancelled.
        shown.getNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.getActiveNotifications().length);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 3599000 ms is one hour less one second, allowing for the time that passed since the
        // alarm was set.
        assertTrue(alarm.getTriggerAtMs() >= android.os.SystemClock.elapsedRealtime() + 3599000);
        assertEquals(NotificationPublisher.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Fires the alarm by hand. NotificationPublisher must post the survey again with the same
        // id and title.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification again = nm.getActiveNotifications()[0];
        assertEquals(shown.getId(), again.getId());
        assertEquals("How was it?", shadowOf(again.getNotification()).getContentTitle().toString());
    }
}
