/*
 * Hosts a navigation drawer and swaps each selected screen into the content_base_drawer container,
 * with the int field current recording which screen is shown so that reselecting it does nothing
 * and back presses can return to the overview. On launch it shows the overview first, then reads a
 * "targetActivity" extra from the intent and may replace that screen, open another activity, or
 * show a dialog. The drawer header shows the count of DBHelper rows matching "viewed = 0" and the
 * user's name and card tier from the "program_128" preferences, and it refreshes these each time
 * the drawer opens. Logout asks for confirmation, checks connectivity and sends one Volley GET;
 * only a successful reply clears the stored session and restarts at Welcome. ShowShortcut,
 * ShowTransactions and ShowBackButton are public entry points that add back-stack screens or swap
 * the drawer icon for an up arrow.
 */
package com.draranor.tarfeeh;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.draranor.tarfeeh.Activities.Scratch_View;
import com.draranor.tarfeeh.Activities.Settings;
import com.draranor.tarfeeh.Activities.SpinWheel;
import com.draranor.tarfeeh.Activities.Survey;
import com.draranor.tarfeeh.Activities.Welcome;
import com.draranor.tarfeeh.Fragments.BrandsPromotions;
import com.draranor.tarfeeh.Fragments.Customer_feedback;
import com.draranor.tarfeeh.Fragments.Dashboard;
import com.draranor.tarfeeh.Fragments.MyActivity;
import com.draranor.tarfeeh.Fragments.MyCard;
import com.draranor.tarfeeh.Fragments.MyExpiringPoints;
import com.draranor.tarfeeh.Fragments.MyProfile;
import com.draranor.tarfeeh.Fragments.OurBrands;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.draranor.tarfeeh.SQLDB.NotifciationsActivity;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.Utils.PrefManager;
import com.draranor.tarfeeh.app.AppController;

/**
 * Acts as the listener for both the drawer menu and GeneralDialogFragment buttons; of the dialog
 * callbacks, only OK, cancel and close do anything, and each only dismisses the dialog.
 */
public class BaseDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, GeneralDialogFragment.OnDialogFragmentClickListener {

    /**
     * The "program_128" store, holding FullName, FFName, cardtier, mobilenumber and DeviceID; it
     * is assigned late in onCreate, and UpdateBasedrawerText reads it without a null check, so
     * that method relies on onCreate having finished.
     */
    SharedPreferences prefs;
    /**
     * Holds the LoggedIn flag and the ProgramID entry; both change only when a logout succeeds.
     */
    SharedPreferences defaultPreferences;
    DrawerLayout drawer;
    NavigationView navigationView;
    /**
     * Shared by several methods; each writer begins a new transaction and commits it at once, so
     * this only ever refers to the latest one.
     */
    FragmentTransaction _fragmentTransaction;
    /**
     * Header views are looked up from header view 0 in onCreate; these stay null until then, which
     * UpdateBasedrawerText checks for the card and user labels.
     */
    TextView nav_noti_count, nav_cardtype, nav_user;
    ImageView nav_imageView, nav_settings, nav_notifications;
    private PrefManager prefManager;
    InternetDetect connectionDetector;
    ProgressDialog progressDialog;
    ActionBarDrawerToggle toggle;
    Toolbar toolbar;
    /**
     * Id of the drawer item whose screen is shown, or 20 after ShowShortcut or ShowTransactions;
     * onNavigationItemSelected skips a replacement when it equals the chosen id, and onBackPressed
     * returns to the overview when it differs from nav_OverView.
     */
    int current;
    private final String TAG = "HELLO";
    /**
     * Keeps ShowBackButton(true) from installing the toolbar click listener twice; it is cleared
     * when the listener is removed.
     */
    private boolean mToolBarNavigationListenerIsRegistered = false;
    /**
     * While true, a back press returns to the overview before any drawer or exit handling.
     */
    private boolean showBackButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_drawer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run before ShowBackButton uses getSupportActionBar, which would otherwise return
        // null.
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is subclassed only to refresh the header on open, so the badge and name
        // reflect changes made after onCreate, such as notifications viewed elsewhere.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                UpdateBasedrawerText();
            }
        };
        drawer.setDrawerListener(toggle);

        // Makes the hamburger indicator match the drawer's current open or closed state.
        toggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This fires onNavigationItemSelected through the listener set just above, so the listener
        // and the drawer field must already be assigned. current still holds its default 0, which
        // no resource id equals, so the overview branch commits a Dashboard.
        navigationView.getMenu().performIdentifierAction(R.id.nav_OverView, 0);
        current = R.id.nav_OverView;
        navigationView.getMenu().getItem(0).setChecked(true);


        // Routing by extras runs after the overview is committed, so any fragment chosen here
        // replaces that Dashboard.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("targetActivity")) {
                String notificationType = extras.getString("targetActivity");

                // "Transaction" or "Transactions", in any case, show MyActivity with every
                // transaction. Setting current to nav_Activity makes a later tap on that drawer
                // item a no-op.
                if (notificationType.equalsIgnoreCase("Transaction") || notificationType.equalsIgnoreCase("Transactions")) {
                    MyActivity my_activity = new MyActivity(BaseDrawerActivity.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("transactiontype", "all");
                    my_activity.setArguments(bundle);
                    _fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_base_drawer, my_activity);
                    current = R.id.nav_Activity;
                    _fragmentTransaction.commit();
                } else if (notificationType.equalsIgnoreCase("Survey") || notificationType.equalsIgnoreCase("Surveys")) {

                    // Both transactionID and questions are required; topString is optional, and
                    // Bundle.getString returns null when it is absent. The values are forwarded
                    // under the differently cased keys Transaction_ID and Questions.
                    if (extras.containsKey("transactionID") && extras.containsKey("questions")) {
                        String Questions = extras.getString("questions");
                        String transactionID = extras.getString("transactionID");
                        String topString = extras.getString("topString");
                        startActivity(new Intent(this, Survey.class).putExtra("topString", topString).putExtra("Transaction_ID", transactionID).putExtra("Questions", Questions).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else {
                        Toast.makeText(getApplicationContext(), getText(R.string.parametersMissing), Toast.LENGTH_SHORT).show();
                    }
                } else if (notificationType.equalsIgnoreCase("gamification")) {
                    startActivity(new Intent(BaseDrawerActivity.this, Scratch_View.class));
                } else if (notificationType.equalsIgnoreCase("Promotion") || notificationType.equalsIgnoreCase("Promotions")) {
                    if (extras.containsKey("promoURL")) {
                        // Uses the framework fragment manager rather than the support one. Because
                        // the dialog is not cancelable, it closes only through its own buttons,
                        // which call back into the onOkClicked, onCancelClicked and
                        // onClosedClicked methods below.
                        GeneralDialogFragment dialogFragment = GeneralDialogFragment.newInstance("Promo", "Promo", " ", extras.getString("promoURL"));
                        dialogFragment.show(getFragmentManager(), "dialog");
                        dialogFragment.setCancelable(false);
                    } else {
                        Toast.makeText(getApplicationContext(), getText(R.string.parametersMissing), Toast.LENGTH_SHORT).show();
                    }
                } else if (notificationType.equalsIgnoreCase("popup") || notificationType.equalsIgnoreCase("popups") || notificationType.equalsIgnoreCase("appUpdate") || notificationType.equalsIgnoreCase("appUpdates")) {
                    // title and body may be null if the extras lack them. Only the type appUpdate,
                    // in any case, gets the update button in ShowPopUp; appUpdates, popup and
                    // popups get just a close button.
                    ShowPopUp(notificationType, extras.getString("title"), extras.getString("body"));
                } else {
                    // current already equals nav_OverView from the start of onCreate, so this
                    // re-selection commits nothing new; the handler only closes the drawer.
                    navigationView.getMenu().performIdentifierAction(R.id.nav_OverView, 0);
                    current = R.id.nav_OverView;
                    navigationView.getMenu().getItem(0).setChecked(true);
                }
            }

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
            }
        }

        View v = navigationView.getHeaderView(0);
        nav_imageView = (ImageView) v.findViewById(R.id.nav_imageView);
        nav_user = (TextView) v.findViewById(R.id.nav_user);
        nav_cardtype = (TextView) v.findViewById(R.id.nav_cardtype);
        nav_settings = (ImageView) v.findViewById(R.id.nav_settings);
        nav_notifications = (ImageView) v.findViewById(R.id.nav_notifications);
        nav_noti_count = (TextView) v.findViewById(R.id.nav_noti_count);

        nav_notifications.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bell));

        // The condition string goes straight to DBHelper.numberOfRows. A positive count shows the
        // badge with that number, and zero hides it.
        int NotificationsCount = new DBHelper(getApplicationContext()).numberOfRows("viewed = 0");

        if (NotificationsCount > 0) {
            nav_noti_count.setVisibility(View.VISIBLE);
            nav_noti_count.setText(String.valueOf(NotificationsCount));
        } else
            nav_noti_count.setVisibility(View.GONE);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Assigned only here, after the drawer toggle exists; the header refresh that reads it
        // runs on a later drawer open.
        prefs = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);

        // These are placeholder labels; the first drawer open may replace them with cardtier and
        // FFName values.
        nav_cardtype.setText(getText(R.string.loyaltycard));
        nav_user.setText(prefs.getString("FullName", ""));
        prefManager = new PrefManager(this);
        // Cleared on every creation of this activity; only a successful logout sets it back to
        // true.
        prefManager.setFirstTimeLaunch(false);
        connectionDetector = new InternetDetect(getApplicationContext());
        // A single progress dialog, reused by LogOutNow for the logout request.
        progressDialog = new ProgressDialog(this);

        nav_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseDrawerActivity.this, Settings.class));
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        nav_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseDrawerActivity.this, NotifciationsActivity.class));
                // Hides the badge at once; the next drawer open recounts from the database and may
                // show it again.
                nav_noti_count.setVisibility(View.GONE);
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Recomputes the header badge and text from the database and "program_128". It runs on every
     * drawer open and is public, so other code can also request a refresh.
     */
    public void UpdateBasedrawerText() {
        int NotificationsCount = new DBHelper(getApplicationContext()).numberOfRows("viewed = 0");

        if (NotificationsCount > 0) {
            nav_noti_count.setVisibility(View.VISIBLE);
            nav_noti_count.setText(String.valueOf(NotificationsCount));
        } else
            nav_noti_count.setVisibility(View.GONE);


        if (nav_cardtype != null && nav_user != null) {
            // A tier equal to the code's literal, ignoring case, shows R.string.BrandName instead;
            // any other stored tier, such as "Gold", is shown as stored.
            if (prefs.contains("cardtier"))
                if (prefs.getString("cardtier", "") != null)
                    nav_cardtype.setText(prefs.getString("cardtier", "").toLowerCase().equals("diners elite") ? getText(R.string.BrandName) : prefs.getString("cardtier", ""));

            // FFName, when present, takes priority over FullName.
            if (prefs.contains("FFName")) {
                String UserName = prefs.getString("FFName", "");
                nav_user.setText(UserName);
            } else if (prefs.contains("FullName"))
                if (prefs.getString("FullName", "") != null) {
                    // Whatever the split yields, firstPartUserName is then reassigned the whole
                    // FullName, so a two-word name is shown with both words.
                    String[] UserName = prefs.getString("FullName", "").split(" ");
                    String firstPartUserName = UserName.length >= 2 ? UserName[0] : prefs.getString("FullName", "");
                    firstPartUserName = prefs.getString("FullName", "");
                    nav_user.setText(firstPartUserName);
                }
        }
    }

    /**
     * Builds all six candidate fragments with one shared arguments bundle and adds only the one
     * matching Nav, case-insensitively. The mapping is Promotions, Brands, MyCard, Wheel to
     * Customer_feedback, Transaction and Expiring. For example, ShowShortcut("Transaction", null)
     * yields from=dash, type=expiring and transactiontype=all. An unmatched Nav still commits an
     * empty transaction and sets current to 20.
     */
    public void ShowShortcut(String Nav, String extra) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "dash");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BrandsPromotions brandsPromotions = new BrandsPromotions(getApplicationContext());
        OurBrands ourBrands = new OurBrands(getApplicationContext());
        MyCard myCard = new MyCard();
        Customer_feedback customer_feedback = new Customer_feedback();
        MyExpiringPoints expiringPoints = new MyExpiringPoints(BaseDrawerActivity.this);
        if (extra != null)
            bundle.putString("type", extra);
        else
            bundle.putString("type", "expiring");
        MyActivity my_activity = new MyActivity(BaseDrawerActivity.this);
        bundle.putString("transactiontype", extra == null ? "all" : extra);
        expiringPoints.setArguments(bundle);
        my_activity.setArguments(bundle);

        ourBrands.setArguments(bundle);
        brandsPromotions.setArguments(bundle);
        myCard.setArguments(bundle);
        customer_feedback.setArguments(bundle);

        // Each match is pushed onto the back stack, unlike drawer selections, which replace
        // without one.
        if (Nav.equalsIgnoreCase("Promotions")) {
            transaction.replace(R.id.content_base_drawer, brandsPromotions).addToBackStack(null);
        } else if (Nav.equalsIgnoreCase("Brands")) {
            transaction.replace(R.id.content_base_drawer, ourBrands).addToBackStack(null);
        } else if (Nav.equalsIgnoreCase("MyCard")) {
            transaction.replace(R.id.content_base_drawer, myCard).addToBackStack(null);
        } else if (Nav.equalsIgnoreCase("Wheel")) {
            transaction.replace(R.id.content_base_drawer, customer_feedback).addToBackStack(null);
        } else if (Nav.equalsIgnoreCase("Transaction")) {
            transaction.replace(R.id.content_base_drawer, my_activity).addToBackStack(null);
        } else if (Nav.equalsIgnoreCase("Expiring")) {
            transaction.replace(R.id.content_base_drawer, expiringPoints).addToBackStack(null);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // current now holds 20, not a drawer item's id, so a later tap on any drawer item compares
        // against 20, and onBackPressed sends the user back to the overview.
        current = 20;
        transaction.commit();
    }

    /**
     * Builds a one-off alert from the intent's title and body. Every button listener is empty
     * because AlertDialog dismisses itself when a button is pressed.
     */
    private void ShowPopUp(String type, String title, String msg) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(title);
        builder2.setIcon(R.drawable.ic_logo_primary);
        builder2.setMessage(msg);

        if (type.equalsIgnoreCase("appUpdate")) {
            builder2.setPositiveButton(getText(R.string.updatebtn_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String appPackageName = getPackageName();
                    try {
                        // The market scheme opens the store app's listing for this package. If no
                        // activity handles it, the fallback opens the same listing on the web.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            builder2.setNeutralButton(getText(R.string.cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else
            builder2.setNeutralButton(getText(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        builder2.show();
    }

    /**
     * Same result as ShowShortcut("Transaction", type), except that the arguments carry only
     * transactiontype, for example "all". It is also pushed on the back stack, with current set to
     * 20.
     */
    public void ShowTransactions(String type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        MyActivity my_activity = new MyActivity(BaseDrawerActivity.this);
        Bundle bundle = new Bundle();
        bundle.putString("transactiontype", type);
        my_activity.setArguments(bundle);
        transaction.replace(R.id.content_base_drawer, my_activity).addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        current = 20;
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_drawer, menu);
        // Returning false here keeps the inflated options menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning false lets normal menu processing continue, with no action of its own.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each fragment branch replaces only when the chosen item is not already current, so
        // reselecting the shown screen just closes the drawer. None of these branches uses the
        // back stack.
        if (id == R.id.nav_OverView) {
            if (current != R.id.nav_OverView) {
                Dashboard dashboard = new Dashboard();
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_base_drawer, dashboard);
                current = R.id.nav_OverView;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_Profile) {
            if (current != R.id.nav_Profile) {
                MyProfile profile = new MyProfile();
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_base_drawer, profile);
                current = R.id.nav_Profile;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_Activity) {
            if (current != R.id.nav_Activity) {
                // The drawer path always shows every transaction, unlike ShowTransactions, which
                // passes a caller-chosen type.
                MyActivity my_activity = new MyActivity(BaseDrawerActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString("transactiontype", "all");
                my_activity.setArguments(bundle);
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_base_drawer, my_activity);
                current = R.id.nav_Activity;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_myCard) {
            if (current != R.id.nav_myCard) {
                MyCard card = new MyCard();
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_base_drawer, card);
                current = R.id.nav_myCard;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_OurBrands) {
            if (current != R.id.nav_OurBrands) {
                OurBrands ourBrandsActivity = new OurBrands(getApplicationContext());
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_base_drawer, ourBrandsActivity);
                current = R.id.nav_OurBrands;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_BrandPromotions) {
            if (current != R.id.nav_BrandPromotions) {
                BrandsPromotions brandsPromotions = new BrandsPromotions(getApplicationContext());
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_base_drawer, brandsPromotions);
                current = R.id.nav_BrandPromotions;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_SpinWheel) {
            if (current != R.id.nav_SpinWheel) {
                // Launches a separate activity and leaves current unchanged, so the screen behind
                // it stays recorded as the shown one.
                startActivity(new Intent(BaseDrawerActivity.this, SpinWheel.class));
            }
        } else if (id == R.id.nav_feedback) {
            if (current != R.id.nav_feedback) {
                Customer_feedback customer_feedback = new Customer_feedback();
                _fragmentTransaction = getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_base_drawer, customer_feedback);
                current = R.id.nav_feedback;
                _fragmentTransaction.commit();
            }
        } else if (id == R.id.nav_logout) {
            // Only opens the confirmation dialog; the drawer still closes below.
            Logout();
        }

        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the navigation view.
        return true;
    }

    /**
     * Asks for confirmation, then checks connectivity before sending anything. Offline, it only
     * shows a toast, and nothing is cleared.
     */
    private void Logout() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(BaseDrawerActivity.this);
        builder1.setTitle(R.string.logout);
        builder1.setMessage(R.string.logout_message);
        builder1.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (connectionDetector.isConnectingToInternet()) {
                            // The ProgramID read here is later removed from defaultPreferences
                            // when the server replies.
                            LogOutNow(defaultPreferences.getString("ProgramID", ""));
                        } else
                            Toast.makeText(getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                    }
                });

        builder1.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder1.create();
        dialog.show();
    }

    private void LogOutNow(final String ProgramID) {
        // This local variable shadows the field but opens the same "program_128" file.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        String mobilenumber = prefs.getString("mobilenumber", "");
        String DeviceID = prefs.getString("DeviceID", "");
        String FCM_id = getApplicationContext().getSharedPreferences("my_firebase_id", MODE_PRIVATE).getString("regId", "");

        // The query is appended directly to whatever Config.getURL returns, carrying the stored
        // mobile number and device id.
        String logoutURL = Config.getURL(BaseDrawerActivity.this) + "opname=logout&mobnum=" + mobilenumber + "&deviceid=" + DeviceID;
        progressDialog.setMessage(getText(R.string.logging_out_now));
        progressDialog.setCancelable(false);
        // Not cancelable, so the user waits until the success or error listener dismisses it.
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.GET, logoutURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley calls this only for a successful HTTP reply, and the body is not
                // examined. Any such reply counts as logged out.
                defaultPreferences.edit().putBoolean("LoggedIn", false).apply();
                editor.remove("mobilenumber");
                editor.remove("isLaunch");
                editor.remove("DeviceID");
                editor.remove("refreshedToken");
                // clear() empties the whole "program_128" file in the same apply, so the removals
                // above are covered by it.
                editor.clear();
                editor.apply();

                // Drops locally stored notifications and promo codes so the next account starts
                // empty.
                new DBHelper(getApplicationContext()).deleteAllTableRecords("Notifications");
                new DBHelper(getApplicationContext()).deleteAllTableRecords("promoCodes");
                defaultPreferences.edit().remove(ProgramID).apply();
                Intent intent = new Intent(BaseDrawerActivity.this, Welcome.class);
                prefManager.setFirstTimeLaunch(true);
                // CLEAR_TASK with NEW_TASK discards the existing task, leaving Welcome as the only
                // screen, and finish() ends this activity too.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure nothing is cleared, so the user stays logged in and can retry.
                Toast.makeText(getApplicationContext(), R.string.serverError, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });

        // Max retries is 0, so the logout request is attempted once. Any failure, or no answer
        // within Volley's default timeout, goes straight to the error listener.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Confirmation dialog whose positive button calls finishAffinity, closing this activity and
     * those below it in the same task.
     */
    private void Exit() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(BaseDrawerActivity.this);
        builder1.setTitle(R.string.Exit);
        builder1.setMessage(R.string.closeApplication);
        builder1.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishAffinity();
                    }
                });

        builder1.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog dialog = builder1.create();
        dialog.show();
    }

    @Override
    public void onOkClicked(GeneralDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void onCancelClicked(GeneralDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void onClosedClicked(GeneralDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    /**
     * Redeem events from the dialog are accepted but ignored here.
     */
    @Override
    public void onRedeemClicked(GeneralDialogFragment dialogFragment, String selectedSegment, int redeemingPoints, Button redeemButton) {

    }

    /**
     * Toggles between drawer mode and an up-arrow mode. In up-arrow mode, the drawer is locked
     * closed so it cannot be swiped open, and the toolbar arrow routes through onBackPressed.
     */
    public void ShowBackButton(boolean Back) {
        if (Back) {
            showBackButton = true;
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //Only add the click listener if it has not already been added
            if(!mToolBarNavigationListenerIsRegistered) {
                toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With showBackButton still true, onBackPressed returns to the overview
                        // and already calls ShowBackButton(false); the second call repeats the
                        // same reset and changes nothing.
                        onBackPressed();
                        ShowBackButton(false);
                    }
                });

                mToolBarNavigationListenerIsRegistered = true;
            }
        } else {
            showBackButton = false;
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(true);
            // Removing the listener and clearing the flag lets the next ShowBackButton(true)
            // install a fresh listener.
            toggle.setToolbarNavigationClickListener(null);
            mToolBarNavigationListenerIsRegistered = false;
        }
    }

    /**
     * Handled in priority order: up-arrow mode returns to the overview, an open drawer closes, any
     * other screen returns to the overview, and on the overview two presses within TIME_INTERVAL
     * exit.
     */
    @Override
    public void onBackPressed() {
        if (showBackButton) {
            // performIdentifierAction already runs onNavigationItemSelected and commits a
            // Dashboard if another screen was shown. current is then set to nav_OverView, so the
            // direct call that follows replaces nothing and only closes the drawer.
            navigationView.getMenu().performIdentifierAction(R.id.nav_OverView, 0);
            current = R.id.nav_OverView;
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
            ShowBackButton(false);
        } else if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (current != R.id.nav_OverView) {
            // This follows the same two-step sequence as the up-arrow case, so the Dashboard is
            // committed once.
            navigationView.getMenu().performIdentifierAction(R.id.nav_OverView, 0);
            current = R.id.nav_OverView;
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        } else {
            // mBackPressed starts at 0, so the first press on the overview always shows the toast.
            // Example: a press at time t followed by one at t+800 exits, while one at t+1500 shows
            // the toast again and restarts the timer.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                finishAffinity();
                return;
            } else {
                Toast.makeText(getBaseContext(), getText(R.string.tapagain), Toast.LENGTH_SHORT).show();
            }

            mBackPressed = System.currentTimeMillis();
        }
    }

    /**
     * Time of the last back press on the overview, in milliseconds since the epoch.
     */
    private long mBackPressed;
    /**
     * The double-press window, in milliseconds.
     */
    private static final int TIME_INTERVAL = 1000;
}
