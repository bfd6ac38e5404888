/*
 * Asks the server to start password recovery for a mobile number. A tap on the send button runs
 * SendRequest, which checks the input and connectivity, shows a blocking progress dialog and
 * queues one GET through the shared Volley queue. The response listener then parses the JSON reply
 * and shows either a dialog whose OK closes the screen or a toast. Both listeners dismiss the
 * progress dialog first, so it does not outlive the request.
 */
package com.draranor.tarfeeh.Activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password recovery: sends opname=forgetpassword for the typed mobile number and shows the
 * server's Value, in a dialog on "Done" (OK closes the screen), else in a failure toast.
 */
public class ForgetPassword_activity extends AppCompatActivity {

    EditText user;
    Button sendBtn;
    ProgressDialog pd;
    InternetDetect cd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpassword_layout);
        user = findViewById(R.id.mobile_editor);
        sendBtn = findViewById(R.id.send_btn);
        cd = new InternetDetect(getApplicationContext());
        pd = new ProgressDialog(this);
        sendBtn.setOnClickListener(v -> SendRequest());
    }

    private void SendRequest() {
        // Every space is stripped, not only the ends, so "05 12 345" is sent as "0512345"; an
        // input of only spaces becomes empty and shakes the field.
        String userid = user.getText().toString().replaceAll(" ", "");
        if (userid.length() == 0) {
            user.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Uri.encode keeps characters such as "&" or "+" in the typed number from splitting or
        // changing the query.
        String url = Config.getURL(this) + "opname=forgetpassword&userid=" + Uri.encode(userid);
        pd.setMessage(getText(R.string.loading));
        // Not cancelable, so the back key cannot hide it while the request is open; only the two
        // listeners dismiss it.
        pd.setCancelable(false);
        pd.show();

        StringRequest strReq = new StringRequest(url, response -> {
            pd.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("Response").equalsIgnoreCase("Done")) {
                    // The reply can arrive while the screen is already closing, and a dialog
                    // cannot be shown on a finishing activity.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ForgetPassword_activity.this)
                                .setMessage(jsonObject.getString("Value"))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                                .show();
                    }
                } else {
                    // optString returns an empty string when Value is missing, so a failure
                    // without a message still toasts instead of throwing.
                    Toast.makeText(getApplicationContext(), getString(R.string.failedLabel) + "! " + jsonObject.optString("Value"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Reached when the reply is not JSON, lacks Response, or says "Done" without a
                // Value.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getText(R.string.unkownError), Toast.LENGTH_LONG).show();
            }
        }, error -> {
            pd.dismiss();
            Toast.makeText(getApplicationContext(), getText(R.string.serverError), Toast.LENGTH_LONG).show();
        });
        // Zero retries: a timed-out request is sent once and goes straight to the error listener.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
