/*
 * Robolectric tests drive the brands list opened from the signed-in drawer, the brand details
 * screen with its branch list, map and menu tabs, and the location-permission result on two
 * screens, all against StubServer replies. The helpers chain together: open picks a drawer item,
 * brands waits for the list to hold four rows, row scrolls a position into a bound holder, and
 * details taps a row's locations view and builds the screen from the captured intent. next drains
 * the application's started-activity queue, so tests empty it in a loop before a tap whose intent
 * they then read. recreated, map, titles and queues support the re-creation, marker and teardown
 * checks.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.Activities.OurBrandsDetails;
import com.draranor.tarfeeh.Fragments.Dashboard;
import com.draranor.tarfeeh.Fragments.OurBranches;
import com.draranor.tarfeeh.Ordering.OrderingBNavigationActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.android.volley.CacheDispatcher;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Our brands, brand details; the location grant that feeds the brands request (lat/log). */
public class BrandsTest extends AppTest {

    /** Opens a drawer item as the drawer does. */
    static void open(BaseDrawerActivity drawer, int item) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** The next screen started from anywhere in the app, passing over permission requests; null if none. */
    static Intent next() {
        Intent intent;
        // Robolectric records permission requests as started intents with
        // ACTION_REQUEST_PERMISSIONS, so these are popped and dropped until a real screen's
        // intent, or null on an empty queue, is reached.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** The brands list from the drawer, once the server's four brands are in. */
    private static RecyclerView brands(BaseDrawerActivity drawer) {
        // The recycler exists only once the brands screen is attached, so the view is awaited
        // before its adapter is read.
        open(drawer, R.id.nav_OurBrands);
        waitFor(() -> drawer.findViewById(R.id.mainRecyclerView) != null);
        RecyclerView list = drawer.findViewById(R.id.mainRecyclerView);
        // Four is the brand count of the server reply; a lower count means the reply is not bound
        // yet, and position lookups would fail.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        return list;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition stays null until layout has placed the scrolled-to row,
        // hence the wait after scrolling.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** The brands list, then a tap on the locations of the brand at position. */
    private static OurBrandsDetails brandDetails(int position) {
        // Signs in, then returns the details activity itself rather than its controller.
        return details(signedIn(), position).get();
    }

    /**
     * Takes an existing drawer so a test can reuse one (including a recreated one), and returns
     * the controller so callers can still pause, recreate or destroy the screen.
     */
    private static ActivityController<OurBrandsDetails> details(BaseDrawerActivity drawer, int position) {
        RecyclerView list = brands(drawer);
        while (next() != null) ;
        // The queue was drained just before, so the intent read next is the one this tap started.
        row(list, position).itemView.findViewById(R.id.showlocationsView).performClick();
        Intent intent = next();
        assertEquals(OurBrandsDetails.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OurBrandsDetails.class, intent).setup();
    }

    /** The activity again, as the system re-creates it from its saved state (rotation, process restore). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreated(ActivityController<T> controller) {
        // The old instance saves into the bundle before being torn down, and a fresh instance of
        // the same class is built from the same intent and set up with that bundle, so the restore
        // paths run.
        Bundle state = new Bundle();
        Intent intent = controller.get().getIntent();
        controller.pause().saveInstanceState(state).stop().destroy();
        // get() still returns the destroyed instance; only its runtime class is used here, to know
        // what to rebuild.
        return Robolectric.buildActivity((Class<T>) controller.get().getClass(), intent).setup(state).get();
    }

    private static GoogleMap map(Activity details) {
        waitFor(() -> details.findViewById(R.id.mapView) != null);
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda and the wait spins until it is set.
        GoogleMap[] map = {null};
        ((MapView) details.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        // Titles are kept in marker order, null titles included.
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private static long queues() {
        // Each started Volley RequestQueue runs one CacheDispatcher thread, so this count rises
        // with every running queue and falls when one is stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    @Test
    public void brandsListTogglesInfoOpensSocialLinksAndLocations() {
        BaseDrawerActivity drawer = signedIn();
        RecyclerView list = brands(drawer);
        // Once the four rows are in, the loading shimmer must be hidden.
        assertEquals(View.GONE, drawer.findViewById(R.id.brandsShimmer).getVisibility());
        RecyclerView.ViewHolder grill = row(list, 0);
        assertEquals("Grill House", text(grill, R.id.OurBrandnameTV));
        assertEquals("2", text(grill, R.id.noOfMallStoresTV));
        TextView info = grill.itemView.findViewById(R.id.brandInfoTV);
        assertEquals("Flame-grilled burgers and steaks", info.getText().toString());

        // The card tap toggles the description: it starts visible, so the first tap hides it and
        // the second shows it again.
        grill.itemView.findViewById(R.id.cardlayout_ourBrands).performClick();
        assertEquals(View.GONE, info.getVisibility());
        grill.itemView.findViewById(R.id.cardlayout_ourBrands).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());

        while (next() != null) ;
        // Each social icon starts one intent, read right after its tap, so the two URLs cannot be
        // mixed up.
        grill.itemView.findViewById(R.id.facebookIV).performClick();
        assertEquals("https://www.facebook.com/grillhouse", next().getDataString());
        grill.itemView.findViewById(R.id.instagramIV).performClick();
        assertEquals("https://www.instagram.com/grillhouse", next().getDataString());

        grill.itemView.findViewById(R.id.showlocationsView).performClick();
        Intent details = next();
        assertEquals(OurBrandsDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("Grill House", details.getStringExtra("BrandName"));
        assertEquals("ab_mn.pdf", details.getStringExtra("MenuUrl"));
        // startsWith leaves room for parameters after the brand id, such as the local part in the
        // cached key used below.
        assertTrue(details.getStringExtra("BranchesURL").startsWith(StubServer.BASE + "api.ashx?opname=getbranches&Brand=10003"));
    }

    @Test
    public void brandDetailsShowBranchesOnListAndMapMenuAndNavigation() throws Exception {
        OurBrandsDetails details = brandDetails(0);
        waitFor(() -> details.findViewById(R.id.mainRecyclerView) != null);
        RecyclerView branches = details.findViewById(R.id.mainRecyclerView);
        // Two is the branch count of the first brand's reply.
        waitFor(() -> branches.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder olaya = row(branches, 0);
        assertEquals("Grill House Olaya", text(olaya, R.id.OurBrandnameTV));
        assertEquals("Olaya", text(olaya, R.id.noOfMallStoresTV));

        GoogleMap[] map = {null};
        ((MapView) details.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        List<String> titles = new ArrayList<>();
        for (Marker m : map[0].getMarkers()) {
            // Untitled markers are left out, so the comparison covers only titled markers in the
            // order the map holds them.
            if (m.getTitle() != null) {
                titles.add(m.getTitle());
            }
        }
        assertEquals(List.of("Grill House Olaya", "Grill House Malqa"), titles);

        olaya.itemView.findViewById(R.id.navImage).performClick();
        Intent maps = next();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The navigation intent must carry the first branch's latitude and longitude; the data
        // string is also the failure message.
        assertTrue(maps.getDataString(), maps.getDataString().contains("24.6905,46.6853"));

        ((TabLayout) details.findViewById(R.id.tabs)).getTabAt(1).select();
        // The menu web view exists only after the second tab is selected.
        waitFor(() -> details.findViewById(R.id.menuWebView) != null);
        String menu = shadowOf((WebView) details.findViewById(R.id.menuWebView)).getLastLoadedUrl();
        // The URL is the server base, then "menus/", then the MenuUrl extra seen in the first
        // test.
        assertEquals(StubServer.BASE + "menus/ab_mn.pdf", menu);
        // Fetching the URL shows the server serves a PDF there, by its first four bytes.
        try (InputStream in = new URL(menu).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
    }

    @Test
    public void mapShowsOneMarkerPerBranchAfterTheCacheAndAgainAfterTheReply() {
        BaseDrawerActivity drawer = signedIn();
        // Seeds the program preferences with an earlier reply under the exact branches URL, so the
        // screen draws from it before the live reply comes.
        DrawerTest.program(drawer).edit().putString(StubServer.BASE + "api.ashx?opname=getbranches&Brand=10003&local=en",
                "{\"Response\":\"Done\",\"Value\":[{\"Name\":\"Olaya\",\"BranchTitle\":\"Grill House Olaya\",\"Img\":\"\","
                        + "\"Latitude\":\"24.6905\",\"Longitude\":\"46.6853\"},{\"Name\":\"Malqa\",\"BranchTitle\":\"Grill House Malqa\"}]}")
                .commit();    // an earlier reply, one row short of its image and place
        GoogleMap map = map(details(drawer, 0).get());
        // Waiting for the second branch's title means the live reply has been drawn; the equality
        // that follows shows no marker was left over or doubled from the cached pass.
        waitFor(() -> titles(map).contains("Grill House Malqa"));
        assertEquals(List.of("Grill House Olaya", "Grill House Malqa"), titles(map));
    }

    @Test
    public void brandsAndBranchesWorkAfterTheSystemRecreatesThem() {
        signedIn();
        // A fresh controller is built after signing in so the drawer itself can be passed to
        // recreated.
        ActivityController<BaseDrawerActivity> drawer = Robolectric.buildActivity(BaseDrawerActivity.class).setup();
        brands(drawer.get());
        BaseDrawerActivity again = recreated(drawer);
        // After re-creation the drawer comes back on its dashboard, not on the brands list.
        waitFor(() -> DrawerTest.shown(again) instanceof Dashboard);

        ActivityController<OurBrandsDetails> details = details(again, 0);
        // Waiting on the count, 1 here and 2 after re-creation, shows the restored details screen
        // asks for its branches again rather than leaving the list empty.
        waitFor(() -> OrderingMenuTest.sent("opname=getbranches") == 1);
        OurBrandsDetails restored = recreated(details);
        waitFor(() -> OrderingMenuTest.sent("opname=getbranches") == 2);
        waitFor(() -> restored.findViewById(R.id.mainRecyclerView) != null);
        RecyclerView branches = restored.findViewById(R.id.mainRecyclerView);
        waitFor(() -> branches.getAdapter() != null && branches.getAdapter().getItemCount() == 2);
    }

    @Test
    public void closedBranchesLeaveNoQueueRunningAndTakeALateMap() {
        BaseDrawerActivity drawer = signedIn();
        brands(drawer);
        // Baseline thread count, taken once the brands list has loaded, before the details screen
        // starts any queue.
        long before = queues();
        ActivityController<OurBrandsDetails> details = details(drawer, 0);
        GoogleMap map = map(details.get());
        waitFor(() -> titles(map).size() == 2);
        OurBranches branches = (OurBranches) details.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OurBranches).findFirst().get();
        details.pause().stop().destroy();
        // A map delivered after destroy must not revive work; the wait requires the dispatcher
        // count to fall back to at most the baseline, so queues the details screen started were
        // stopped.
        branches.onMapReady(map);    // ready only once the screen is closed
        waitFor(() -> queues() <= before);
    }

    @Test
    public void brandWithThreeMenusGetsFourLabelledTabs() {
        OurBrandsDetails details = brandDetails(3);
        TabLayout tabs = details.findViewById(R.id.tabs);
        // The brand at position 3 has three menus: one Locations tab plus one tab per menu gives
        // four.
        assertEquals(4, tabs.getTabCount());
        String[] labels = new String[4];
        for (int i = 0; i < 4; i++) {
            labels[i] = ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.nav_label)).getText().toString();
        }
        assertEquals(List.of("Locations", "Menu", "Menu", "Menu"), List.of(labels));

        tabs.getTabAt(3).select();
        waitFor(() -> {
            // Menu web views may sit inside a pager rather than under one id, so the whole window
            // is searched for any web view that loaded the third menu.
            for (WebView w : webViews(details.getWindow().getDecorView(), new ArrayList<>())) {
                if ((StubServer.BASE + "menus/coffee_menu.pdf").equals(shadowOf(w).getLastLoadedUrl())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void brandWithSixMenusGetsSevenTabsUpToTheLast() {
        // The intent is built directly: MenuUrl holds six files joined by '&', giving six menu
        // tabs after the Locations tab, seven in all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OurBrandsDetails.class).putExtra("BrandName", "Grill House")
                .putExtra("BranchesURL", StubServer.BASE + "api.ashx?opname=getbranches&Brand=10003")
                .putExtra("MenuUrl", "m1.pdf&m2.pdf&m3.pdf&m4.pdf&m5.pdf&m6.pdf");
        OurBrandsDetails details = Robolectric.buildActivity(OurBrandsDetails.class, intent).setup().get();
        TabLayout tabs = details.findViewById(R.id.tabs);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Menu", ((TextView) tabs.getTabAt(6).getCustomView().findViewById(R.id.nav_label)).getText().toString());

        tabs.getTabAt(6).select();
        // Selecting the last tab must load the sixth file, so every menu up to the last gets its
        // own page.
        waitFor(() -> webViews(details.getWindow().getDecorView(), new ArrayList<>()).stream()
                .anyMatch(w -> (StubServer.BASE + "menus/m6.pdf").equals(shadowOf(w).getLastLoadedUrl())));
    }

    private static List<WebView> webViews(View v, List<WebView> out) {
        // Depth-first walk that appends each WebView into out and returns that same list; a
        // WebView's own children are not searched.
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                webViews(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void refusedBrandsReplyStopsTheShimmer() {
        BaseDrawerActivity drawer = signedIn();
        // Under this locale value the brands request is expected to be refused: the test looks for
        // the error toast, a hidden shimmer and an empty list.
        PreferenceManager.getDefaultSharedPreferences(drawer).edit().putString("Locale", "fr").commit();
        open(drawer, R.id.nav_OurBrands);
        waitFor(() -> "URL is broken .. Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, drawer.findViewById(R.id.brandsShimmer).getVisibility());
        assertEquals(0, ((RecyclerView) drawer.findViewById(R.id.mainRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void grantedLocationPermissionReachesTheOverviewAndTheOrderScreen() {
        BaseDrawerActivity drawer = signedIn();
        OrderingBNavigationActivity ordering = Robolectric.buildActivity(OrderingBNavigationActivity.class).setup().get();
        // The ordering screen asks for location on setup; waiting for its request makes sure both
        // screens have one to answer.
        waitFor(() -> shadowOf(ordering).getLastRequestedPermission() != null);
        // Granting in the shadow lets later permission checks pass, and both providers are turned
        // off so the granted path ends at the dialog that asks for location to be enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) drawer.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        for (Activity screen : new Activity[]{drawer, ordering}) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // The previous dialog is kept so the wait can tell when this screen has shown a new
            // one.
            Dialog before = ShadowDialog.getLatestDialog();
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            waitFor(() -> ShadowDialog.getLatestDialog() != before);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("GPS is off", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
    }
}
