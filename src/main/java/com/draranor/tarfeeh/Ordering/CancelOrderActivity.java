/*
 * Lets the user cancel an order by picking one of three mutually exclusive reasons and adding
 * optional feedback. onCreate copies the customer and order id from the intent extras into
 * cancelObject, and SubmitRequest adds the reason and comment to that same object before posting
 * it to cancelorder. The reply is shown by ShowMaterialDialog, whose OK button finishes the
 * activity with RESULT_OK only when the status code is 5, and leaves it open for any other code.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.ShowSimpleNotification;
import com.draranor.tarfeeh.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelOrderActivity extends AppCompatActivity {

    CardView reasonCardView;
    CheckBox reason1CB,reason2CB,reason3CB;
    EditText feedbackET;
    /**
     * reasonString holds the text of the last checkbox that became checked; only the checkbox
     * listeners set it.
     */
    String reasonString,commentString;
    ProgressDialog pd;
    String orderID;
    OrderObject.CustomerObject customerObject=new OrderObject.CustomerObject();
    /**
     * Request body built in two stages: customer and orderID in onCreate, reason and comment in
     * SubmitRequest.
     */
    JSONObject cancelObject=new JSONObject();
    Gson gson=new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelled_order);

        // setUp MToolBar
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.tool_bar_txt_color));

        setTitle(this.getText(R.string.orderCancellation));


        reasonCardView=(CardView)findViewById(R.id.reasonCardView);
        reason1CB=(CheckBox)findViewById(R.id.reason1CB);
        reason2CB=(CheckBox)findViewById(R.id.reason2CB);
        reason3CB=(CheckBox)findViewById(R.id.reason3CB);
        feedbackET=(EditText)findViewById(R.id.feedbackET);

        try{
            Bundle extras = getIntent().getExtras();
            // Returning here also skips the listener setup below, so with no extras checking a box
            // neither unchecks the others nor sets reasonString.
            if (extras == null) {
                return;
            }else {
                String customerObjectJson = extras.getString("customerInfo");
                orderID=extras.getString("orderID");
                // If "customerInfo" is absent Gson returns null, the copy below throws and is
                // caught, and cancelObject then has neither customer nor orderID.
                OrderObject.CustomerObject customerObject1 = gson.fromJson(customerObjectJson, OrderObject.CustomerObject.class);


                // Only these seven fields are copied; any other CustomerObject field keeps the
                // value of a freshly built instance.
                customerObject.customerCard=customerObject1.customerCard;
                customerObject.customerCardTierID=customerObject1.customerCardTierID;
                customerObject.customerCardTypeID=customerObject1.customerCardTypeID;
                customerObject.customerDeviceType=customerObject1.customerDeviceType;
                customerObject.customerID=customerObject1.customerID;
                customerObject.customerMobile=customerObject1.customerMobile;
                customerObject.customerTokenID=customerObject1.customerTokenID;

                // Gson output is parsed back into a JSONObject so "customer" is sent as a nested
                // object, not a quoted string.
                JSONObject jsonObject=new JSONObject(gson.toJson(customerObject));
                cancelObject.put("customer", jsonObject);
                cancelObject.put("orderID",orderID);

            }

        }catch (Exception ex){
            ex.printStackTrace();
        }


        // Checking one box unchecks the other two; their listeners then fire with the box
        // unchecked and do nothing. Unchecking a box leaves reasonString as it was, but
        // CancelOrder submits only while some box is checked, so the text sent matches the box
        // that is checked.
        reason1CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(reason1CB.isChecked()){
                    reason2CB.setChecked(false);
                    reason3CB.setChecked(false);
                    reasonString=reason1CB.getText().toString();
                }

            }
        });

        reason2CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(reason2CB.isChecked()){
                    reason1CB.setChecked(false);
                    reason3CB.setChecked(false);
                    reasonString=reason2CB.getText().toString();
                }
            }
        });

        reason3CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(reason3CB.isChecked()){
                    reason1CB.setChecked(false);
                reason2CB.setChecked(false);
                    reasonString=reason3CB.getText().toString();}
            }
        });



    }

    /**
     * Takes a View as a click handler does; it submits only when one of the reasons is checked,
     * and otherwise shakes the reason card.
     */
    public void CancelOrder(View view) {


        if (reason1CB.isChecked()||reason2CB.isChecked()||reason3CB.isChecked()){
            // perform order cancel
            SubmitRequest();
        }
        else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            reasonCardView.startAnimation(shake);
        }


    }

    private void SubmitRequest() {
        pd=new ProgressDialog(this);
        pd.setMessage("...");
        pd.setCancelable(false);
        pd.show();
        // The comment defaults to "-" when the feedback is empty or only whitespace; text that is
        // not blank is sent untrimmed, so "  late " goes as typed.
        commentString="-";

        if(feedbackET.getText().toString().trim().length()>0){
            commentString=feedbackET.getText().toString();}
        try {
            // org.json drops the key when the value is null, so a null reasonString sends no
            // "reason" field.
            cancelObject.put("reason",reasonString);
            cancelObject.put("comment",commentString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Config.getURLV2POST(this)+"opname=cancelorder";


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                cancelObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    pd.dismiss();
                    if (response.getString("Response").equalsIgnoreCase("Done")){
                        // Message and StatusCode fall back to defaults when null. Done without a
                        // StatusCode is a cancelled order (5), so OK returns the cancelled result.
                        String MSG = (!response.isNull("Message")) ? response.getString("Message") : "Success MSG";
                        String StatusCode = (!response.isNull("StatusCode")) ? response.getString("StatusCode") : "5";
                        // A StatusCode that is not a number makes parseInt throw; the catch only
                        // logs it, so no dialog appears.
                        ShowMaterialDialog(Integer.parseInt(StatusCode),response.getString("Response"),MSG);
                    }
                    else if (response.getString("Response").contains("Update")){
                        // Status 0 means OK only closes the dialog; a toast asking for an update
                        // is shown as well.
                        ShowMaterialDialog(0,response.getString("Response"),response.getString("Message")+" ("+response.getString("StatusCode")+") ");
                        Toast.makeText(CancelOrderActivity.this,"Update app to continue",Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // Any other reply shows its "Value" text with status 0, so the activity
                        // stays open.
                        ShowMaterialDialog(0,response.getString("Response"),response.getString("Value"));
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

            // Sends the secret key, merchant key and JSON content type taken from Config.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mms_secretkey", Config.secretKey);
                params.put("mms_merchant", Config.merchantKey);
                params.put("Content-Type", "application/json");

                return params;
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
        // Zero retries: a timeout reports once through onErrorResponse and is not posted again.
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * The dialog cannot be dismissed except by OK. With status 5, OK returns RESULT_OK carrying
     * "cancelled" and "updated" set to true and finishes; any other status just closes the dialog.
     */
    public void ShowMaterialDialog(final int statusCode, String response, String message) {
        MaterialStyledDialog.Builder dialogBuilder = new MaterialStyledDialog.Builder(this);

        dialogBuilder.setIcon(R.drawable.ic_gift_icon);
        dialogBuilder.setStyle(Style.HEADER_WITH_TITLE);

        dialogBuilder.setTitle(response);
        dialogBuilder.setDescription(message);

        dialogBuilder.withDialogAnimation(true);
        dialogBuilder.withDarkerOverlay(true);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveText(R.string.ok);
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (statusCode==5){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("cancelled", true);
                    returnIntent.putExtra("updated", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();}
            }
        });
        try {
            dialogBuilder.show();
        } catch (Exception e) {
            // If showing the dialog throws, the same title and message are posted as a
            // notification instead.
            ShowSimpleNotification.ShowNotification(CancelOrderActivity.this,response,message,false);
        }
    }
}
