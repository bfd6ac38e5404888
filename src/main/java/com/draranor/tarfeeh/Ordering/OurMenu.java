/*
 * Presents one brand's menu and collects a cart for checkout. The brand JSON passed in the
 * "mObject" extra becomes a horizontal strip of non-empty categories and one flat vertical list in
 * which each category's header row is followed by its product rows; tapping a category scrolls the
 * flat list to that header. Products chosen on the item-detail screen come back as JSON and are
 * appended to productsObjList, and AddToCart then recomputes the total, the badge and the bottom
 * bar. Checkout receives the order, branches and payment options as JSON extras and may send back
 * a replacement product list. The branch list is fetched by a POST right after the menu is parsed,
 * because that request sends the brand id the parse sets.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draranor.tarfeeh.Model.OurBrandsObject;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.Adapters.MenuCategoryAdapter;
import com.draranor.tarfeeh.Ordering.Adapters.MenuItemAdapter;
import com.draranor.tarfeeh.Ordering.Objects.ItemsCount;
import com.draranor.tarfeeh.Ordering.Objects.MenuItemObject;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.Ordering.Utils.HidingScrollListener;
import com.draranor.tarfeeh.Ordering.Utils.SnappingLinearLayoutManager;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.AnimationUtil;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OurMenu extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell an item-detail result from a checkout
     * result.
     */
    public static int ITEMDETAIL_ACT = 1000;
    public static int CHECKOUT_ACT = 2000;
    List<SampleMenuObject.ProductCategoriesObject> itemsCategoryList = new ArrayList<>();
    List<MenuItemObject> menuItemObjectList = new ArrayList<>();
    RecyclerView categoryRV, menuItemsRV;
    TextView textCartItemCount, totalTV;
    public List<OrderObject.ProductsObject> productsObjList;
    MenuCategoryAdapter menuCategoryAdapter;
    MenuItemAdapter menuItemAdapter;
    public SampleMenuObject.BrandsObject brandObj = new SampleMenuObject.BrandsObject();
    public SampleMenuObject.PaymentOptionsOject paymentObj = new SampleMenuObject.PaymentOptionsOject();
    public OrderObject orderObj = new OrderObject();
    public OrderObject.CustomerObject customerObj = new OrderObject.CustomerObject();
    Gson gson = new Gson();
    SharedPreferences sp, pref;
    /**
     * Passed unchanged to checkout; the "0" defaults survive only when the intent has no extras at
     * all, since Bundle.getString returns null for a missing key.
     */
    String dc = "0";
    String discount = "0";
    String paymentObjString, local = "en";
    RelativeLayout bottomViewCard;
    LinearLayout noMenuLayout;
    String selectedBrandName = "";
    public HidingScrollListener listener;
    /**
     * Sent with the order as the language code: "1" by default, "2" when the stored locale is
     * "ar".
     */
    String localCode = "1";
    List<OurBrandsObject.Branches> branchesObj = new ArrayList<>();
    ProgressDialog pd;
    SnappingLinearLayoutManager linearLayoutManagerVert;

    /**
     * Mirrors the size of the cart list, so it counts cart entries rather than quantities; the
     * badge, the cart menu action and the bottom bar all depend on it.
     */
    int mCartItemCount = 0;
    /**
     * Holds one entry per non-empty category, in strip order, with its product count;
     * scrollItemsRVToPosition sums these to find a header's row.
     */
    List<ItemsCount> itemsCountList = new ArrayList<>();
    /**
     * Time of the last accepted checkout tap, used to ignore a repeat within one second.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ourmenu_recyclerview_layout);
        productsObjList = new ArrayList<>();
        // Prices start at "0" so checkout and the total text have a value before anything is
        // added.
        orderObj.orderNetPrice = "0";
        orderObj.orderPrice = "0";
        setTitle(getText(R.string.OurMenu));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();

            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));

        categoryRV = (RecyclerView) findViewById(R.id.categoryRV);
        menuItemsRV = (RecyclerView) findViewById(R.id.menuItemsRV);
        noMenuLayout = (LinearLayout) findViewById(R.id.noMenuLayout);
        bottomViewCard = (RelativeLayout) findViewById(R.id.bottomViewCard);
        bottomViewCard.bringToFront();

        sp = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);
        try {
            String locale = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("Locale", "");

            if (locale.equals("ar")) {
                localCode = "2";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a stored member id the customer id is sent as "0".
        customerObj.customerID = sp.getString("MemberID", "0");
        orderObj.customer = customerObj;

        orderObj.programID = Config.PROG_ID;
        orderObj.localCode = localCode;

        categoryRV = (RecyclerView) findViewById(R.id.categoryRV);
        menuItemsRV = (RecyclerView) findViewById(R.id.menuItemsRV);
        totalTV = findViewById(R.id.totalTV);
        categoryRV.setHasFixedSize(true);
        categoryRV.setLayoutManager(new LinearLayoutManager(OurMenu.this, LinearLayoutManager.HORIZONTAL, false));
        menuItemsRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(OurMenu.this, LinearLayoutManager.VERTICAL, false);
        menuItemsRV.setLayoutManager(linearLayoutManagerVert);
        categoryRV.setNestedScrollingEnabled(false);
        menuItemsRV.setNestedScrollingEnabled(false);

        // The adapters hold the same list instances that ParseMenu fills in place, which is why it
        // only needs notifyDataSetChanged afterwards.
        menuCategoryAdapter = new MenuCategoryAdapter(itemsCategoryList, this, this);
        menuItemAdapter = new MenuItemAdapter(menuItemObjectList, this);

        categoryRV.setAdapter(menuCategoryAdapter);
        menuItemsRV.setAdapter(menuItemAdapter);
        menuItemsRV.setItemAnimator(new DefaultItemAnimator());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                String mObjectString = extras.getString("mObject");
                selectedBrandName = extras.getString("selectedBrandName");
                dc = extras.getString("deliveryCharges");
                discount = extras.getString("discount");
                if (mObjectString != null) {
                    JSONObject obj = new JSONObject(mObjectString);
                    // Parsing runs before GetBranches below, whose POST sends orderObj.brandID as
                    // set by this parse.
                    ParseMenu(obj);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Scrolling moves the bottom bar only while the cart has items; showViews and hideViews
        // check the count.
        listener = new HidingScrollListener(50) {
            @Override
            public void onHide() {
                hideViews();
            }

            @Override
            public void onShow() {
                showViews();
            }
        };

        menuItemsRV.addOnScrollListener(listener);
        GetBranches();
    }

    private void GetBranches() {
        // The user cannot dismiss the dialog; it is closed on success, on a parsing exception and
        // on a network error alike.
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
        String urlJsonObj = Config.getURLV2POST(this) + "opname=getallbrands";
        JSONObject params = new JSONObject();
        try {
            String locale = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("Locale", "");
            // The locale is sent here as stored, possibly empty, unlike localCode, which maps it
            // to "1" or "2".
            params.put("BrandID", orderObj.brandID);
            params.put("Local", locale);
            params.put("Swift", "1");
            params.put("Lat", sp.getString("lat","0"));
            params.put("Log", sp.getString("lng","0"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, urlJsonObj, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            pd.dismiss();

                            // The status match is case-insensitive here; on any other status the
                            // server's "Value" text is shown as a toast and no branches are
                            // loaded.
                            if (response.getString("Response").equalsIgnoreCase("Done")) {
                                JsonParsing(response.toString());
                            } else {
                                Toast.makeText(OurMenu.this, response.getString("Value"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // hide the progress dialog
                error.printStackTrace();
                pd.dismiss();
            }
        }){
            @Override
            public Map<String, String>   getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Every request carries the merchant values from Config plus a JSON content type.
                headers.put("mms_secretkey", Config.secretKey);
                headers.put("mms_merchant", Config.merchantKey);

                headers.put("Content-Type", "application/json");

                return headers;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }
        };
        // With zero retries, a timed-out request goes straight to the error listener and is not
        // resent.
        req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Online, fetches all brands by GET with the locale and stored coordinates in the query
     * string, and caches the raw reply under "BrandsJSON" when its status is exactly "Done".
     * Offline, it parses that cached reply if it is non-empty. Either way the data reaches
     * JsonParsing.
     */
    private void GetBranches(String selectedBrand) {
        if (new InternetDetect(getApplicationContext()).isConnectingToInternet()) {
            pref = PreferenceManager.getDefaultSharedPreferences(OurMenu.this);
            if (pref.contains("Locale")) {
                local = pref.getString("Locale", "en");
            }

            String urlRequest = Config.getURL(this) + "opname=getallbrands&local=" + local + "&lat=" + sp.getString("lat", "0") + "&log=" + sp.getString("lng", "0");
            // Only spaces are percent-encoded; the other query values are appended as stored.
            urlRequest = urlRequest.replaceAll(" ", "%20");

            StringRequest sr = new StringRequest(Request.Method.GET, urlRequest, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        if (new JSONObject(response).getString("Response").equals("Done")) {

                            String result = response;
                            sp.edit().putString("BrandsJSON", result).apply();
                            JsonParsing(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(sr);
        } else {
            // Offline: fall back to the cached brands response
            if (sp.contains("BrandsJSON")) {
                try {
                    String result = sp.getString("BrandsJSON", "");
                    if (result.length() > 0) {
                        JsonParsing(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gathers the branches of every brand in the reply's Value array into branchesObj, which
     * checkout receives. It appends without clearing, so each call adds to what earlier calls
     * collected.
     */
    private void JsonParsing(String response) {

        OurBrandsObject myObject = gson.fromJson(response, OurBrandsObject.class);
        for (OurBrandsObject.ValueObject mBrands : myObject.Value) {
            branchesObj.addAll(mBrands.brandBranches);
        }
    }

    public void showViews() {
        if (mCartItemCount > 0) {
            listener.resetScrollDistance();
            AnimationUtil.slideDown(bottomViewCard);
        }
    }

    public void hideViews() {
        if (mCartItemCount > 0) {
            AnimationUtil.slideUp(bottomViewCard);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cart_menu, menu);
        // The cart action is rebuilt on each invalidateOptionsMenu call from AddToCart and the
        // checkout result, and it stays hidden while the cart is empty.
        MenuItem menuItem = menu.findItem(R.id.action_bag);
        View actionView = menuItem.getActionView();
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);

        if (mCartItemCount > 0) {
            menu.findItem(R.id.action_bag).setVisible(true);
        } else {
            menu.findItem(R.id.action_bag).setVisible(false);
        }

        setupBadge();

        // A menu item with a custom action view does not pass taps on that view to
        // onOptionsItemSelected, so the click is routed there by hand.
        actionView.setOnClickListener(v -> onOptionsItemSelected(menuItem));

        return true;
    }

    private void setupBadge() {

        if (textCartItemCount != null) {
            // Visibility is changed only when it actually differs, and the bottom bar is shown and
            // hidden together with the badge.
            if (mCartItemCount == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                    bottomViewCard.setVisibility(View.GONE);
                }
            } else {
                // The badge is capped at two digits, so 120 entries show "99".
                textCartItemCount.setText(String.valueOf(Math.min(mCartItemCount, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                    bottomViewCard.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_bag) {
            ProceedToCheckout(bottomViewCard);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts a category-strip position into the row of that category's header in the flat list,
     * where each earlier category takes its product count plus one header row. For example, with
     * categories of 3 and 5 products, p = 2 gives (3 + 1) + (5 + 1) = 12, the header of the third
     * category, and p = 0 gives row 0.
     */
    public void scrollItemsRVToPosition(int p) {
        try {
            int finalSelectedPos = 0;

            if (p != 0) {
                for (int i = 0; i < p; i++) {
                    finalSelectedPos += (itemsCountList.get(i).getNumOfItems() + 1);
                }
            }

            // A sum past the end is pulled back to the last row; a p beyond the strip throws
            // inside the loop and is only logged.
            if (finalSelectedPos > menuItemObjectList.size()) {
                finalSelectedPos = menuItemObjectList.size() - 1;
            }
            menuItemsRV.smoothScrollToPosition(finalSelectedPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both loops skip categories without products, so the k-th strip entry, the k-th header row
     * and the k-th itemsCountList entry always describe the same category. Header rows carry a
     * null product and false, and product rows carry the product and true.
     */
    private void ParseMenu(JSONObject obj) {
        try {
            brandObj = gson.fromJson(obj.toString(), SampleMenuObject.BrandsObject.class);
            getSupportActionBar().setTitle(brandObj.BrandName);
            List<SampleMenuObject.ProductCategoriesObject> tempCategoryList = new ArrayList<>();

            //Selecting categories with products
            for (SampleMenuObject.ProductCategoriesObject pc : brandObj.ProductCategories) {
                if (pc.Products.size() > 0) {
                    tempCategoryList.add(pc);
                }
            }

            int i = 0;

            //Preparing item list with responding headers
            for (SampleMenuObject.ProductCategoriesObject pc : brandObj.ProductCategories) {
                if (pc.Products.size() > 0) {
                    menuItemObjectList.add(new MenuItemObject(brandObj.BrandID, pc, null, false));
                    itemsCountList.add(new ItemsCount(i, pc.Products.size() == 0 ? 1 : pc.Products.size()));
                    i++;

                    for (SampleMenuObject.ProductsObject ProductsObject : pc.Products) {
                        menuItemObjectList.add(new MenuItemObject(brandObj.BrandID, pc, ProductsObject, true));
                    }
                }
            }

            // The order's tax percentage and brand id are replaced only when the brand JSON
            // supplies them.
            if (brandObj.TaxPercentage != null)
                orderObj.orderTaxPercentage = brandObj.TaxPercentage;
            if (brandObj.BrandID != null)
                orderObj.brandID = brandObj.BrandID;

            itemsCategoryList.addAll(tempCategoryList);
            menuCategoryAdapter.notifyDataSetChanged();
            menuItemAdapter.notifyDataSetChanged();

            // An empty menu shows the placeholder layout instead of the list, and an empty
            // category set hides the strip.
            if (menuItemObjectList.size() == 0) {
                menuItemsRV.setVisibility(View.GONE);
                noMenuLayout.setVisibility(View.VISIBLE);
            } else {
                menuItemsRV.setVisibility(View.VISIBLE);
                noMenuLayout.setVisibility(View.GONE);
            }

            if (tempCategoryList.size() == 0) {
                categoryRV.setVisibility(View.GONE);
            } else {
                categoryRV.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each detail result adds one new cart entry, even for a product already in the cart.
        if (requestCode == ITEMDETAIL_ACT) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("productObject");
                Gson gson = new Gson();
                OrderObject.ProductsObject productsObject = gson.fromJson(result, OrderObject.ProductsObject.class);
                productsObjList.add(productsObject);
                AddToCart(productsObjList);
            }
        } else if (requestCode == CHECKOUT_ACT) {
            if (resultCode == RESULT_OK) {
                // A checkout result replaces the cart only when it carries cancelled = true; the
                // whole product list then comes back, possibly changed, as a JSON array in
                // "productObject".
                if (data.hasExtra("cancelled")) {
                    boolean cancelled = data.getBooleanExtra("cancelled", false);
                    if (cancelled) {
                        String result = data.getStringExtra("productObject");
                        Type listType = new TypeToken<List<OrderObject.ProductsObject>>(){}.getType();
                        List<OrderObject.ProductsObject> list = new Gson().fromJson(result, listType);
                        // Clearing and refilling keeps the same list instance that the order and
                        // later detail results use.
                        productsObjList.clear();
                        productsObjList.addAll(list);
                        orderObj.products = productsObjList;
                        CalculatePrice(productsObjList);
                        mCartItemCount = productsObjList.size();
                        if (mCartItemCount > 0) {
                            totalTV.setText(orderObj.orderNetPrice);
                            bottomViewCard.setVisibility(View.VISIBLE);
                            showViews();
                        } else {
                            bottomViewCard.setVisibility(View.GONE);
                            totalTV.setText(orderObj.orderNetPrice);
                            hideViews();
                        }
                        invalidateOptionsMenu();
                    }
                }

            }
        }
    }

    /**
     * Points orderObj.products at the given list, recomputes the total and takes mCartItemCount
     * from the list size; invalidateOptionsMenu then rebuilds the cart action and badge.
     */
    public void AddToCart(List<OrderObject.ProductsObject> prodList) {
        orderObj.products = prodList;
        CalculatePrice(prodList);
        mCartItemCount = prodList.size();
        if (mCartItemCount > 0) {
            // Replaces the currency-suffixed text CalculatePrice just set with the bare net price
            // string, such as "15.0".
            totalTV.setText(orderObj.orderNetPrice);
            bottomViewCard.setVisibility(View.VISIBLE);
            showViews();
        } else {
            bottomViewCard.setVisibility(View.GONE);
            totalTV.setText(orderObj.orderNetPrice);
            hideViews();
        }
        invalidateOptionsMenu();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void ProceedToCheckout(View view) {

        // Taps less than 1000 ms after the last accepted one are ignored: after a tap accepted at
        // 5000 ms, a tap at 5600 ms returns here, and one at 6100 ms opens checkout again.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        Intent myIntent = new Intent(OurMenu.this, CheckoutActivity.class);
        myIntent.putExtra("deliveryCharges", dc);
        myIntent.putExtra("discount", discount);
        // Objects go over as Gson JSON strings; the checkout result comes back in the same form
        // and is parsed in onActivityResult.
        String orderObjString = gson.toJson(orderObj);
        String paymentObjString = gson.toJson(brandObj.paymentOptions);
        String branchesObjString = gson.toJson(branchesObj);
        myIntent.putExtra("orderObj", orderObjString);
        myIntent.putExtra("branchesObj", branchesObjString);
        myIntent.putExtra("paymentObj", paymentObjString);
        startActivityForResult(myIntent, CHECKOUT_ACT);
    }

    /**
     * Sums the NetPrice of every entry as a double with no tax or discount applied, so order price
     * and net price are always equal here. For "10.5" and "4.5" the total is 15.0, shown as "15.0"
     * plus the currency string and stored as "15.0". A null or non-numeric NetPrice throws out of
     * this method, since nothing here catches it.
     */
    public void CalculatePrice(List<OrderObject.ProductsObject> prodList) {

        double grandTotal = 0;

        for (OrderObject.ProductsObject productsObject : prodList) {
            double price = Double.parseDouble(productsObject.NetPrice);
            grandTotal = grandTotal + price;
        }
        totalTV.setText(grandTotal + " " + getText(R.string.SAR));
        orderObj.orderPrice = String.valueOf(grandTotal);
        orderObj.orderNetPrice = String.valueOf(grandTotal);
    }


}
