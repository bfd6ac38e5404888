/*
 * Tests of the ordering home, a brand's menu and the brand selector, plus helpers that
 * ItemDetailsTest also uses. brands waits for the brand list, and openMenu and openItem walk from
 * the home to a menu and on to an item screen. clickAddToCart presses the item screen's last bar
 * button, and sent counts an operation in StubServer's request log. The tests cover tab switching
 * and back, recreation, unanswered requests and the finishOrdering back path. They also fill the
 * cart through to the CheckoutActivity intent.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draranor.tarfeeh.Ordering.BrandSelector;
import com.draranor.tarfeeh.Ordering.CheckoutActivity;
import com.draranor.tarfeeh.Ordering.OrderHistoryFragment;
import com.draranor.tarfeeh.Ordering.OrderMainFragment;
import com.draranor.tarfeeh.Ordering.OrderingBNavigationActivity;
import com.draranor.tarfeeh.Ordering.OurMenu;
import com.draranor.tarfeeh.Ordering.ShowMenuItemDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

/** Ordering home, brand menu, brand selector. */
public class OrderingMenuTest extends AppTest {

    /** Waits for the getmenu brands in a list and returns the list. */
    static RecyclerView brands(Activity activity) {
        // Two brands are expected. The looper clock then moves on one second, so callers can tap
        // at once.
        RecyclerView list = activity.findViewById(R.id.brandsRV);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the taps' one-second guard
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The ordering home as the dashboard opens it, then the menu of the brand at that row. */
    static OurMenu openMenu(int brand) {
        OrderingBNavigationActivity ordering = Robolectric.buildActivity(OrderingBNavigationActivity.class).setup().get();
        RecyclerView list = brands(ordering);
        // The tap goes to the brandCard view inside the row, not to the row itself.
        list.findViewHolderForAdapterPosition(brand).itemView.findViewById(R.id.brandCard).performClick();
        OurMenu menu = follow(ordering, OurMenu.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the branches have come
        return menu;
    }

    /** Taps the item at that row of the menu and opens its details screen. */
    static ShowMenuItemDetails openItem(OurMenu menu, int row) {
        // scrollToPosition asks for the row to be laid out, and the wait ends once its holder is
        // bound.
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        items.scrollToPosition(row);
        waitFor(() -> items.findViewHolderForAdapterPosition(row) != null);
        items.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menuItem_card).performClick();
        // The menu starts the item screen for a result, so the intent is taken from that pending
        // start and used to build the item screen here. Its result must later be handed back by
        // hand.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ShowMenuItemDetails.class, intent).setup().get();
    }

    @Test
    public void orderCardListsTheMenuBrandsUnderTheDashboardBanners() {
        BaseDrawerActivity drawer = signedIn();

        drawer.findViewById(R.id.orderNow_card).performClick();
        OrderingBNavigationActivity ordering = follow(drawer, OrderingBNavigationActivity.class);
        RecyclerView list = brands(ordering);
        assertEquals("Grill House", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.brandNameTV));
        assertEquals("China Garden", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.brandNameTV));
        // The banner pager is shown with two pages.
        ViewPager pager = ordering.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());

        BottomNavigationView tabs = ordering.findViewById(R.id.bottom_navigation);
        // Each tab's fragment sits under a tag: "1" for the brands and "3" for order history.
        // Switching hides the other fragment rather than removing it, and back from history shows
        // "1" again.
        tabs.findViewById(R.id.nav_order_history).performClick();
        FragmentManager fm = ordering.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("3") != null && fm.findFragmentByTag("3").isVisible());
        assertTrue(fm.findFragmentByTag("1").isHidden());
        ordering.onBackPressed();
        waitFor(() -> fm.findFragmentByTag("1").isVisible());
        assertTrue(fm.findFragmentByTag("3").isHidden());
    }

    @Test
    public void recreatedOrderingKeepsOneFragmentPerTab() {
        // The home loads, switches to history, then is recreated. Exactly two tab fragments, one
        // main and one history, must remain, so the restored ones are reused rather than joined by
        // new copies.
        ActivityController<OrderingBNavigationActivity> first = Robolectric.buildActivity(OrderingBNavigationActivity.class).setup();
        brands(first.get());
        ((BottomNavigationView) first.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_order_history);
        waitFor(() -> sent("getcustomerorders") == 1);                     // the history tab has loaded
        OrderingBNavigationActivity ordering = BrandsTest.recreated(first); // e.g. turned
        FragmentManager fm = ordering.getSupportFragmentManager();
        assertEquals(2, fm.getFragments().stream().filter(f -> f instanceof OrderMainFragment || f instanceof OrderHistoryFragment).count());
        ordering.onBackPressed();                                           // from the history tab to the brands
        waitFor(() -> fm.findFragmentByTag("1").isVisible());
        assertTrue(fm.findFragmentByTag("3").isHidden());
    }

    /**
     * Takes whatever dialog is latest at the call, so call it after the progress dialog has shown.
     * It then waits until that dialog is hidden.
     */
    static void progressEnds() {
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /**
     * Counts op in the request log's text as split pieces minus one. The -1 limit keeps trailing
     * empty pieces, so an occurrence at the very end still counts. For example, "getmenu x
     * getmenu" splits into three pieces, giving 2.
     */
    static int sent(String op) {
        return StubServer.store().records("requests").toString().split(op, -1).length - 1;
    }

    @Test
    public void stalledMenuAndBranchRequestsLetTheScreensGo() {
        OrderingBNavigationActivity ordering = Robolectric.buildActivity(OrderingBNavigationActivity.class).setup().get();
        RecyclerView list = brands(ordering);
        // While this block holds the store's monitor, both screens are opened, and each one's
        // progress dialog must still close.
        synchronized (StubServer.store()) {                                 // the stand-in takes the requests but answers none
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.brandCard).performClick();
            follow(ordering, OurMenu.class);                                // its branches
            progressEnds();
            Robolectric.buildActivity(BrandSelector.class).setup();         // its menu
            progressEnds();
        }
        // After the block, the log must show two getmenu requests and one getallbrands.
        waitFor(() -> sent("getmenu") == 2 && sent("getallbrands") == 1);  // the late answers reach no one
    }

    @Test
    public void backAfterAFinishedOrderReturnsToTheDrawer() {
        // With finishOrdering set, back starts BaseDrawerActivity and finishes the ordering home.
        Intent intent = new Intent().putExtra("finishOrdering", true);
        OrderingBNavigationActivity ordering = Robolectric.buildActivity(OrderingBNavigationActivity.class, intent).setup().get();
        ordering.onBackPressed();
        assertEquals(BaseDrawerActivity.class.getName(), nextStarted(ordering).getComponent().getClassName());
        assertTrue(ordering.isFinishing());
    }

    @Test
    public void brandMenuFillsTheCartAndOpensCheckout() throws Exception {
        OurMenu menu = openMenu(0);
        RecyclerView categories = menu.findViewById(R.id.categoryRV);
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        // The first brand's menu has two categories and six rows, and its toolbar shows the brand
        // name.
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals(6, items.getAdapter().getItemCount());
        assertEquals("Grill House", ((Toolbar) menu.findViewById(R.id.toolbar)).getTitle().toString());

        // Tapping the second category scrolls the items so that row 3, the Drinks header, is first
        // visible.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        LinearLayoutManager lm = (LinearLayoutManager) items.getLayoutManager();
        waitFor(() -> lm.findFirstVisibleItemPosition() == 3);
        assertEquals("Drinks", text(lm.findViewByPosition(3), R.id.catNameTV));

        // Item row 4 goes to the cart unchanged. The item screen was built apart from the menu, so
        // its result is passed back with receiveResult.
        ShowMenuItemDetails details = openItem(menu, 4);
        clickAddToCart(details);
        shadowOf(menu).receiveResult(details.getIntent(), Activity.RESULT_OK,
                shadowOf(details).getResultIntent());
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        // The bag action appears once the cart has a line. Its badge reads 1, and the bottom card
        // shows the total 6.0.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_bag).isVisible());
        TextView badge = toolbar.getMenu().findItem(R.id.action_bag).getActionView().findViewById(R.id.cart_badge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.bottomViewCard).getVisibility());
        assertEquals("6.0", text(menu.findViewById(R.id.bottomViewCard), R.id.totalTV));

        // Tapping the bottom card starts CheckoutActivity with the order and the brand's branches
        // as JSON strings: one product with ProductID 601, and two branches.
        menu.findViewById(R.id.bottomViewCard).performClick();
        Intent checkout = nextStarted(menu);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        JSONObject order = new JSONObject(checkout.getStringExtra("orderObj"));
        assertEquals("601", order.getJSONArray("products").getJSONObject(0).getString("ProductID"));
        JSONArray branches = new JSONArray(checkout.getStringExtra("branchesObj"));
        assertEquals(2, branches.length());
        assertEquals("Grill House Olaya", branches.getJSONObject(0).getString("BranchTitle"));
    }

    /** The "add to cart" button of the item screen (it has no id; it ends the bottom bar). */
    static void clickAddToCart(ShowMenuItemDetails details) {
        // Relies on the button staying the bar's last child; any view added after it would take
        // the click.
        android.view.ViewGroup bar = details.findViewById(R.id.addToCardLayout);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
    }

    @Test
    public void brandSelectorListsTheMenuBrands() {
        // Built directly with no intent, it lists the same two brands.
        BrandSelector selector = Robolectric.buildActivity(BrandSelector.class).setup().get();
        RecyclerView list = brands(selector);
        assertEquals("China Garden", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.brandNameTV));
    }
}
