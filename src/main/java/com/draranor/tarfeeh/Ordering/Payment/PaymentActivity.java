/*
 * Runs a card payment through FortSdk for an amount passed in the launching intent. onCreate reads
 * the amount, and InitializePayment then sets up the callback manager and the device id before
 * calling GetSDKToken. GetSDKToken posts a signed JSON request to the configured token URL. On a
 * successful reply the token goes into a PURCHASE request map, and callSdk hands that map to the
 * SDK. Results come back through onActivityResult as cancel, success or failure callbacks, and
 * cancel and failure show a dialog whose OK button closes the activity.
 */
package com.draranor.tarfeeh.Ordering.Payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.app.AppController;
import com.payfort.fort.android.sdk.base.FortSdk;
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//Implement callback's to ensure that the SDK identifies all the major states during the request processing lifecycle.
public class PaymentActivity extends AppCompatActivity {

    /**
     * Created in InitializePayment, which onCreate calls, so it is set before onActivityResult can
     * forward a result to it.
     */
    private FortCallBackManager fortCallback = null;

    SharedPreferences sp;
    String deviceId;

    ProgressDialog pd;
    String lang;

    /**
     * Stays 0.0 when the intent has no extras; getDouble also returns 0.0 when the key is missing.
     */
    double amount =  0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        sp = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            amount = extras.getDouble("amount");
        }

        InitializePayment();


    }
    /**
     * Must run before GetSDKToken, because it sets fortCallback, deviceId and lang, which the
     * token request and the later callbacks read.
     */
    void InitializePayment() {
        //Payfort Step 1:
        //Initialize the callback manager
        fortCallback = FortCallBackManager.Factory.create();

        //Payfort Step 2:
        //Get the device ID by using the FortSdk.getDeviceId(this) method and add it to the request parameters
        deviceId = FortSdk.getDeviceId(PaymentActivity.this);
        Log.e("DeviceId ",deviceId);
        // language is always English, also for the signature
        lang = "en";
        //Payfort Step 3:
        //Get the SDK token
        GetSDKToken();
    }


    private String GetSDKToken(){
        //Payfort Step 4:
        //Request the SDK token
        // show loading

        pd = new ProgressDialog(PaymentActivity.this);
        pd.setMessage(getText(R.string.initialzingPay));
        // Not cancelable, so the user cannot dismiss it while the token request runs; each
        // response path below dismisses it.
        pd.setCancelable(false);
        pd.show();

        // request to server --> JSON POST request

        String url = Config.Fort_TokenURL;

        String access_code = Config.Fort_AccessCode;
        String device_id = deviceId;
        String language = lang;
        String service_command = "SDK_TOKEN";

        JSONObject jsonRequest = new JSONObject();
        try {
            // Populate the request parameters
            jsonRequest.put("access_code", access_code);
            jsonRequest.put("device_id", device_id);
            jsonRequest.put("language", language);
            jsonRequest.put("merchant_identifier", Config.Fort_MerchantID);
            jsonRequest.put("service_command", service_command);
            // The signature covers the same five values put above, framed by the configured
            // request phrase (see getSortedString), and is passed through
            // CommonFunctions.getSha256Hash.
            jsonRequest.put("signature",CommonFunctions.getSha256Hash(getSortedString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs asynchronously on the app's queue, so the token is handled in this
        // listener after GetSDKToken has returned.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,jsonRequest,
                response -> {
            try {
                pd.dismiss();
                String respMsg = response.getString("response_message");
                // Only a response_message equal to Success, ignoring case, goes on to the
                // purchase. Any other message becomes the dialog text. A missing key throws into
                // the catch, which only dismisses the progress dialog.
                if(respMsg.equalsIgnoreCase("Success")){
                    String tokenID = response.getString("sdk_token");
                    FortRequest fortRequest = new FortRequest();
                    Map<String, Object> requestMap = collectRequestMap(tokenID);
                    fortRequest.setRequestMap(requestMap);
                    fortRequest.setShowResponsePage(true);
                    //Payfort Step 7:
                    //Call the callSdk method with the request
                    callSdk(fortRequest);
                } else {
                    CommonFunctions.ShowDialog(this, getText(R.string.Failed).toString(), respMsg);
                }

            } catch (Exception e) {
                pd.dismiss();
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
            pd.dismiss();
            // Network errors and timeouts end here with a generic try-again message.
            CommonFunctions.ShowDialog(this, getText(R.string.Failed).toString(), getText(R.string.errorTryAgain).toString());
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // With zero retries, a timed-out token request is not sent again and goes straight to the
        // error listener.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(jsonObjReq);

        String response = null;
        return response;
    }

    /**
     * Builds the text signed for the token request: the request phrase, then each key=value pair
     * in alphabetical key order with no separators, then the phrase again. For example, phrase P,
     * access code A, device D and merchant M give
     * Paccess_code=Adevice_id=Dlanguage=enmerchant_identifier=Mservice_command=SDK_TOKENP. The
     * values must stay the same as those put in jsonRequest, or the signature no longer matches
     * the sent parameters.
     */
    private String getSortedString(){
        String access_code = Config.Fort_AccessCode;
        String device_id = deviceId;
        String language = lang;
        String service_command = "SDK_TOKEN";
        String sd = Config.Fort_req_phrase+"access_code="+access_code+"device_id="+device_id+"language="+language+"merchant_identifier="+Config.Fort_MerchantID+"service_command="+service_command+Config.Fort_req_phrase;
        return sd;
    }


    // The SDK's payment screen answers here; the callback manager turns its result into the
    // callbacks registered in callSdk.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fortCallback.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers this activity, the request and the listener with the SDK. Any exception thrown
     * while doing so is only logged, and the activity stays open with no message.
     */
    private void callSdk(FortRequest fortRequest) {
        try {
            //Payfort Step 8:
            //Register the callback method for your request
            // send the request parameters.
            FortSdk.getInstance().registerCallback(this, fortRequest, "https://sbcheckout.payfort.com", 5, fortCallback, new FortInterfaces.OnTnxProcessed() {
                @Override
                public void onCancel(Map<String, Object> requestParamsMap, Map<String, Object> responseMap) {
                    // The message has the form "message (code) ", with "-" for a missing part, so
                    // a response with neither key gives "- (-) ".
                    String msgToDisplay = responseMap.getOrDefault("response_message", "-") + " ("+responseMap.getOrDefault("response_code", "-")+") ";
                    Log.e("Cancelled ", responseMap.toString());

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentActivity.this);

                    alertDialog.setTitle(getText(R.string.Cancled).toString());
                    alertDialog.setMessage(msgToDisplay);
                    alertDialog.setCancelable(false);

                    // OK closes the dialog and finishes this activity.
                    alertDialog.setPositiveButton(getText(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        dialog.cancel();
                        finish();

                    });
                    // A dialog cannot be shown on a destroyed activity, so the message is skipped
                    // in that case.
                    if(!PaymentActivity.this.isDestroyed()) {
                        alertDialog.show();
                    }
                }

                @Override
                public void onSuccess(Map<String, Object> requestParamsMap, Map<String, Object> fortResponseMap) {
                    // Only the full response map is logged; no dialog is shown and the activity
                    // stays open.
                    String msgToDisplay = fortResponseMap.getOrDefault("response_message", "-")+" ("+fortResponseMap.getOrDefault("response_code", "-") +") ";

                    Log.e("Success ",fortResponseMap.toString());

                }
                @Override
                public void onFailure(Map<String, Object> requestParamsMap, Map<String, Object> fortResponseMap) {
                    String msgToDisplay = fortResponseMap.getOrDefault("response_message", "-") + " (" +fortResponseMap.getOrDefault("response_code", "-")+") ";

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentActivity.this);

                    alertDialog.setTitle(getText(R.string.Failed).toString());
                    alertDialog.setMessage(msgToDisplay);
                    alertDialog.setCancelable(false);

                    alertDialog.setPositiveButton(getText(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        dialog.cancel();
                        finish();

                    });
                    if(!PaymentActivity.this.isDestroyed()) {
                        alertDialog.show();
                    }
                    Log.e("Failure ",fortResponseMap.toString());
                }
            });
        }catch (Exception e){
            Log.e("execute Payment", "call FortSdk", e);
        }

    }



    // populate request parameters
    private Map<String, Object> collectRequestMap(String tokenID) {

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("command", "PURCHASE");
        // Made unique per attempt from "a", the stored MemberID (or the text null when it is
        // absent), a dash and the current time in milliseconds. For example, member 42 at 1234567
        // gives a42-1234567.
        requestData.put("merchant_reference", "a"+sp.getString("MemberID","null")+"-"+System.currentTimeMillis());
        // amount in the smallest currency unit
        requestData.put("amount", String.valueOf(Math.round(amount*100)));
        // The amount above is scaled by 100 and rounded to the nearest whole number, so 12.5 gives
        // "1250" and 0.999 gives "100". The currency itself is fixed.
        requestData.put("currency", "SAR");
        requestData.put("language", lang);
        // Email and name fall back to fixed placeholder text when the preferences lack them.
        requestData.put("customer_email", sp.getString("Email","nullemail@null.com"));
        requestData.put("sdk_token", tokenID);
        requestData.put("customer_name", sp.getString("FullName","nullFN" ));// customer full name
        requestData.put("customer_ip", "192.168.1.1");

        requestData.put("eci", "ECOMMERCE");
        requestData.put("order_description", "description");

        return requestData;
    }

}
