/*
 * Opens the payment screen for a signed-in customer with an amount extra. It waits for the failure
 * dialog and checks its title and message, then checks that the server received a request to
 * FortAPI/paymentApi.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.tarfeeh.Ordering.Payment.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The payment screen: token from the server, then the payment stand-in declines. */
public class PaymentTest extends AppTest {

    @Test
    public void paymentScreenGetsATokenAndShowsTheFailure() {
        CheckoutTest.signIn();
        // 41.8 is passed as a double under the "amount" extra the screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("amount", 41.8);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();

        // The dialog appears only after the server round trip, so the test polls for the latest
        // dialog to be an AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(payment.getString(R.string.Failed), ((TextView) failed.findViewById(R.id.alertTitle)).getText().toString());
        // The expected message ends with a space, so the comparison must keep it.
        assertEquals("Transaction declined (payment stand-in) (13000) ",
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertTrue(StubServer.store().records("requests").toString().contains("FortAPI/paymentApi"));
    }
}
