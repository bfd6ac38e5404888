/*
 * Shows a swipe-to-refresh list of partner promotions that it loads from the server with a Volley
 * GET request. Initialize wires the views, builds the request URL with a language code, and posts
 * FetchPromotions to run after the layout pass. When the device is online, FetchPromotions sends
 * the request; when it is offline, it reads Volley's cached response for the same URL. Both paths
 * pass the raw JSON to JsonParsing, which appends Promotion objects to promotionList, and then
 * bind a new adapter over that list. onRefresh clears the list before fetching again because
 * JsonParsing only appends.
 */
package com.draranor.tarfeeh.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.draranor.tarfeeh.Adapters.PromotionsAdapterRecycler;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.Model.Promotion;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandsPromotions extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Context used for the layout manager, adapters, toasts and connectivity checks. It is set by
     * the one-argument constructor, or in Initialize when the fragment was built through the empty
     * constructor.
     */
    Context _activity;
    /**
     * Backing list for the adapter. JsonParsing only appends to it, so a second fetch without
     * clearing it first would show each promotion twice.
     */
    private List<Promotion> promotionList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    LinearLayout noInternetLayout;
    boolean isInternetPresent = false;
    InternetDetect cd;
    /**
     * Static, so it is shared by every instance and holds whatever URL the last Initialize built.
     * FetchPromotions uses it both as the request URL and as the offline cache key, so both
     * lookups must see the same string.
     */
    private static String url;

    TextView reciepttext;
    ImageView reciepticon;

    SharedPreferences sp;
    SharedPreferences.Editor edit;

    CoordinatorLayout coordinatorLayout;
    RequestQueue requestQueue;

    public BrandsPromotions() {
    }

    public BrandsPromotions(Context context) {
        this._activity = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listmainforall_layout, container, false);
        Initialize(view);
        return view;
    }


    /**
     * Must run before any fetch, because it sets url, cd and the views that FetchPromotions and
     * JsonParsing touch.
     */
    private void Initialize(View root) {
        // A fragment the system re-creates through the empty constructor takes the context here.
        if (_activity == null)
            _activity = getActivity().getApplicationContext();
        recyclerView = root.findViewById(R.id.recylcerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(_activity));
        recyclerView.setHasFixedSize(true);
        root.findViewById(R.id.appbar).setVisibility(View.GONE);
        promotionList = new ArrayList<Promotion>();


        reciepticon = root.findViewById(R.id.reciepticon);
        reciepttext = root.findViewById(R.id.reciepttext);

        noInternetLayout = root.findViewById(R.id.noInternetLayout);

        sp = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        edit = sp.edit();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        String lang ;
        // Only a stored "Locale" equal to "en" gives code "1". A missing key or any other value,
        // for example "ar", gives "2".
        if (prefs.contains("Locale") && prefs.getString("Locale", "").equals("en"))
        {
            lang = "1";
        }
        else
        {
            lang = "2";
        }
        // The language code is part of the URL, so English and non-English responses are cached
        // under separate keys.
        url = Config.getURL(getActivity()) + "opname=getalloffers"+"&localcode="+lang;

        coordinatorLayout = root.findViewById(R.id.coordlayout);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        requestQueue = AppController.getInstance().getRequestQueue();
        // Load the promotions once the refresh layout has been laid out
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FetchPromotions();
                                    }
                                }
        );

        // The posted runnable runs only after Initialize returns, so cd is assigned by the time
        // FetchPromotions first reads it.
        cd = new InternetDetect(_activity);
        isInternetPresent = cd.isConnectingToInternet();

        getActivity().setTitle(getText(R.string.Promotions));
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The back button is shown only when the "from" argument is "dash", compared without
            // regard to case. The cast requires the host activity to be a BaseDrawerActivity.
            if (bundle.containsKey("from") && bundle.getString("from").equalsIgnoreCase("dash")) {
                ((BaseDrawerActivity) getActivity()).ShowBackButton(true);
            }
        }

    }

    /**
     * Chooses between the offline cache and a network request each time it is called. It is called
     * both on first load and from onRefresh.
     */
    void FetchPromotions() {
        isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent) {
            noInternetLayout.setVisibility(View.VISIBLE);
            // Volley's cache keeps the last raw response bytes for this URL. A hit lets the list
            // show stale data while offline.
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    // JsonParsing also stops the refresh spinner, so this branch does not stop it
                    // itself.
                    String data = new String(entry.data, "UTF-8");
                    JsonParsing(data);
                    adapter = new PromotionsAdapterRecycler(promotionList, _activity);
                    recyclerView.setAdapter(adapter);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The snackbar stays until dismissed, and its action opens the system Wi-Fi
                // settings.
                Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Connect now", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
                snackbar.show();

            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
                // Nothing will be parsed here, so the spinner has to be stopped directly.
                swipeRefreshLayout.setRefreshing(false);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Connect now", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
                snackbar.show();

            }
        } else {

            noInternetLayout.setVisibility(View.GONE);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, s -> {
                String response = null;
                try {
                    JSONObject jsonResp = new JSONObject(s);
                    // If the body is not JSON or lacks "Response", response stays null and the
                    // finally block takes the error branch. For example, {"Response":"Fail"} shows
                    // the toast and leaves the list unchanged.
                    response = jsonResp.getString("Response");
                } catch (JSONException e) {
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                } finally {
                    if ("Done".equals(response)) {
                        JsonParsing(s);
                    } else {
                        Toast.makeText(_activity, "Error getting data from server.. Try Again", Toast.LENGTH_LONG).show();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                // The adapter is rebuilt after every successful HTTP reply, even when the server
                // reported failure. In that case it just shows the current contents of
                // promotionList.
                adapter = new PromotionsAdapterRecycler(promotionList, _activity);
                recyclerView.setAdapter(adapter);
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error only stops the spinner and shows no message.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // Zero retries means the request is sent once and never repeated, and it gives up after
            // Volley's default timeout.
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq);
        }
    }

    /**
     * Expects {"Value":[{"PartnerOffer":…,"PromotionImg":…,"PartnerImg":…},…]}. A missing or empty
     * array shows the empty-state icon and text instead of adding rows.
     */
    private void JsonParsing(String response) {

        JSONArray resp = null;
        try {
            JSONObject jsonResp = new JSONObject(String.valueOf(response));
            resp = jsonResp.getJSONArray("Value");
        } catch (JSONException e) {
            swipeRefreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
        if (resp == null || resp.length() == 0) {
            reciepticon.setVisibility(View.VISIBLE);
            reciepttext.setVisibility(View.VISIBLE);
        }
        else {
            // An element that lacks one of the three keys is skipped. The elements before and
            // after it are still added.
            for (int i = 0; i < resp.length(); i++) {
                try {
                    JSONObject jsonObject = resp.getJSONObject(i);
                    Promotion Promotion = new Promotion(jsonObject.getString("PartnerOffer"), jsonObject.getString("PromotionImg"), jsonObject.getString("PartnerImg"));
                    promotionList.add(Promotion);
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
        // Runs on every path, so the spinner always stops after a parse attempt.
        swipeRefreshLayout.setRefreshing(false);

    }


    @Override
    public void onRefresh() {

        // The rows are cleared and the adapter notified before the fetch. This keeps the
        // RecyclerView from showing stale items and stops the new results from being appended to
        // the old ones.
        if (promotionList != null) {
            promotionList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        FetchPromotions();

    }
}
