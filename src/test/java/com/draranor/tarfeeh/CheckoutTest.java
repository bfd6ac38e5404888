/*
 * Robolectric tests take an order from a brand menu to checkout and placement against StubServer,
 * then read back what the server stored. signIn writes the member into the program_128
 * preferences; menu fetches the brand entry through post, lets a test edit it and opens the menu
 * screen; add goes through the item details screen and hands its result back to the menu; proceed
 * taps the cart bar to reach checkout. Tests then choose address, payment boxes and branch, and
 * check totals text, dialogs and, through placed, fields of stored order A1004. One test swaps the
 * payment SDK's singleton for PaidFort by reflection and resets it afterwards.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.draranor.tarfeeh.Ordering.CheckoutActivity;
import com.draranor.tarfeeh.Ordering.OrderingBNavigationActivity;
import com.draranor.tarfeeh.Ordering.OurMenu;
import com.draranor.tarfeeh.Ordering.ShowMenuItemDetails;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.payfort.fort.android.sdk.base.FortSdk;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Checkout: lines, totals, branch, address and the three ways to pay. */
public class CheckoutTest extends AppTest {

    /** What SignIn stores for Sara (seed: member 1001, PIN 4821). */
    static void signIn() {
        // Written straight into the preferences so each test reaches checkout without the sign-in
        // screens; lat and lng give the member a location.
        RuntimeEnvironment.getApplication().getSharedPreferences("program_128", Activity.MODE_PRIVATE).edit().putString("mobilenumber", "0500000001")
                .putString("MemberID", "1001").putString("FullName", "Sara Ali").putString("VerifyPin", "4821").putString("lat", "24.7").putString("lng", "46.6").commit();
    }

    /** A V2 request to the stand-in server, sent as the app sends it; the reply. */
    static JsonObject post(String op, String body) throws Exception {
        // The two header values come from Config, as the app's own requests send them.
        HttpURLConnection http = (HttpURLConnection) new URL(StubServer.BASE + "v2.ashx?opname=" + op).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("mms_secretkey", Config.secretKey);
        http.setRequestProperty("mms_merchant", Config.merchantKey);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The whole reply is read and parsed; a reply that is not a JSON object makes
        // getAsJsonObject throw.
        return JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The first view of the screen showing this text. */
    static View view(Activity a, int textRes) {
        // Resolves the string resource first, then searches the window's decor tree.
        return view(a.getWindow().getDecorView(), a.getString(textRes));
    }

    private static View view(View v, String text) {
        // Pre-order search: a matching view wins over its descendants, and the loop stops at the
        // first child subtree that finds one.
        View found = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = view(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static MaterialDialog materialDialog() {
        // Both checks are needed because an earlier, closed dialog can still be the latest one
        // recorded.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Grill House's menu (tax 15 %, discount 5 %, delivery 10) opened as the brand list opens it, its getmenu entry edited. */
    private static OurMenu menu(Consumer<JsonObject> edit) throws Exception {
        signIn();
        // The first brand of the getmenu reply; edit runs before the extras are taken from it, so
        // a removed field never reaches the screen.
        JsonObject brand = post("getmenu", "{\"localCode\":\"1\"}").getAsJsonObject("Value").getAsJsonArray("Brands").get(0).getAsJsonObject();
        edit.accept(brand);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OurMenu.class).putExtra("mObject", brand.toString())
                .putExtra("deliveryCharges", brand.get("DeliveryCharges").getAsString()).putExtra("discount", brand.get("Discount").getAsString());
        OurMenu menu = Robolectric.buildActivity(OurMenu.class, intent).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());    // the branches have come
        return menu;
    }

    /** Adds the product in this menu row, count times, through its details screen. */
    private static void add(OurMenu menu, int row, int count) {
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        items.scrollToPosition(row);
        waitFor(() -> items.findViewHolderForAdapterPosition(row) != null);
        items.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menuItem_card).performClick();
        // The row tap starts the details screen; its intent is both used to build it and later
        // matched to the result.
        Intent open = nextStarted(menu);
        ShowMenuItemDetails details = Robolectric.buildActivity(ShowMenuItemDetails.class, open).setup().get();
        // The loop taps plus count - 1 times; with count 2 that is one tap, the screen's starting
        // quantity being taken as one.
        for (int i = 1; i < count; i++) {
            details.findViewById(R.id.plus_one_iv).performClick();
        }
        view(details, R.string.lbl_add_to_cart).performClick();
        // Returns the details screen's result to the menu as though it had finished with
        // RESULT_OK, which puts the product in the cart.
        shadowOf(menu).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
    }

    /** The cart bar's tap (the screen ignores taps in its first second; elapsedRealtime starts near 0 here). */
    private static CheckoutActivity proceed(OurMenu menu) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.findViewById(R.id.bottomViewCard).performClick();
        // follow builds the checkout screen from the intent the menu started.
        return follow(menu, CheckoutActivity.class);
    }

    /** Chicken burger x2 (44 SAR) at checkout. */
    private static CheckoutActivity checkout() throws Exception {
        OurMenu menu = menu(brand -> { });
        add(menu, 2, 2);
        return proceed(menu);
    }

    /** Chicken burger (22 SAR) and cola x2 (2 x 6 SAR) at checkout. */
    private static CheckoutActivity burgerAndTwoColas() throws Exception {
        OurMenu menu = menu(brand -> { });
        add(menu, 2, 1);
        add(menu, 4, 2);
        return proceed(menu);
    }

    private static void newAddress(CheckoutActivity co, String note) {
        view(co, R.string.lbl_add_new_address).performClick();
        waitFor(() -> co.myLatLng != null);
        Dialog map = ShadowDialog.getLatestDialog();
        ((EditText) map.findViewById(R.id.adddressNote)).setText(note);
        map.findViewById(R.id.useAddrBtn).performClick();
    }

    static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    /** The value at a dotted path ("products.0.Quantity") of the order the server stored as A1004. */
    private static String placed(String path) {
        JsonElement e = StubServer.store().order("A1004").get("orderObject");
        for (String key : path.split("\\.")) {
            e = e.isJsonArray() ? e.getAsJsonArray().get(Integer.parseInt(key)) : e.getAsJsonObject().get(key);
        }
        return e.getAsString();
    }

    @Test
    public void cashOrderToANewAddressIsStoredAndLeadsBackToOrdering() throws Exception {
        CheckoutActivity co = checkout();
        // 44 less the 5 % discount of 2.2 gives 41.8; the tax line shows 15 % of 44 = 6.6 while
        // the total stays 41.8.
        assertEquals("41.8 SAR", text(co, R.id.totalTV));
        assertEquals("(+)6.6", text(co, R.id.taxTV));
        assertEquals("(-)2.2", text(co, R.id.discountTV));
        newAddress(co, "Home, Olaya street");
        assertEquals("Home, Olaya street", text(co, R.id.newAddressCB));
        // Choosing a delivery address adds the 10 delivery charge: 41.8 + 10 = 51.8.
        assertEquals("51.8 SAR", text(co, R.id.totalTV));
        click(co, R.id.codpaymentCB, R.id.placeOrder_btn);

        MaterialDialog done = materialDialog();
        assertEquals("Your order A1004 was received", done.getContentView().getText().toString());
        assertEquals("1", StubServer.store().order("A1004").get("orderStatusCode").getAsString());
        assertEquals("1001", placed("customer.customerID"));
        assertEquals("Home, Olaya street", placed("customer.customerAddress.Address"));
        assertEquals("51.8", placed("orderNetPrice"));
        // Compared as a number with a tolerance, since the stored text of the amount may carry
        // more digits than 41.8.
        assertEquals(41.8, Double.parseDouble(placed("orderDuePayment")), 0.001);
        assertEquals("1", placed("orderpayment.0.PaymentID"));
        assertEquals("2", placed("products.0.Quantity"));

        // Confirming the dialog goes back to the ordering screen with finishOrdering set.
        done.getActionButton(DialogAction.POSITIVE).performClick();
        Intent back = nextStarted(co);
        assertEquals(OrderingBNavigationActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("finishOrdering", false));
    }

    @Test
    public void pointsPayUpToTheBalanceAndAreDeductedOnTheServer() throws Exception {
        StubServer.store().setPoints("0500000001", 400);                  // 20 SAR
        // A stored recent address makes checkout start with it, so no new address is picked.
        RuntimeEnvironment.getApplication().getSharedPreferences("program_128", Activity.MODE_PRIVATE).edit()
                .putString("recentDeliveryAddress", "{\"ID\":\"1\",\"Address\":\"Office\",\"branchAddress\":\"0\",\"Lat\":\"24.7\",\"Log\":\"46.6\"}").commit();
        CheckoutActivity co = checkout();
        // Cash is ticked first, then points cover 20 of the 51.8 total.
        click(co, R.id.codpaymentCB, R.id.pointsPaymentCB);
        waitFor(() -> "31.8 SAR".equals(text(co, R.id.totalTV)));         // 51.8 - 20
        assertEquals("(-)20", text(co, R.id.payedByPointsTV));

        click(co, R.id.placeOrder_btn);
        materialDialog();
        // The 400 points are fully spent on the server, and the points line appears as the second
        // payment entry, approved.
        assertEquals(0, StubServer.store().points("0500000001"));
        assertEquals("Office", placed("customer.customerAddress.Address"));
        assertEquals("20.0", placed("orderPayedByPoints"));
        assertEquals("Approved", placed("orderpayment.1.PaymentStatus"));
    }

    @Test
    public void unpaidOnlinePaymentShowsTheFailureAndPlacesNoOrder() throws Exception {
        CheckoutActivity co = checkout();
        newAddress(co, "Home");
        // With the real payment SDK the online payment does not succeed here, so the failure
        // dialog shows.
        click(co, R.id.onlinePaymentCB, R.id.placeOrder_btn);

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(co.getString(R.string.Failed), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(StubServer.store().records("requests").toString().contains("FortAPI/paymentApi"));
        // The payment API was called, yet no order was stored.
        assertNull(StubServer.store().order("A1004"));
    }

    /** The payment stand-in answering paid, signed as the app checks it. */
    static class PaidFort extends FortSdk {
        @Override
        protected void process(Activity activity, FortRequest request, FortInterfaces.OnTnxProcessed callback) {
            // A TreeMap keeps the keys sorted, so the string to sign is built in key order.
            Map<String, Object> reply = new TreeMap<>(Map.of("merchant_reference", request.getRequestMap().get("merchant_reference"),
                    "amount", request.getRequestMap().get("amount"), "status", "14", "response_message", "Success"));
            StringBuilder signed = new StringBuilder(Config.Fort_resp_phrase);
            reply.forEach((k, v) -> signed.append(k).append('=').append(v));
            // The signature is SHA-256 of the response phrase, each key=value in sorted order, and
            // the phrase again.
            reply.put("signature", CommonFunctions.getSha256Hash(signed + Config.Fort_resp_phrase));
            callback.onSuccess(request.getRequestMap(), new HashMap<>(reply));
        }
    }

    @Test
    public void paidOnlinePickupIsPlacedAtTheChosenBranch() throws Exception {
        Field instance = FortSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance field is replaced so the SDK's process call reaches PaidFort.
        instance.set(null, new PaidFort());
        try {
            CheckoutActivity co = checkout();
            click(co, R.id.branchpaymentCB);
            ((Spinner) co.findViewById(R.id.branchSpinner)).setSelection(1);
            waitFor(() -> !co.getWindow().getDecorView().isLayoutRequested());  // laid out: the spinner reports the choice
            click(co, R.id.onlinePaymentCB);
            assertEquals("41.8 SAR", text(co, R.id.totalTV));                // no delivery charge
            click(co, R.id.placeOrder_btn);

            materialDialog();
            // The branch picked at spinner index 1 is stored with branchID 2.
            assertEquals("2", placed("brand.branch.branchID"));
            assertEquals("1", placed("customer.customerAddress.branchAddress"));
            assertEquals("2", placed("orderpayment.0.PaymentID"));
            assertEquals("14", placed("orderpayment.0.PaymentStatus"));
        } finally {
            // Reset in finally so a failed assertion does not leave PaidFort in place for other
            // tests.
            instance.set(null, null);
        }
    }

    private static Drawable status(View branchRow) {
        // The status dot's background carries a colour filter only when the branch is open.
        return branchRow.findViewById(R.id.branchStatusView).getBackground();
    }

    @Test
    public void onlyOpenBranchesAreTintedInTheDropDown() throws Exception {
        CheckoutActivity co = checkout();
        Spinner spinner = co.findViewById(R.id.branchSpinner);
        SpinnerAdapter branches = spinner.getAdapter();
        View open = branches.getDropDownView(0, null, spinner);            // Olaya, open
        assertNotNull(status(open).getColorFilter());
        assertNull(status(branches.getDropDownView(1, null, spinner)).getColorFilter());   // Malqa, closed
        // Reusing the open branch's row for a closed one must clear the filter the earlier bind
        // set.
        assertNull(status(branches.getDropDownView(1, open, spinner)).getColorFilter());   // in the open one's row
    }

    @Test
    public void aSecondQuickTapOnARemovedLineRemovesNoOther() throws Exception {
        CheckoutActivity co = burgerAndTwoColas();
        RecyclerView lines = co.findViewById(R.id.orderItemsRV);
        waitFor(() -> lines.findViewHolderForAdapterPosition(0) != null);
        View remove = lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.removeItemIV);
        // The second tap hits the same holder whose line is already gone; only one line may go.
        remove.performClick();
        remove.performClick();                                              // before the rows are laid out again
        assertEquals(1, co.productsObjList.size());
        assertEquals("Cola", co.productsObjList.get(0).Name);
        // What remains is the two colas: 12 less 5 % = 11.4.
        assertEquals("11.4 SAR", text(co, R.id.totalTV));                  // 12 - 5 %
    }

    @Test
    public void stalledOrderAndPaymentRequestsLetTheScreenGo() throws Exception {
        CheckoutActivity co = checkout();
        newAddress(co, "Home");
        synchronized (StubServer.store()) {                                 // the stand-in takes the requests but answers none
            // Each payment way is placed while no reply can come, and progressEnds must still see
            // the progress close.
            for (int payment : new int[]{R.id.codpaymentCB, R.id.onlinePaymentCB}) {
                click(co, payment, R.id.placeOrder_btn);
                OrderingMenuTest.progressEnds();
            }
        }
        // the late answers reach no one
        waitFor(() -> StubServer.store().order("A1004") != null && StubServer.store().records("requests").toString().contains("FortAPI"));
    }

    private static void edit(RecyclerView lines, int row, boolean plusOne, String note) {
        // Opens the row's editor dialog, optionally adds one, sets the note and confirms.
        waitFor(() -> lines.findViewHolderForAdapterPosition(row) != null);
        lines.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.editItemIV).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        if (plusOne) {
            editor.findViewById(R.id.plus_one_iv).performClick();
        }
        ((EditText) editor.findViewById(R.id.orderNoteET)).setText(note);
        editor.findViewById(R.id.updateItemBtn).performClick();
    }

    @Test
    public void totalsFollowLineEditsAndRemoval() throws Exception {
        CheckoutActivity co = burgerAndTwoColas();
        // 22 + 2 x 6 = 34, less 5 % = 32.3.
        assertEquals("32.3 SAR", text(co, R.id.totalTV));                  // 34 - 5 %

        RecyclerView lines = co.findViewById(R.id.orderItemsRV);
        edit(lines, 1, true, "no ice");
        assertEquals("38.0 SAR", text(co, R.id.totalTV));                  // 22 + 3 x 6 = 40 - 5 %
        assertEquals("no ice", co.productsObjList.get(1).Note);
        edit(lines, 1, false, "");
        // An empty note is stored as "-".
        assertEquals("-", co.productsObjList.get(1).Note);

        waitFor(() -> lines.findViewHolderForAdapterPosition(0) != null);
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.removeItemIV).performClick();
        assertEquals("17.1 SAR", text(co, R.id.totalTV));                  // 18 - 5 %
        assertEquals(1, co.productsObjList.size());
    }

    @Test
    public void totalsHoldUnderArabicAndForABrandWithoutTax() throws Exception {
        Locale before = Locale.getDefault();
        try {
            // The brand's tax percentage is removed before the menu opens, and the default locale
            // is set to Arabic before checkout.
            OurMenu menu = menu(brand -> brand.remove("TaxPercentage"));
            add(menu, 2, 2);
            Locale.setDefault(new Locale("ar"));
            CheckoutActivity co = proceed(menu);
            RecyclerView lines = co.findViewById(R.id.orderItemsRV);
            waitFor(() -> lines.getAdapter().getItemCount() == 1);
            // The totals match those of the taxed brand: 41.8, and 51.8 with delivery.
            assertEquals("41.8 SAR", text(co, R.id.totalTV));
            newAddress(co, "Home");
            click(co, R.id.codpaymentCB);
            assertEquals("51.8 SAR", text(co, R.id.totalTV));
            click(co, R.id.placeOrder_btn);
            materialDialog();
            // The stored discount keeps a '.' decimal separator under the Arabic default locale.
            assertEquals("2.2", placed("orderDiscount"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void placingChecksTheAddressThePaymentAndThePointsBalance() throws Exception {
        CheckoutActivity co = checkout();
        click(co, R.id.placeOrder_btn);                                     // no address
        // A missing address is signalled by animating its card, and a missing payment by animating
        // the payment card.
        assertNotNull(co.findViewById(R.id.deliveryAddressCard).getAnimation());
        newAddress(co, "Home");
        click(co, R.id.placeOrder_btn);                                     // no payment
        assertNotNull(co.findViewById(R.id.paymentMethodCard).getAnimation());
        // An always-true wait lets pending work run, so a request sent by mistake would be
        // recorded before the check.
        waitFor(() -> true);
        assertFalse(StubServer.store().records("requests").toString().contains("neworder"));

        StubServer.store().setPoints("0500000001", 0);
        CheckBox points = co.findViewById(R.id.pointsPaymentCB);
        points.performClick();
        // With a zero balance the points box is unticked again and a toast explains why.
        waitFor(() -> !points.isChecked());
        assertEquals(co.getString(R.string.youdonthaveenoughbalance), ShadowToast.getTextOfLatestToast());

        StubServer.store().setPoints("0500000001", 400);                  // 20 SAR
        click(co, R.id.codpaymentCB, R.id.pointsPaymentCB);
        waitFor(() -> "31.8 SAR".equals(text(co, R.id.totalTV)));
        // The balance is lowered after the total was computed, so placing must be refused with the
        // 20 SAR needed, untick points, leave the balance at 100 and store no order.
        StubServer.store().setPoints("0500000001", 100);                  // spent meanwhile
        click(co, R.id.placeOrder_btn);
        MaterialDialog refused = materialDialog();
        assertEquals("Insufficient balance -  (20.0 SAR)", refused.getContentView().getText().toString());
        assertFalse(points.isChecked());
        assertEquals(100, StubServer.store().points("0500000001"));
        assertNull(StubServer.store().order("A1004"));
    }
}
