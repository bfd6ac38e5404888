/*
 * Shows two RecyclerViews, each fed a cursor from one DBHelper. onCreate builds both adapters,
 * onResume registers the receiver and reloads, and onPause unregisters it, so a push saved while
 * the screen is paused is picked up by the reload on the next resume. RefreshLists swaps fresh
 * cursors into both adapters, then sets the promo label, promo list and empty text from the
 * resulting row counts.
 */
package com.draranor.tarfeeh.SQLDB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;

/**
 * The inbox behind the drawer bell: the promo codes, then the saved notifications, newest first.
 * Both lists are read again on resume, when a dialog closes, and whenever a push is saved
 * (broadcast "notifications_broadcast").
 */
public class NotifciationsActivity extends AppCompatActivity implements GeneralDialogFragment.OnDialogFragmentClickListener {

    NotificationsAdapter notificationsAdapter;
    PromoCodesAdapter promoCodesAdapter;
    RecyclerView notificationsRV, promoCodesRV;
    View promoLabel, emptyTV;
    DBHelper dbHelper;

    /**
     * One instance lives with the activity, so onPause unregisters the very object onResume
     * registered; unregistering one that is not registered throws IllegalArgumentException.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RefreshLists();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.notificationsTitle);
        toolbar.setNavigationOnClickListener(v -> finish());
        promoLabel = findViewById(R.id.promoLabel);
        emptyTV = findViewById(R.id.emptyTV);

        // The same helper serves the first query here and every RefreshLists after it.
        dbHelper = new DBHelper(this);
        notificationsRV = findViewById(R.id.notificationsRV);
        promoCodesRV = findViewById(R.id.promoCodesRV);
        notificationsRV.setLayoutManager(new LinearLayoutManager(this));
        promoCodesRV.setLayoutManager(new LinearLayoutManager(this));
        // This first cursor is replaced, and so closed, by RefreshLists as soon as onResume runs.
        notificationsAdapter = new NotificationsAdapter(this, dbHelper.getAllDataInTable("Notifications", "id DESC"));
        // PromoCodesAdapter reads the promoCodes table itself.
        promoCodesAdapter = new PromoCodesAdapter(this, null);
        notificationsRV.setAdapter(notificationsAdapter);
        promoCodesRV.setAdapter(promoCodesAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MyFirebaseMessagingService sends it with Context.sendBroadcast.
        registerReceiver(receiver, new IntentFilter("notifications_broadcast"));
        RefreshLists();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // swapCursor closes the cursor it replaces.
        notificationsRV.setAdapter(null);
        promoCodesRV.setAdapter(null);
        notificationsAdapter.swapCursor(null);
        promoCodesAdapter.swapCursor(null);
        super.onDestroy();
    }

    private void RefreshLists() {
        // Each refresh runs both queries again, and each returns a new cursor that its adapter
        // takes over.
        notificationsAdapter.swapCursor(dbHelper.getAllDataInTable("Notifications", "id DESC"));
        promoCodesAdapter.swapCursor(dbHelper.getAllDataInTable("promoCodes", "id DESC"));
        // Counts are read after both swaps so they reflect the new data: 2 promo codes and 0
        // notifications show the promo label and list and hide emptyTV; 0 and 0 hide both promo
        // views and show emptyTV.
        int promoCount = promoCodesAdapter.getItemCount();
        promoLabel.setVisibility(promoCount > 0 ? View.VISIBLE : View.GONE);
        promoCodesRV.setVisibility(promoCount > 0 ? View.VISIBLE : View.GONE);
        emptyTV.setVisibility(promoCount + notificationsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOkClicked(GeneralDialogFragment dialogFragment) {
        // Every dialog button dismisses first and then reloads, so the lists show the tables as
        // they stand once the dialog closes.
        dialogFragment.dismiss();
        RefreshLists();
    }

    @Override
    public void onCancelClicked(GeneralDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        RefreshLists();
    }

    @Override
    public void onClosedClicked(GeneralDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        RefreshLists();
    }

    @Override
    public void onRedeemClicked(GeneralDialogFragment dialogFragment, String selectedSegment, int redeemingPoints, Button redeemButton) {

    }
}
