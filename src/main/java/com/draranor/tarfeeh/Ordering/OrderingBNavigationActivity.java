/*
 * Shows a two-tab bottom-navigation screen that swaps an ordering fragment and an order-history
 * fragment inside one container by hiding and showing them, so each keeps its state instead of
 * being rebuilt. The ordering fragment is added at creation under tag "1", and the history
 * fragment is added under tag "3" only when its tab is first picked. activeFrag and seletedTabID
 * record the visible tab and must change together on every switch, because the back handler reads
 * the tab id and hides whatever activeFrag points to. Back first returns to the ordering tab, then
 * either leaves normally or, when the launching intent set finishOrdering, restarts the drawer
 * screen.
 */
package com.draranor.tarfeeh.Ordering;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;

public class OrderingBNavigationActivity extends AppCompatActivity implements GeneralDialogFragment.OnDialogFragmentClickListener {

    private static final int TIME_INTERVAL = 1000;
    private FragmentManager fm;
    private long mBackPressed;
    private OrderMainFragment orderMainFragment = new OrderMainFragment();
    private OrderHistoryFragment orderHistoryFrag = null;
    /**
     * Starts as the ordering fragment so the first tab switch has a shown fragment to hide.
     */
    private Fragment activeFrag = orderMainFragment;
    int seletedTabID = 0;
    boolean finishOrdering = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_nav_order_layout);

        fm = getSupportFragmentManager();
        // Back handling compares against this id, so it starts on the ordering tab to match the
        // fragment shown first.
        seletedTabID = R.id.nav_order_brandselector;
        // Stored Firebase registration id (read but not used)
        String regId =  getApplicationContext().getSharedPreferences("my_firebase_id", MODE_PRIVATE).getString("regId", null);

        // Only the main fragment is added up front. The history fragment is created and added the
        // first time its tab is chosen. When the activity is recreated, the fragment manager has
        // restored both, so those are the ones hidden and shown.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.main_container, orderMainFragment, "1").commit();
        } else {
            orderMainFragment = (OrderMainFragment) fm.findFragmentByTag("1");
            orderHistoryFrag = (OrderHistoryFragment) fm.findFragmentByTag("3");
            // After recreation the history fragment can be visible only when the ordering one is
            // hidden, so that hidden flag alone decides the active fragment and the restored tab
            // id.
            activeFrag = orderMainFragment.isHidden() ? orderHistoryFrag : orderMainFragment;
            seletedTabID = activeFrag == orderMainFragment ? R.id.nav_order_brandselector : R.id.nav_order_history;
        }
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Bundle.getBoolean yields false when the key is missing, so back press then
                // behaves normally.
                finishOrdering = extras.getBoolean("finishOrdering");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // The id is recorded before the switch, so it changes even for an item the
                        // default case rejects.
                        seletedTabID = item.getItemId();
                        switch (item.getItemId()) {
                            case R.id.nav_order_brandselector:
                                if (orderMainFragment == null) {
                                    orderMainFragment = new OrderMainFragment();
                                }
                                fm.beginTransaction().hide(activeFrag).show(orderMainFragment).commit();

                                activeFrag = orderMainFragment;

                                return true;
                            case R.id.nav_order_history:
                                if (orderHistoryFrag == null) {
                                    orderHistoryFrag = new OrderHistoryFragment();
                                    // The new fragment is added already hidden in one commit, and
                                    // the next commit, which runs after it, hides the current
                                    // fragment and shows this one.
                                    fm.beginTransaction().add(R.id.main_container, orderHistoryFrag, "3").hide(orderHistoryFrag).commit();
                                }
                                fm.beginTransaction().hide(activeFrag).show(orderHistoryFrag).commit();
                                activeFrag = orderHistoryFrag;
                                return true;

                            default:
                                return false;
                        }
                    }
                });


    }


    @Override
    public void onOkClicked(GeneralDialogFragment dialog) {

    }

    @Override
    public void onCancelClicked(GeneralDialogFragment dialog) {

    }

    @Override
    public void onClosedClicked(GeneralDialogFragment dialog) {

        // Only the close button acts; the other dialog callbacks leave the dialog as it is.
        dialog.dismiss();
    }

    @Override
    public void onRedeemClicked(GeneralDialogFragment dialog, String redeemValue, int Points, Button Ok) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The history adapter starts OrderDetails from this activity; its result belongs to the history fragment.
        if (fm.findFragmentByTag("3") != null) {
            // The history fragment exists under tag "3" only after its tab has been opened once;
            // before that the result goes nowhere here.
            fm.findFragmentByTag("3").onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // On the history tab, back switches to the ordering tab rather than leaving the screen.
        if (seletedTabID != R.id.nav_order_brandselector) {
            if (orderMainFragment == null) {
                orderMainFragment = new OrderMainFragment();
            }
            fm.beginTransaction().hide(activeFrag).show(orderMainFragment).commit();

            activeFrag = orderMainFragment;
            seletedTabID = R.id.nav_order_brandselector;
        } else if (finishOrdering) {
            startActivity(new Intent(this,BaseDrawerActivity.class));
            // The drawer screen is started before finishAffinity closes this activity and those
            // below it in the task, so the user lands on the drawer screen instead of earlier
            // ordering screens.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
