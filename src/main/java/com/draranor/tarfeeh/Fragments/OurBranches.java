/*
 * Shows a list of branches and a map with one marker per branch, both filled from one JSON reply
 * fetched from the URL given at construction. onViewCreated builds the views, shows any reply
 * cached under that URL in the "program_128" preferences, and posts FetchBranches. A successful
 * reply, or the cached one when offline, goes through JsonParsing. JsonParsing refills the list
 * shared with the adapter and fills the coordinate arrays that onMapReady later reads. Pull to
 * refresh runs onRefresh, which forces a re-parse, and DisableList and EnableList bracket each
 * load by toggling the spinner and the list's clickability.
 */
package com.draranor.tarfeeh.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.draranor.tarfeeh.Adapters.OurBranchesAdapterRecycler;
import com.draranor.tarfeeh.Model.OurBranche;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OurBranches extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback {

    /**
     * The adapter receives the list instance assigned in onViewCreated, and JsonParsing clears and
     * refills that instance in place; reassigning the field after the adapter is built would leave
     * the adapter showing the old list.
     */
    private List<OurBranche> ourBrancheList = new ArrayList<OurBranche>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    // connection detector
    InternetDetect connectionDetector;
    // flag for Internet connection status
    boolean isInternetPresent = false;
    LinearLayout noInternetLayout;

    /**
     * Copied from ourBranchesLocations in onViewCreated; FetchBranches replaces its spaces with
     * %20, and it is also the preference key under which the raw reply is cached.
     */
    String url = null;
    CoordinatorLayout coordinatorLayout;
    /**
     * Set by JsonParsing and compared with each new reply's hash in FetchBranches, so that an
     * unchanged reply is not parsed twice.
     */
    int branchessHashCode = 0;
    /**
     * Set by onRefresh and never cleared, so after the first pull to refresh every later accepted
     * reply is parsed.
     */
    boolean forceRefresh = false;
    SharedPreferences preferences;
    RequestQueue requestQueue;
    public MapView mapView;

    /**
     * Built in onMapReady from the bounds of all placed markers.
     */
    CameraUpdate cameraUpdate;
    String ourBranchesLocations;
    /**
     * The system re-creates the fragment through this constructor; onViewCreated then restores the
     * activity and URL from the arguments.
     */
    public OurBranches() {
    }

    /**
     * The view setup reads both fields: ourBranchesLocations becomes the request URL and cache
     * key, and activity is used for the layout manager, adapter and toasts. The URL is kept as an
     * argument too, so a fragment the system re-creates through the empty constructor still has it.
     */
    public OurBranches(Activity activity,String ourBranchesLocations) {
        this.ourBranchesLocations = ourBranchesLocations;
        this._activity = activity;
        Bundle bundle = new Bundle();
        bundle.putString("ourBranchesLocations", ourBranchesLocations);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.branches_layout, container, false);

        return rootView;
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // _activity is null only when the fragment came through the empty constructor, so both
            // the activity and the URL are taken from the arguments that the two-argument
            // constructor stored.
            if (_activity == null) {
                _activity = getActivity();
                ourBranchesLocations = getArguments().getString("ourBranchesLocations");
            }
            preferences = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
            noInternetLayout = view.findViewById(R.id.noInternetLayout);
            view.findViewById(R.id.appbar).setVisibility(View.GONE);
            recyclerView = (RecyclerView) view.findViewById(R.id.mainRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(_activity));
            recyclerView.setHasFixedSize(true);
            // A fresh list; the adapter created below receives this instance.
            ourBrancheList = new ArrayList<OurBranche>();


            // The map view is handed to the adapter too, and JsonParsing creates the map only once
            // at least one branch was parsed.
            mapView = view.findViewById(R.id.mapView);

            noInternetLayout = view.findViewById(R.id.noInternetLayout);

            preferences = _activity.getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);

            url = ourBranchesLocations;

            coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coord_layout);

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(this);

            requestQueue = AppController.getInstance().getRequestQueue();

            // Starts the spinner; the response, error and offline paths of FetchBranches each call
            // EnableList to stop it.
            DisableList();


            //Fetch Data
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    FetchBranches();
                }
            });

            connectionDetector = new InternetDetect(getActivity().getApplicationContext());

            // get Internet status
            isInternetPresent = connectionDetector.isConnectingToInternet();

            adapter = new OurBranchesAdapterRecycler(ourBrancheList,_activity,mapView);
            recyclerView.setAdapter(adapter);

        } catch (Exception e) {
            // if we face any exception now
            Toast.makeText(getContext(), getText(R.string.tryreloading), Toast.LENGTH_SHORT).show();

        }



        getActivity().setTitle(getText(R.string.OurBrands));

        // Shows the cached reply at once, before the posted network fetch returns; an empty stored
        // string is skipped.
        if (preferences.contains(url)) {
            try {
                if (preferences.getString(url, "").length() > 0) {
                    JsonParsing(preferences.getString(url, ""));
                }

            } catch (Exception e) {

                // if we face any exception now
                e.printStackTrace();
            }
        }
    }

    /**
     * Invoked through getMapAsync in JsonParsing, so the coordinate arrays it reads come from the
     * latest parse.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready after the user has left this screen.
        if (!isAdded())
            return;
        // Replaces the markers of an earlier parse with one marker for every parsed branch and
        // fits the camera to all of them.
        googleMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean includeMarker = false;
        // The arrays are filled by JsonParsing, and every Latitude and Longitude entry must be a
        // decimal string for parseDouble. A row JsonParsing left out has null slots and no marker.
        for (int i = 0; i < arrayLength; i++) {
            if (latitude[i] == null)
                continue;
            lat = Double.parseDouble(latitude[i]);
            lng = Double.parseDouble(longitude[i]);
            LatLng mark = new LatLng(lat, lng);
            googleMap.addMarker(new MarkerOptions().position(mark)
                    .title(branchName[i]));
            builder.include(mark);
            includeMarker = true;
        }
        // LatLngBounds.Builder.build throws when no point was included, so the camera moves only
        // when at least one marker was added.
        if (includeMarker) {
            // The screen width and height are given as the map size, and the padding is 30 dp
            // rounded to pixels: at density 2.0, 30 × 2.0 + 0.5 = 60.5 becomes 60 px.
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels,
                    (int) (30 * getResources().getDisplayMetrics().density + 0.5f));
            googleMap.animateCamera(cameraUpdate);
        }
    }


    /**
     * Online, queues a GET on the app-wide Volley queue and handles the reply asynchronously;
     * offline, shows the cached reply with a snackbar, or the no-internet layout when nothing is
     * cached.
     */
    void FetchBranches() {
        noInternetLayout.setVisibility(View.GONE);
        // Replacing spaces again on later calls changes nothing, since an encoded URL has no
        // spaces left.
        url = url.replaceAll(" ", "%20");
        isInternetPresent = connectionDetector.isConnectingToInternet();

        if (isInternetPresent) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jresponse = null;
                                String Response = null;
                            try {
                                jresponse = new JSONObject(s);
                                // A reply that is not JSON or lacks the Response key leaves
                                // Response null, which the finally block treats as a refused
                                // reply.
                                Response = jresponse.getString("Response");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {

                                // Only a Response of exactly Done is accepted; anything else shows
                                // a toast and leaves the list and cache as they were.
                                if (Response != null && Response.equals("Done")) {
                                    // Skips the parse when the reply hashes the same as
                                    // branchessHashCode, unless forceRefresh is set.
                                    if (s.hashCode() != branchessHashCode || forceRefresh) {
                                        JsonParsing(s);
                                    }
                                    // The reply is cached under the encoded URL whether or not it
                                    // was parsed.
                                    preferences.edit().putString(url, s).apply();

                                } else {
                                    Toast.makeText(_activity.getApplicationContext(), "Url is broken .. Try Again", Toast.LENGTH_LONG).show();

                                }
                            }
                            // Reached after either outcome of the Response check.
                            EnableList();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // A network failure only stops the spinner; the list keeps what it showed.
                    EnableList();
                }
            });

            // Zero retries send a failed request straight to the error listener. The backoff
            // multiplier has no effect without retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(stringRequest);

        } else {

            EnableList();
            // Offline with a cached reply: the reply is shown and a snackbar offers a shortcut to
            // the Wi-Fi settings.
            if (preferences.contains(url)) {
                try {
                    if (preferences.getString(url, "").length() > 0) {
                        JsonParsing(preferences.getString(url, ""));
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
                } catch (Exception e) {
                    // if we face any exception now
                    e.printStackTrace();
                }

            } else {
                // Offline with nothing cached: only the no-internet layout is shown.
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Parallel arrays filled by JsonParsing and read by onMapReady; index i of each belongs to row
     * i of the Value array.
     */
    int arrayLength;
    String[] latitude;
    String[] longitude;
    /**
     * Scratch values for the marker being built in onMapReady.
     */
    double lat;
    double lng;
    String[] branchName;

    /**
     * Parses a reply whose Value array holds rows with Name, BranchTitle, Img, Latitude and
     * Longitude into the shared list and the coordinate arrays, then starts or hides the map and
     * redraws the list. It does not stop the spinner; its callers do.
     */
    private void JsonParsing(String s) {
        if (ourBrancheList != null) {
            ourBrancheList.clear();
        }

        // The hash is of the cached copy, not of s; in the network path the new reply is stored
        // only after this call returns.
        branchessHashCode = preferences.getString(url, "").hashCode();

        JSONArray jsonArray = null;
        try {
            String jsonString = String.valueOf(s);
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonArray = jsonObject.getJSONArray("Value");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrayLength = jsonArray.length();

        // The arrays are sized to the row count and replaced on every parse.
        latitude  = new String[arrayLength];
        longitude  = new String[arrayLength];
        branchName  = new String[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            JSONObject jsonObject = null;
            try {
                // A row missing any of the five keys throws while the constructor arguments are
                // read, before any array slot is set, so its three slots stay null and it gets no
                // list entry.
                jsonObject = jsonArray.getJSONObject(i);

                OurBranche temp_ourBranche = new OurBranche(jsonObject.getString("Name"), jsonObject.getString("BranchTitle"),
                        jsonObject.getString("Img"), jsonObject.getString("Latitude"), jsonObject.getString("Longitude"));
                latitude[i] = jsonObject.getString("Latitude");
                longitude[i] = jsonObject.getString("Longitude");
                branchName[i] = jsonObject.getString("BranchTitle");
                ourBrancheList.add(temp_ourBranche);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /*      map start       */
        if(arrayLength > 0) {
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            mapView.onResume();
        } else {
            mapView.setVisibility(View.GONE);
        }



        /***         map end         **/
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the map that JsonParsing created.
        mapView.onDestroy();
    }


    @Override
    public void onRefresh() {
        forceRefresh = true;
        DisableList();
        FetchBranches();
    }

    Activity _activity;

    /**
     * Shows the spinner and keeps the list from taking clicks or focus while a load runs.
     */
    public void DisableList() {
        recyclerView.setClickable(false);
        recyclerView.setFocusable(false);
        swipeRefreshLayout.setRefreshing(true);
    }

    public void EnableList() {
        swipeRefreshLayout.setRefreshing(false);
        recyclerView.setFocusable(true);
        recyclerView.setClickable(true);
    }
}
