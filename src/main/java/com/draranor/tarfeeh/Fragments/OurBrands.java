/*
 * Shows the brand list fetched from the app's configured API with opname=getallbrands, the user's
 * locale and the stored coordinates. onViewCreated builds the URL and views, shows any reply
 * cached under the fixed key "OurBrands" in the "program_128" preferences, and posts FetchBrands.
 * An accepted reply is cached and parsed by JsonParsing into the list the adapter shares. A
 * shimmer covers loading, started by DisableList and hidden by EnableList. Pull to refresh sets
 * forceRefresh, so the next reply is parsed even when it is unchanged.
 */
package com.draranor.tarfeeh.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.draranor.tarfeeh.Adapters.OurBrandsAdapterRecycler;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.Model.OurBrand;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OurBrands extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Locale code sent in the URL and passed to the adapter; read from the default preferences,
     * with en when none is stored.
     */
    String local = "en";
    private List<OurBrand> ourBrandList = new ArrayList<OurBrand>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    // connection detector
    InternetDetect connectionDetector;
    // flag for Internet connection status
    boolean isInternetPresent = false;
    LinearLayout noInternetLayout;

    private String url;
    CoordinatorLayout coordinatorLayout;
    /**
     * Hash of the cached reply at the last parse; FetchBrands skips parsing a reply with the same
     * hash unless forceRefresh is set.
     */
    int brandssHashCode = 0;
    /**
     * Set by onRefresh and never cleared.
     */
    boolean forceRefresh = false;
    SharedPreferences preferences;
    RequestQueue requestQueue;
    ShimmerFrameLayout brandsShimmer;

    public OurBrands() {
    }

    /**
     * Only a Context, used for the layout manager, the adapter, the toast and the default
     * preferences.
     */
    Context _activity;

    public OurBrands(Context activity) {
        this._activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.brands_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment the system re-creates through the empty constructor takes the context here.
        if (_activity == null)
            _activity = getActivity().getApplicationContext();
        preferences = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
        local = "en";
        if (pref.contains("Locale")) {
            local = pref.getString("Locale", "en");

        }

        // Coordinates kept in the same preferences; the string 0.0 is sent for either one that is
        // not stored.
        String lat = preferences.getString("lat", "0.0");
        String lng = preferences.getString("lng", "0.0");

        url = Config.getURL(getActivity());
        // For example, local ar, lat 24.5 and lng 46.7 append
        // opname=getallbrands&local=ar&lat=24.5&log=46.7 to the base URL; the longitude goes in
        // the log parameter.
        url = url + "opname=getallbrands&local=" + local + "&lat=" + lat + "&log=" + lng;

        noInternetLayout = view.findViewById(R.id.noInternetLayout);
        brandsShimmer = view.findViewById(R.id.brandsShimmer);

        recyclerView = (RecyclerView) view.findViewById(R.id.mainRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(_activity));
        recyclerView.setHasFixedSize(true);

        // The adapter below receives this instance, which JsonParsing clears and refills in place.
        ourBrandList = new ArrayList<OurBrand>();



        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coord_layout);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);


        // The shimmer stays visible until JsonParsing, a refused reply or the error listener calls
        // EnableList.
        DisableList();

        requestQueue = AppController.getInstance().getRequestQueue();

        //Fetch Data
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                FetchBrands();
            }
        });

        connectionDetector = new InternetDetect(getActivity().getApplicationContext());

        // get Internet status
        isInternetPresent = connectionDetector.isConnectingToInternet();

        adapter = new OurBrandsAdapterRecycler(ourBrandList, _activity, local);
        recyclerView.setAdapter(adapter);

        getActivity().setTitle(getText(R.string.OurBrands));

        Bundle args = getArguments();
        // Opened with a from argument of dash, in any case, the drawer activity shows a back
        // button; the cast needs the host activity to be a BaseDrawerActivity.
        if (args != null && args.containsKey("from") && args.getString("from").equalsIgnoreCase("dash")) {
            BaseDrawerActivity mActivity = (BaseDrawerActivity) getActivity();
            mActivity.ShowBackButton(true);
        }

        try {
            // The cached reply is shown at once; its key does not include the URL, so one cached
            // copy serves every locale and location. With no cache, the no-internet layout shows
            // until an online FetchBrands hides it.
            if(preferences.contains("OurBrands")) {
                if (preferences.getString("OurBrands", "").length() > 0) {
                    JsonParsing(preferences.getString("OurBrands", ""));
                }

            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

            // if we face any exception now
            e.printStackTrace();
        }

    }


    /**
     * Offline, shows the cached reply with a Wi-Fi snackbar, or the no-internet layout; online,
     * queues a GET whose reply is checked, cached and parsed. Both branches turn the swipe spinner
     * off at once, leaving the shimmer as the load indicator.
     */
    void FetchBrands() {
        url = url.replaceAll(" ", "%20");
        isInternetPresent = connectionDetector.isConnectingToInternet();
        if (!isInternetPresent) {
            swipeRefreshLayout.setRefreshing(false);

            try {
                if(preferences.contains("OurBrands")) {
                    if(preferences.getString("OurBrands", "").length() > 0) {
                        JsonParsing(preferences.getString("OurBrands", ""));
                    }
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Connect now", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent dialogIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            startActivity(dialogIntent);
                        }
                    });
                    snackbar.show();
                } else {
                    noInternetLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // if we face any exception now
                e.printStackTrace();
            }

            EnableList();
        } else {
            // Hides a no-internet layout that onViewCreated showed because nothing was cached.
            noInternetLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jresponse = null;
                            String Response = null;
                            try {
                                jresponse = new JSONObject(s);
                                 Response = jresponse.getString("Response");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Done is matched ignoring case, so done or DONE is accepted as
                                // well.
                                if (Response != null && Response.equalsIgnoreCase("Done")) {

                                    // Storing before JsonParsing makes brandssHashCode, which
                                    // JsonParsing reads from the cache, equal to this reply's
                                    // hash, so an identical later reply is not parsed again.
                                    preferences.edit().putString("OurBrands", s).apply();

                                    if (s.hashCode() != brandssHashCode || forceRefresh) {
                                        JsonParsing(s);
                                    }
                                }else{
                                    // A refused or unreadable reply keeps the current list and
                                    // cache.
                                    Toast.makeText(_activity, "URL is broken .. Try Again", Toast.LENGTH_LONG).show();
                                    EnableList();
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // A failed request only hides the shimmer; the list keeps its rows.
                    EnableList();
                }
            });

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(stringRequest);
        }
    }



    /**
     * Parses a reply whose Value array holds rows with Img, BranchesAPILink, Name, NumOfBranches,
     * AboutBrand and a Content object, and rebuilds the shared list in place. It then redraws the
     * list and hides the shimmer.
     */
    private void JsonParsing(String s) {
        if (ourBrandList != null) {
            ourBrandList.clear();
        }

        // The hash comes from the cached copy; in the network path that copy was just replaced
        // with the reply being parsed.
        brandssHashCode = preferences.getString("OurBrands", "").hashCode();

        JSONArray jsonArray = null;

        try {
            String jsonString = String.valueOf(s);
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonArray = jsonObject.getJSONArray("Value");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {

                jsonObject = jsonArray.getJSONObject(i);

                String Images = jsonObject.getString("Img");
                String BranchesAPILink = jsonObject.getString("BranchesAPILink");
                String BrandName = jsonObject.getString("Name");
                String NumberOfBranches = jsonObject.getString("NumOfBranches");
                String AboutBrand = jsonObject.getString("AboutBrand");
                // Content's seven fields are read one by one and its whole JSON text is kept as
                // well; a row lacking any key, in the row or in Content, throws and is left out of
                // the list.
                String About = jsonObject.getJSONObject("Content").getString("about");
                String Email = jsonObject.getJSONObject("Content").getString("email");
                String Facebook = jsonObject.getJSONObject("Content").getString("facebook");
                String Twitter = jsonObject.getJSONObject("Content").getString("twitter");
                String Instagram = jsonObject.getJSONObject("Content").getString("instagram");
                String Snapchat = jsonObject.getJSONObject("Content").getString("snapchat");
                String Hotline = jsonObject.getJSONObject("Content").getString("hotline");
                String ContentJson = jsonObject.getJSONObject("Content").toString();

                OurBrand ourBrand = new OurBrand(Images,BranchesAPILink,BrandName,NumberOfBranches,AboutBrand,About,Email,Facebook,Twitter,Instagram,
                                                            Snapchat,Hotline,ContentJson);

                ourBrandList.add(ourBrand);





            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Needed because the list was changed in place rather than replaced.
        adapter.notifyDataSetChanged();

        EnableList();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRefresh() {
        // Makes the next reply parse even when its hash matches the cached copy.
        forceRefresh = true;
        DisableList();
        FetchBrands();
    }

    /**
     * Starts the shimmer and keeps the list from taking clicks or focus while a load runs.
     */
    public void DisableList() {

        brandsShimmer.startShimmer();
        brandsShimmer.setVisibility(View.VISIBLE);

        recyclerView.setClickable(false);
        recyclerView.setFocusable(false);

    }

    public void EnableList() {

        brandsShimmer.stopShimmer();
        brandsShimmer.setVisibility(View.GONE);

        recyclerView.setFocusable(true);
        recyclerView.setClickable(true);
    }


}
