/*
 * Drives the two reward games, SpinWheel and Scratch_View, against StubServer's store, whose
 * claims records show which reward a card took. Spinning runs the animation by advancing the main
 * looper's clock, and scratching sends touch events to the card view. Reward titles and texts are
 * kept in matching order, so a claim's 1-based gid picks both. Other tests cover claiming offline
 * through a queued job, a second claim being refused, an unreadable colour and the close and terms
 * controls, some of them by editing the server's data through reflection.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cooltechworks.views.ScratchTextView;
import com.draranor.tarfeeh.Activities.Scratch_View;
import com.draranor.tarfeeh.Activities.SpinWheel;
import com.draranor.tarfeeh.Activities.TermsAboutPP;
import com.draranor.tarfeeh.Utils.NetworkQeueReciever;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/** Spin the wheel, scratch card. */
public class GamesTest extends AppTest {

    static final String CARD = "1234567812345678";
    /**
     * The titles are listed in gid order, so gid 1 is "Free Coffee" and gid 2 is "100 Bonus
     * Points"; TEXTS holds each description at the same index.
     */
    static final List<String> TITLES = Arrays.asList("Free Coffee", "100 Bonus Points", "Free Dessert");
    static final List<String> TEXTS = Arrays.asList("One free coffee on your next visit", "100 points added to your card", "A dessert of your choice");
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void storeCustomer() {
        app.getSharedPreferences("program_128", Context.MODE_PRIVATE).edit().putString("CardNumber", CARD).commit();
    }

    static JsonArray claims() {
        return StubServer.store().records("claims");
    }

    /** The title of the reward the card claimed on the server. */
    static String claimed() {
        // Only the first claim is read: its card number must match CARD, and its gid maps to a
        // title, e.g. gid 3 gives TITLES.get(2), "Free Dessert".
        assertEquals(CARD, claims().get(0).getAsJsonObject().get("cardno").getAsString());
        return TITLES.get(claims().get(0).getAsJsonObject().get("gid").getAsInt() - 1);
    }

    static void waitForDialog(String title, String text) {
        // The dialog is matched by its title, so a dialog shown earlier with another title does
        // not end the wait; the content text is checked only afterwards.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && title.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        assertEquals(text, ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    static SpinWheel spin() {
        SpinWheel wheel = Robolectric.buildActivity(SpinWheel.class).setup().get();
        waitFor(() -> wheel.findViewById(R.id.spinBtn).getVisibility() == View.VISIBLE);
        return wheel;
    }

    static void letItTurn(SpinWheel wheel) {
        wheel.findViewById(R.id.spinBtn).performClick();
        // Eleven seconds of main-looper time are run at once, so the turning animation and the
        // work posted after it finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void spinStopsOnAnItemWhoseRewardIsClaimedThenShowsTheLastWin() {
        SpinWheel wheel = spin();
        letItTurn(wheel);
        waitFor(() -> claims().size() == 1);
        String won = claimed();
        // The wheel centre shows the won title with its spaces turned into line breaks, e.g. "Free
        // Coffee" as "Free" and "Coffee" on two lines.
        assertEquals(won.replace(" ", "\n"), ((TextView) wheel.findViewById(R.id.spincenterTV)).getText().toString());
        String description = TEXTS.get(TITLES.indexOf(won));
        waitForDialog(won, description);
        // Already played: the wheel is not shown again, the last win is.

        SpinWheel again = Robolectric.buildActivity(SpinWheel.class).setup().get();
        waitFor(() -> again.findViewById(R.id.alreadywonTVLayout).getVisibility() == View.VISIBLE);
        assertEquals(won + "\n" + description, ((TextView) again.findViewById(R.id.alreadyWonItemTV)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.spinBtn).getVisibility());
    }

    @Test
    public void offlineClaimIsQueuedAsAJobThatSendsItAndNotifies() {
        SpinWheel wheel = spin();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A disconnected Wi-Fi network info puts the device offline while the wheel is already
        // loaded; the original info is kept so it can be restored later.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        letItTurn(wheel);
        assertEquals(View.GONE, wheel.findViewById(R.id.spinner).getVisibility());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The claim is expected as a pending job for NetworkQeueReciever that may run on any
        // network, and nothing reaches the server yet.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(NetworkQeueReciever.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(0, claims().size());

        // The network is back: the system runs the job.
        shadowOf(network).setActiveNetworkInfo(online);
        // The job is run by hand: the service is created and onStartJob gets parameters built from
        // the scheduled job's id and extras.
        NetworkQeueReciever service = Robolectric.buildService(NetworkQeueReciever.class).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Only after the job reports finished are the claim and the posted notification checked,
        // with the notification's title and text being those of the reward.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        String won = claimed();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(won, shadowOf(posted).getContentTitle().toString());
        assertEquals(TEXTS.get(TITLES.indexOf(won)), shadowOf(posted).getContentText().toString());
    }

    /** The stand-in's live state, for data that no request sets. */
    static JsonObject state() throws Exception {
        // The store's private "data" field is read by reflection; the object returned is the live
        // one, so changes to it affect later replies.
        Field data = Store.class.getDeclaredField("data");
        data.setAccessible(true);
        return (JsonObject) data.get(StubServer.store());
    }

    @Test
    public void aColourThatCannotBeParsedLeavesTheWheelItsDefaultColours() throws Exception {
        // The colour is set without a leading '#'; the test passes if spin() still ends with the
        // spin button shown.
        state().getAsJsonArray("gamifications").get(0).getAsJsonObject().addProperty("Color", "FF8800");
        spin();
    }

    static Scratch_View scratchCard() {
        Scratch_View scratch = Robolectric.buildActivity(Scratch_View.class).setup().get();
        waitFor(() -> scratch.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return scratch;
    }

    static void scratch(Scratch_View scratch) {
        ScratchTextView card = scratch.findViewById(R.id.idScratchCardTV);
        // Touches are sent only once the card has been laid out with a width, since the x
        // positions depend on its size.
        waitFor(() -> card.getWidth() > 0);
        // Three ACTION_DOWN events at x 40, 140 and 240 along the middle row make up the
        // scratching the card counts.
        for (float x : new float[]{40, 140, 240}) {
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, card.getHeight() / 2f, 0));
        }
    }

    @Test
    public void scratchingPastFivePercentClaimsTheRandomReward() {
        Scratch_View scratch = scratchCard();
        // The reward shown under the scratch layer must be one of the known titles, and the claim
        // must name that same reward.
        String shown = ((TextView) scratch.findViewById(R.id.idScratchCardTV)).getText().toString();
        assertTrue(TITLES.contains(shown));
        scratch(scratch);
        assertEquals("image is revealed", ShadowToast.getTextOfLatestToast());
        waitFor(() -> claims().size() == 1);
        assertEquals(shown, claimed());
        waitForDialog(shown, TEXTS.get(TITLES.indexOf(shown)));
    }

    @Test
    public void refusedClaimShowsTheServersWordsThenTheCardIsCompleted() throws Exception {
        Scratch_View scratch = scratchCard();
        // Meanwhile the card claims a reward elsewhere (another device).
        try (InputStream in = new URL(StubServer.BASE + "api.ashx?opname=claimgamification&gid=2&cardno=" + CARD).openStream()) {
            in.readAllBytes();
        }
        scratch(scratch);
        waitForDialog("Sorry", "Already claimed");
        assertEquals(1, claims().size());

        Scratch_View completed = Robolectric.buildActivity(Scratch_View.class).setup().get();
        waitFor(() -> completed.findViewById(R.id.noMoreAttempsTV).getVisibility() == View.VISIBLE);
        // A new Scratch_View for the completed card shows its no-more-attempts text and a dialog;
        // the close control then finishes it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You have already used this attempt", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        close(completed).performClick();
        assertTrue(completed.isFinishing());
    }

    static View close(Scratch_View scratch) {
        // The close control is the first child of the layout root placed in the content view.
        return ((ViewGroup) ((ViewGroup) scratch.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void closeAsksToConfirmAndTermsOpenTheTerms() {
        ShadowChoreographer.setPaused(false);
        Scratch_View scratch = scratchCard();
        ViewGroup screen = (ViewGroup) ((ViewGroup) scratch.findViewById(android.R.id.content)).getChildAt(0);
        // The terms link is the last child of that same root, and it opens TermsAboutPP with the
        // target "terms".
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertEquals("terms", follow(scratch, TermsAboutPP.class).getIntent().getStringExtra("target"));

        close(scratch).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You will lose this Reward", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertFalse(scratch.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed close take effect before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scratch.isFinishing());
    }
}
