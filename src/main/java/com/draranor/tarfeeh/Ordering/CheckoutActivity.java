/*
 * Runs the checkout screen of the ordering flow. It rebuilds the order, the offered payment
 * options and the branch list from JSON intent extras and lists the items. The user picks a
 * delivery address or branch pickup, and payment methods, through checkboxes that uncheck each
 * other. Each change feeds CalculatePrice, which recomputes the shared price fields later copied
 * into orderObj. PlaceOrderCheck fills orderObj with those prices, customer data from shared
 * preferences, the chosen address and device details. It may then redeem loyalty points first, and
 * either opens the card payment SDK (token request, SDK screen, response signature check) or posts
 * the order directly through PlaceOrderAPI.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.InflateException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Model.OurBrandsObject;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.Adapters.OrderItemAdapter;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.Ordering.Utils.SnappingLinearLayoutManager;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.GlideApp;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.Utils.ShowSimpleNotification;
import com.draranor.tarfeeh.app.AppController;
import com.payfort.fort.android.sdk.base.FortSdk;
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the branch spinner's listener, so onItemSelected keeps branchObj in step with the
 * chosen entry of branchesList.
 */
public class CheckoutActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    RecyclerView orderItemsRV;
    /**
     * Backing list of orderItemAdapter; it must be changed in place (clear/addAll, remove/add) so
     * the adapter keeps seeing the same list.
     */
    List<OrderObject.ProductsObject> orderItemObjectList = new ArrayList<>();
    /**
     * Snapshot refreshed by every CalculatePrice call; PlaceOrderCheck copies it into
     * orderObj.products and onBackPressed returns it to the caller as JSON.
     */
    public List<OrderObject.ProductsObject> productsObjList;
    OrderItemAdapter orderItemAdapter;
    CheckBox pickUpFromBranchCB, codpaymentCB, onlinePaymentCB, stcPaymentCB, newAddressCB, recentAddressCB, branchpaymentCB, pointsPaymentCB;
    TextView discountTV, subTotalTV, totalTV, noRecentAddressTV, payedByPointsTV, taxTV, payByPointsTV, deliveryChargesTV;
    LinearLayout recentAddressLayout, discountLayout, newAddressLayout, branchAddressLayout;
    LinearLayout STCPayLO, cashOnDeliveryLO, madaPaymentLO, deliveryChargesLayout, pointsPaymnetLayout, taxLayout;
    RelativeLayout orViewRL;
    ImageView recentAddressIV, newAddressIV, branchAddressIV;
    public OrderObject orderObj = new OrderObject();
    /**
     * One PaymentMethod per selectable method, where null means not selected; the checkbox
     * listeners create or clear them, and PlaceOrderCheck adds every non-null one to
     * orderPaymentObjList.
     */
    public OrderObject.PaymentMethod codPaymentObj = null, oninePaymentObj = null, ptsPaymentObj = null, stcPaymentObj = null;
    public List<OrderObject.PaymentMethod> orderPaymentObjList = new ArrayList<>();
    public OrderObject.OrderingDevice orderingDevice = new OrderObject.OrderingDevice();
    /**
     * address is the object that gets sent, and it is assigned by reference to recentAddress or
     * newAddress, so setting a field through address also changes the selected object.
     */
    public OrderObject.CustomerAddress address = new OrderObject.CustomerAddress(), recentAddress = new OrderObject.CustomerAddress(), newAddress = new OrderObject.CustomerAddress();
    public OrderObject.BrandObject brandObj = new OrderObject.BrandObject();
    public OrderObject.BranchObject branchObj = new OrderObject.BranchObject();
    public List<SampleMenuObject.PaymentOptionsOject> paymentObjList = new ArrayList<>();
    public List<OurBrandsObject.Branches> branchesList = new ArrayList<>();
    Gson gson = new Gson();
    SharedPreferences sp;
    ProgressDialog pd;
    Button placeOrder_btn;
    /**
     * deliveryCharges and orderDiscountPercentage come from the intent extras as strings and can
     * be null; deviceIP keeps its placeholder until the IP lookup in onCreate succeeds.
     */
    String deliveryCharges = "0.0", deviceId, deviceIP = "0.0.0.0", orderDiscountPercentage, lang;
    CardView deliveryAddressCard, loyaltyPaymentMethod, orderSummaryCard, paymentMethodCard;
    SnappingLinearLayoutManager linearLayoutManagerVert;
    /**
     * Money state in SAR that CalculatePrice resets and rebuilds. netprice is the shown and
     * charged total, dueprice leaves out delivery, price is netprice minus tax, and
     * payedByPointsValue is the part covered by loyalty points.
     */
    double price = 0.0, netprice = 0.0, dueprice = 0.0, taxprice = 0.0, deliveryC = 0.0, orderDisc = 0.0, payedByPointsValue = 0.0;

    BranchesSpinnerAdapter branchesSpinnerAdapter;
    Spinner branchSpinner;
    /**
     * PlaceOrderCheck refuses branch pickup while this is true; selecting a branch in the spinner
     * sets it to false.
     */
    boolean branchIsClosed = false;
    /**
     * Built once in onCreate and reused by every ShowMapDialog call, which looks its views up
     * again on each call.
     */
    Dialog mapDialog;
    public String myAddressNote;
    /**
     * Map centre recorded each time the camera comes to rest; the "use address" button takes the
     * new address coordinates from it.
     */
    public LatLng myLatLng;
    /**
     * Created in InitializePayment; onActivityResult forwards results to it so the payment SDK
     * gets its screen's outcome.
     */
    private FortCallBackManager fortCallback = null;
    /**
     * Merchant reference of the latest payment attempt, regenerated by collectRequestMap.
     */
    String reference = "-";

    /**
     * Binds the views, restores the order state from the extras, restores the last used delivery
     * address, and then attaches the checkbox, spinner and button listeners. The checkbox states
     * set here are set before the listeners are attached, so they trigger no recalculation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.checkout_layout);
        productsObjList = new ArrayList<>();
        // Money strings start at "0.0"; they stay so if the extras are missing, because orderObj
        // is only replaced further down.
        orderObj.orderNetPrice = "0.0";
        orderObj.orderPrice = "0.0";
        orderObj.orderDeliveryCharges = "0.0";
        discountTV = (TextView) findViewById(R.id.discountTV);
        discountLayout = (LinearLayout) findViewById(R.id.discountLayout);
        deliveryChargesLayout = (LinearLayout) findViewById(R.id.deliveryChargesLayout);
        pointsPaymnetLayout = (LinearLayout) findViewById(R.id.pointsPaymnetLayout);
        taxLayout = (LinearLayout) findViewById(R.id.taxLayout);
        orViewRL = (RelativeLayout) findViewById(R.id.orViewRL);
        payByPointsTV = (TextView) findViewById(R.id.payByPointsTV);
        loyaltyPaymentMethod = (CardView) findViewById(R.id.loyaltyPaymentMethod);
        orderSummaryCard = (CardView) findViewById(R.id.orderSummaryCard);
        paymentMethodCard = (CardView) findViewById(R.id.paymentMethodCard);
        deliveryAddressCard = (CardView) findViewById(R.id.deliveryAddressCard);
        orderItemsRV = (RecyclerView) findViewById(R.id.orderItemsRV);
        recentAddressCB = (CheckBox) findViewById(R.id.recentAddressCB);
        newAddressCB = (CheckBox) findViewById(R.id.newAddressCB);
        pickUpFromBranchCB = (CheckBox) findViewById(R.id.pickUpFromBranchCB);
        pointsPaymentCB = (CheckBox) findViewById(R.id.pointsPaymentCB);
        payedByPointsTV = (TextView) findViewById(R.id.payedByPointsTV);
        branchpaymentCB = (CheckBox) findViewById(R.id.branchpaymentCB);
        onlinePaymentCB = (CheckBox) findViewById(R.id.onlinePaymentCB);
        codpaymentCB = (CheckBox) findViewById(R.id.codpaymentCB);
        stcPaymentCB = (CheckBox) findViewById(R.id.stcPaymentCB);
        orderItemsRV = (RecyclerView) findViewById(R.id.orderItemsRV);
        totalTV = (TextView) findViewById(R.id.totalTV);
        subTotalTV = (TextView) findViewById(R.id.subTotalTV);
        taxTV = (TextView) findViewById(R.id.taxTV);
        deliveryChargesTV = (TextView) findViewById(R.id.deliveryChargesTV);
        placeOrder_btn = (Button) findViewById(R.id.placeOrder_btn);
        recentAddressLayout = (LinearLayout) findViewById(R.id.recentAddressLayout);
        newAddressLayout = (LinearLayout) findViewById(R.id.newAddressLayout);
        branchAddressLayout = (LinearLayout) findViewById(R.id.branchAddressLayout);
        noRecentAddressTV = (TextView) findViewById(R.id.noRecentAddressTV);
        recentAddressIV = (ImageView) findViewById(R.id.recentAddressIV);
        newAddressIV = (ImageView) findViewById(R.id.newAddressIV);
        branchAddressIV = (ImageView) findViewById(R.id.branchAddressIV);
        branchSpinner = (Spinner) findViewById(R.id.branchSpinner);
        pd = new ProgressDialog(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));
        sp = getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        try {

            Bundle extras = getIntent().getExtras();
            // The screen depends on these extras: without them onCreate stops here, before the
            // adapter, listeners and spinner are set up.
            if (extras == null) {
                return;
            }
            // paymentObj, orderObj and branchesObj arrive as JSON strings; deliveryCharges and
            // discount as plain numeric strings.
            String paymentObjJsonString = extras.getString("paymentObj");
            String orderObjJsonString = extras.getString("orderObj");
            String branchesJsonString = extras.getString("branchesObj");
            deliveryCharges = extras.getString("deliveryCharges");
            orderDiscountPercentage = extras.getString("discount");
            if (deliveryCharges != null && deliveryCharges.trim().length() > 0) {
                orderObj.orderDeliveryCharges = deliveryCharges;
            }
            // Gson builds fresh objects here. A missing or malformed string throws into the catch
            // below, which only logs, so whatever was parsed before the failure is kept.
            orderObj = gson.fromJson(orderObjJsonString, OrderObject.class);
            // Arrays.asList gives a fixed-size list, so branchesList can be indexed and read but
            // not grown.
            branchesList = Arrays.asList(gson.fromJson(branchesJsonString, OurBrandsObject.Branches[].class));

            paymentObjList = Arrays.asList(gson.fromJson(paymentObjJsonString, SampleMenuObject.PaymentOptionsOject[].class));
            // Reveals one checkbox per offered option ID. ID 1 also hides the pickup option and
            // its divider, 2 shows online payment, 3 shows the loyalty card, and 4 shows the STC
            // checkbox; any other ID changes nothing.
            for (SampleMenuObject.PaymentOptionsOject paymentObj : paymentObjList) {
                if (paymentObj.PaymentID == 1) {
                    orViewRL.setVisibility(View.GONE);
                    pickUpFromBranchCB.setVisibility(View.GONE);
                    codpaymentCB.setVisibility(View.VISIBLE);
                }
                if (paymentObj.PaymentID == 2) {
                    onlinePaymentCB.setVisibility(View.VISIBLE);
                }
                if (paymentObj.PaymentID == 3) {
                    payByPointsTV.setVisibility(View.VISIBLE);
                    loyaltyPaymentMethod.setVisibility(View.VISIBLE);
                }
                if (paymentObj.PaymentID == 4) {
                    stcPaymentCB.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The branch picker stays hidden until pickup or branch payment is chosen.
        branchAddressLayout.setVisibility(View.GONE);
        orderItemsRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(this, SnappingLinearLayoutManager.VERTICAL, false);
        // Nested scrolling is turned off so the list scrolls with the outer page instead of on its
        // own.
        orderItemsRV.setLayoutManager(linearLayoutManagerVert);
        orderItemsRV.setNestedScrollingEnabled(false);
        orderItemAdapter = new OrderItemAdapter(orderItemObjectList, this);
        orderItemsRV.setAdapter(orderItemAdapter);

        newAddressLayout.setVisibility(View.GONE);
        // recentDeliveryAddress is written by PlaceOrderCheck after a delivery order, so a
        // returning user starts with that address preselected.
        if (sp.contains("recentDeliveryAddress")) {
            OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
            address = gson.fromJson(sp.getString("recentDeliveryAddress", "-"), OrderObject.CustomerAddress.class);
            recentAddress = gson.fromJson(sp.getString("recentDeliveryAddress", "-"), OrderObject.CustomerAddress.class);
            // branchAddress "0" marks a delivery address and "1" branch pickup; PlaceOrderCheck
            // reads this flag to decide whether to save the address.
            recentAddress.branchAddress = "0";

            recentAddressCB.setText(recentAddress.Address);
            recentAddressCB.setChecked(true);
            recentAddressLayout.setVisibility(View.VISIBLE);
            recentAddressCB.setVisibility(View.VISIBLE);
            noRecentAddressTV.setVisibility(View.GONE);
        } else {
            recentAddressCB.setChecked(false);
            recentAddressCB.setVisibility(View.GONE);
            recentAddressLayout.setVisibility(View.GONE);
            noRecentAddressTV.setVisibility(View.VISIBLE);
        }
        // The map icons open ShowMapDialog in view mode for a stored address, or for the selected
        // branch.
        recentAddressIV.setOnClickListener(v -> ShowMapDialog(recentAddress, null));
        newAddressIV.setOnClickListener(v -> ShowMapDialog(newAddress, null));
        branchAddressIV.setOnClickListener(v -> ShowMapDialog(null, branchObj));

        if (orderObj != null) {
            // Fills the adapter's list from the order and computes the first totals.
            ParseOrderItems(orderObj);
        }
        this.setTitle(getText(R.string.PlaceOrder));

        // The payment and address checkboxes mimic radio groups. Each setChecked(false) on another
        // box fires that box's own listener, so one click can cascade; for example, checking cash
        // on delivery unchecks online payment, whose listener then clears oninePaymentObj.
        codpaymentCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (codpaymentCB.isChecked()) {
                codPaymentObj = new OrderObject.PaymentMethod();
                branchpaymentCB.setChecked(false);
                pickUpFromBranchCB.setChecked(false);
                stcPaymentCB.setChecked(false);
                onlinePaymentCB.setChecked(false);
                codPaymentObj.PaymentID = 1;
            } else {
                codPaymentObj = null;
            }

            UpdatePlaceOrderBtn();
            // CalculatePrice is skipped when the list is still empty.
            if (orderItemObjectList.size() > 0) {
                CalculatePrice(orderItemObjectList);
            }

        });
        // Unchecking the other boxes clears their payment objects through their own listeners, so
        // only the online method stays selected.
        onlinePaymentCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onlinePaymentCB.isChecked()) {
                oninePaymentObj = new OrderObject.PaymentMethod();
                codpaymentCB.setChecked(false);
                branchpaymentCB.setChecked(false);
                stcPaymentCB.setChecked(false);
                oninePaymentObj.PaymentID = 2;
            } else {
                oninePaymentObj = null;
            }
            UpdatePlaceOrderBtn();
        });
        // Paying at the branch means picking up there, so this checks pickup, whose listener marks
        // the current address with "1" and shows the branch picker.
        branchpaymentCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (branchpaymentCB.isChecked()) {
                codPaymentObj = null;
                oninePaymentObj = null;
                codpaymentCB.setChecked(false);
                pickUpFromBranchCB.setChecked(true);
                stcPaymentCB.setChecked(false);
                branchAddressLayout.setVisibility(View.VISIBLE);
                recentAddressCB.setChecked(false);
                newAddressCB.setChecked(false);
            }
            UpdatePlaceOrderBtn();
        });
        // The "1" flag is written to whatever object address points to at this moment, possibly
        // recentAddress; PlaceOrderCheck sets it back to "0" when a delivery option is chosen.
        pickUpFromBranchCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (pickUpFromBranchCB.isChecked()) {
                codpaymentCB.setChecked(false);
                branchpaymentCB.setChecked(true);
                branchAddressLayout.setVisibility(View.VISIBLE);
                recentAddressCB.setChecked(false);
                newAddressCB.setChecked(false);
                address.branchAddress = "1";
            } else {
                branchAddressLayout.setVisibility(View.GONE);
            }
            UpdatePlaceOrderBtn();
        });

        // Points address at the saved address and recalculates, so delivery charges are added
        // again.
        recentAddressCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (recentAddressCB.isChecked()) {
                newAddressCB.setChecked(false);
                pickUpFromBranchCB.setChecked(false);
                branchAddressLayout.setVisibility(View.GONE);
                branchpaymentCB.setChecked(false);
                address = recentAddress;
            }
            CalculatePrice(orderItemObjectList);
            UpdatePlaceOrderBtn();
        });
        // Same as the recent-address box but for the map-picked address; the totals are
        // recalculated after either state change.
        newAddressCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (newAddressCB.isChecked()) {
                recentAddressCB.setChecked(false);
                branchpaymentCB.setChecked(false);
                branchAddressLayout.setVisibility(View.GONE);
                pickUpFromBranchCB.setChecked(false);
                address = newAddress;
            }
            CalculatePrice(orderItemObjectList);
        });
        // Checking asks the server for the balance before any points are applied; unchecking drops
        // the points payment and brings the total back to full.
        pointsPaymentCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (pointsPaymentCB.isChecked()) {
                CheckBalance();
            } else {
                ptsPaymentObj = null;
                payedByPointsValue = 0.0;
                CalculatePrice(orderItemObjectList);
            }
        });
        mapDialog = new Dialog(this);
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // If inflation fails the dialog keeps no content, and later findViewById calls in
            // ShowMapDialog return null.
            mapDialog.setContentView(R.layout.map_dialog);
        } catch (InflateException ignored) {

        }

        branchSpinner.setOnItemSelectedListener(this);
        // The adapter indexes the same branchesList that onItemSelected and PlaceOrderCheck read
        // by position, so the two stay aligned.
        branchesSpinnerAdapter = new BranchesSpinnerAdapter(this, R.layout.branch_spinner_item_layout, R.id.title, branchesList);
        branchSpinner.setAdapter(branchesSpinnerAdapter);
        placeOrder_btn.setOnClickListener(v -> PlaceOrderCheck());
        if (new InternetDetect(this).isConnectingToInternet()) {
            CommonFunctions.getDeviceIP(new VolleyCallBack() {
                @Override
                public void onSuccess(String result) {
                    deviceIP = result;
                }

                @Override
                public void onError(String result) {
                }
            });
        }

    }

    /**
     * Fetches the loyalty summary for the stored mobile number. On "Done" with a nonzero balance,
     * points cover the smaller of the balance and the current netprice. For example, with a
     * balance of 30 and netprice 45.5, payedByPointsValue is 30 and CalculatePrice then shows
     * 15.5; with a balance of 60 the points cover all 45.5.
     */
    private void CheckBalance() {

        pd.setMessage(getText(R.string.processingLabel));
        pd.setCancelable(false);
        pd.show();
        String url = Config.getURL(this) + "opname=accountsummary&mobnum=" + sp.getString("mobilenumber", "-");
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url, response -> {

            try {
                // The progress dialog is dismissed before parsing, so a parse error still leaves
                // the screen usable.
                pd.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("Response").equalsIgnoreCase("Done")) {
                    String accountBalance = jsonObject.getJSONObject("Value").getString("CurrentBalanceSAR");
                    // The check compares text, so only the exact string "0" counts as an empty
                    // balance; "0.00" would go on to Double.parseDouble.
                    if (accountBalance.equalsIgnoreCase("0")) {
                        Toast.makeText(getApplicationContext(), getText(R.string.youdonthaveenoughbalance), Toast.LENGTH_SHORT).show();
                        pointsPaymentCB.setChecked(false);
                    } else {

                        ptsPaymentObj = new OrderObject.PaymentMethod();
                        ptsPaymentObj.PaymentID = 3;
                        ptsPaymentObj.PaymentByPoints = "1";
                        // netprice already includes the discount and delivery charges at this
                        // point, so points can pay for delivery too.
                        if (Double.parseDouble(accountBalance) > netprice) {
                            payedByPointsTV.setText("(-)" + netprice);
                            payedByPointsValue = netprice;
                        } else {
                            payedByPointsValue = Double.parseDouble(accountBalance);
                            payedByPointsTV.setText("(-)" + accountBalance);
                        }
                        CalculatePrice(orderItemObjectList);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getText(R.string.PaymentbyPtsNotAvailabel).toString(), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getText(R.string.error) + "! " + getText(R.string.PaymentbyPtsNotAvailabel).toString(), Toast.LENGTH_SHORT).show();
            }

        }, volleyError -> {
            Toast.makeText(getApplicationContext(), getText(R.string.failedLabel).toString(), Toast.LENGTH_SHORT).show();
            pd.dismiss();

        });

        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * With isPayUsePoints true, posts a redeem request for priceToPay with today's date as
     * yyyy-MM-dd and the customer's mobile number and PIN. On "Success" it stores the POS response
     * and its TransactionStatus in ptsPaymentObj and continues the order through
     * InitialzeOrderAPI. With false, it posts a cancel request and only reports the result. Both
     * requests use zero retries, so Volley never sends a timed-out request a second time.
     */
    private void RedeemPoints(boolean isPayUsePoints, Double priceToPay) {
        pd.setMessage(getText(R.string.processingpaymentbypoints));
        pd.setCancelable(false);
        pd.show();
        if (isPayUsePoints) {
            String url = "https://www.rewards-portal.example/api/v3.ashx/" + "REDEEMORDER";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Status", "1");
                jsonObject.put("Type", "1");
                jsonObject.put("Price", String.valueOf(priceToPay));
                // Locale.US keeps the digits ASCII whatever the device language.
                jsonObject.put("Date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                JSONObject customerObj = new JSONObject();
                customerObj.put("MobileNumber", sp.getString("mobilenumber", "0"));
                customerObj.put("CardPIN", sp.getString("VerifyPin", "0"));
                jsonObject.put("Customer", customerObj);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
                    try {
                        pd.dismiss();
                        if (response.getString("Response").equalsIgnoreCase("Success")) {
                            // The raw POSResponse string is kept on the payment object, and its
                            // TransactionStatus field is parsed out separately.
                            ptsPaymentObj.PaymentResponse = response.getString("POSResponse");
                            JSONObject paymentResponse = new JSONObject(response.getString("POSResponse"));
                            ptsPaymentObj.PaymentStatus = paymentResponse.getString("TransactionStatus");
                            InitialzeOrderAPI();
                        } else {
                            dueprice = priceToPay;
                            orderObj.orderDuePayment = String.valueOf(dueprice);
                            // Unchecking fires the points listener, which clears ptsPaymentObj and
                            // payedByPointsValue, so the order falls back to the full amount.
                            pointsPaymentCB.setChecked(false);
                            CalculatePrice(orderItemObjectList);
                            String msg = response.getString("Value") + " -  (" + priceToPay + " " + getText(R.string.SAR) + ")";
                            // Code 0 keeps the user on checkout after OK, so they can pay another
                            // way.
                            ShowMaterialDialog(0, response.getString("Response"), msg);
                        }

                    } catch (Exception e) {
                        pd.dismiss();
                        e.printStackTrace();
                    }
                }, error -> {
                    error.printStackTrace();
                    pd.dismiss();
                }) {

                    // The rewards API expects the merchant key pair as headers on every call.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("mms_secretkey", Config.secretKey);
                        params.put("mms_merchant", Config.merchantKey);
                        params.put("Content-Type", "application/json");

                        return params;
                    }
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppController.getInstance().addToRequestQueue(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String url = "https://www.rewards-portal.example/api/v3.ashx/" + "CANCELORDER";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("OrderID", "1");
                jsonObject.put("Status", "1");
                jsonObject.put("Type", "1");
                jsonObject.put("Price", "50");
                jsonObject.put("Date", "2020-02-25");
                JSONObject customerObj = new JSONObject();
                customerObj.put("MobileNumber", sp.getString("mobilenumber", "0"));
                jsonObject.put("Customer", customerObj);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
                    try {
                        pd.dismiss();
                        if (response.getString("Response").equalsIgnoreCase("Success")) {
                            // Code 1 leaves checkout when OK is tapped, whatever the response was.
                            ShowMaterialDialog(1, response.getString("Response"), response.getString("Value"));
                            pointsPaymnetLayout.setVisibility(View.VISIBLE);
                        } else {
                            ShowMaterialDialog(1, response.getString("Response"), response.getString("Value"));
                            pointsPaymnetLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        pd.dismiss();
                        e.printStackTrace();
                    }
                }, error -> {
                    error.printStackTrace();
                    pd.dismiss();
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("mms_secretkey", Config.secretKey);
                        params.put("mms_merchant", Config.merchantKey);
                        params.put("Content-Type", "application/json");

                        return params;
                    }

                    public String getBodyContentType() {
                        return "application/json";
                    }

                };
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppController.getInstance().addToRequestQueue(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends orderObj as the request body: it is serialised with Gson and then reparsed into an
     * org.json object, because Volley's JsonObjectRequest takes a JSONObject. If that conversion
     * fails, an empty object is posted. The order is sent once only, since retries are 0.
     */
    private void PlaceOrderAPI() {
        pd.setMessage(getText(R.string.processingLabel));
        pd.setCancelable(false);
        pd.show();
        String url = Config.getURLV2POST(this) + "opname=neworder";
        JSONObject jsonObject = new JSONObject();
        try {
            String orderJsonString = gson.toJson(orderObj);
            jsonObject = new JSONObject(orderJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            try {
                pd.dismiss();
                // "Done" shows a code-1 dialog whose OK returns to the ordering navigation screen;
                // "Success MSG" is the fallback text when Message is null.
                if (response.getString("Response").equalsIgnoreCase("Done")) {
                    String msg = "Success MSG";
                    if (!response.isNull("Message")) {
                        msg = response.getString("Message");
                    }
                    String statusCode = "-";
                    if (!response.isNull("StatusCode")) {
                        statusCode = response.getString("StatusCode");
                    }
                    ShowMaterialDialog(1, response.getString("Response"), msg);
                } else {
                    // A response text containing "Update" adds the status code to the message and
                    // a toast asking for an app update.
                    if (response.getString("Response").contains("Update")) {
                        ShowMaterialDialog(0, response.getString("Response"), response.getString("Message") + " (" + response.getString("StatusCode") + ") ");
                        Toast.makeText(this, "Update app to continue", Toast.LENGTH_SHORT).show();
                    } else {
                        // Otherwise the server message is shown if present, or a generic placement
                        // error.
                        if (response.has("Message") && response.getString("Message").length() > 0) {
                            ShowMaterialDialog(0, response.getString("Response"), response.getString("Message"));
                        } else {
                            ShowMaterialDialog(0, response.getString("Response"), getText(R.string.errorplacingyourorder).toString());
                        }
                    }
                }

            } catch (Exception e) {
                pd.dismiss();
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
            pd.dismiss();
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mms_secretkey", Config.secretKey);
                params.put("mms_merchant", Config.merchantKey);
                params.put("Content-Type", "application/json");

                return params;
            }

            public String getBodyContentType() {
                return "application/json";
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Refills the adapter's list in place and recomputes totals. A null products list throws
     * inside the try, leaving the list empty.
     */
    private void ParseOrderItems(OrderObject selectedOrderObj) {
        try {

            orderItemObjectList.clear();
            orderItemObjectList.addAll(selectedOrderObj.products);
            CalculatePrice(orderItemObjectList);
            orderItemAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payment SDK reports its screen's outcome through this callback manager, which
     * InitializePayment creates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fortCallback.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the possibly edited products (quantities, notes) with cancelled=true, so the caller
     * can restore its cart. RESULT_OK is used even though this is a cancel.
     */
    @Override
    public void onBackPressed() {


        Intent backIntent = new Intent();
        backIntent.putExtra("productObject", gson.toJson(productsObjList));
        backIntent.putExtra("cancelled", true);
        setResult(RESULT_OK, backIntent);
        finish();
    }

    public void PlaceOrderCheck() {
        // The shake animation marks the card the user must fix before the order can go ahead.
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (branchIsClosed && pickUpFromBranchCB.isChecked()) {
            Toast.makeText(getApplicationContext(), getText(R.string.branchisClosed).toString(), Toast.LENGTH_SHORT).show();
            deliveryAddressCard.startAnimation(myAnim);
            return;
        }
        // Both formatters use the same pattern: dateFormatter prints in the device zone and f
        // reads the result in the Asia/Kuwait zone.
        SimpleDateFormat f = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kuwait"));
        Date d = new Date();
        String currentTime = dateFormatter.format(d);
        try {
            // Re-read the local wall-clock time as if it were Kuwait time
            d = f.parse(currentTime);
            DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            // orderDateTime gets epoch millis of the re-read time, which is shifted by the zone
            // difference. On a device at UTC 10:00:00 the text reads "10:00:00 AM" and is parsed
            // as Kuwait time (UTC+3), giving the instant 07:00 UTC. Milliseconds are dropped by
            // the pattern.
            orderObj.orderDateTime = String.valueOf(d.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences fbsp = getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE);
        // The push registration ID is read from its own preferences file and may be null if none
        // was stored.
        String deviceID = fbsp.getString("regId", null);
        orderObj.orderPrice = Double.toString(price);
        DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        // "##.##" with US symbols gives at most two decimals, a dot separator and no trailing
        // zeros: 7.0 becomes "7" and 6.456 becomes "6.46".
        orderObj.orderTax = df.format(taxprice);
        orderObj.orderNetPrice = Double.toString(netprice);
        orderObj.orderDuePayment = Double.toString(dueprice);
        orderObj.orderDeliveryCharges = (deliveryCharges != null && deliveryCharges.length() > 0) ? deliveryCharges : "0.0";
        orderObj.orderDiscount = String.valueOf(orderDisc);
        // Customer identity comes from shared preferences, with "-" where a key is missing.
        orderObj.customer.customerName = sp.getString("FullName", "-");
        orderObj.customer.customerID = sp.getString("MemberID", "-");
        orderObj.customer.customerCard = sp.getString("CardNumber", "-");
        orderObj.customer.customerCardTierID = sp.getString("CardTierID", "-");
        orderObj.customer.customerCardPIN = sp.getString("VerifyPin", "-");
        orderObj.customer.customerCardTypeID = sp.getString("CardTypeINT", "-");
        orderObj.customer.customerTokenID = deviceID;
        orderObj.customer.customerDeviceType = "ANDROID";
        orderObj.customer.customerMobile = sp.getString("mobilenumber", "-");
        // The list is rebuilt from the selected payment objects on every attempt, so pressing the
        // button again does not add duplicates.
        orderPaymentObjList.clear();
        if (codPaymentObj != null) {
            orderPaymentObjList.add(codPaymentObj);
        }
        if (oninePaymentObj != null) {
            orderPaymentObjList.add(oninePaymentObj);
        }
        if (ptsPaymentObj != null) {
            orderPaymentObjList.add(ptsPaymentObj);
        }
        if (stcPaymentObj != null) {
            orderPaymentObjList.add(stcPaymentObj);
        }
        orderObj.orderpayment = orderPaymentObjList;
        // This later assignment is the one that stands; here an empty string is kept as it is
        // instead of becoming "0.0".
        orderObj.orderDeliveryCharges = deliveryCharges == null ? "0.0" : deliveryCharges;
        DecimalFormat discountFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Replaces the raw discount set above with the two-decimal form, e.g. 3.3333 becomes
        // "3.33".
        orderObj.orderDiscount = discountFormat.format(orderDisc);
        if (payedByPointsValue != 0.0) {
            orderObj.orderPayedByPoints = String.valueOf(payedByPointsValue);
        }
        orderObj.products.clear();
        // Sends the snapshot from the last CalculatePrice, which includes edits made in the item
        // editor.
        orderObj.products.addAll(productsObjList);

        if (orderObj.products.size() == 0) {
            Toast.makeText(getApplicationContext(), getText(R.string.PleaseSelectSomethingFromMenuFirst).toString(), Toast.LENGTH_SHORT).show();
            orderSummaryCard.startAnimation(myAnim);
            return;
        }

        // Delivery choices set the flag back to "0" because the pickup listener may have put "1"
        // on the same object earlier. Pickup attaches the brand and branch instead. With no
        // choice, the address card shakes and nothing is sent.
        if (recentAddressCB.isChecked()) {
            address = recentAddress;
            address.branchAddress = "0";
        } else if (newAddressCB.isChecked()) {
            address = newAddress;
            address.branchAddress = "0";
        } else if (pickUpFromBranchCB.isChecked()) {
            orderObj.brandObject = brandObj;
            orderObj.brandObject.branchObject = branchObj;
            address.branchAddress = "1";
        } else {
            deliveryAddressCard.startAnimation(myAnim);
            return;
        }
        if (codPaymentObj == null && onlinePaymentCB == null) {
            paymentMethodCard.startAnimation(myAnim);
            return;
        }

        // The chosen address object is attached by reference.
        orderObj.customer.customerAddress = address;
        try {
            brandObj.brandID = orderObj.brandID;
            // If branchesList is empty or no spinner item is selected, get throws, and the catch
            // fills in "0" for the branch ID and coordinates instead.
            branchObj.branchID = branchesList.get(branchSpinner.getSelectedItemPosition()).ID;
            branchObj.branchLat = branchesList.get(branchSpinner.getSelectedItemPosition()).Latitude;
            branchObj.branchLng = branchesList.get(branchSpinner.getSelectedItemPosition()).Longitude;
            orderObj.brandObject = brandObj;
            orderObj.brandObject.branchObject = branchObj;

        } catch (Exception e) {
            e.printStackTrace();
            brandObj.brandID = orderObj.brandID;
            branchObj.branchID = "0";
            branchObj.branchLat = "0";
            branchObj.branchLng = "0";
            orderObj.brandObject = brandObj;
            orderObj.brandObject.branchObject = branchObj;
        }

        String orderObjectString = gson.toJson(orderObj);
        // Only delivery addresses are saved for next time; onCreate restores them as the
        // preselected recent address.
        if (address.branchAddress.equalsIgnoreCase("0")) {
            sp.edit().putString("recentDeliveryAddress", gson.toJson(address)).apply();
        }

        try {

            // Device details travel with the order. If any step throws (e.g. the package lookup),
            // the rest is skipped and orderingDevice may not be attached.
            orderingDevice.DeviceAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            orderingDevice.DeviceName = new CommonFunctions().getDeviceName();
            orderingDevice.DeviceOSType = "ANDROID";
            orderingDevice.DeviceOSVersion = Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE;
            orderingDevice.DeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            orderingDevice.DeviceIP = deviceIP;
            orderingDevice.DeviceLocation = sp.getString("lat", "0.0") + "," + sp.getString("lng", "0.0");
            // DeviceTime prints the shifted instant back in Kuwait time.
            orderingDevice.DeviceTime = f.format(d);
            orderObj.orderingDevice = orderingDevice;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With points checked and a points payment ready, the redeem runs first and its success
        // handler continues through InitialzeOrderAPI. Otherwise the order continues at once.
        if (oninePaymentObj != null || codPaymentObj != null) {
            if (pointsPaymentCB.isChecked() && ptsPaymentObj != null) {
                RedeemPoints(true, payedByPointsValue);
            } else {
                InitialzeOrderAPI();
            }
        } else {
            paymentMethodCard.startAnimation(myAnim);
        }
    }

    /**
     * Online payment is checked first. A positive netprice opens the card flow, whose success
     * callback posts the order; a zero total, e.g. fully covered by points, posts directly. Cash
     * on delivery posts directly.
     */
    public void InitialzeOrderAPI() {
        if (oninePaymentObj != null) {
            if (netprice > 0) {
                InitializePayment();
            } else {
                PlaceOrderAPI();
            }
        } else if (codPaymentObj != null) {
            PlaceOrderAPI();
        }
    }

    /**
     * Has three modes. Given a customer address or a branch, it shows that spot read-only. Given
     * neither, it enters pick mode: the user pans the map under a fixed centre marker, types a
     * note and confirms. Coordinates are stored as strings and parsed here, and the fallback
     * position is the lat/lng kept in preferences.
     */
    public void ShowMapDialog(OrderObject.CustomerAddress addressObj, OrderObject.BranchObject branchObjFromMap) {
        EditText adddressNoteET = mapDialog.findViewById(R.id.adddressNote);
        Button useAddressBtn = mapDialog.findViewById(R.id.useAddrBtn);
        ImageView centerMarker = mapDialog.findViewById(R.id.centerMarker);
        TextView detailTV = mapDialog.findViewById(R.id.detailTV);
        CardView detailCV = mapDialog.findViewById(R.id.detailCV);
        double lat = Double.parseDouble(sp.getString("lat", "0.0"));
        double lng = Double.parseDouble(sp.getString("lng", "0.0"));
        String markerTitle = getText(R.string.youarehere).toString();
        if (addressObj != null) {
            lat = Double.parseDouble(addressObj.Lat);
            lng = Double.parseDouble(addressObj.Log);
            markerTitle = addressObj.Address;
            centerMarker.setVisibility(View.GONE);
            detailTV.setVisibility(View.GONE);
            detailCV.setVisibility(View.GONE);
            useAddressBtn.setVisibility(View.GONE);
        } else if (branchObjFromMap != null) {
            lat = Double.parseDouble(branchObjFromMap.branchLat);
            lng = Double.parseDouble(branchObjFromMap.branchLng);
            markerTitle = branchObjFromMap.branchName;
            centerMarker.setVisibility(View.GONE);
            detailTV.setVisibility(View.GONE);
            detailCV.setVisibility(View.GONE);
            useAddressBtn.setVisibility(View.GONE);
        } else {
            adddressNoteET.setText(null);
            centerMarker.setVisibility(View.VISIBLE);
            detailTV.setVisibility(View.VISIBLE);
            detailCV.setVisibility(View.VISIBLE);
            useAddressBtn.setVisibility(View.VISIBLE);
        }

        // The map fragment is looked up in the activity's fragment manager; if none is found, a
        // new, unattached one is created.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
        }
        double finalLat = lat;
        double finalLng = lng;
        String finalMarkerTitle = markerTitle;
        mapFragment.getMapAsync(googleMap -> {
            LatLng currentLot = new LatLng(finalLat, finalLng);
            GoogleMap mMap;
            mMap = googleMap;
            mMap.addMarker(new MarkerOptions().position(currentLot).draggable(false).title(finalMarkerTitle));
            // Zoom 16 centres closely on the target point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLot, 16.0f));
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            // Each time the camera settles, its centre is stored, so the pick button uses the
            // point under the centre marker.
            mMap.setOnCameraIdleListener(() -> myLatLng = mMap.getCameraPosition().target);
        });

        // Setting a new listener replaces the one from the previous opening. A note is required;
        // the address ID is made of the same Kuwait-reparsed epoch millis as the order time.
        // myLatLng is set by the camera-idle listener, so the map must have settled at least once
        // before confirming.
        useAddressBtn.setOnClickListener(v -> {
            if (adddressNoteET.getText().toString().trim().length() > 0) {
                myAddressNote = adddressNoteET.getText().toString();
                newAddressCB.setText(myAddressNote);
                // Checking the new-address box fires its listener, which unchecks the other
                // options and recalculates with delivery charges.
                newAddressCB.setChecked(true);
                recentAddressCB.setChecked(false);
                pickUpFromBranchCB.setChecked(false);

                String addressId = "0";
                SimpleDateFormat f = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("Asia/Kuwait"));
                Date d = new Date();
                String currentTime = dateFormatter.format(d);
                try {
                    d = f.parse(currentTime);
                    addressId = String.valueOf(d.getTime());
                    newAddress.ID = addressId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newAddress.Address = myAddressNote;
                newAddress.Lat = String.valueOf(myLatLng.latitude);
                newAddress.Log = String.valueOf(myLatLng.longitude);
                newAddress.branchAddress = "0";
                address = newAddress;
                newAddressLayout.setVisibility(View.VISIBLE);
                noRecentAddressTV.setVisibility(View.GONE);
                mapDialog.dismiss();
            } else {
                Toast.makeText(getApplicationContext(), "Please add some detail about address", Toast.LENGTH_SHORT).show();
            }
        });
        mapDialog.show();
    }

    public void UpdatePlaceOrderBtn() {

    }

    /**
     * Takes a View, which is the signature a layout onClick handler needs, and opens the map in
     * pick mode.
     */
    public void AddNewAddress(View v) {
        ShowMapDialog(null, null);
    }

    /**
     * Recomputes every total from the item NetPrice strings. Example: items summing 100, tax 15%,
     * discount 10%, delivery "12" with an address chosen, and 20 in points. Then taxprice = 15 and
     * price = 85, so tax is treated as included. orderDisc = 10 and netprice = 90, delivery brings
     * it to 102, and points bring it to 82. dueprice ends at 70, since it skips delivery. The
     * total shows "82.0 SAR".
     */
    public void CalculatePrice(List<OrderObject.ProductsObject> orderItemObjectList) {
        // The snapshot list is refreshed before any parsing, so it matches the screen even if a
        // later step throws.
        productsObjList.clear();
        productsObjList.addAll(orderItemObjectList);
        price = 0.0;
        netprice = 0.0;
        dueprice = 0.0;
        taxprice = 0.0;
        orderDisc = 0.0;
        deliveryC = 0.0;
        for (OrderObject.ProductsObject productObj : productsObjList) {
            netprice += Double.parseDouble(productObj.NetPrice);
        }
        dueprice = netprice;
        if (orderObj.orderTaxPercentage != null && !orderObj.orderTaxPercentage.isEmpty()) {
            // Tax is taken from the pre-discount sum; a null or empty percentage leaves taxprice
            // at 0.
            taxprice = netprice * (Double.parseDouble(orderObj.orderTaxPercentage) / 100);

        }
        // The tax row is hidden only for the exact string "0"; a missing percentage keeps the row
        // showing 0.
        if ("0".equalsIgnoreCase(orderObj.orderTaxPercentage)) {
            taxLayout.setVisibility(View.GONE);
        }
        price = netprice-taxprice;
        // The discount applies to netprice after tax was taken from the undiscounted sum, and
        // dueprice follows netprice here.
        if (orderDiscountPercentage != null && !orderDiscountPercentage.equals("0")) {
            orderDisc = netprice * (Double.parseDouble(orderDiscountPercentage) / 100);
            discountTV.setText("(-)" + new DecimalFormat("##.##").format(orderDisc));
            netprice -= orderDisc;
            dueprice = netprice;
        } else {
            discountLayout.setVisibility(View.GONE);
        }
        // Delivery charges apply only when a delivery address is checked, never for pickup; the
        // exact string "0" skips them, while "0.0" adds nothing but still shows the row.
        if (deliveryCharges != null && !deliveryCharges.equals("0") && (newAddressCB.isChecked() || recentAddressCB.isChecked())) {
            deliveryChargesTV.setText("(+)" + deliveryCharges);
            netprice += Double.parseDouble(deliveryCharges);
            deliveryChargesLayout.setVisibility(View.VISIBLE);
        } else {
            deliveryChargesLayout.setVisibility(View.GONE);
        }
        // Points are taken off both totals, so dueprice can fall below zero when delivery made
        // netprice the larger of the two.
        if (pointsPaymentCB.isChecked() && payedByPointsValue != 0.0) {
            netprice -= payedByPointsValue;
            dueprice -= payedByPointsValue;
            pointsPaymnetLayout.setVisibility(View.VISIBLE);
        } else {
            payedByPointsTV.setText("0");
            pointsPaymnetLayout.setVisibility(View.GONE);

        }
        DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds through the formatter and parses back; US symbols make sure parseDouble gets a
        // dot, e.g. 82.456 becomes "82.46" and then 82.46.
        netprice = Double.parseDouble(df.format(netprice));
        // The subtotal shows price unrounded, as Double text.
        subTotalTV.setText(String.valueOf(price));
        taxTV.setText("(+)" + new DecimalFormat("##.##").format(taxprice));
        deliveryChargesTV.setText("(+)" + deliveryCharges);
        totalTV.setText(netprice + " " + getText(R.string.SAR));
        UpdatePlaceOrderBtn();
    }

    /**
     * Copies the branch ID and coordinates into the shared branchObj, which PlaceOrderCheck
     * attaches to the order and the map icon displays.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        brandObj.brandID = orderObj.brandID;
        branchObj.branchID = branchesList.get(position).ID;
        branchObj.branchLat = branchesList.get(position).Latitude;
        branchObj.branchLng = branchesList.get(position).Longitude;
        branchIsClosed = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Code 1 makes OK open the ordering navigation screen with finishOrdering=true and close
     * checkout; any other code just closes the dialog. Non-1 codes also post a system
     * notification. If showing the dialog throws, the notification is posted instead.
     */
    public void ShowMaterialDialog(int positiveCode, String title, String msg) {
        MaterialStyledDialog.Builder dialog = new MaterialStyledDialog.Builder(this);
        dialog.setIcon(R.drawable.ic_gift_icon);
        dialog.setStyle(Style.HEADER_WITH_TITLE);
        dialog.setTitle(title);
        dialog.setDescription(msg);
        dialog.withDialogAnimation(true);
        dialog.withDarkerOverlay(true);
        dialog.setCancelable(false);
        dialog.setPositiveText(R.string.ok);
        dialog.onPositive((materialDialog, which) -> {
            if (positiveCode == 1) {
                Intent backIntent = new Intent(this, OrderingBNavigationActivity.class).putExtra("finishOrdering", true);
                startActivity(backIntent);
                finish();
            }
        });
        try {
            if (positiveCode != 1) {
                ShowSimpleNotification.ShowNotification(this, title, msg, false);
            }
            dialog.show();
        } catch (Exception e) {
            ShowSimpleNotification.ShowNotification(this, title, msg, false);
        }
    }

    /**
     * deviceId and lang must be set before GetSDKToken, because both go into the request body and
     * its signature. Arabic is chosen only when the stored Locale preference is "ar".
     */
    void InitializePayment() {
        fortCallback = FortCallBackManager.Factory.create();
        deviceId = FortSdk.getDeviceId(CheckoutActivity.this);
        lang = "en";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (mPrefs.getString("Locale", "").equals("ar")) {
            lang = "ar";
        }
        GetSDKToken();
    }

    /**
     * Requests an SDK token and continues in the response: only status "22" moves on to the SDK
     * with a purchase request, and anything else shows response_message. The return value is
     * always null, so callers get nothing from it.
     */
    private String GetSDKToken() {
        pd.setMessage(getText(R.string.initialzingPay));
        pd.setCancelable(false);
        pd.show();
        String url = Config.Fort_TokenURL;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("access_code", Config.Fort_AccessCode);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("language", lang);
            jsonObject.put("merchant_identifier", Config.Fort_MerchantID);
            jsonObject.put("service_command", "SDK_TOKEN");
            // The signature is a SHA-256 over the same fields the JSON carries, built by
            // getSortedReqString; a mismatch in either makes the signature wrong.
            jsonObject.put("signature", CommonFunctions.getSha256Hash(getSortedReqString()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            try {
                pd.dismiss();
                if (response.getString("status").equalsIgnoreCase("22")) {
                    String SDKToken = response.getString("sdk_token");
                    FortRequest fortRequest = new FortRequest();
                    fortRequest.setRequestMap(collectRequestMap(SDKToken));
                    fortRequest.setShowResponsePage(true);
                    CheckoutActivity.this.callSdk(fortRequest);
                } else {
                    CommonFunctions.ShowDialog(this, response.getString("response_message"), response.getString("response_message"));
                }
            } catch (Exception e) {
                pd.dismiss();
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
            pd.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");

                return params;
            }

            public String getBodyContentType() {
                return "application/json";
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        return null;
    }

    // Signature base: request phrase + parameters in alphabetical order + request phrase
    private String getSortedReqString() {
        // Pairs are joined with no separator, e.g. phrase + "access_code=Adevice_id=D..." +
        // phrase. A new body field in GetSDKToken must be added here too, at its alphabetical
        // place.
        String req = Config.Fort_req_phrase;
        req += "access_code=" + Config.Fort_AccessCode;
        req += "device_id=" + deviceId;
        req += "language=" + lang;
        req += "merchant_identifier=" + Config.Fort_MerchantID;
        req += "service_command=SDK_TOKEN";
        req += Config.Fort_req_phrase;
        return req;
    }

    // Builds the response signature base from the sorted map's "{k=v, ...}" form
    private String getSortedRespString(Map<String, Object> responseObject) {
        // TreeMap sorts keys. Its text form "{a=1, b=2}" loses ", " to give "{a=1b=2}", then the
        // first and last characters to give "a=1b=2", which is then wrapped in the response
        // phrase. A ", " inside a value is removed as well. An empty map gives "".
        Map<String, Object> sortedRespMap = new TreeMap<String, Object>(responseObject);
        String respString = sortedRespMap.toString().replaceAll(", ", "");
        respString = respString.substring(1);
        String unSignedRespString = respString.substring(0, respString.length() - 1);
        unSignedRespString = Config.Fort_resp_phrase + unSignedRespString + Config.Fort_resp_phrase;
        return unSignedRespString;
    }

    /**
     * Opens an editor for the item at position. The +/- buttons change only the dialog's text; the
     * item's note, quantity and total are written back, and totals recalculated, only on update.
     * Closing the dialog discards the changes.
     */
    public void OpenItemEditor(int position) {
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
        OrderObject.ProductsObject selectedPorduct = orderItemObjectList.get(position);
        Dialog editor_dialog = new Dialog(this);
        // The window is stretched to full width with a transparent background, so the layout's own
        // card shape shows.
        editor_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        editor_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        editor_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            editor_dialog.setContentView(R.layout.order_item_editor_dialog);
        } catch (InflateException ignored) {

        }

        TextView itemNameTV = editor_dialog.findViewById(R.id.itemNameTV);
        itemNameTV.setText(selectedPorduct.Name);
        TextView itemUnitPriceTV = editor_dialog.findViewById(R.id.itemUnitPriceTV);
        itemUnitPriceTV.setText(selectedPorduct.Price + " " + getText(R.string.SAR));
        TextView itemDescriptionTV = editor_dialog.findViewById(R.id.itemDescriptionTV);
        itemDescriptionTV.setText(selectedPorduct.desc);
        TextView itemUnitCountTV = editor_dialog.findViewById(R.id.countTV);
        itemUnitCountTV.setText(selectedPorduct.Quantity);
        TextView itemTotalPriceTV = editor_dialog.findViewById(R.id.itemTotalPrice);
        itemTotalPriceTV.setText(selectedPorduct.NetPrice);
        EditText orderNoteET = editor_dialog.findViewById(R.id.orderNoteET);
        // "-" is the stored marker for no note, so it is not shown in the field.
        if (!selectedPorduct.Note.equalsIgnoreCase("-")) {
            orderNoteET.setText(selectedPorduct.Note);
        }

        ImageView menuItemImageView = editor_dialog.findViewById(R.id.imgView);
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_logo_primary)
                    .error(R.drawable.menu);
            if (selectedPorduct.imgString != null && !selectedPorduct.imgString.isEmpty()) {
                // Spaces are percent-encoded so image URLs with spaces still load.
                String url = selectedPorduct.imgString.replaceAll(" ", "%20");
                GlideApp.with(this)
                        .load(url)
                        .apply(requestOptions)
                        .centerInside()
                        .into(menuItemImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button updateItemBtn = editor_dialog.findViewById(R.id.updateItemBtn);
        updateItemBtn.setOnClickListener(v -> {
            if (!orderNoteET.getText().toString().trim().isEmpty()) {
                // A blank note is saved as "-", the same marker read above.
                selectedPorduct.Note = orderNoteET.getText().toString().trim();
            } else {
                selectedPorduct.Note = "-";
            }
            selectedPorduct.Quantity = itemUnitCountTV.getText().toString().trim();
            selectedPorduct.NetPrice = itemTotalPriceTV.getText().toString().trim();
            // The edited object is the same instance as in the list; remove and re-add keeps it at
            // its index.
            orderItemObjectList.remove(position);
            orderItemObjectList.add(position, selectedPorduct);
            editor_dialog.dismiss();
            CalculatePrice(orderItemObjectList);
            if (orderItemAdapter != null) {
                orderItemAdapter.notifyDataSetChanged();
            }
        });
        ImageView closeEditorIV = editor_dialog.findViewById(R.id.closeEditorIV);
        closeEditorIV.setOnClickListener(v -> editor_dialog.dismiss());
        ImageView minusTV = editor_dialog.findViewById(R.id.minus_one_iv);
        // The unit price is derived from the shown total and count, e.g. 30 for 3 gives 10. Going
        // from 3 to 2 shows 20.0, since the text ends as String.valueOf. At a count of 1 the count
        // shakes instead of dropping to 0.
        minusTV.setOnClickListener(v -> {
            int count = Integer.parseInt(itemUnitCountTV.getText().toString());
            double unitPrice = Double.parseDouble(itemTotalPriceTV.getText().toString()) / count;
            if (count > 1) {
                count--;
                itemUnitCountTV.setText(String.valueOf(count));
                double netTotal = unitPrice * count;
                itemTotalPriceTV.setText(new DecimalFormat("##.##").format(netTotal));
                itemTotalPriceTV.setText(String.valueOf(netTotal));
            } else {
                itemUnitCountTV.startAnimation(myAnim);
            }
        });
        ImageView plusTV = editor_dialog.findViewById(R.id.plus_one_iv);
        // Same derivation upward: a total of 30 for 3 gives 40.0 at a count of 4.
        plusTV.setOnClickListener(v -> {
            int count = Integer.parseInt(itemUnitCountTV.getText().toString());
            double unitPrice = Double.parseDouble(itemTotalPriceTV.getText().toString()) / count;
            count++;
            itemUnitCountTV.setText(String.valueOf(count));
            double netTotal = unitPrice * count;
            itemTotalPriceTV.setText(new DecimalFormat("##.##").format(netTotal));
            itemTotalPriceTV.setText(String.valueOf(netTotal));
        });
        editor_dialog.show();
    }

    /**
     * Builds the purchase request for the SDK. The reference is "a", the member ID, "-" and the
     * current millis, so each attempt gets a new one. The amount is in minor units: netprice 82.46
     * becomes 8246, and Math.round keeps the float product 8245.999... from being cut to 8245.
     */
    private Map<String, Object> collectRequestMap(String sdkToken) {
        Map<String, Object> requestMap = new HashMap<String, Object>();
        reference = "a" + sp.getString("MemberID", "null") + "-" + System.currentTimeMillis();
        requestMap.put("command", "PURCHASE");
        requestMap.put("merchant_reference", reference);
        requestMap.put("amount", String.valueOf(Math.round(netprice * 100)));
        requestMap.put("currency", "SAR");
        requestMap.put("language", lang);
        // Placeholders fill in a missing email or name.
        requestMap.put("customer_email", sp.getString("Email", "nullemail@null.com"));
        requestMap.put("sdk_token", sdkToken);
        requestMap.put("customer_name", sp.getString("FullName", "nullFN"));
        requestMap.put("customer_ip", deviceIP);
        requestMap.put("eci", "ECOMMERCE");
        requestMap.put("order_description", "description");

        return requestMap;
    }

    /**
     * Registers the request and the three outcome handlers with the SDK; any exception during
     * registration is swallowed, so nothing happens on screen.
     */
    private void callSdk(FortRequest fortRequest) {
        try {
            FortSdk.getInstance().registerCallback(this, fortRequest, "https://sbcheckout.payfort.com", 5, fortCallback,
                    new FortInterfaces.OnTnxProcessed() {
                        @Override
                        public void onCancel(Map<String, Object> requestParamsMap, Map<String, Object> responseMap) {
                            // Cancel and failure show the SDK's message and code, and no order is
                            // posted.
                            String responseMessage = String.valueOf(responseMap.get("response_message"));
                            responseMessage += " (" + responseMap.get("response_code") + ") ";
                            CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.Cancled).toString(), responseMessage);
                        }

                        @Override
                        public void onSuccess(Map<String, Object> requestParamsMap, Map<String, Object> responseMap) {
                            // Rebuilds the signature over a copy of the response without its
                            // "signature" entry and compares it, ignoring case, with the received
                            // one. A missing or different signature is treated as a failure, and
                            // no order is posted.
                            Map<String, Object> unsignedRespMap = new HashMap<String, Object>(responseMap);
                            Object receivedSign = unsignedRespMap.remove("signature");
                            String respSign = CommonFunctions.getSha256Hash(CheckoutActivity.this.getSortedRespString(unsignedRespMap));
                            if (respSign == null || receivedSign == null || !respSign.equalsIgnoreCase(String.valueOf(receivedSign))) {
                                String responseMessage = String.valueOf(responseMap.get("response_message"));
                                responseMessage += " (" + responseMap.get("response_code") + ") ";
                                CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.Failed).toString(), responseMessage);
                                return;
                            }

                            // Status, the whole response text and the merchant reference are
                            // stored on the online payment object, which is already in
                            // orderObj.orderpayment, so PlaceOrderAPI sends them with the order.
                            oninePaymentObj.PaymentStatus = responseMap.get("status").toString();
                            oninePaymentObj.PaymentResponse = responseMap.toString();
                            oninePaymentObj.PaymentReferenceID = responseMap.get("merchant_reference").toString();
                            PlaceOrderAPI();
                        }

                        @Override
                        public void onFailure(Map<String, Object> requestParamsMap, Map<String, Object> responseMap) {
                            String responseMessage = String.valueOf(responseMap.get("response_message"));
                            responseMessage += " (" + responseMap.get("response_code") + ") ";
                            CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.Failed).toString(), responseMessage);
                        }
                    });
        } catch (Exception ignored) {

        }
    }
}
