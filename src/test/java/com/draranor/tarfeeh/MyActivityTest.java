/*
 * Signs a customer in by storing a mobile number, then opens My activity from the drawer menu. It
 * waits for the transaction list, checks one row's brand, branch and points, and checks the
 * details dialog its card opens.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.Fragments.MyActivity;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** My activity: the customer's transactions and their details. */
public class MyActivityTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerItemListsTheTransactionsAndATapShowsItsDetails() {
        RuntimeEnvironment.getApplication().getSharedPreferences("program_128", Activity.MODE_PRIVATE).edit()
                .putString("mobilenumber", "0500000001").commit();
        BaseDrawerActivity drawer = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Activity, 0);
        // The drawer swaps the fragment into content_base_drawer, which does not happen at once,
        // hence the wait.
        waitFor(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.content_base_drawer) instanceof MyActivity);
        RecyclerView list = drawer.getSupportFragmentManager().findFragmentById(R.id.content_base_drawer)
                .getView().findViewById(R.id.recylcerView);
        // Four transactions are expected. At least three laid-out children make rows 1 and 2
        // available to getChildAt, which indexes visible children and so matches adapter positions
        // only while the list sits at its top.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() >= 3);

        View row = list.getChildAt(1);
        assertEquals("Ocean Bay", text(row, R.id.brand));
        assertEquals("Ocean Bay Nakheel", text(row, R.id.branchTitle));
        // Points carry a leading space and a sign: earned as " + 90", spent as " - 200".
        assertEquals(" + 90", text(row, R.id.pts));
        assertEquals(" - 200", text(list.getChildAt(2), R.id.pts));

        row.findViewById(R.id.myactivity_card).performClick();
        // Runs the platform fragment manager's pending transactions, so the "transDetails" dialog
        // fragment can be found without waiting.
        drawer.getFragmentManager().executePendingTransactions();
        GeneralDialogFragment details = (GeneralDialogFragment) drawer.getFragmentManager().findFragmentByTag("transDetails");
        View dialog = details.getDialog().getWindow().getDecorView();
        // Expected texts come from the same format strings, so only the inserted values are under
        // test.
        assertEquals(drawer.getString(R.string.gd_transaction_id, "T97"), text(dialog, R.id.gd_transaction_id));
        assertEquals(drawer.getString(R.string.gd_amount, "45"), text(dialog, R.id.gd_amount));
        assertEquals(drawer.getString(R.string.gd_invoice, "INV-25"), text(dialog, R.id.gd_invoice));
    }
}
