/*
 * Tests of the My card screen. openCard signs in, waits for the card number in the program
 * preferences, opens MyCard through the drawer, and waits for the PIN the screen fetches into
 * "VerifyPin". The tests then toggle the PIN between masked and shown and change it through the
 * edit dialog. They compare the screen, the "VerifyPin" preference and the PIN StubServer keeps
 * for the customer.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.DrawerTest.program;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.tarfeeh.Fragments.MyCard;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** My card: code, number, PIN shown and changed; the PIN rules. */
public class MyCardTest extends AppTest {

    /**
     * Both fields are set by openCard, which each test calls first.
     */
    private BaseDrawerActivity drawer;
    private View card;

    /** Signs in, opens My card once its code image exists, and waits for the PIN fetched from the server. */
    private void openCard() {
        drawer = signedIn();
        SharedPreferences sp = program(drawer);
        waitFor(() -> sp.contains("CARDNUMBERKEY"));
        // Removed before the screen opens, so the next wait only ends on the value this screen
        // fetched.
        sp.edit().remove("VerifyPin").commit();
        card = DrawerTest.open(drawer, R.id.nav_myCard, MyCard.class).getView();
        waitFor(() -> sp.contains("VerifyPin"));
    }

    private String pinText() {
        return ((TextView) card.findViewById(R.id.pinTV)).getText().toString();
    }

    private void changePin(String pin) {
        // The edit button shows only while the PIN is revealed, so callers toggle it first. The
        // dialog used is the most recent one shown.
        card.findViewById(R.id.editPinBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        dialog.findViewById(R.id.verifybtn).performClick();
    }

    @Test
    public void cardShowsCodeNumberAndPinAndChangesThePin() {
        openCard();
        assertNotNull(((ImageView) card.findViewById(R.id.barcode)).getDrawable());
        assertEquals("1234 5678 1234 5678", ((TextView) card.findViewById(R.id.cardNoTV)).getText().toString());
        // Masked by default. One toggle shows the label, the PIN 4821 and the edit button; a
        // second toggle masks the PIN and hides the button again.
        assertEquals("* * * *", pinText());

        card.findViewById(R.id.togglePinBtn).performClick();
        assertEquals(drawer.getString(R.string.YourCardPinIs) + " 4821", pinText());
        assertEquals(View.VISIBLE, card.findViewById(R.id.editPinBtn).getVisibility());
        card.findViewById(R.id.togglePinBtn).performClick();
        assertEquals("* * * *", pinText());
        assertEquals(View.GONE, card.findViewById(R.id.editPinBtn).getVisibility());

        card.findViewById(R.id.togglePinBtn).performClick();
        // The new PIN must reach the screen, the server and the preference.
        changePin("5730");
        waitFor(() -> pinText().endsWith(" 5730"));
        assertEquals("5730", StubServer.store().pin("0500000001"));
        assertEquals("5730", program(drawer).getString("VerifyPin", ""));
    }

    @Test
    public void pinMustBeFourDigitsAndTheOldPinMustMatch() {
        openCard();
        card.findViewById(R.id.togglePinBtn).performClick();
        // A three-digit PIN and two four-digit ones starting with 0 each get the same toast, and
        // none of them sends a changepin request.
        for (String pin : new String[]{"573", "0573", "0000"}) {
            changePin(pin);
            assertEquals(drawer.getString(R.string.enterfourdigits), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(StubServer.store().records("requests").toString().contains("changepin"));

        program(drawer).edit().putString("VerifyPin", "1111").commit();    // changed elsewhere since it was fetched
        // With the stored value no longer matching, the change fails with that toast and the
        // server still holds 4821.
        changePin("5730");
        waitFor(() -> "Failed! Old PIN is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4821", StubServer.store().pin("0500000001"));
    }

    @Test
    public void pinsTravelOutsideTheUrlAndAChangeEndsAfterLeavingTheScreen() {
        openCard();
        card.findViewById(R.id.togglePinBtn).performClick();
        changePin("5730");
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Profile, 0);
        // The card screen is replaced before any reply arrives, yet the change still completes:
        // the preference and the server both end at 5730.
        drawer.getSupportFragmentManager().executePendingTransactions();    // left before the reply
        waitFor(() -> "5730".equals(program(drawer).getString("VerifyPin", "")));
        assertEquals("5730", StubServer.store().pin("0500000001"));
        // The request names the operation and the mobile number, but the log holds neither the new
        // PIN nor the old one.
        String requests = StubServer.store().records("requests").toString();
        assertTrue(requests.contains("opname=changepin&mobnum=0500000001"));
        assertFalse(requests.contains("5730") || requests.contains("4821"));
    }
}
