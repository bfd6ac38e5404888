/*
 * Checks the navigation drawer of BaseDrawerActivity: its header with name, tier and
 * unread-notification badge, each menu item's screen, the back-button sequence that ends in exit,
 * and logout with and without a server answer. Its static helpers shown, open and program are
 * shared with the other test classes, and each test begins from AppTest's signedIn.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.draranor.tarfeeh.Activities.SpinWheel;
import com.draranor.tarfeeh.Activities.Welcome;
import com.draranor.tarfeeh.Fragments.BrandsPromotions;
import com.draranor.tarfeeh.Fragments.Customer_feedback;
import com.draranor.tarfeeh.Fragments.Dashboard;
import com.draranor.tarfeeh.Fragments.MyActivity;
import com.draranor.tarfeeh.Fragments.MyCard;
import com.draranor.tarfeeh.Fragments.MyProfile;
import com.draranor.tarfeeh.Fragments.OurBrands;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The drawer, log out. */
public class DrawerTest extends AppTest {

    /**
     * The fragment in R.id.content_base_drawer is the screen now in front; findFragmentById gives
     * null before any is added.
     */
    static Fragment shown(BaseDrawerActivity drawer) {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_base_drawer);
    }

    /** Taps a drawer item and waits for the screen it puts in the content area. */
    static Fragment open(BaseDrawerActivity drawer, int item, Class<? extends Fragment> type) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The wait ends only when a fragment of the requested class fills the content area, so a
        // screen still being replaced does not pass.
        waitFor(() -> type.isInstance(shown(drawer)));
        return shown(drawer);
    }

    /**
     * This is the program's own preferences file, where the tests expect the customer's details,
     * card number and contact figures.
     */
    static SharedPreferences program(Context a) {
        return a.getSharedPreferences("program_128", Context.MODE_PRIVATE);
    }

    @Test
    public void headerItemsAndBack() {
        BaseDrawerActivity drawer = signedIn();
        // Three notifications are added and updateTableValue(1, 1) is called, after which the
        // badge is expected to read 2.
        DBHelper db = new DBHelper(drawer);
        db.insertNotification("Offer", "20% off", "", "0", "", "", "Promotion", "", "");
        db.insertNotification("Survey", "Rate us", "", "0", "", "", "Survey", "T1", "");
        db.insertNotification("Points", "You earned 90", "", "0", "", "", "Transaction", "T97", "");
        db.updateTableValue(1, 1);

        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START, false);
        TextView tier = drawer.findViewById(R.id.nav_cardtype);
        // The tier text is waited for, while the name and the badge are read at once.
        waitFor(() -> "Silver".equals(tier.getText().toString()));
        assertEquals("Sara Ali", ((TextView) drawer.findViewById(R.id.nav_user)).getText().toString());
        TextView badge = drawer.findViewById(R.id.nav_noti_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        layout.closeDrawer(GravityCompat.START, false);    // the animation would need frames drawn

        open(drawer, R.id.nav_Profile, MyProfile.class);
        open(drawer, R.id.nav_Activity, MyActivity.class);
        open(drawer, R.id.nav_myCard, MyCard.class);
        open(drawer, R.id.nav_OurBrands, OurBrands.class);
        open(drawer, R.id.nav_BrandPromotions, BrandsPromotions.class);
        open(drawer, R.id.nav_feedback, Customer_feedback.class);
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_SpinWheel, 0);
        // The spin-wheel item starts SpinWheel as an activity, so the content area keeps
        // Customer_feedback.
        assertEquals(SpinWheel.class.getName(), nextStarted(drawer).getComponent().getClassName());

        // Back first returns the content area to Dashboard; the next back only shows the tap-again
        // toast, and the one after that finishes the activity.
        drawer.onBackPressed();
        waitFor(() -> shown(drawer) instanceof Dashboard);
        drawer.onBackPressed();
        assertEquals(drawer.getString(R.string.tapagain), ShadowToast.getTextOfLatestToast());
        assertFalse(drawer.isFinishing());
        drawer.onBackPressed();
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void logoutClearsEverythingAndReturnsToWelcome() {
        BaseDrawerActivity drawer = signedIn();
        // One unviewed notification is added so the check below shows that logout clears the rows
        // with viewed = 0.
        new DBHelper(drawer).insertNotification("Offer", "20% off", "", "0", "", "", "Promotion", "", "");

        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        follow(drawer, Welcome.class);
        // The logout request is expected to carry the mobile number that signedIn stored.
        assertEquals("0500000001", StubServer.store().records("logouts").get(0).getAsJsonObject().get("mobnum").getAsString());
        for (String key : new String[]{"mobilenumber", "DeviceID", "FullName", "CardNumber", "VerifyPin", "cardtier"}) {
            assertFalse(key, program(drawer).contains(key));    // (a card code still drawn in the background may land later)
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(drawer).getBoolean("LoggedIn", true));
        assertEquals(0, new DBHelper(drawer).numberOfRows("viewed = 0"));
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void logoutThatGetsNoAnswerEndsInTheServerErrorAndFreesTheScreen() {
        BaseDrawerActivity drawer = signedIn();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The store's lock is held until the server-error toast is seen, so the checks after the
        // block see the screen as the failed logout left it: no dialog showing and the activity
        // still open.
        synchronized (StubServer.store()) {    // the server stalls
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> drawer.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(drawer.isFinishing());
    }
}
