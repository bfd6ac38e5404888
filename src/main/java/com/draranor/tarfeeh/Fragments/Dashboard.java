/*
 * Home screen of a loyalty app. It shows the customer's name, card tier and balances for points,
 * currency and expiring points, along with a promotions banner slider with page dots and shortcut
 * cards to other screens. When the view is created, init binds the views, restores the cached
 * banners from the "program_128" preferences and starts a location lookup. LoadDashBoard then
 * sends the dashboard GET request, or reads the Volley cache entry for the same URL when offline.
 * JsonParsing writes the reply into the views, into fields and into preferences, and the balance
 * fields it fills feed the info dialogs that onClick opens. Location fixes are saved as lat/lng
 * strings in the same preferences.
 */
package com.draranor.tarfeeh.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.draranor.tarfeeh.Activities.SpinWheel;
import com.draranor.tarfeeh.Activities.WebViewWithBack;
import com.draranor.tarfeeh.Activities.Welcome;
import com.draranor.tarfeeh.Adapters.PromotionsSliderAdapter;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.Model.PromotionSlider_Object;
import com.draranor.tarfeeh.Ordering.OrderingBNavigationActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.draranor.tarfeeh.Utils.CodesGenerators;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.ConnectionDetector;
import com.draranor.tarfeeh.Utils.CurrentLocation;
import com.draranor.tarfeeh.Utils.PrefManager;
import com.draranor.tarfeeh.Utils.ShowUpdateDialog;
import com.draranor.tarfeeh.app.AppController;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that init can register the fragment itself on every shortcut
 * card and balance layout. onClick then chooses the action by view id.
 */
public class Dashboard extends Fragment implements View.OnClickListener {
    /**
     * Static, so every instance of this fragment shares it. init reassigns it to the pager of the
     * newest view each time a view is created.
     */
    private static ViewPager mPager;
    CardView promo_card, ourmenu_card, brand_card, earn_card, mycard_card, orderNow_card, wheelofrewards_card;
    /**
     * Editor on sp, created once in init. JsonParsing writes the card number and PIN through it
     * with commit, which is synchronous, unlike the apply calls used elsewhere.
     */
    SharedPreferences.Editor edit;
    TextView card_type, name;
    TextView pointsBalanceTV, SARBalanceTV, expPointsBalanceTV;

    ImageView logo, orderRibbonImg;
    ShimmerFrameLayout container;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout actualbalanceLayout, pointsBalanceTVLayout, sarBalanceTVLayout, expPointsTVLayout;
    RelativeLayout headerOverview;
    /**
     * Mobile number read from sp in onViewCreated and put into the dashboard URL. An empty value
     * gives an empty mobnum parameter.
     */
    String cust_mob;
    /**
     * The "program_128" store. It holds profile fields, cached banners, generated code keys,
     * contact details and coordinates.
     */
    SharedPreferences sp;
    TelephonyManager telephonyManager;
    /**
     * Dashboard URL, built once in onViewCreated. The same string is the cache key that
     * LoadDashBoard reads when there is no connection.
     */
    String url;
    String cardnumber, cardtype;
    /**
     * Default preferences. They hold the locale, the program id, the LoggedIn flag and the
     * order-card tap counter.
     */
    SharedPreferences dp;
    PromotionsSliderAdapter adapter;
    /**
     * Created in init and read only by GetLocation on its background thread.
     */
    CurrentLocation gps;
    /**
     * Written by GetLocation. Both at 0.0 is taken as having no fix yet.
     */
    private double lat = 0.0, lng = 0.0;

    /**
     * Balances are kept as the server's strings. They start at "0", so a dialog opened before any
     * reply shows zero and picks the zero-balance note.
     */
    String pointsbalance = "0", SARbalance = "0", pointsAboutToExpire = "0", expiredPoints = "0";
    boolean cardVisible = false;

    /*Promotions Slider*/
    private List<PromotionSlider_Object> promotionList = new ArrayList<>();
    /**
     * Hash of the ContentsList text last turned into banners. JsonParsing rebuilds the slider only
     * when a new list hashes differently, so a reply whose list matches the one restored in init
     * leaves the slider as it is.
     */
    int bannersHashCode = 0;

    /**
     * deviceid starts as the literal text "null" and changes only when the phone-state permission
     * is granted. localcode is "1" for English and "2" for any other stored locale.
     */
    String deviceid = "null", localcode = "1";
    /**
     * Rebuilt on every addBottomDots call, one TextView per promotion.
     */
    private TextView[] dots;
    private LinearLayout dotsLayout;
    /**
     * Only page selection is handled. Each selection redraws the dots with the new position
     * highlighted.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /*permissions*/
    boolean havelocation = false;
    /**
     * Created in init and replaced in requestNewLocationData.
     */
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult.
     */
    int PERMISSION_ID = 44;

    /**
     * Set after the first check that finds location off, so the settings dialog appears at most
     * once per fragment instance.
     */
    boolean showGPSDialog = false;
    /**
     * Only inflates the layout without attaching it. All binding waits for onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard, container, false);
        return view;
    }
    /**
     * init must run first, because it assigns sp, dp and every view that this method reads.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getActivity().setTitle(getText(R.string.Home));
        init(view);
        // This local sp shadows the field. It is the "my_firebase_id" store, and the device id
        // below is written into it, not into the program store.
        SharedPreferences sp = getActivity().getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE);

        String regId = sp.getString("regId", null);
        // With no stored Locale the default "1" stays. A stored "en" gives "1", and any other
        // value gives "2".
        if (this.dp.contains("Locale")) {
            this.localcode = this.dp.getString("Locale", "").equals("en") ? "1" : "2";
        }
        this.cust_mob = this.sp.getString("mobilenumber", "");
        try {
            String currentVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device id is read only when READ_PHONE_STATE is granted. getDeviceId can throw, and
        // the catch then keeps the earlier value.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            this.telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // A missing TelephonyManager assigns Java null, which string concatenation in the
                // URL also renders as "null".
                this.deviceid = this.telephonyManager != null ? this.telephonyManager.getDeviceId() : null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            sp.edit().putString("deviceid", this.deviceid).apply();
        }
        // The query string is appended to the base from Config.getURL. This exact string is also
        // the offline cache key.
        this.url = Config.getURL(getActivity()) + "opname=dashboard&mobnum=" + this.cust_mob + "&localcode=" + this.localcode + "&deviceid=" + this.deviceid;

        // QR (500x500) and barcode (500x150) generation starts only while the matching key is
        // missing from sp.
        if (!this.sp.contains("CARDNUMBERKEY")) {
            new CodesGenerators(getActivity(), this.sp, 500, 500, "QR").execute();
        }
        if (!this.sp.contains("BARCARDNUMBERKEY")) {
            new CodesGenerators(getActivity(), this.sp, 500, 150, "BAR").execute();
        }
        // The logo opens the QR dialog only once a QR key exists. Passing a null title selects the
        // QR mode of ShowInfoDialog.
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Dashboard.this.sp.contains("CARDNUMBERKEY")) {
                    ShowInfoDialog(null, null, null, null, false);
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);

        if (!this.sp.contains("CARDNUMBERKEY")) {
            new CodesGenerators(getActivity(), this.sp, 500, 500, "QR").execute();
        }
        if (!this.sp.contains("BARCARDNUMBERKEY")) {
            new CodesGenerators(getActivity(), this.sp, 500, 150, "BAR").execute();
        }
        // The cached name and tier appear at once, before the network reply. One particular tier
        // value, matched after lowercasing, is shown as the BrandName string instead.
        name.setText(this.sp.getString("FullName", ""));
        card_type.setText((this.sp.getString("cardtier","").toLowerCase().equals("diners elite")) ? getText(R.string.BrandName) : this.sp.getString("cardtier", ""));
        // Pull-to-refresh is disabled, so the dashboard loads only from onViewCreated.
        swipeRefreshLayout.setEnabled(false);

        // Fetches the Firebase token asynchronously and stores it. The listener is scoped to the
        // activity, so it is removed when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        new CommonFunctions().storeRegIdInPref(newToken, getActivity());
                    }
                });
        new CommonFunctions().UserStatusTopic(true);
        // Starts the network or cache load that replaces the cached name, tier and balances.
        LoadDashBoard();


    }
    /**
     * Binds views, reads both preference stores, wires listeners, restores cached banners and
     * starts the location lookup. Every other method here relies on the fields it sets.
     */
    private void init(View v) {
        mPager = (ViewPager) v.findViewById(R.id.pager);
        dp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sp = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        container = (ShimmerFrameLayout) v.findViewById(R.id.shimmer_view_container);
        actualbalanceLayout = (LinearLayout) v.findViewById(R.id.actualbalanceLayout);
        // The editor is created once and reused by JsonParsing.
        edit = sp.edit();
        orderRibbonImg = (ImageView) v.findViewById(R.id.orderRibbonImg);
        name = (TextView) v.findViewById(R.id.name);
        card_type = (TextView) v.findViewById(R.id.card_type);
        pointsBalanceTV = (TextView) v.findViewById(R.id.pointsBalanceTV);
        SARBalanceTV = (TextView) v.findViewById(R.id.SARBalanceTV);
        expPointsBalanceTV = (TextView) v.findViewById(R.id.expPointsBalanceTV);
        headerOverview = (RelativeLayout) v.findViewById(R.id.headerOverview);
        dotsLayout = (LinearLayout) v.findViewById(R.id.layoutDots);
        pointsBalanceTVLayout = (LinearLayout) v.findViewById(R.id.pointsBalanceTVLayout);
        sarBalanceTVLayout = (LinearLayout) v.findViewById(R.id.sarBalanceTVLayout);
        expPointsTVLayout = (LinearLayout) v.findViewById(R.id.expPointsTVLayout);
        promo_card = (CardView) v.findViewById(R.id.promo_card);
        ourmenu_card = (CardView) v.findViewById(R.id.ourmenu_card);
        brand_card = (CardView) v.findViewById(R.id.brand_card);
        earn_card = (CardView) v.findViewById(R.id.transaction);
        mycard_card = (CardView) v.findViewById(R.id.mycard_card);
        orderNow_card = (CardView) v.findViewById(R.id.orderNow_card);
        wheelofrewards_card = (CardView) v.findViewById(R.id.wheelofrewards);
        logo = (ImageView) v.findViewById(R.id.magicBtn);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        promo_card.setOnClickListener(this);
        ourmenu_card.setOnClickListener(this);
        brand_card.setOnClickListener(this);
        earn_card.setOnClickListener(this);
        mycard_card.setOnClickListener(this);
        orderNow_card.setOnClickListener(this);
        wheelofrewards_card.setOnClickListener(this);
        pointsBalanceTVLayout.setOnClickListener(this);
        sarBalanceTVLayout.setOnClickListener(this);
        expPointsTVLayout.setOnClickListener(this);

        // The list is still empty at this point, so this only clears the dots layout. The cached
        // banners below redraw it.
        addBottomDots(0);
        mPager.addOnPageChangeListener(viewPagerPageChangeListener);
        gps = new CurrentLocation(getActivity());
        // Restores banners from the last saved ContentsList so the slider shows before the network
        // reply. A malformed entry stops the loop; the exception is only printed, the items added
        // so far stay in the list, and LoadBanners is not called.
        try {
            if (sp.contains("ContentsList") && sp.getString("ContentsList", "").length() > 0) {
                JSONArray jsonobjRoot = new JSONArray(sp.getString("ContentsList", ""));
                if (jsonobjRoot.length() > 0) {
                    promotionList.clear();
                    for (int i = 0; i < jsonobjRoot.length(); i++) {
                        // Each array entry is re-parsed from its string form. Every item needs
                        // ImageLink, Title and SpecialPromotionText, or getString throws.
                        JSONObject jsonrs = new JSONObject(jsonobjRoot.getString(i));
                        PromotionSlider_Object item = new PromotionSlider_Object(jsonrs.getString("ImageLink"), jsonrs.getString("Title"), jsonrs.getString("SpecialPromotionText"));
                        promotionList.add(item);
                    }
                    LoadBanners();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Runs on every view creation. Its outcome goes only to sp, not to the UI.
        getLastLocation();
    }
    /**
     * Offline, it parses the cached response for url if one exists and stops the shimmer either
     * way. Online, it sends one GET with retries off, and the Response field decides between
     * parsing, an update prompt and an error dialog whose OK button logs out.
     */
    private void LoadDashBoard() {

        if (!new ConnectionDetector(getActivity()).isConnectingToInternet()) {
            Cache.Entry entry = AppController.getInstance().getRequestQueue().getCache().get(url);
            if (entry != null) {
                try {
                    // The cached body bytes are decoded as UTF-8 before being parsed like a live
                    // reply.
                    JsonParsing(new String(entry.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            StopShimmering();
        } else {
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {


                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonrs = new JSONObject(response);
                        String Response = jsonrs.getString("Response");
                        String responseLower = Response.toLowerCase();
                        // Only the exact text "Done" counts as success. Any other Response
                        // containing "update" in any letter case opens the update dialog and
                        // returns early, skipping StopShimmering and the adapter steps below.
                        if (Response.equals("Done")) {
                            JsonParsing(response);
                        } else if (responseLower.contains("update")) {
                            ShowUpdateDialog.ShowUpdateDialog(getActivity(), Response, jsonrs.getString("Message"), jsonrs.getString("Value"));
                            return;
                        } else {
                            // Any other Response is shown in a dialog that cannot be cancelled and
                            // whose only button logs out. A missing Message falls back to the
                            // unknown-error text.
                            new AlertDialog.Builder(getContext()).setTitle(Response).setIcon(null).setMessage(jsonrs.has("Message") ? jsonrs.getString("Message") : getText(R.string.unkownError)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LogoutNow();
                                }
                            }).setCancelable(false).show();
                        }
                        // Both version branches build the same adapter over the current
                        // promotionList.
                        StopShimmering();
                        if (Build.VERSION.SDK_INT >= 19) {
                            Context applicationContext = getActivity().getApplicationContext();
                            Objects.requireNonNull(getActivity());
                            adapter = new PromotionsSliderAdapter(applicationContext, promotionList);
                        } else {
                            adapter = new PromotionsSliderAdapter(getActivity().getApplicationContext(), promotionList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This sits outside the try, so the pager gets whatever the adapter field
                    // holds even when the steps above threw.
                    mPager.setAdapter(adapter);
                }
            }, new Response.ErrorListener() {


                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // Network failures show a toast and reveal the content views, which still
                        // hold the cached values set in onViewCreated.
                        Toast.makeText(getActivity(), getText(R.string.unkownError) + " " + getText(R.string.tryagain), Toast.LENGTH_LONG).show();
                        StopShimmering();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // A retry count of 0 means a timed-out request fails once and goes straight to the
            // error listener.
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strReq);
        }
    }
    /**
     * Reads Value.CustomerInfo and its Account object into the views and fields, mirrors profile
     * values into sp, stores optional contact links and refreshes the banners. A missing required
     * key throws JSONException, which is printed and ends parsing there, so later fields keep
     * their old values.
     */
    private void JsonParsing(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject jsonRs = json.getJSONObject("Value");
            JSONObject cusinfo = jsonRs.getJSONObject("CustomerInfo");
            cardnumber = cusinfo.getString("CardNumber");
            card_type.setText(cusinfo.getString("CardTier"));
            name.setText(cusinfo.getString("FullName"));
            cardtype = cusinfo.getString("CardTier");
            // Card number and PIN are written through the shared editor and committed
            // synchronously before the balances are read.
            edit.putString("CardNumber", cardnumber);
            edit.putString("VerifyPin", cusinfo.getString("CardPIN"));
            edit.commit();
            pointsbalance = cusinfo.getJSONObject("Account").getString("CurrentBalancePoints");
            SARbalance = cusinfo.getJSONObject("Account").getString("CurrentBalanceSAR");
            pointsAboutToExpire = cusinfo.getJSONObject("Account").getString("PointsAboutToExpire");
            expiredPoints = cusinfo.getJSONObject("Account").getString("ExpiredPoints");
            // Balances are padded with one space on each side for display. The raw strings stay in
            // the fields for the dialogs.
            pointsBalanceTV.setText(" " +pointsbalance + " ");
            SARBalanceTV.setText(" " + SARbalance + " ");
            expPointsBalanceTV.setText(" " + pointsAboutToExpire + " ");

            // Profile values are mirrored into sp so the next onViewCreated can show them before
            // the network answers. cardtier and cardType receive the same tier text.
            sp.edit().putString("FullName", cusinfo.getString("FullName")).apply();
            sp.edit().putString("cardtier", cusinfo.getString("CardTier")).apply();
            sp.edit().putString("cardType", cusinfo.getString("CardTier")).apply();
            sp.edit().putString("CardTierID", cusinfo.getString("CardTierID")).apply();
            sp.edit().putString("CardTypeINT", cusinfo.getString("CardTypeINT")).apply();

            // Contact details are optional, and each key is copied only when present. A key
            // missing from this reply keeps the value stored from an earlier one.
            if (jsonRs.has("contactDetails")) {
                JSONObject contactus = jsonRs.getJSONObject("contactDetails");

                if (contactus.has("email")) {
                    sp.edit().putString("contactus_email", contactus.getString("email")).apply();
                }

                if (contactus.has("facebook")) {
                    sp.edit().putString("contactus_facebook", contactus.getString("facebook")).apply();
                }

                if (contactus.has("hotline")) {
                    sp.edit().putString("contactus_hotline", contactus.getString("hotline")).apply();
                }

                if (contactus.has("instagram")) {
                    sp.edit().putString("contactus_instagram", contactus.getString("instagram")).apply();
                }
                if (contactus.has("twitter")) {
                    sp.edit().putString("contactus_twitter", contactus.getString("twitter")).apply();
                }
                // The incoming key "wattsapp" is stored under "contactus_whatsapp".
                if (contactus.has("wattsapp")) {
                    sp.edit().putString("contactus_whatsapp", contactus.getString("wattsapp")).apply();
                }
                if (contactus.has("website")) {
                    sp.edit().putString("contactus_website", contactus.getString("website")).apply();
                }
                if (contactus.has("faq")) {
                    sp.edit().putString("contactus_faq", contactus.getString("faq")).apply();
                }

                // A hotline may hold two numbers joined by an underscore. "111_222" stores "111"
                // as contactus_hotline and "222" as contactus_hotline2, while "111" keeps the
                // single number and removes any old contactus_hotline2.
                try {
                    if (contactus.has("hotline")) {
                        String phoneNumbers = contactus.getString("hotline");
                        String[] phoneNumberSplit = phoneNumbers.split("_");
                        if (phoneNumberSplit.length > 1) {
                            sp.edit().putString("contactus_hotline", phoneNumberSplit[0]).apply();
                            sp.edit().putString("contactus_hotline2", phoneNumberSplit[1]).apply();
                        } else {
                            sp.edit().remove("contactus_hotline2").apply();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // ContentsList is required. An empty array leaves the cached list, the slider and the
            // hash unchanged.
            JSONArray jsonobjRoot = jsonRs.getJSONArray("ContentsList");
            if (jsonobjRoot.length() > 0) {
                sp.edit().putString("ContentsList", jsonobjRoot.toString()).apply();
                // The list is saved before this check, so LoadBanners, which hashes the saved
                // text, records the hash of this new list.
                if (bannersHashCode != jsonRs.getJSONArray("ContentsList").toString().hashCode()) {
                    promotionList.clear();
                    for (int i = 0; i < jsonobjRoot.length(); i++) {
                        JSONObject jsonrs = new JSONObject(jsonobjRoot.getString(i));
                        PromotionSlider_Object item = new PromotionSlider_Object(jsonrs.getString("ImageLink"), jsonrs.getString("Title"), jsonrs.getString("SpecialPromotionText"));
                        promotionList.add(item);
                    }
                    LoadBanners();
                }
                // The same array is also kept under the banners key.
                sp.edit().putString("banners", jsonRs.getJSONArray("ContentsList").toString()).apply();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();

        }

    }
    /**
     * Records the hash of the saved ContentsList. For a non-empty promotionList it makes a new
     * adapter, resets the dots to page 0 and attaches both to the pager; an empty list only shows
     * a short toast.
     */
    private void LoadBanners() {
        try {
            bannersHashCode = sp.getString("ContentsList", "").hashCode();
            if (promotionList.size() > 0) {
                if (Build.VERSION.SDK_INT >= 19) {
                    Context applicationContext = getActivity().getApplicationContext();
                    Objects.requireNonNull(getActivity());
                    adapter = new PromotionsSliderAdapter(applicationContext, promotionList);
                } else {
                    adapter = new PromotionsSliderAdapter(getActivity().getApplicationContext(), promotionList);
                }
                addBottomDots(0);
                mPager.addOnPageChangeListener(viewPagerPageChangeListener);
                mPager.setAdapter(adapter);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "No slider", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the logout GET behind a progress dialog that cannot be cancelled. Only a response
     * wipes the program store and local tables, marks the user logged out and restarts at Welcome.
     * An error keeps all data and shows a toast.
     */
    private void LogoutNow() {
        try {
            ProgressDialog pd = new ProgressDialog(getActivity());
            PrefManager prefManager = new PrefManager(getActivity());
            SharedPreferences sp = getContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String mobilenum = sp.getString("mobilenumber", "");
            // Reads the "DeviceID" key of the program store, which is not the "deviceid" key
            // written in onViewCreated.
            String deviceid = sp.getString("DeviceID", "");
            String url = Config.getURL(getActivity()) + "opname=logout&mobnum=" + mobilenum + "&deviceid=" + deviceid;
            pd.setMessage(getText(R.string.logging_out_now));
            pd.setCancelable(false);
            pd.show();
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // remove preferences
                    editor.remove("mobilenumber");
                    editor.remove("isLaunch");
                    editor.remove("DeviceID");
                    editor.remove("refreshedToken");
                    // clear drops every key of the program store when apply runs, including the
                    // ones removed one by one above.
                    editor.clear();
                    editor.apply();
                    new DBHelper(getContext()).deleteAllTableRecords("Notifications");
                    new DBHelper(getContext()).deleteAllTableRecords("promoCodes");
                    // Removes the default-preferences entry whose key is the stored ProgramID
                    // value.
                    String programID = dp.getString("ProgramID", "");
                    dp.edit().remove(programID).apply();
                    dp.edit().putBoolean("LoggedIn", false).apply();
                    Intent intent = new Intent(getActivity(), Welcome.class);
                    prefManager.setFirstTimeLaunch(true);
                    // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot
                    // return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                    pd.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getContext(), R.string.serverError, Toast.LENGTH_LONG).show();
                    pd.dismiss();
                }
            });
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Rebuilds one dot per promotion and highlights currentPage. With no promotions it only
     * empties the layout. When the list is non-empty, currentPage must be below its size.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[promotionList.size()];
        int colorsActive = ContextCompat.getColor(getContext(), R.color.grey_active);
        int colorsInactive = ContextCompat.getColor(getContext(), R.color.grey);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(colorsInactive);
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive);
    }
    /**
     * Casts the host to BaseDrawerActivity, so this fragment must be hosted by one. Shortcut cards
     * switch screens through ShowShortcut, and the balance layouts open ShowInfoDialog with the
     * values JsonParsing stored.
     */
    @Override
    public void onClick(View view) {
        BaseDrawerActivity baseDrawerActivity = (BaseDrawerActivity) getActivity();
        Intent intent = null;
        switch (view.getId()) {
            case R.id.transaction:
                baseDrawerActivity.ShowShortcut("Transaction", "all");
                break;
            case R.id.expPointsTVLayout:
                // The note depends on whether the value is exactly "0". isExpiringTv true lets the
                // dialog add the expiring-history link.
                ShowInfoDialog(getText(R.string.ExpiringPoints).toString(), pointsAboutToExpire, pointsAboutToExpire + " " + getText(R.string.points).toString(), getText((pointsAboutToExpire.equalsIgnoreCase("0")) ? R.string.ExpiringPointsWillShowHere : R.string.ThesePointsareexpiringsoon).toString(),true);
                break;
            case R.id.sarBalanceTVLayout:
                ShowInfoDialog(getText(R.string.yourcurrentBalance).toString(), SARbalance, SARbalance + " " + getText(R.string.SAR).toString(), getText((SARbalance.equalsIgnoreCase("0")) ? R.string.EarnSomepointstouseredeem: R.string.spendAtanyOfOurBranch).toString(),false);
                break;
            case R.id.pointsBalanceTVLayout:
                ShowInfoDialog(getText(R.string.yourcurrentBalance).toString(), pointsbalance, pointsbalance + " " + getText(R.string.points).toString(), getText((pointsbalance.equalsIgnoreCase("0")) ? R.string.StartSpendingTodayandgetpoints : R.string.Earnmorepoints).toString(),false);
                break;
            case R.id.brand_card:
                baseDrawerActivity.ShowShortcut("Brands", null);
                break;

            case R.id.mycard_card:
                baseDrawerActivity.ShowShortcut("MyCard", null);
                break;
            case R.id.ourmenu_card:
                // Benefits open in a web view whose address comes from a string resource.
                intent = new Intent(getActivity(), WebViewWithBack.class);
                intent.putExtra("Title", getText(R.string.Benefits));
                intent.putExtra("target", "webview");
                intent.putExtra("url", getText(R.string.benifitsWebView).toString());
                startActivity(intent);
                break;
            case R.id.promo_card:
                baseDrawerActivity.ShowShortcut("Promotions", null);
                break;
            case R.id.wheelofrewards:
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(), SpinWheel.class));
                break;
            case R.id.orderNow_card:
                startActivity(new Intent(getActivity(), OrderingBNavigationActivity.class));
                // Counts order-card taps in dp. Taps one and two show the ribbon; from the third
                // tap (count 3) on, the ribbon is hidden.
                int orderClickedCount = dp.getInt("orderClickedCount", 0) + 1;
                if (orderClickedCount > 2)
                    orderRibbonImg.setVisibility(View.GONE);
                else
                    orderRibbonImg.setVisibility(View.VISIBLE);
                dp.edit().putInt("orderClickedCount", orderClickedCount).apply();

                break;
        }
    }
    /**
     * Builds one custom dialog in two modes. A null title shows the QR image decoded from the
     * base64 string under CARDNUMBERKEY; otherwise it shows the title, amount, amount line and
     * note with an OK button. Both modes close on an outside touch.
     */
    private void ShowInfoDialog(String title, String amount, String amonutMSG, String NoteMsg, boolean isExpiringTv) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.setContentView(R.layout.custom_dialog_img_label);
        LinearLayout customPointLayout = (LinearLayout) dialog.findViewById(R.id.pointsdescLayout);
        ImageView qrCodeImg = (ImageView) dialog.findViewById(R.id.qrCodeImg);
        TextView title_label = (TextView) dialog.findViewById(R.id.title_label);
        TextView balanceTV = (TextView) dialog.findViewById(R.id.balanceTV);
        TextView big_txt_msg_tv = (TextView) dialog.findViewById(R.id.big_txt_msg_tv);
        TextView msg_tv = (TextView) dialog.findViewById(R.id.msg_tv);
        // Integer.parseInt throws NumberFormatException when pointsAboutToExpire is not a whole
        // number, for example "12.5".
        if (isExpiringTv) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 30);
            Date myDate = c.getTime();
            String date = new SimpleDateFormat("dd-MM-yyyy").format(myDate);
            TextView date_tv = (TextView) dialog.findViewById(R.id.date_tv);
            TextView exp_history_tv = (TextView) dialog.findViewById(R.id.exp_history_tv);
            // The history link appears only for a positive count. Tapping it switches to the
            // expiring view and closes the dialog.
            if (Integer.parseInt(pointsAboutToExpire) > 0) {

                exp_history_tv.setVisibility(View.VISIBLE);
                exp_history_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseDrawerActivity baseDrawerActivity = (BaseDrawerActivity) getActivity();
                        baseDrawerActivity.ShowShortcut("Expiring", "expiring");
                        dialog.dismiss();
                    }
                });
            }
        }
        if (title == null) {
            customPointLayout.setVisibility(View.GONE);
            qrCodeImg.setVisibility(View.VISIBLE);
            dialog.setCanceledOnTouchOutside(true);
            // Without a generated QR key the image view stays empty.
            if (sp.contains("CARDNUMBERKEY")) {
                String cardNo = sp.getString("CARDNUMBERKEY", null);
                CodesGenerators codesGenerators = new CodesGenerators(getActivity());
                Bitmap bitmap = codesGenerators.decodeBase64(cardNo);
                qrCodeImg.setImageBitmap(bitmap);
            }
        } else {
            customPointLayout.setVisibility(View.VISIBLE);
            qrCodeImg.setVisibility(View.GONE);
            dialog.setCanceledOnTouchOutside(true);
            title_label.setText(title);
            balanceTV.setText(amount);
            big_txt_msg_tv.setText(amonutMSG);
            msg_tv.setText(NoteMsg);

            Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Shows the shimmer placeholder and hides the header and balances. StopShimmering reverses
     * each of these steps.
     */
    void StartShimmering() {
        container.startShimmer();
        container.setVisibility(View.VISIBLE);
        headerOverview.setVisibility(View.GONE);
        actualbalanceLayout.setVisibility(View.GONE);
    }

    void StopShimmering() {
        container.stopShimmer();
        container.setVisibility(View.GONE);
        actualbalanceLayout.setVisibility(View.VISIBLE);
        headerOverview.setVisibility(View.VISIBLE);

    }


    /**
     * Starts a GetLocation task only when CurrentLocation reports that a location can be obtained.
     */
    private void Get_Current_Location() {
        CurrentLocation currentLocation = new CurrentLocation(getActivity());
        if (currentLocation.canGetLocation()) {
            new GetLocation().execute();
        }
    }
    /**
     * Reads latitude and longitude from the shared gps object on a background thread. If both are
     * 0.0 it calls Get_Current_Location again, repeating until a non-zero fix arrives or location
     * can no longer be obtained.
     */
    private class GetLocation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            lat = gps.getLatitude();
            lng = gps.getLongitude();
            havelocation = true;
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            if (havelocation) {
                if (lat == 0.0 && lng == 0.0)
                    Get_Current_Location();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Three outcomes: without both location permissions it asks for them; with location services
     * off it offers the settings screen once; otherwise it reads the last known fix, and if there
     * is none it requests one fresh fix.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        if (checkPermissions()) {
            if (isLocationEnabled()) {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                // getResult throws if the task failed. A null result means no
                                // cached fix, so a single fresh update is requested.
                                Location location = task.getResult();
                                if (location == null) {
                                    requestNewLocationData();
                                } else {
                                    // Coordinates are stored as decimal strings, for example 24.7
                                    // becomes "24.7".
                                    sp.edit().putString("lat", "" + location.getLatitude()).apply();
                                    sp.edit().putString("lng", "" + location.getLongitude()).apply();

                                }
                            }
                        }
                );
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.GPSisOff));
                builder.setIcon(R.drawable.ic_logo_primary);
                builder.setMessage(getString(R.string.pleaseturnonGPSforapptoworkproperly));
                builder.setNeutralButton(getText(R.string.cancle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getText(R.string.gotoSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

                // showGPSDialog is true after the first pass, so a later call with location still
                // off shows nothing.
                if (!showGPSDialog)
                    builder.show();
                showGPSDialog = true;

            }
        } else {
            requestPermissions();
        }
    }
    /**
     * Asks for exactly one high-accuracy update with no interval delay, delivered to
     * mLocationCallback. The client is created again first.
     */
    @SuppressLint("MissingPermission")
    private void requestNewLocationData() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Updates arrive on the looper of the calling thread, which is the thread that ran the
        // task's completion listener.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper()
        );
    }
    /**
     * Saves the fresh fix under the same lat/lng string keys that getLastLocation uses.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location mLastLocation = locationResult.getLastLocation();
            sp.edit().putString("lat", "" + mLastLocation.getLatitude()).apply();
            sp.edit().putString("lng", "" + mLastLocation.getLongitude()).apply();
        }
    };
    /**
     * True only when both coarse and fine location permissions are granted.
     */
    private boolean checkPermissions() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    /**
     * Uses the fragment's own requestPermissions, so the answer returns to
     * onRequestPermissionsResult below.
     */
    private void requestPermissions() {
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_ID
        );
    }
    /**
     * Location counts as on when either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    /**
     * Retries the lookup only when the first result, coarse location, is granted. A denial ends
     * the flow with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granted. Start getting the location information
                getLastLocation();
            }
        }
    }

}
