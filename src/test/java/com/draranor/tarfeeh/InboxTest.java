/*
 * Robolectric tests of the notifications inbox. Messages are pushed through PushTest.push, and the
 * inbox is opened either from the drawer header bell or built directly. Each test checks the list
 * order, the unread count that DBHelper keeps under "viewed = 0", and what a row tap starts. Row
 * taps lead to a MaterialDialog, to the Survey or Scratch_View activity, or to a
 * GeneralDialogFragment on the platform fragment manager. A promo-code tap sends its stored URL to
 * StubServer. The @Before step stores a mobile number and card number in the "program_128"
 * preferences, so every test runs as a known customer.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.PushTest.push;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.draranor.tarfeeh.Activities.Scratch_View;
import com.draranor.tarfeeh.Activities.Survey;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.draranor.tarfeeh.SQLDB.NotifciationsActivity;
import com.draranor.tarfeeh.SQLDB.NotificationsAdapter;
import com.draranor.tarfeeh.SQLDB.PromoCodesAdapter;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The notifications inbox behind the drawer bell, with its promo codes. */
public class InboxTest extends AppTest {

    /**
     * The Robolectric application context. The preferences setup and each DBHelper here use it, so
     * the tests read the same storage the activities write.
     */
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. commit() writes at once, so activities built afterwards already see
     * the stored customer.
     */
    @Before
    public void storeCustomer() {
        app.getSharedPreferences("program_128", Context.MODE_PRIVATE).edit()
                .putString("mobilenumber", "0500000001").putString("CardNumber", "1234567812345678").commit();
    }

    /**
     * Waits until the list has bound a view holder at that adapter position, which is null before
     * layout or while the row is off screen. It then returns the TextView with that id inside the
     * row.
     */
    static TextView row(RecyclerView list, int position, int id) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Does not wait, so the holder must already be bound, for example by an earlier row() call.
     * Otherwise the lookup returns null and the click throws.
     */
    static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void bellListsNewestFirstAndEachTapMarksReadAndActs() {
        // Pushed oldest first. The list shows newest first, so rows 0 to 3 are the popup, the
        // survey, the promotion and the game.
        push("openActivity", "gamification", "title", "Scratch and win", "body", "A reward waits");
        push("openActivity", "Promotion", "title", "Weekend offer", "body", "Double points", "promoURL", StubServer.BASE + "images/promo_2.png");
        push("openActivity", "Survey", "title", "How was it?", "body", "Rate your visit", "transactionID", "T88", "questions", "Service_Speed");
        push("openActivity", "popup", "title", "Hello", "body", "Branch opening");
        BaseDrawerActivity drawer = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_notifications).performClick();
        NotifciationsActivity inbox = follow(drawer, NotifciationsActivity.class);
        RecyclerView list = inbox.findViewById(R.id.notificationsRV);
        DBHelper db = new DBHelper(app);

        // Checks both ends of the list: the last push is row 0 and the first push is row 3, and
        // all four start unread.
        assertEquals("Hello", row(list, 0, R.id.notificationTitle).getText().toString());
        assertEquals("Scratch and win", row(list, 3, R.id.notificationTitle).getText().toString());
        assertEquals(4, db.numberOfRows("viewed = 0"));

        // The popup row leaves one fewer unread (4 to 3) and shows a dialog titled with the push
        // title.
        tap(list, 0);
        assertEquals(3, db.numberOfRows("viewed = 0"));
        assertEquals("Hello", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // The survey row hands the push's transactionID to Survey as the "Transaction_ID" extra
        // and marks one more row read.
        tap(list, 1);
        Intent survey = nextStarted(inbox);
        assertEquals(Survey.class.getName(), survey.getComponent().getClassName());
        assertEquals("T88", survey.getStringExtra("Transaction_ID"));
        assertEquals(2, db.numberOfRows("viewed = 0"));

        tap(list, 2);
        // The fragment is found by its "dialog" tag once it has been added. Its "url" argument
        // carries the push's promoURL unchanged.
        waitFor(() -> inbox.getFragmentManager().findFragmentByTag("dialog") != null);
        GeneralDialogFragment promo = (GeneralDialogFragment) inbox.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(StubServer.BASE + "images/promo_2.png", promo.getArguments().getString("url"));

        tap(list, 3);
        assertEquals(Scratch_View.class.getName(), nextStarted(inbox).getComponent().getClassName());
        // Each of the four taps marked one row read, so unread falls from 4 to 0. The table itself
        // keeps 4 minus 2 = 2 rows, the popup and the promotion.
        assertEquals(0, db.numberOfRows("viewed = 0"));
        // The survey and the game leave the inbox once opened.
        assertEquals(2, db.numberOfRows(null));
    }

    @Test
    public void listsLeftWithoutACursorCountNothingAndACardTapStillWorks() {
        push("openActivity", "popup", "title", "Hello", "body", "Branch opening");
        NotifciationsActivity inbox = Robolectric.buildActivity(NotifciationsActivity.class).setup().get();
        RecyclerView list = inbox.findViewById(R.id.notificationsRV);
        RecyclerView codes = inbox.findViewById(R.id.promoCodesRV);
        // The returned view is unused. The call only waits for row 0 to be bound, so a holder
        // still exists to tap after both cursors are swapped out.
        row(list, 0, R.id.notificationTitle);
        ((NotificationsAdapter) list.getAdapter()).swapCursor(null);
        ((PromoCodesAdapter) codes.getAdapter()).swapCursor(null);

        // The holder bound before the swap still opens the popup dialog, while both adapters now
        // report zero items.
        tap(list, 0);
        assertEquals("Hello", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, codes.getAdapter().getItemCount());
    }

    @Test
    public void redeemingAPromoCodeSendsItsUrlOnceAndMarksItUsed() {
        // Inserts a promo code straight into the "promoCodes" table before the screen is built, so
        // the list shows it on its first load.
        ContentValues code = new ContentValues();
        code.put("id", 1);
        code.put("title", "Welcome gift");
        code.put("body", "10 bonus points");
        // timeAgo holds the current time in epoch milliseconds, stored as a string.
        code.put("timeAgo", String.valueOf(System.currentTimeMillis()));
        code.put("type", "points");
        // The url calls StubServer's redeempromo operation with code WELCOME10. The test later
        // reads that code back from the promoRedemptions records.
        code.put("url", StubServer.BASE + "api.ashx?opname=redeempromo&code=WELCOME10&cardno=1234567812345678");
        new DBHelper(app).getWritableDatabase().insert("promoCodes", null, code);
        NotifciationsActivity inbox = Robolectric.buildActivity(NotifciationsActivity.class).setup().get();
        RecyclerView codes = inbox.findViewById(R.id.promoCodesRV);
        assertEquals("Welcome gift", row(codes, 0, R.id.promoTitle).getText().toString());

        // One tap should show the "coupon" fragment, record exactly one redemption on the server
        // and fill usedOn on the row.
        tap(codes, 0);
        waitFor(() -> inbox.getFragmentManager().findFragmentByTag("coupon") != null);
        waitFor(() -> StubServer.store().records("promoRedemptions").size() == 1);
        assertEquals("WELCOME10", StubServer.store().records("promoRedemptions").get(0).getAsJsonObject().get("code").getAsString());
        waitFor(() -> {
            // Each poll opens a fresh DBHelper and cursor, closed by try-with-resources. An empty
            // table makes moveToFirst false, so the wait goes on.
            try (Cursor c = new DBHelper(app).getAllDataInTable("promoCodes", "id")) {
                return c.moveToFirst() && !c.getString(c.getColumnIndex("usedOn")).isEmpty();
            }
        });

        GeneralDialogFragment coupon = (GeneralDialogFragment) inbox.getFragmentManager().findFragmentByTag("coupon");
        // Closes the coupon so the used code can be tapped a second time.
        coupon.getView().findViewById(R.id.gd_close).performClick();
        waitFor(() -> true);
        tap(codes, 0);
        waitFor(() -> true);
        // Counts redeempromo in the request log as split pieces minus one. A single request gives
        // two pieces, so 1 means the second tap sent nothing.
        assertEquals(1, StubServer.store().records("requests").toString().split("redeempromo").length - 1);
    }
}
