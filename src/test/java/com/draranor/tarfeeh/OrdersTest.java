/*
 * Exercises the order history tab, the order details screen and the cancel flow against the orders
 * held in StubServer's store. historyTab launches the bottom-navigation activity, switches to the
 * history fragment and keeps the activity in nav and the list in list. row, status and open all
 * read those two fields, so each test must call history or historyTab before using them. open taps
 * a row and follows into OrderDetails, and cancel follows on from there into CancelOrderActivity.
 * Several tests change the store directly, then refresh or reopen a screen and check that it shows
 * the change.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.CheckoutTest.materialDialog;
import static com.draranor.tarfeeh.CheckoutTest.text;
import static com.draranor.tarfeeh.CheckoutTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.draranor.tarfeeh.Ordering.CancelOrderActivity;
import com.draranor.tarfeeh.Ordering.OrderDetails;
import com.draranor.tarfeeh.Ordering.OrderHistoryFragment;
import com.draranor.tarfeeh.Ordering.OrderingBNavigationActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** Order history, order details, cancel an order. */
public class OrdersTest extends AppTest {

    /**
     * Activity built by the latest historyTab call. It is null until then, and every helper that
     * reads it needs it set.
     */
    private OrderingBNavigationActivity nav;
    /**
     * The history fragment's RecyclerView, set by historyTab and read by row, status and open.
     */
    private RecyclerView list;

    /** Sara's history tab, loaded. */
    private OrderHistoryFragment history() {
        // Signs in first so the tab asks for a customer's orders. The wait below returns only once
        // the first page has been bound to the adapter.
        CheckoutTest.signIn();
        OrderHistoryFragment history = historyTab();
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return history;
    }

    /** The history tab of the signed-in customer, its list in the field. */
    private OrderHistoryFragment historyTab() {
        // setup() runs the activity through create, start and resume, so the bottom navigation
        // exists before the history item is selected.
        nav = Robolectric.buildActivity(OrderingBNavigationActivity.class).setup().get();
        ((BottomNavigationView) nav.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_order_history);
        // A one-element array lets the waitFor lambda store the fragment it finds, because the
        // lambda can only capture effectively final locals.
        OrderHistoryFragment[] history = {null};
        // Waits for both the tagged fragment and its view, since reading the list from a fragment
        // whose view is still null would throw.
        waitFor(() -> (history[0] = (OrderHistoryFragment) nav.getSupportFragmentManager().findFragmentByTag("3")) != null
                && history[0].getView() != null);
        list = history[0].getView().findViewById(R.id.recylcerView);
        return history[0];
    }

    /**
     * Reads the text of one view in row i. It scrolls first because a RecyclerView only binds
     * holders near the visible area, and findViewHolderForAdapterPosition returns null for an
     * unbound row.
     */
    private String row(int i, int id) {
        list.scrollToPosition(i);
        waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }

    /** The status shown in this row once the list holds count orders (else null). */
    private String status(int count, int i) {
        // Gives null while the adapter holds a different number of orders, so a waitFor on it
        // keeps polling until a refresh has replaced the list. It does not scroll, so it only
        // suits rows that are already bound.
        RecyclerView.ViewHolder h = list.getAdapter().getItemCount() == count ? list.findViewHolderForAdapterPosition(i) : null;
        return h == null ? null : ((TextView) h.itemView.findViewById(R.id.orderStatus)).getText().toString();
    }

    /** Taps the order row (the list ignores taps in its first second) and opens its details. */
    private OrderDetails open(int i) {
        // The text itself is not needed; calling row brings the row on screen and waits until it
        // has a holder to click.
        row(i, R.id.orderID);
        // Moves the main looper's clock one second forward, so the click lands after the list's
        // opening quiet period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.brandCard).performClick();
        return follow(nav, OrderDetails.class);
    }

    private static CancelOrderActivity cancel(OrderDetails details) {
        view(details, R.string.lbl_cancel_order).performClick();
        return follow(details, CancelOrderActivity.class);
    }

    @Test
    public void historyListsTheCustomersOrdersNewestFirstAndRefreshes() {
        OrderHistoryFragment history = history();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Order ID : A1003", row(0, R.id.orderID));
        assertEquals("Chicken burger, Cola", row(0, R.id.orderBrand));
        assertEquals("42.3 SAR", row(0, R.id.orderCost));
        assertEquals("New", row(0, R.id.orderStatus));
        assertEquals("In the Kitchen", row(1, R.id.orderStatus));
        assertEquals("Order ID : A1001", row(2, R.id.orderID));

        // Moves A1002 to status code "3" in the store only. The pull-to-refresh must fetch it
        // again, and the wait ends when row 1 shows the out-for-delivery text while the list still
        // has 3 orders.
        StubServer.store().setOrderStatus("A1002", "3");
        history.onRefresh();                                                // pulled down
        waitFor(() -> nav.getString(R.string.outForDelivery).equals(status(3, 1)));
    }

    @Test
    public void anEmptyHistoryShowsItsNoticeUntilOrdersCome() throws Exception {
        CheckoutTest.signIn();
        // Overwrites the stored member ID after sign-in, so the tab that opens next requests
        // orders for a customer who has none.
        RuntimeEnvironment.getApplication().getSharedPreferences("program_128", Activity.MODE_PRIVATE).edit()
                .putString("MemberID", "1002").commit();                   // Omar, no orders yet
        OrderHistoryFragment history = historyTab();
        View notice = history.getView().findViewById(R.id.reciepticon);
        waitFor(() -> notice.getVisibility() == View.VISIBLE);
        // Copies A1003's order object, gives it to customer 1002 and posts it as a new order, so
        // the refresh then returns exactly one order.
        JsonObject order = StubServer.store().order("A1003").getAsJsonObject("orderObject");
        order.getAsJsonObject("customer").addProperty("customerID", "1002");
        CheckoutTest.post("neworder", order.toString());
        history.onRefresh();                                                // pulled down
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Both the empty-list icon and its text must be hidden once an order arrives.
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(View.GONE, history.getView().findViewById(R.id.reciepttext).getVisibility());
    }

    @Test
    public void stalledCancelAndHistoryRequestsLetTheScreensGo() {
        OrderHistoryFragment history = history();
        CancelOrderActivity cancel = cancel(open(0));
        cancel.findViewById(R.id.reason2CB).performClick();
        SwipeRefreshLayout refresh = history.getView().findViewById(R.id.swipe_refresh_layout);
        // Both screens must stop waiting on their own while the replies are held back: the cancel
        // progress ends and the refresh spinner stops.
        synchronized (StubServer.store()) {                                 // the stand-in takes the requests but answers none
            view(cancel, R.string.lbl_cancel_order).performClick();
            OrderingMenuTest.progressEnds();
            history.onRefresh();
            waitFor(() -> !refresh.isRefreshing());
        }
        // the late answers reach no one
        waitFor(() -> OrderingMenuTest.sent("getcustomerorders") == 2 && "5".equals(StubServer.store().order("A1003").get("orderStatusCode").getAsString()));
    }

    @Test
    public void detailsShowTheLinesTotalsPaymentAndStatus() {
        history();
        OrderDetails d = open(0);
        assertEquals("Order ID : A1003", text(d, R.id.orderIDTV));
        assertEquals("New", text(d, R.id.orderStatusTV));
        RecyclerView lines = d.findViewById(R.id.orderItemsRV);
        // The item lines are bound separately from the header, so the test waits for the second
        // line (Cola) to get a holder.
        waitFor(() -> lines.findViewHolderForAdapterPosition(1) != null);
        View cola = lines.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Cola", ((TextView) cola.findViewById(R.id.itemNameTV)).getText().toString());
        assertEquals("x2", ((TextView) cola.findViewById(R.id.itemQtyTV)).getText().toString());
        assertEquals("12.0", ((TextView) cola.findViewById(R.id.itemPriceTV)).getText().toString());
        assertEquals("29.57", text(d, R.id.subTotalTV));
        assertEquals("4.43", text(d, R.id.orderTaxTV));
        assertEquals("42.3 SAR", text(d, R.id.totalTV));
        assertEquals(d.getString(R.string.cod), text(d, R.id.paymentTypeCB));
        assertEquals("Office, King Fahd Road", text(d, R.id.deliveryAddressCB));
    }

    @Test
    public void cancelNeedsAReasonThenDetailsAndHistoryShowItCancelled() {
        history();
        OrderDetails details = open(0);
        CancelOrderActivity cancel = cancel(details);
        // No reason is checked yet. The tap must animate the reason card and send no cancelorder
        // request.
        view(cancel, R.string.lbl_cancel_order).performClick();            // no reason yet
        assertNotNull(cancel.findViewById(R.id.reasonCardView).getAnimation());
        waitFor(() -> true);
        assertFalse(StubServer.store().records("requests").toString().contains("cancelorder"));

        // Checking a reason makes the same tap go through, and the store's status becomes "5".
        cancel.findViewById(R.id.reason2CB).performClick();
        view(cancel, R.string.lbl_cancel_order).performClick();
        MaterialDialog done = materialDialog();
        assertEquals("Order A1003 was cancelled", done.getContentView().getText().toString());
        assertEquals("5", StubServer.store().order("A1003").get("orderStatusCode").getAsString());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        // Robolectric does not pass results between activities by itself. receiveResult hands
        // CancelOrderActivity's result code and intent to the details screen, which then shows
        // Cancelled.
        shadowOf(details).receiveResult(cancel.getIntent(), shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
        assertEquals("Cancelled", text(details, R.id.orderStatusTV));

        details.onBackPressed();
        // The same hand-off from details back to the navigation activity; the history list must
        // then show Cancelled in row 0 with all 3 orders still listed.
        shadowOf(nav).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        waitFor(() -> "Cancelled".equals(status(3, 0)));
    }

    @Test
    public void onlyANewOrderCanBeCancelled() {
        history();
        // For an order that is not new, tapping cancel shows a toast and starts no activity.
        OrderDetails inKitchen = open(1);                                   // A1002, status 2
        view(inKitchen, R.string.lbl_cancel_order).performClick();
        assertEquals(inKitchen.getString(R.string.orderisalreadyinthekitchen), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(inKitchen));

        inKitchen.onBackPressed();
        OrderDetails listedNew = open(0);                                   // A1003
        // The store changes after the details screen was opened, so the screen still offers
        // cancel. The server then refuses in a dialog, and the status stays "2".
        StubServer.store().setOrderStatus("A1003", "2");                    // the kitchen took it meanwhile
        CancelOrderActivity cancel = cancel(listedNew);
        cancel.findViewById(R.id.reason1CB).performClick();
        view(cancel, R.string.lbl_cancel_order).performClick();
        MaterialDialog refused = materialDialog();
        assertEquals("This order can no longer be cancelled", refused.getContentView().getText().toString());
        refused.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("2", StubServer.store().order("A1003").get("orderStatusCode").getAsString());
    }

    @Test
    public void historyComesInPagesOfFifty() throws Exception {
        // 48 copies plus the 3 seeded orders make 51. The first page holds 50, and scrolling to
        // the end loads a second page with the one oldest order, A1001, at position 50.
        for (int i = 0; i < 48; i++) {                                      // 51 orders with the seed's 3
            CheckoutTest.post("neworder", StubServer.store().order("A1003").get("orderObject").toString());
        }
        history();
        assertEquals(50, list.getAdapter().getItemCount());
        row(49, R.id.orderID);                                              // scrolled to the end
        waitFor(() -> list.getAdapter().getItemCount() == 51);
        assertEquals("Order ID : A1001", row(50, R.id.orderID));
        waitFor(() -> true);
        // Counts occurrences of the request name: a text with two occurrences splits into 3
        // pieces, so length minus 1 gives 2, one per page.
        assertEquals(2, StubServer.store().records("requests").toString().split("getcustomerorders").length - 1);
    }
}
