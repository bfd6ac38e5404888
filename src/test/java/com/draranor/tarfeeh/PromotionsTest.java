/*
 * Opens the promotions list from the drawer and checks offer text and image loading, the empty
 * state, the offline cache and recreation by the system. The @Before method stores English as the
 * chosen language before each test. promotions opens the menu item and waits for the list view,
 * and requested searches the server's recorded request paths.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.BrandsTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.Fragments.Dashboard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Promotions. */
public class PromotionsTest extends AppTest {

    /** English chosen, as Welcome stores it on the next launch; without it the offers come in Arabic. */
    @Before
    public void english() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Locale", "en").commit();
    }

    private static RecyclerView promotions(BaseDrawerActivity drawer) {
        // The fragment is added asynchronously, so the RecyclerView is looked up only after it
        // appears.
        open(drawer, R.id.nav_BrandPromotions);
        waitFor(() -> drawer.findViewById(R.id.recylcerView) != null);
        return drawer.findViewById(R.id.recylcerView);
    }

    private static boolean requested(String part) {
        return StubServer.store().records("requests").toString().contains(part);
    }

    @Test
    public void promotionsShowOfferTextAndImage() {
        RecyclerView list = promotions(signedIn());
        // The store is seeded with three offers.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("20% off all burgers", ((TextView) row.findViewById(R.id.bannerText)).getText().toString());
        // The row's image is fetched from the server, which shows up as a recorded request for its
        // path.
        waitFor(() -> requested("/images/offer_1.png"));
    }

    @Test
    public void noPromotionsShowTheEmptyState() {
        // Clearing the offers before sign-in makes the first load return none.
        StubServer.store().clear("offers");
        BaseDrawerActivity drawer = signedIn();
        RecyclerView list = promotions(drawer);
        waitFor(() -> drawer.findViewById(R.id.reciepttext).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.reciepticon).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineShowsTheLastPromotions() {
        BaseDrawerActivity drawer = signedIn();
        RecyclerView online = promotions(drawer);
        waitFor(() -> online.getAdapter() != null && online.getAdapter().getItemCount() == 3);

        // With no active network, the app sees itself as offline.
        shadowOf((ConnectivityManager) drawer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Switching to feedback removes the promotions fragment, so the list found afterwards
        // belongs to a freshly opened one.
        open(drawer, R.id.nav_feedback);
        waitFor(() -> drawer.findViewById(R.id.recylcerView) == null);
        RecyclerView offline = promotions(drawer);
        // The three offers still appear from the earlier online load, and the no-internet layout
        // is shown with them.
        waitFor(() -> offline.getAdapter() != null && offline.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.noInternetLayout).getVisibility());
        waitFor(() -> offline.findViewHolderForAdapterPosition(0) != null);
        assertEquals("20% off all burgers",
                ((TextView) offline.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bannerText)).getText().toString());
    }

    @Test
    public void promotionsScreenCanBeRecreatedByTheSystem() {
        signedIn();
        // A separately built controller is needed because recreated works on the controller, not
        // on the activity.
        ActivityController<BaseDrawerActivity> drawer = Robolectric.buildActivity(BaseDrawerActivity.class).setup();
        promotions(drawer.get());
        BaseDrawerActivity again = BrandsTest.recreated(drawer);
        // After recreation the drawer shows the Dashboard rather than the promotions screen.
        waitFor(() -> DrawerTest.shown(again) instanceof Dashboard);
    }
}
