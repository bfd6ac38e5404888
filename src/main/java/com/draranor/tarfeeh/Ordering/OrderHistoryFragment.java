/*
 * Shows the past orders of the customer stored in preferences as a paged list with
 * pull-to-refresh. onRefresh clears orderList and resets paging. LoadOrdersHistory then posts the
 * page number and the stored member ID to the getcustomerorders operation. JsonParsing appends
 * each page that comes back to orderList, which the adapter draws, and decides whether more pages
 * exist. While canloadmore is true, scrolling near the end through the endless scroll listener
 * raises pageindex and loads the next page. The spinner and a disabled recycler mark a load in
 * progress, and the response, error and offline paths each undo them.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Ordering.Adapters.OrderHistoryAdapater;
import com.draranor.tarfeeh.Ordering.Objects.OrderHistoryObject;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.EndlessRecyclerViewScrollListener;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    CoordinatorLayout coordinatorLayout;
    private ProgressDialog pDialog;
    RequestQueue requestQueue;
    private RecyclerView recyclerView;
    private OrderHistoryAdapater adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    private String userid;
    LinearLayout noInternetLayout;
    ImageView reciepticon;
    TextView reciepttext;
    AppBarLayout appBar;
    /**
     * Set to false once a page comes back short or empty. onRefresh sets it back to true, and
     * onLoadMore ignores scroll events while it is false.
     */
    boolean canloadmore = true;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * 1-based page number sent as Pageno. onRefresh puts it back to 1, and onLoadMore raises it
     * before each further request.
     */
    private int pageindex = 1;

    /**
     * Given to the adapter when the adapter is built. After that it is only cleared or appended to
     * in place, each time followed by notifyDataSetChanged.
     */
    private List<OrderHistoryObject.OrderDetailsObject> orderList = new ArrayList<>();
    InternetDetect cd;
    SharedPreferences sp, dp;
    SharedPreferences.Editor edit;
    boolean isInternetPresent = false;
    Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listmainforall_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appBar = view.findViewById(R.id.appbar);
        appBar.setVisibility(View.GONE);
        noInternetLayout = view.findViewById(R.id.noInternetLayout);
        coordinatorLayout = view.findViewById(R.id.coordlayout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.recylcerView);
        reciepticon = view.findViewById(R.id.reciepticon);
        reciepttext = view.findViewById(R.id.reciepttext);

        dp = PreferenceManager.getDefaultSharedPreferences(getContext());

        swipeRefreshLayout.setVisibility(View.VISIBLE);
        // Private preference file from which MemberID is read for every request.
        sp = getActivity().getApplicationContext().getSharedPreferences("program_128", Activity.MODE_PRIVATE);
        edit = sp.edit();
        userid = sp.getString("mobilenumber", "");
        adapter = new OrderHistoryAdapater(orderList, getActivity());
        requestQueue = AppController.getInstance().getRequestQueue();
        // The posted runnable runs after onViewCreated returns, so cd, the layout manager, the
        // adapter and scrollListener are all set before this first load uses them. It starts from
        // page 1 with an empty list, also when the view is recreated for a surviving fragment.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                recyclerView.setEnabled(false);
                onRefresh();
            }
        });
        cd = new InternetDetect(getActivity().getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();

        userid = sp.getString("mobilenumber", "");


        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(getActivity().getApplicationContext());
        mLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager1);


        recyclerView.setAdapter(adapter);

        // The listener's page argument is not used. Paging follows pageindex, which only onRefresh
        // and this callback change.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (canloadmore) {
                    pageindex = pageindex + 1;
                    LoadOrdersHistory();
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

    }

    private void LoadOrdersHistory() {

        // Each call sends one page request. The body carries LoyaltyCustomerID from the MemberID
        // preference, or "-" when that is unset, and Pageno from pageindex.
        String url = Config.getURLV2POST(getActivity()) + "opname=getcustomerorders";
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("LoyaltyCustomerID", sp.getString("MemberID", "-"));
            jobj.put("Pageno", pageindex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jobj,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // The loading state is cleared before Response is read, so a reply
                            // missing that key still stops the spinner and re-enables the list.
                            recyclerView.setEnabled(true);
                            swipeRefreshLayout.setRefreshing(false);
                            String response1 = response.getString("Response");
                            // Only a Response of Done, in any letter case, is parsed. Any other
                            // value is shown as a short toast and the list stays as it was.
                            if (response1.equalsIgnoreCase("Done")) {

                                JsonParsing(response);
                                adapter.notifyDataSetChanged();

                            } else {
                                Toast.makeText(getActivity(), response.getString("Response") + " ", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception r) {
                            r.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    recyclerView.setEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        ) {
            // Sends the merchant headers from Config with every request and declares a JSON body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> jsonparams = new HashMap<>();
                jsonparams.put("mms_secretkey", Config.secretKey);
                jsonparams.put("mms_merchant", Config.merchantKey);
                jsonparams.put("Content-Type", "application/json");
                return jsonparams;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }


        };

        // A retry count of 0 means a timed-out request is tried once, with the default timeout,
        // and is then handed to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Hides any earlier offline notice and shows the spinner before connectivity is checked.
        noInternetLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        // Connectivity is checked on every load. When offline, the request is never queued: the
        // offline layout is shown and the loading state ends here.
        isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent) {
            noInternetLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.setEnabled(true);
        } else {
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }

    }

    /**
     * A missing or non-array Value throws JSONException, which ends the loading state and leaves
     * orderList unchanged.
     */
    private void JsonParsing(JSONObject response) {

        try {

            JSONArray ordersArray = response.getJSONArray("Value");

            if (ordersArray != null && ordersArray.length() > 0) {
                List<OrderHistoryObject.OrderDetailsObject> jsonarraytemp = new ArrayList<>();
                // Gson maps the whole array to OrderDetailsObject items in one call. For example,
                // page 1 with 50 orders keeps canloadmore true. A following page 2 with 12 orders
                // appends them, giving 62 in all, and stops paging.
                OrderHistoryObject.OrderDetailsObject[] returneddata = gson.fromJson(ordersArray.toString(), OrderHistoryObject.OrderDetailsObject[].class);
                jsonarraytemp = Arrays.asList(returneddata);

                orderList.addAll(jsonarraytemp);
                // orders have come, so the empty state of an earlier empty first page goes
                reciepticon.setVisibility(View.GONE);
                reciepttext.setVisibility(View.GONE);
                // a page with fewer than 50 orders is the last one
                if (ordersArray.length() < 50) {
                    canloadmore = false;
                }
            } else if (ordersArray.length() == 0 && pageindex == 1) {
                reciepticon.setVisibility(View.VISIBLE);
                reciepttext.setVisibility(View.VISIBLE);
                canloadmore = false;
            } else {
                canloadmore = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.setEnabled(true);
        }

    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Called by pull-to-refresh, by the first load and by onActivityResult. The adapter is
     * notified right after the list is cleared so it never shows rows that are gone. resetState
     * lets the scroll listener count from the start again before page 1 is fetched.
     */
    @Override
    public void onRefresh() {
        if (orderList != null) {
            orderList.clear();
        }
        adapter.notifyDataSetChanged();
        pageindex = 1;
        scrollListener.resetState();
        canloadmore = true;
        LoadOrdersHistory();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Reloads only for request code 2000 with RESULT_OK and an "updated" extra set to
            // true. A null data Intent throws inside the try, and the exception is only printed.
            if (resultCode == Activity.RESULT_OK && requestCode == 2000) {
                boolean updated = data.getBooleanExtra("updated", false);
                if(updated)
                {
                    onRefresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
