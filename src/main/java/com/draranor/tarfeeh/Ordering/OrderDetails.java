/*
 * Shows one past order passed in as JSON, and lets the user ask to cancel it or view the delivery
 * spot on a map. onCreate binds the views, reads the intent extras, decodes the order with Gson,
 * and shows or hides the discount, points, delivery, tax and driver rows. It then fills the item
 * list through ParseOrderItems and CalculatePrice and sets the delivery and payment labels from
 * the order's payment methods. CancelOrder starts the cancel screen with request code 100, and
 * onActivityResult marks the order cancelled in the shared updated flag. onBackPressed hands that
 * flag back to the caller.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.InflateException;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Ordering.Adapters.OrderItemAdapter;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.Ordering.Utils.SnappingLinearLayoutManager;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderDetails extends AppCompatActivity {
    SnappingLinearLayoutManager linearLayoutManagerVert;
    public List<OrderObject.ProductsObject> productsObjList;
    SharedPreferences sp;
    OrderItemAdapter orderItemAdapter;
    List<OrderObject.ProductsObject> orderItemObjectList = new ArrayList<>();
    RecyclerView orderItemsRV;
    TextView orderStatusTV, dateTimeTV, orderDiscountTV, orderTaxTV, orderDeliveryTV, driverCardTV;
    TextView loyaltyPointsTV;
    TextView orderPayedByPointsTV;
    LinearLayout orderDiscountView, orderDeliveryCView, orderTaxView, orderPayByPointsView;
    TextView driverNameTV, driverContactTV;
    TextView brandNameTV, orderIDTV;
    TextView subTotalTV, taxTV, deliveryTypeTV, totalTV;
    CheckBox deliveryAddressCB, paymentTypeCB;
    CheckBox pointsPaymentCB;
    ImageView deliveryAddressIV;
    CardView orderSummaryCard, paymentMethodCard, deliveryAddressCard, driverCard, loyaltyPaymentMethodCard;
    /**
     * Replaced by the Gson result in onCreate, so the defaults set on it there only remain if the
     * extras are missing or decoding throws first.
     */
    public OrderObject orderObj = new OrderObject();
    public OrderObject.PaymentMethod paymentObj = new OrderObject.PaymentMethod();
    public OrderObject.CustomerAddress deliveryAddress = new OrderObject.CustomerAddress();
    public OrderObject.BrandObject brandObj = new OrderObject.BrandObject();
    public OrderObject.BranchObject branchObj = new OrderObject.BranchObject();

    Gson gson = new Gson();

    /**
     * Built once at the end of onCreate and reused by every ShowMapDialog call; the map click
     * listeners set earlier can only fire after onCreate has returned, so the dialog exists by
     * then.
     */
    Dialog mapDialog;
    /**
     * Written by the camera idle listener in ShowMapDialog with the map's current centre; nothing
     * in this class reads it back.
     */
    public LatLng myLatLng;
    /**
     * orderStatusCode is kept as text and parsed on each CancelOrder call; onActivityResult
     * overwrites it with "5" after a successful cancel.
     */
    String orderStatusString, orderId, orderStatusCode;
    String orderDeliveryCharges, orderDiscount;
    double netprice;
    /**
     * Set to true only after the cancel screen reports success, and returned to the caller by
     * onBackPressed.
     */
    boolean updated = false;
    double price = 0.0;
    double taxprice = 0.0;
    boolean branchIsClosed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details_layout);
        productsObjList = new ArrayList<>();
        // These defaults sit on the empty OrderObject created with the field and are lost once the
        // intent JSON is decoded below.
        orderObj.orderNetPrice = "0.0";
        orderObj.orderPrice = "0.0";


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.tool_bar_txt_color));

        // This preferences file is read only in ShowMapDialog, for the saved "lat" and "lng"
        // values.
        sp = getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        orderSummaryCard = findViewById(R.id.orderSummaryCard);
        paymentMethodCard = findViewById(R.id.paymentMethodCard);
        deliveryAddressCard = findViewById(R.id.deliveryAddressCard);
        orderDiscountTV = findViewById(R.id.orderDiscountTV);
        orderDeliveryTV = findViewById(R.id.orderDeliveryTV);
        orderTaxTV = findViewById(R.id.orderTaxTV);
        orderPayedByPointsTV = findViewById(R.id.orderPayedByPointsTV);
        orderItemsRV = findViewById(R.id.orderItemsRV);
        driverCardTV = findViewById(R.id.driverCardTV);
        loyaltyPointsTV = findViewById(R.id.loyaltyPointsTV);
        loyaltyPaymentMethodCard = findViewById(R.id.loyaltyPaymentMethodCard);
        driverCard = findViewById(R.id.driverCard);
        driverNameTV = findViewById(R.id.driverNameTV);
        driverContactTV = findViewById(R.id.driverContactTV);
        deliveryAddressCB = findViewById(R.id.deliveryAddressCB);
        pointsPaymentCB = findViewById(R.id.pointsPaymentCB);
        paymentTypeCB = findViewById(R.id.paymentTypeCB);
        deliveryAddressIV = findViewById(R.id.deliveryAddressIV);
        orderItemsRV = findViewById(R.id.orderItemsRV);
        totalTV = findViewById(R.id.totalTV);
        subTotalTV = findViewById(R.id.subTotalTV);
        taxTV = findViewById(R.id.orderTaxTV);
        orderDiscountView = findViewById(R.id.orderDiscountView);
        orderDeliveryCView = findViewById(R.id.orderDeliveryCView);
        orderTaxView = findViewById(R.id.orderTaxView);
        orderPayByPointsView = findViewById(R.id.orderPayByPointsView);

        orderStatusTV = findViewById(R.id.orderStatusTV);
        dateTimeTV = findViewById(R.id.orderDateTimeTV);
        deliveryTypeTV = findViewById(R.id.deliveryTypeTV);
        brandNameTV = findViewById(R.id.orderBrandTV);
        orderIDTV = findViewById(R.id.orderIDTV);

        try {

            // With no extras, onCreate returns here, so the adapter, payment labels, item list and
            // map dialog below are never set up.
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                return;
            } else {
                String jsonObj = extras.getString("orderObj");
                orderStatusString = extras.getString("orderStatus");
                orderStatusCode = extras.getString("orderStatusCode");
                orderId = extras.getString("orderID");
                orderIDTV.setText(getText(R.string.IDLabel) + " : " + orderId);
                orderStatusTV.setText(orderStatusString);

                // Every check below reads the decoded order, so the ID and status text are shown
                // even if decoding or a later check throws into the catch.
                orderObj = gson.fromJson(jsonObj, OrderObject.class);

                // The driver card and its heading are shown only when the whole brand, branch,
                // driver chain is present; a gap anywhere hides both.
                if (orderObj.brandObject != null && orderObj.brandObject.branchObject != null && orderObj.brandObject.branchObject.driver != null) {
                    driverNameTV.setText(orderObj.brandObject.branchObject.driver.driverName);
                    driverContactTV.setText(orderObj.brandObject.branchObject.driver.driverMobile);
                } else {
                    driverCard.setVisibility(View.GONE);
                    driverCardTV.setVisibility(View.GONE);
                }

                // A row is hidden when its value is null, blank, "0.0" or "0"; any other text is
                // shown as it stands, so "0.00" appears as "(-)0.00".
                if (orderObj.orderDiscount == null || orderObj.orderDiscount.trim().length() <= 0 || orderObj.orderDiscount.equals("0.0") || orderObj.orderDiscount.equals("0")) {
                    orderDiscountView.setVisibility(View.GONE);
                } else {
                    orderDiscountView.setVisibility(View.VISIBLE);
                    orderDiscountTV.setText("(-)" + orderObj.orderDiscount);
                }

                if (orderObj.orderPayedByPoints == null || orderObj.orderPayedByPoints.trim().length() <= 0 || orderObj.orderPayedByPoints.equals("0.0") || orderObj.orderPayedByPoints.equals("0")) {
                    orderPayByPointsView.setVisibility(View.GONE);
                } else {
                    orderPayByPointsView.setVisibility(View.VISIBLE);
                    orderPayedByPointsTV.setText("(-)" + orderObj.orderDiscount);
                }


                // Delivery charges and tax carry a "(+)" prefix, while the discount and points
                // rows use "(-)", to show which way they move the total.
                if (orderObj.orderDeliveryCharges == null || orderObj.orderDeliveryCharges.trim().length() <= 0 || orderObj.orderDeliveryCharges.equals("0.0") || orderObj.orderDeliveryCharges.equals("0")) {
                    orderDeliveryCView.setVisibility(View.GONE);
                } else {
                    orderDeliveryCView.setVisibility(View.VISIBLE);
                    orderDeliveryTV.setText("(+)" + orderObj.orderDeliveryCharges);
                }

                if (orderObj.orderTax == null || orderObj.orderTax.trim().length() <= 0 || orderObj.orderTax.equals("0.0") || orderObj.orderTax.equals("0")) {
                    orderTaxView.setVisibility(View.GONE);
                } else {
                    orderTaxView.setVisibility(View.VISIBLE);
                    orderTaxTV.setText("(+)" + orderObj.orderTax);
                }

                if (orderObj.orderPayedByPoints == null || orderObj.orderPayedByPoints.trim().length() <= 0 || orderObj.orderPayedByPoints.equals("0.0") || orderObj.orderPayedByPoints.equals("0")) {
                    orderPayByPointsView.setVisibility(View.GONE);
                } else {
                    orderPayByPointsView.setVisibility(View.VISIBLE);
                    orderPayedByPointsTV.setText("(-)" + orderObj.orderPayedByPoints);
                }
                // The order time is passed through as stored, with an empty second argument, and
                // formatted by the shared helper.
                dateTimeTV.setText(CommonFunctions.ConvertMilliSecondsToFormattedDate(orderObj.orderDateTime, ""));


            }

        } catch (Exception e) {
            // Any failure in the block above is only logged, so the screen still opens with
            // whatever views were already filled.
            e.printStackTrace();
        }


        orderItemsRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        orderItemsRV.setLayoutManager(linearLayoutManagerVert);
        orderItemsRV.setNestedScrollingEnabled(false);

        // The adapter holds orderItemObjectList itself, so ParseOrderItems can add items to that
        // list later and just notify the adapter.
        orderItemAdapter = new OrderItemAdapter(orderItemObjectList, this, true);
        orderItemsRV.setAdapter(orderItemAdapter);

        if (orderObj.brandObject != null)
            brandNameTV.setText(orderObj.brandObject.brandName);
        else
            brandNameTV.setVisibility(View.GONE);

        // Each payment method sets labels in turn, so when several match, the last one to set a
        // label wins; for methods [2, 3] the screen shows "paid online" with the points card also
        // visible.
        ArrayList<OrderObject.PaymentMethod> paymentMethods = new ArrayList<>(orderObj.orderpayment);
        for (OrderObject.PaymentMethod m : paymentMethods) {
            // Method 1 means home delivery paid in cash, and the map icon opens the customer's
            // saved address.
            if (m.PaymentID == 1) {
                deliveryTypeTV.setText(getText(R.string.homedelivery));
                deliveryAddress = orderObj.customer.customerAddress;
                paymentTypeCB.setText(getText(R.string.cod));
                deliveryAddressCB.setText(orderObj.customer.customerAddress.Address);
                deliveryAddressIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowMapDialog(deliveryAddress, null);
                    }
                });
            }
            // Method 2 means paid online; it starts as home delivery and switches both labels to
            // branch pickup when the address carries the branch marker.
            if (m.PaymentID == 2) {
                brandObj = orderObj.brandObject;
                paymentTypeCB.setText(getText(R.string.PayedOnline));
                deliveryAddress = orderObj.customer.customerAddress;
                deliveryAddressCB.setText(orderObj.customer.customerAddress.Address+" ");
                deliveryTypeTV.setText(getText(R.string.homedelivery));
                deliveryAddressIV.setOnClickListener(view -> {
                    ShowMapDialog(deliveryAddress, null);
                });
                // branchAddress "1" marks an order picked up at the branch
                if (orderObj.customer.customerAddress.branchAddress != null && orderObj.customer.customerAddress.branchAddress.equals("1")) {
                    deliveryTypeTV.setText(getText(R.string.pickupfrombranch));
                    deliveryAddressCB.setText(getText(R.string.pickupfrombranch));
                }
            }
            // Method 3 only reveals the loyalty points card and ticks its box; it does not touch
            // the delivery or payment-type labels.
            if (m.PaymentID == 3) {
                loyaltyPointsTV.setVisibility(View.VISIBLE);
                loyaltyPaymentMethodCard.setVisibility(View.VISIBLE);
                pointsPaymentCB.setChecked(true);
            }
        }

        // This runs after the adapter is attached, so the notify inside ParseOrderItems redraws a
        // list that is already on screen.
        if (orderObj != null) {
            ParseOrderItems(orderObj);
        }

        setTitle(getText(R.string.OrderDetails));
        mapDialog = new Dialog(this);
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            mapDialog.setContentView(R.layout.map_dialog);
        } catch (InflateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the order's products into the adapter's list, refreshes the totals, then tells the
     * adapter the data changed. If products is null, addAll throws; the catch logs it and both the
     * totals and the notify are skipped.
     */
    private void ParseOrderItems(OrderObject orderMainObj) {
        try {
            orderItemObjectList.addAll(orderMainObj.products);
            CalculatePrice(orderItemObjectList);
            orderItemAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Only status code 1 opens the cancel screen, passing the customer as JSON and the order ID
     * under request code 100. Codes 2 to 5 shake the status text and show a message for kitchen,
     * out for delivery, completed or cancelled. Any other number also shakes and shows the current
     * status text. A null or non-numeric code makes parseInt throw.
     */
    public void CancelOrder(View view) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (Integer.parseInt(orderStatusCode) == 1)
            startActivityForResult(new Intent(this, CancelOrderActivity.class)
                            .putExtra("customerInfo", gson.toJson(orderObj.customer))
                            .putExtra("orderID", orderId),
                    100);
        else if (Integer.parseInt(orderStatusCode) == 2) {
            orderStatusTV.startAnimation(shake);
            Toast.makeText(this, getText(R.string.orderisalreadyinthekitchen), Toast.LENGTH_SHORT).show();
        } else if (Integer.parseInt(orderStatusCode) == 3) {
            orderStatusTV.startAnimation(shake);
            Toast.makeText(this, getText(R.string.orderAlreadyOutForDelivery).toString(), Toast.LENGTH_SHORT).show();
        } else if (Integer.parseInt(orderStatusCode) == 4) {
            orderStatusTV.startAnimation(shake);
            Toast.makeText(this, getText(R.string.orderAlreadycompleted).toString(), Toast.LENGTH_SHORT).show();
        } else if (Integer.parseInt(orderStatusCode) == 5) {
            orderStatusTV.startAnimation(shake);
            Toast.makeText(this, getText(R.string.alreadyCancelled).toString(), Toast.LENGTH_SHORT).show();
        } else {
            orderStatusTV.startAnimation(shake);
            Toast.makeText(this, getText(R.string.ordercannotbecancelledNow).toString() + "( " + orderStatusTV.getText() + " )", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Only a positive result from the cancel screen counts; a back press there, or a missing
        // or false "updated" extra, leaves the status as it was.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("updated")) {
                if (data.getBooleanExtra("updated", false)) {
                    orderStatusTV.setText(getText(R.string.cancelledLabel));
                    // Setting the code to "5" means a second tap on cancel shows the "already
                    // cancelled" message instead of reopening the cancel screen.
                    orderStatusCode = "5";
                    updated = true;
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // This result is always RESULT_OK; the caller tells a cancelled order apart only through
        // the "updated" extra.
        Intent intent = new Intent();
        intent.putExtra("updated", updated);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * The customer address takes priority over the branch; if both are null the dialog is
     * dismissed and nothing is shown. With either one, the pin-picking controls are hidden,
     * because the map only shows a fixed spot. Lat and Log, or branchLat and branchLng, must parse
     * as numbers, or parseDouble throws before the dialog opens.
     */
    public void ShowMapDialog(OrderObject.CustomerAddress customerAddress,OrderObject.BranchObject branchObject) {

        double lat = 0, lng = 0;
        String branchOrCustomerAddress = "Null";

        Button useAddrBtn = mapDialog.findViewById(R.id.useAddrBtn);
        ImageView centerMarker = mapDialog.findViewById(R.id.centerMarker);
        TextView detailTV = mapDialog.findViewById(R.id.detailTV);
        CardView detailCV = mapDialog.findViewById(R.id.detailCV);

        // The "0.0" defaults keep parseDouble from getting null when nothing has been saved yet.
        double latt = Double.parseDouble(Objects.requireNonNull(sp.getString("lat", "0.0")));
        double lngg = Double.parseDouble(Objects.requireNonNull(sp.getString("lng", "0.0")));

        String youareherestring = getText(R.string.youarehere).toString();

        if (customerAddress != null) {
            lat = Double.parseDouble(customerAddress.Lat);
            lng = Double.parseDouble(customerAddress.Log);
            branchOrCustomerAddress = customerAddress.Address;
            centerMarker.setVisibility(View.GONE);
            detailTV.setVisibility(View.GONE);
            detailCV.setVisibility(View.GONE);
            useAddrBtn.setVisibility(View.GONE);

        } else{
            if (branchObject!=null){
                lat = Double.parseDouble(branchObject.branchLat);
                lng = Double.parseDouble(branchObject.branchLng);
                // The trailing space matches the one added to the address label for online orders.
                branchOrCustomerAddress = branchObject.branchName+" ";
                centerMarker.setVisibility(View.GONE);
                detailTV.setVisibility(View.GONE);
                detailCV.setVisibility(View.GONE);
                useAddrBtn.setVisibility(View.GONE);
            }else{
                mapDialog.dismiss();
                return;
            }
        }

        // The lambda below can only capture final or effectively final locals, so the reassigned
        // lat and lng are copied first.
        final double finalLatt = lat;
        final double finalLngg = lng;

        final String finalTitle = branchOrCustomerAddress;
        // The map fragment is looked up in this activity's fragment manager by the map id; a fresh
        // SupportMapFragment is created only when that lookup finds none.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
        }
        // The callback runs asynchronously, after the dialog is shown, and adds a non-draggable
        // marker titled with the address or branch name.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                LatLng customerlatlng = new LatLng(finalLatt, finalLngg);

                googleMap.addMarker(new MarkerOptions().position(customerlatlng)
                        .draggable(false)
                        .title(finalTitle)
                );


                // Zoom 16 centres the camera close in on the marker; the toolbar is turned off and
                // the zoom buttons are turned on.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(customerlatlng, 16));
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {

                        myLatLng = googleMap.getCameraPosition().target;

                    }
                });
            }
        });
        mapDialog.show();
    }


    /**
     * Fills the summary from the order's own price fields: orderPrice as the subtotal and
     * orderNetPrice plus the currency label as the total. The item list passed in is not summed.
     */
    public void CalculatePrice(List<OrderObject.ProductsObject> productsObjectList) {

        subTotalTV.setText(String.valueOf(orderObj.orderPrice));

        // An empty or missing tax is written back as "0.0" on the order itself, so later reads of
        // orderTax see a number.
        if (orderObj.orderTax != null && !orderObj.orderTax.isEmpty()) {
            taxTV.setText(orderObj.orderTax);
        } else {
            taxTV.setText("0.0");
            orderObj.orderTax = "0.0";
            taxTV.setText(orderObj.orderTax);
        }


        // Shown even when it is the "0.0" default, as the total row is never hidden.
        totalTV.setText(orderObj.orderNetPrice + " " + getText(R.string.SAR));



    }

}
