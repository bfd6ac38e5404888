/*
 * Builds the ordering home screen from three sources: brands from the getmenu operation, a
 * promotion slider filled from banner JSON kept in preferences, and a lookup of the device
 * location. onViewCreated sets up the brands list and, when online, calls LoadMenuAPI; ParseMenu
 * turns its reply into brandsList for the adapter. onViewCreated then builds the slider through
 * LoadBanners and addBottomDots and starts getLastLocation. The location path goes from the
 * permission check, to the location-services check, to the last known fix, and falls back to a
 * single fresh update. The result is written as lat and lng strings into the same preference file
 * the banners come from.
 */
package com.draranor.tarfeeh.Ordering;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Model.PromotionSlider_Object;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.Adapters.BrandsAdapter;
import com.draranor.tarfeeh.Ordering.Adapters.OrderingPromoSliderAdapter;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.CurrentLocation;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMainFragment extends Fragment {
    RecyclerView brandsRV;
    /**
     * Given to BrandsAdapter when the adapter is built. ParseMenu refills it in place and then
     * notifies the adapter.
     */
    List<SampleMenuObject.BrandsObject> brandsList = new ArrayList<>();
    BrandsAdapter brandsAdapter;
    ProgressDialog pd;
    SharedPreferences sp;
    CurrentLocation gps;
    private double lat = 0, lng = 0;
    boolean havelocation = false;
    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    int PERMISSION_ID = 44;
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set after the first time location services are found off. The GPS-off dialog is therefore
     * shown at most once per fragment instance, even though onResume calls getLastLocation again.
     */
    boolean showGPSDialog = false;
    RelativeLayout no_slider_layout;
    private ViewPager mPager;
    OrderingPromoSliderAdapter promotionsSliderAdapter;
    private LinearLayout dotsLayout;
    /**
     * Banner entries read from the banners preference. The list is cleared before each non-empty
     * refill, so a recreated view does not repeat entries.
     */
    private List<PromotionSlider_Object> promotionList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ordering_main_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        brandsRV = view.findViewById(R.id.brandsRV);
        // Private preference file, with the same name the order history screen uses. It supplies
        // the banners and receives lat and lng.
        sp = getActivity().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        brandsRV.setHasFixedSize(true);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        brandsRV.setLayoutManager(mLayoutManager);
        brandsRV.setNestedScrollingEnabled(false);
        brandsAdapter = new BrandsAdapter(brandsList, getActivity());
        brandsRV.setAdapter(brandsAdapter);
        brandsRV.setItemAnimator(new DefaultItemAnimator());
        // The menu is requested only if a connection is found at this moment. When offline, the
        // brands list stays empty and no message is shown.
        InternetDetect cd = new InternetDetect(getActivity());
        boolean isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {

                LoadMenuAPI();

        }

        no_slider_layout = view.findViewById(R.id.no_slider_layout);
        mPager = view.findViewById(R.id.pager);
        dotsLayout = view.findViewById(R.id.layoutDots);

        try {
            // The stored value is a JSON array whose items are JSON object strings. With no saved
            // banners, the default "-" is not valid JSON, so the constructor throws. LoadBanners
            // is then never reached, and the slider stays as the layout defines it.
            JSONArray banners = new JSONArray(sp.getString("banners", "-"));

            if (banners.length() > 0) {
                promotionList.clear();
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject bannerobject = new JSONObject(banners.getString(i));
                    // Only ImageLink is taken from each banner; the other two slider fields are
                    // empty strings.
                    PromotionSlider_Object object = new PromotionSlider_Object(bannerobject.getString("ImageLink"),
                            "", "");
                    promotionList.add(object);
                }
            }
            promotionsSliderAdapter = new OrderingPromoSliderAdapter(getActivity(), promotionList);
            // With an empty list, LoadBanners hides the pager and shows the no-slider layout
            // instead.
            LoadBanners(promotionList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fused client must exist before getLastLocation, which uses it once permission and
        // location services are both on.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        getLastLocation();

    }


    private void Get_Current_Location()
    {
        if (new CurrentLocation(getActivity()).canGetLocation()) {
            new GetLocation().execute();
        }


    }

    private class GetLocation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        @Override
        protected String doInBackground(String... params) {
            lat = gps.getLatitude();
            lng = gps.getLongitude();
            havelocation=true;
            return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {

            if (lat == 0.0 && lng == 0.0 && havelocation)
            {
                Get_Current_Location();
            }

        }
    }

    /**
     * Each branch ends one step of the lookup. Without permission it asks for it, and the result
     * callback calls back here. With location services off it offers the settings dialog.
     * Otherwise it reads the last known fix.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        // check if permissions are given
        if (checkPermissions()) {

            // check if location is enabled
            if (isLocationEnabled()) {

                // getting last
                // location from
                // FusedLocationClient
                // object
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                Location location = task.getResult();
                                // The fused client may have no cached fix. In that case a single
                                // fresh update is requested instead.
                                if (location == null) {
                                    requestNewLocationData();
                                } else {
                                    // Coordinates are stored as decimal text through string
                                    // concatenation; for example, 24.7136 becomes "24.7136". Each
                                    // key is written with its own asynchronous apply.
                                    sp.edit().putString("lat", location.getLatitude() + "").apply();
                                    sp.edit().putString("lng", location.getLongitude() + "").apply();
                                }
                            }
                        });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.GPSisOff));
                builder.setIcon(R.drawable.ic_logo_primary);
                builder.setMessage(getString(R.string.pleaseturnonGPSforapptoworkproperly));
                // Cancel only closes the dialog. The positive button opens the system location
                // settings. On return, onResume repeats the lookup if permission is held.
                builder.setNeutralButton(getText(R.string.cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton(getText(R.string.gotoSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                if (!showGPSDialog) {
                    builder.show();
                }
                showGPSDialog = true;
            }
        } else {
            // if permissions aren't available,
            // request for permissions
            requestPermissions();
        }
    }

    // method to request for new location
    // if the existing location is not available
    @SuppressLint("MissingPermission")
    private void requestNewLocationData() {

        // Initializing LocationRequest object with appropriate methods
        LocationRequest locationRequest = new LocationRequest();
        // High accuracy with zero intervals and a single update asks for one fix as soon as
        // possible. The request then ends by itself.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);

        // setting LocationRequest
        // on FusedLocationClient
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Looper.myLooper() delivers the callback on the calling thread. This call is reached from
        // the last-location completion listener, which runs on the main thread.
        mFusedLocationClient.requestLocationUpdates(
                locationRequest, mLocationCallback,
                Looper.myLooper());
    }

    /**
     * Writes the fresh fix under the same lat and lng keys as the last-location path, so readers
     * see one format either way.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location mLastLocation = locationResult.getLastLocation();
            sp.edit().putString("lat", mLastLocation.getLatitude() + "").apply();
            sp.edit().putString("lng", mLastLocation.getLongitude() + "").apply();
        }
    };

    // method to check for permissions
    private boolean checkPermissions() {
        // Both coarse and fine location must be granted. If either is missing, this counts as no
        // permission and leads to a new prompt.
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // method to request for permissions
    private void requestPermissions() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ID);
    }

    // method to check
    // if location is enabled
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS provider or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void
    onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super
                .onRequestPermissionsResult(
                        requestCode, permissions,
                        grantResults);

        // Only grantResults[0] is checked, which is the coarse-location answer given the order
        // requestPermissions uses. getLastLocation then checks both permissions again itself.
        if (requestCode == PERMISSION_ID) {
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                getLastLocation();
            }
        }
    }


    private void LoadMenuAPI() {

        // The dialog cannot be cancelled, so it covers the screen until a response path closes it.
        // The success, exception and error paths each dismiss it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getText(R.string.loading).toString());
        pd.setCancelable(false);
        pd.show();

        String url = Config.getURLV2POST(getActivity()) + "opname=getmenu";
        JSONObject jobj = new JSONObject();
        try {
            // localCode is "2" when the saved Locale is ar, and "1" for anything else, including
            // no saved locale.
            jobj.put("localCode", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Locale", "")
                    .equals("ar") ? "2" : "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jobj,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            pd.dismiss();
                            // Done, in any letter case, goes to ParseMenu. A Response containing
                            // Update gets a fixed update message. Any other reply shows its Value
                            // as a toast.
                            String response1 = response.getString("Response");
                            if (response1.equalsIgnoreCase("Done")) {
                                ParseMenu(response);
                            } else {
                                if (response.getString("Response").contains("Update")) {
                                    Toast.makeText(getActivity(), "Update app to continue", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(getActivity(), response.getString("Value"), Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception r) {
                            pd.dismiss();
                            r.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                pd.dismiss();
            }
        }
        ) {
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

        // A retry count of 0 gives one attempt with the default timeout. A failure goes to the
        // error listener, which only closes the dialog.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void ParseMenu(JSONObject response) {
        try {
            Gson gson = new Gson();
            // Gson maps the entire response onto SampleMenuObject, and the brands are read from
            // its Value.Brands.
            SampleMenuObject object = gson.fromJson(response.toString(), SampleMenuObject.class);
            // The menu's brands replace whatever brandsList held, so a reload of a recreated view
            // does not list them twice.
            brandsList.clear();
            brandsList.addAll(object.Value.Brands);
            brandsAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            // If Value or its Brands is absent, the null access throws and ends up here.
            e.printStackTrace();
        }
    }


    /**
     * Page count from the last addBottomDots call, reused when the selected page changes.
     */
    int noOfSliders = 0;


    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Redraws the whole dot row with the newly selected page highlighted.
            addBottomDots(position, noOfSliders);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Rebuilds the dot row from scratch on every call. For size 3 and currentPage 1, it adds three
     * grey_inactive bullets and recolours the second one grey_active. For size 0, the row is only
     * emptied and nothing is highlighted. currentPage must be below size whenever size is above 0.
     */
    private void addBottomDots(int currentPage, int size) {
        TextView[] dots = new TextView[size];
        noOfSliders = size;
        int colorsActive = ContextCompat.getColor(getActivity(), R.color.grey_active);
        int colorsInactive = ContextCompat.getColor(getActivity(), R.color.grey_inactive);


        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(20);
            dots[i].setTextColor(colorsInactive);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive);
    }

    private void LoadBanners(List<PromotionSlider_Object> array) {

        try {
            no_slider_layout.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);

            if (array.size() > 0) {
                Context context;
                // From KitKat up, the adapter gets the application context; on older versions it
                // gets the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    context = getActivity().getApplicationContext();
                    promotionsSliderAdapter = new OrderingPromoSliderAdapter(context, array);
                } else {
                    context = getActivity();
                    promotionsSliderAdapter = new OrderingPromoSliderAdapter(context, array);
                }
                // Dots start on page 0 to match the pager's first page. The listener then moves
                // the highlight as the user swipes.
                addBottomDots(0, array.size());
                mPager.addOnPageChangeListener(viewPagerPageChangeListener);
                mPager.setAdapter(promotionsSliderAdapter);

            } else {
                // With no banners, the pager is hidden and the no-slider layout shown, and
                // addBottomDots(0, 0) clears any old dots.
                mPager.setVisibility(View.GONE);
                no_slider_layout.setVisibility(View.VISIBLE);
                addBottomDots(0, 0);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * With permission already granted, the location is looked up again on every resume, including
     * the first resume after onViewCreated and the return from location settings. Without
     * permission nothing is asked here, so the prompt comes only from onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
       if(checkPermissions())
       {
           getLastLocation();
       }
    }
}
