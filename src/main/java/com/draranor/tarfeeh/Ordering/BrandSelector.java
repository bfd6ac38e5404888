/*
 * Shows the list of brands to order from. onCreate sets up the toolbar and a vertical RecyclerView
 * over brandsList, then, only when a connection is detected, posts a getmenu request. A "Done"
 * reply is mapped with Gson and its brands are appended to that same list before the adapter is
 * notified. A promotion pager with bullet dots is drawn by LoadBanners and addBottomDots, which
 * share noOfSliders so that page changes can redraw the same number of dots.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import com.google.gson.Gson;
import com.draranor.tarfeeh.Model.PromotionSlider_Object;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.Adapters.BrandsAdapter;
import com.draranor.tarfeeh.Ordering.Adapters.OrderingPromoSliderAdapter;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandSelector extends AppCompatActivity {

    RecyclerView brandsRV;
    BrandsAdapter brandsAdapter;
    /**
     * ParseMenu appends into this list and then notifies brandsAdapter, which was constructed with
     * it, so the list object should stay the same one for the adapter to see new rows.
     */
    List<SampleMenuObject.BrandsObject> brandsList=new ArrayList<>();
    SharedPreferences sp;
    ProgressDialog pd;

    private ViewPager mPager;
    private LinearLayout dotsLayout;
    private List<PromotionSlider_Object> promotionList = new ArrayList<>();
    OrderingPromoSliderAdapter promotionsSliderAdapter;
    /**
     * Count of dots last drawn by addBottomDots; the page listener passes it back so a page change
     * redraws the same count.
     */
    int noOfSliders=0;
    RelativeLayout no_slider_layout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordering_main_layout);
        setTitle(null);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.orderNow).toString());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.tool_bar_txt_color));

        brandsRV=findViewById(R.id.brandsRV);
        sp=getApplicationContext().getSharedPreferences("program_128",MODE_PRIVATE);


        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout on notifyDataSetChanged.
        brandsRV.setHasFixedSize(true);
        LinearLayoutManager lm=new LinearLayoutManager(getApplicationContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        brandsRV.setLayoutManager(lm);
        brandsRV.setNestedScrollingEnabled(false);
        brandsAdapter=new BrandsAdapter(brandsList,this);
        brandsRV.setAdapter(brandsAdapter);
        brandsRV.setItemAnimator(new DefaultItemAnimator());

        // With no connection no request is sent and the list simply stays empty, with no message
        // shown.
        if (new InternetDetect(this).isConnectingToInternet()){
            LoadMenuAPI();
        }


        no_slider_layout=(RelativeLayout)findViewById(R.id.no_slider_layout);
        mPager = (ViewPager) findViewById(R.id.pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);


    }

    /**
     * Shows a non-cancelable progress dialog, then posts the language code; the success path, its
     * catch and the error listener each dismiss the dialog.
     */
    private void LoadMenuAPI() {
        pd=new ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
        String URL_TO_MENU = Config.getURLV2POST(this)+"opname=getmenu";
        JSONObject jsonObject=new JSONObject();
        try {
            SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String CurrentLanguage = sharedPreferences.getString("Locale", "");
            // The "Locale" preference picks the code: "ar" sends "2", any other value, including
            // the empty default, sends "1".
            String LanguageCode = (CurrentLanguage.equals("ar"))?"2":"1";
            jsonObject.put("localCode",LanguageCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL_TO_MENU, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    pd.dismiss();
                    // "Done" matches ignoring case, while "Update" must appear with that exact
                    // case; any other reply shows its "Value" field. A missing "Response" key
                    // throws and lands in the catch below.
                    if (response.getString("Response").equalsIgnoreCase("Done")){
                        ParseMenu(response);
                    }
                    else if (response.getString("Response").contains("Update")){
                        Toast.makeText(BrandSelector.this,"Update app to continue", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(BrandSelector.this,response.getString("Value"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                pd.dismiss();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mms_secretkey", Config.secretKey);
                params.put("mms_merchant", Config.merchantKey);
                params.put("Content-Type", "application/json");
                // The headers actually sent are those returned by Config.getV2PostHeaders().
                return Config.getV2PostHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }


        };
        //Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy allows zero retries, so a timeout goes straight to onErrorResponse
        // without a second POST.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Gson maps the whole reply onto SampleMenuObject; a null Value or Brands makes addAll throw,
     * which is caught and logged and leaves the list unchanged. Brands are appended, so a second
     * successful call would list them twice.
     */
    private void ParseMenu(JSONObject response) {
        try {
            Gson gson=new Gson();
            SampleMenuObject menuObject=gson.fromJson(response.toString(),SampleMenuObject.class);
            brandsList.addAll(menuObject.Value.Brands);
            brandsAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every dot on each call. Example: currentPage 1 and noOfSize 3 draw three
     * grey_inactive bullets and turn the second one grey_active. When noOfSize is above zero,
     * currentPage must be below it or the array index throws.
     */
    private void addBottomDots(int currentPage, int noOfSize) {
        TextView[] dots = new TextView[noOfSize];
        // Saved so onPageSelected can redraw with the same count.
        noOfSliders=noOfSize;
        int colorsActive = ContextCompat.getColor(this,R.color.grey_active);
        int colorsInactive =ContextCompat.getColor(this,R.color.grey_inactive);
        // Old dots are removed first; without this each page change would add another full row of
        // dots.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // &#8226; is the HTML entity for the bullet character.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(20);
            dots[i].setTextColor(colorsInactive);
            dotsLayout.addView(dots[i]);
        }

        // With zero dots there is nothing to highlight, and indexing dots[0] would throw.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive);

    }

    /**
     * Only onPageSelected acts: it redraws the dots with the newly selected page marked active.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position,noOfSliders);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * A non-empty list hides the placeholder, builds the slider adapter, draws the dots with the
     * first page active, adds the page listener and sets the adapter. An empty list hides the
     * pager, shows no_slider_layout and clears the dots; any exception is only logged.
     */
    private void  LoadBanners(List<PromotionSlider_Object> promotionList) {
        try {
            no_slider_layout.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
            if (promotionList.size()>0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    promotionsSliderAdapter=new OrderingPromoSliderAdapter(getApplicationContext(), promotionList);
                }else{
                    promotionsSliderAdapter=new OrderingPromoSliderAdapter(getApplicationContext(), promotionList);
                }

                addBottomDots(0,promotionList.size());
                // Each call with a non-empty list adds this listener to the pager again.
                mPager.addOnPageChangeListener(viewPagerPageChangeListener);
                mPager.setAdapter(promotionsSliderAdapter);
            }
            else {
                mPager.setVisibility(View.GONE);
                no_slider_layout.setVisibility(View.VISIBLE);
                addBottomDots(0,0);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only delegates to the default back behaviour; the toolbar's navigation click also routes
     * here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
