/*
 * Checks the signed-in overview of BaseDrawerActivity against what StubServer's store replies:
 * balances and tier, contact details saved to the program preferences, the balance and card-code
 * dialogs, the shortcut cards and the expiring-points list. Tests start either through signedIn or
 * through storedLogin. storedLogin writes the signed-in preferences itself, so the stored mobile
 * number picks the start-up reply: a refused number, an update demand or Arabic content.
 * DrawerTest supplies the shown fragment and the program preferences, and GamesTest.state edits
 * the server data for the refresh test.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.DrawerTest.program;
import static com.draranor.tarfeeh.DrawerTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draranor.tarfeeh.Activities.SpinWheel;
import com.draranor.tarfeeh.Activities.WebViewWithBack;
import com.draranor.tarfeeh.Activities.Welcome;
import com.draranor.tarfeeh.Fragments.BrandsPromotions;
import com.draranor.tarfeeh.Fragments.Dashboard;
import com.draranor.tarfeeh.Fragments.MyActivity;
import com.draranor.tarfeeh.Fragments.MyCard;
import com.draranor.tarfeeh.Fragments.MyExpiringPoints;
import com.draranor.tarfeeh.Fragments.OurBrands;
import com.draranor.tarfeeh.Ordering.OrderingBNavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The overview, expiring points; the refused and update replies and the language sent. */
public class DashboardTest extends AppTest {

    /**
     * Any object that is not a Dialog is cast to Activity, so other types throw
     * ClassCastException; the text is trimmed before it is compared.
     */
    static String text(Object from, int id) {
        View v = from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((android.app.Activity) from).findViewById(id);
        return ((TextView) v).getText().toString().trim();
    }

    /** A start with this mobile number stored as signed in, as Welcome's auto-login opens it. */
    static BaseDrawerActivity storedLogin(String mobile) {
        // LoggedIn and ProgramID go to the default preferences, while the mobile number and name
        // go to the "program_128" file that DrawerTest.program reads; the number chosen decides
        // the start-up reply, as the refused-reply test shows.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LoggedIn", true).putString("ProgramID", "119").commit();
        app.getSharedPreferences("program_128", Context.MODE_PRIVATE).edit().putString("mobilenumber", mobile).putString("FullName", "Sara Ali").commit();
        return Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
    }

    @Test
    public void overviewShowsTheReplyItsDialogsAndTheCardCode() {
        // The points and SAR figures keep one rate: 1200 points are shown as 60, twenty points
        // each, matching the expiring row's 150 and 7.5.
        BaseDrawerActivity drawer = signedIn();
        assertEquals("Sara Ali", text(drawer, R.id.name));
        assertEquals("Silver", text(drawer, R.id.card_type));
        assertEquals("1200", text(drawer, R.id.pointsBalanceTV));
        assertEquals("60", text(drawer, R.id.SARBalanceTV));
        assertEquals("250", text(drawer, R.id.expPointsBalanceTV));
        assertEquals(2, ((ViewPager) drawer.findViewById(R.id.pager)).getAdapter().getCount());
        // Contact details from the reply are expected in the program preferences; FeedbackTest
        // expects the first hotline and the chat number back on its screen.
        SharedPreferences sp = program(drawer);
        assertEquals("920000000", sp.getString("contactus_hotline", ""));
        assertEquals("0500000000", sp.getString("contactus_hotline2", ""));
        assertEquals("966500000000", sp.getString("contactus_whatsapp", ""));
        assertEquals("care@example.com", sp.getString("contactus_email", ""));

        drawer.findViewById(R.id.pointsBalanceTVLayout).performClick();
        // getLatestDialog gives only the last dialog shown, so each lookup must come right after
        // the click that opens it.
        Dialog points = ShadowDialog.getLatestDialog();
        assertEquals("1200", text(points, R.id.balanceTV));
        assertEquals(drawer.getString(R.string.Earnmorepoints), text(points, R.id.msg_tv));
        points.findViewById(R.id.btn_ok).performClick();
        assertFalse(points.isShowing());
        drawer.findViewById(R.id.sarBalanceTVLayout).performClick();
        // The SAR amount and the localized currency word are joined by one space.
        assertEquals("60 " + drawer.getString(R.string.SAR), text(ShadowDialog.getLatestDialog(), R.id.big_txt_msg_tv));
        assertEquals(drawer.getString(R.string.spendAtanyOfOurBranch), text(ShadowDialog.getLatestDialog(), R.id.msg_tv));

        // The code dialog is opened only once CARDNUMBERKEY is stored, since its QR image is
        // checked for a drawable.
        waitFor(() -> sp.contains("CARDNUMBERKEY"));
        drawer.findViewById(R.id.magicBtn).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, qr.findViewById(R.id.pointsdescLayout).getVisibility());
        assertNotNull(((ImageView) qr.findViewById(R.id.qrCodeImg)).getDrawable());
    }

    /**
     * Going back and waiting for Dashboard with a view is needed between cards: the next card is
     * found through the activity's findViewById and is absent while another screen fills the
     * content area.
     */
    private static void shortcut(BaseDrawerActivity drawer, int card, Class<? extends Fragment> type) {
        drawer.findViewById(card).performClick();
        waitFor(() -> type.isInstance(shown(drawer)));
        drawer.onBackPressed();
        waitFor(() -> shown(drawer) instanceof Dashboard && shown(drawer).getView() != null);
    }

    @Test
    public void shortcutCardsOpenTheirScreens() {
        BaseDrawerActivity drawer = signedIn();
        shortcut(drawer, R.id.brand_card, OurBrands.class);
        shortcut(drawer, R.id.mycard_card, MyCard.class);
        shortcut(drawer, R.id.promo_card, BrandsPromotions.class);
        shortcut(drawer, R.id.transaction, MyActivity.class);

        drawer.findViewById(R.id.ourmenu_card).performClick();
        // This card starts WebViewWithBack instead of swapping a fragment, and passes the page
        // address from the benifitsWebView string as the "url" extra.
        Intent benefits = nextStarted(drawer);
        assertEquals(WebViewWithBack.class.getName(), benefits.getComponent().getClassName());
        assertEquals(drawer.getString(R.string.benifitsWebView), benefits.getStringExtra("url"));
        drawer.findViewById(R.id.wheelofrewards).performClick();
        assertEquals(SpinWheel.class.getName(), nextStarted(drawer).getComponent().getClassName());
        drawer.findViewById(R.id.orderNow_card).performClick();
        assertEquals(OrderingBNavigationActivity.class.getName(), nextStarted(drawer).getComponent().getClassName());
    }

    /**
     * The waits run in order: first for MyExpiringPoints with a view, then for its RecyclerView to
     * lay out two rows; after a refresh this is called again so the list is looked up anew.
     */
    private static RecyclerView expiringList(BaseDrawerActivity drawer) {
        waitFor(() -> shown(drawer) instanceof MyExpiringPoints && shown(drawer).getView() != null);
        RecyclerView list = shown(drawer).getView().findViewById(R.id.recylcerView);
        waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void expiringDialogLeadsToTheExpiringRows() {
        BaseDrawerActivity drawer = signedIn();
        drawer.findViewById(R.id.expPointsTVLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("250", text(dialog, R.id.balanceTV));
        dialog.findViewById(R.id.exp_history_tv).performClick();

        // The first row pairs 150 points with 7.5, and the points word and the currency word are
        // each added after one space.
        View row = expiringList(drawer).getChildAt(0);
        assertEquals("30-06-2030", ((TextView) row.findViewById(R.id.expiringDateTV)).getText().toString());
        assertEquals("150 " + drawer.getString(R.string.pts), ((TextView) row.findViewById(R.id.expiringPtsTV)).getText().toString());
        assertEquals("7.5 " + drawer.getString(R.string.SAR), ((TextView) row.findViewById(R.id.expiringPtsValTV)).getText().toString());
    }

    @Test
    public void refreshShowsTheServersNewFiguresInTheirRows() throws Exception {
        BaseDrawerActivity drawer = signedIn();
        // ShowShortcut opens the expiring screen directly, without the dialog used in the previous
        // test.
        drawer.ShowShortcut("Expiring", "expiring");
        expiringList(drawer);
        // The store's data is edited in place, so the 80 can reach the screen only through a new
        // reply after onRefresh; before this edit the row showed 150.
        GamesTest.state().getAsJsonArray("customers").get(0).getAsJsonObject().getAsJsonArray("Expiring").get(0)
                .getAsJsonObject().addProperty("Points", 80);

        ((MyExpiringPoints) shown(drawer)).onRefresh();
        RecyclerView list = expiringList(drawer);
        // The first row may still show the old figure right after the refresh, so the wait needs
        // both a view holder at position 0 and its text reading 80 followed by the points word.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && ("80 " + drawer.getString(R.string.pts))
                .equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expiringPtsTV)).getText().toString()));
    }

    @Test
    public void offlineRefreshShowsTheCachedExpiringRows() {
        BaseDrawerActivity drawer = signedIn();
        drawer.ShowShortcut("Expiring", "expiring");
        expiringList(drawer);
        // The count is taken before going offline, so an equal count after the refresh shows that
        // no request was sent.
        int sent = StubServer.store().records("requests").size();

        // A null active network means no connection; refresh is then expected to keep both rows.
        shadowOf((ConnectivityManager) drawer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((MyExpiringPoints) shown(drawer)).onRefresh();
        RecyclerView list = expiringList(drawer);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(sent, StubServer.store().records("requests").size());
    }

    @Test
    public void refusedReplyShowsItsDialogThenLogsOut() {
        BaseDrawerActivity drawer = storedLogin("0599999999");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid", shadowOf(refused).getTitle().toString());
        assertEquals("This mobile number is not registered. Please sign in again.", text(refused, android.R.id.message));

        // Confirming the refusal ends in a logout: the server records it for the stored number,
        // LoggedIn turns false, the program file is emptied and Welcome is reached.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(drawer, Welcome.class);
        assertEquals("0599999999", StubServer.store().records("logouts").get(0).getAsJsonObject().get("mobnum").getAsString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(drawer).getBoolean("LoggedIn", true));
        assertTrue(program(drawer).getAll().isEmpty());
    }

    @Test
    public void updateReplyShowsTheUpdateDialog() {
        // The update demand is set before the activity starts, so the first reply carries it; this
        // dialog is an androidx AlertDialog, unlike the platform one of the refused reply.
        StubServer.store().requireUpdate("2.3.0");
        BaseDrawerActivity drawer = storedLogin("0500000001");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog update = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 2.3.0 is required. Please update the app.", text(update, android.R.id.message));

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The positive button opens this package's market details page and, unlike the refusal,
        // leaves LoggedIn true.
        assertEquals("market://details?id=com.draranor.tarfeeh", shadowOf(drawer).getNextStartedActivity().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(drawer).getBoolean("LoggedIn", false));
    }

    @Test
    public void arabicUsersGetArabicContent() {
        // The locale is stored before the activity is built, so the first requests already carry
        // localcode=2 and the banners come back in Arabic.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Locale", "ar").commit();
        BaseDrawerActivity drawer = storedLogin("0500000001");
        waitFor(() -> program(drawer).contains("banners"));
        assertTrue(program(drawer).getString("banners", "").contains("نقاط مضاعفة"));
        assertTrue(StubServer.store().records("requests").toString().contains("localcode=2"));
    }
}
