/*
 * Lists the user's expiring or expired points, chosen by the "type" argument, in a RecyclerView.
 * onViewCreated binds the views, reads the mobile number from the program_128 preferences, sets
 * the title and, when online, calls FetchExpPoints. That method requests advanceaccountsummary for
 * the mobile number and point type. A Done reply's Value field, itself a JSON string, goes to
 * JsonParsing, which appends one ExpiringPts per item to ptsList, the list the adapter also holds.
 * When the connectivity check fails, FetchExpPoints falls back to Volley's cached response for the
 * same URL, and failures offer a snackbar action that calls FetchExpPoints again.
 */
package com.draranor.tarfeeh.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.draranor.tarfeeh.Adapters.PointsExpiring_adapter;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.Model.ExpiringPts;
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

public class MyExpiringPoints extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter holds this same list. JsonParsing appends to it and the caller must then call
     * notifyDataSetChanged. A reload must clear it first, as onRefresh does, or rows repeat.
     */
    private List<ExpiringPts> ptsList = new ArrayList<>();
    private RecyclerView recyclerView;
    private PointsExpiring_adapter adapter;
    RequestQueue requestQueue;
    CoordinatorLayout coordinatorLayout;
    ImageView reciepticon;
    TextView reciepttext;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout noInternetLayout;
    String mobnum;
    /**
     * Taken from the "type" argument and sent as ptsType. "expiring" (any case) selects the
     * expiring title, and any other value selects the expired title.
     */
    String type;
    InternetDetect cd;
    SharedPreferences sp;

    private ProgressDialog pDialog;

    Context mContext;

    public MyExpiringPoints() {
    }

    public MyExpiringPoints(Context context) {
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listmainforall_layout, container,
                false);
        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment the system re-creates through the empty constructor takes the context here.
        if (mContext == null)
            mContext = getActivity();
        noInternetLayout = view.findViewById(R.id.noInternetLayout);
        recyclerView = view.findViewById(R.id.recylcerView);
        reciepticon = view.findViewById(R.id.reciepticon);
        reciepttext = view.findViewById(R.id.reciepttext);

        sp = getActivity().getApplicationContext().getSharedPreferences(
                "program_128", Context.MODE_PRIVATE);

        // Created with ptsList before any fetch, so later additions reach the adapter through the
        // shared list.
        adapter = new PointsExpiring_adapter(ptsList, mContext);
        coordinatorLayout = view.findViewById(R.id.coordlayout);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        requestQueue = AppController.getInstance().getRequestQueue();

        // The pull gesture is turned off, but the layout is still used as a loading spinner
        // through setRefreshing.
        swipeRefreshLayout.setEnabled(false);

        cd = new InternetDetect(getActivity().getApplicationContext());

        // Empty string when no number is stored. It goes into the URL as it is.
        mobnum = sp.getString("mobilenumber", "");

        /** Setting the orientation of the list to vertical */
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                getActivity().getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        //Set toolbar title
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            type = bundle.getString("type");
            getActivity().setTitle(
                    type.equalsIgnoreCase("expiring") ? getText(R.string.ExpiringPoints).toString() : getText(R.string.ExpiredPoints).toString());
            if (bundle.containsKey("from") && bundle.getString("from").equalsIgnoreCase("dash"))
                ((BaseDrawerActivity) getActivity()).ShowBackButton(true);
        }

        // Offline at start: the no-internet layout is shown directly, without looking in the
        // cache.
        if (new InternetDetect(getContext()).isConnectingToInternet())
            FetchExpPoints();
        else {
            //Internet is not available
            noInternetLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.setEnabled(true);
        }

    }

    @Override
    public void onRefresh() {
        // Clears the old rows before refetching, because JsonParsing only appends. The notify call
        // removes them from the screen at once.
        if (ptsList != null)
            ptsList.clear();
        adapter.notifyDataSetChanged();
        FetchExpPoints();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.filter_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void FetchExpPoints() {
        noInternetLayout.setVisibility(View.GONE);
        // This string is also the Volley cache key read in the offline branch, so both paths must
        // build it the same way.
        String url = Config.getURL(getActivity())
                + "opname=advanceaccountsummary&mobnum=" + mobnum + "&ptsType="
                + type;
        swipeRefreshLayout.setRefreshing(true);

        //Cached calls
        if (!new InternetDetect(getContext()).isConnectingToInternet()) {
            // Offline: reuses the body of an earlier response to this exact URL. Its Value field
            // is parsed without checking the Response status.
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    // The cached entry stores raw bytes, so they are decoded as UTF-8 before JSON
                    // parsing.
                    String data = new String(entry.data, "UTF-8");
                    JsonParsing(new JSONObject(data).getString("Value"));
                    adapter.notifyDataSetChanged();
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }

                swipeRefreshLayout.setRefreshing(false);
                Snackbar snackbar = Snackbar.make(coordinatorLayout,
                        "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction("Connect now",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        });
                snackbar.show();
            } else {
                // Nothing is cached for this URL, so the no-internet layout is shown and the
                // spinner is stopped.
                noInternetLayout.setVisibility(View.VISIBLE);
                Snackbar snackbar2 = Snackbar.make(coordinatorLayout,
                        "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);

                snackbar2.setAction("Connect now",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        });
                snackbar2.show();
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.setEnabled(true);
            }
        } else {
            // App is online
            noInternetLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
            // The list is disabled while the request is in flight. The response handler and the
            // error handler both turn it back on.
            recyclerView.setEnabled(false);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    try {
                        hidePDialog();
                        recyclerView.setEnabled(true);
                        swipeRefreshLayout.setRefreshing(false);
                        JSONObject obj = new JSONObject(response);
                        String statusCode = obj.getString("Response");
                        // Compared case-insensitively. On failure the snackbar's action repeats
                        // the same fetch.
                        if (statusCode.equalsIgnoreCase("Done"))
                            JsonParsing(obj.getString("Value"));
                        else {
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, getText(R.string.unkownError),
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(getText(R.string.tryagain),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            FetchExpPoints();
                                        }
                                    });
                            snackbar.show();
                        }
                        // Runs after either branch, so the view picks up whatever JsonParsing
                        // appended.
                        adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Snackbar snackbar2 = Snackbar.make(coordinatorLayout,
                            "Oops !", Snackbar.LENGTH_INDEFINITE);
                    snackbar2.setAction("Try Again",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FetchExpPoints();
                                }
                            });
                    snackbar2.show();
                    swipeRefreshLayout.setRefreshing(false);
                    recyclerView.setEnabled(true);
                }
            });

            // Default timeout with zero retries: a failure shows the snackbar at once and leaves
            // retrying to its action.
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq);
        }
    }

    /**
     * Parses the Value string as an object whose AboutToExpireDetailes array holds one entry per
     * item. Each entry's ExpireDate, PointsAboutToExpire and PointsAboutToExpireValue are read as
     * strings into an ExpiringPts and appended. An empty array adds nothing and shows the
     * empty-state icon and text. A failure part way through keeps the items added so far and stops
     * the spinner.
     */
    private void JsonParsing(String response) {
        try {
            JSONObject value = new JSONObject(response);
            JSONArray items = value.getJSONArray("AboutToExpireDetailes");
            if (items.length() != 0) {
                for (int i = 0; i < items.length(); i++) {

                    JSONObject Pts = items.getJSONObject(i);

                    ExpiringPts expiringPt = new ExpiringPts(
                            Pts.getString("ExpireDate"),
                            Pts.getString("PointsAboutToExpire"),
                            Pts.getString("PointsAboutToExpireValue"));

                    ptsList.add(expiringPt);
                }
            } else {
                // The empty-state views are set visible here only. This class never hides them
                // again.
                reciepticon.setVisibility(View.VISIBLE);
                reciepttext.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.setEnabled(true);
        }
    }

    /**
     * Dismisses and clears pDialog when it is set, so repeated calls do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
