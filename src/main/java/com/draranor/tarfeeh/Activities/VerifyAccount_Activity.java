/*
 * Confirms, with a typed code, the mobile number left by sign-in or sign-up. onCreate reads the
 * number and device id from "program_128" once, and Verify sends them with the code as one GET. A
 * "Done" reply calls LogIn, which marks the user logged in, saves the number as verified, starts
 * the barcode generation and restarts the drawer. Any other reply leaves the user here to try
 * another code.
 */
package com.draranor.tarfeeh.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CodesGenerators;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile verification for the number SignIn or SignUp left in "program_128" tmobilenumber. Sends
 * opname=verifymobile with the typed code; on "Done" logs in as SignIn does for a verified number,
 * else shows the server's Value.
 */
public class VerifyAccount_Activity extends AppCompatActivity {

    EditText codeET;
    Button verifyBtn;
    ProgressDialog pd;
    InternetDetect cd;
    SharedPreferences sp;
    SharedPreferences dp;
    String mobile;
    String deviceid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifyaccount_layout);
        codeET = findViewById(R.id.code_editor);
        verifyBtn = findViewById(R.id.verify_btn);
        cd = new InternetDetect(getApplicationContext());
        pd = new ProgressDialog(this);
        dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);
        // Falls back to an empty string when no number was stored, and that empty value is what
        // gets sent.
        mobile = sp.getString("tmobilenumber", "");
        // Defaults to the same "null" text that SignUp stores when it cannot read an IMEI.
        deviceid = sp.getString("DeviceID", "null");

        ((TextView) findViewById(R.id.mobileTV)).setText(mobile);
        verifyBtn.setOnClickListener(v -> Verify());
    }

    private void Verify() {
        // Trimmed at both ends, so a code of only spaces is treated as empty.
        String code = codeET.getText().toString().trim();
        if (code.length() == 0) {
            codeET.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
            return;
        }

        String url = Config.getURL(this) + "opname=verifymobile&mobnum=" + Uri.encode(mobile)
                + "&code=" + Uri.encode(code) + "&deviceid=" + deviceid;
        pd.setMessage(getText(R.string.loading));
        pd.setCancelable(false);
        pd.show();

        StringRequest strReq = new StringRequest(url, response -> {
            pd.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Matched case-insensitively, so "done" also logs in.
                if (jsonObject.getString("Response").equalsIgnoreCase("Done")) {
                    LogIn();
                } else if (!isFinishing()) {
                    // optString falls back to the unknown-error text when Value is absent. The
                    // dialog only closes, leaving the code field ready for another attempt.
                    new AlertDialog.Builder(VerifyAccount_Activity.this)
                            .setMessage(jsonObject.optString("Value", getString(R.string.unkownError)))
                            .setNeutralButton(R.string.ok, (dialog, which) -> dialog.cancel())
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getText(R.string.unkownError), Toast.LENGTH_LONG).show();
            }
        }, error -> {
            pd.dismiss();
            Toast.makeText(getApplicationContext(), getText(R.string.serverError), Toast.LENGTH_LONG).show();
        });
        // Zero retries, so each tap sends the code exactly once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * The steps SignIn takes for a verified number: logged-in flags, the verified number, the
     * barcode of the card, then the drawer in a new task.
     */
    private void LogIn() {
        // LoggedIn goes to the default preferences, and a flag named by the stored ProgramID
        // string is set there too.
        dp.edit().putBoolean("LoggedIn", true).apply();
        dp.edit().putBoolean(dp.getString("ProgramID", ""), true).apply();
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("DeviceID", deviceid);
        // Unlike tmobilenumber, mobilenumber holds the verified number, which MyActivity reads as
        // the customer's number.
        edit.putString("mobilenumber", mobile);
        // The same ProgramID flag is also set in "program_128".
        edit.putBoolean(dp.getString("ProgramID", ""), true);
        edit.apply();

        new CodesGenerators(getApplicationContext(), sp, 500, 150, "BAR").execute();

        Intent navigationDrawer = new Intent(VerifyAccount_Activity.this, BaseDrawerActivity.class);
        // Clearing the task removes this screen and the sign-in or sign-up screens below it, so
        // back does not return to verification.
        navigationDrawer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(navigationDrawer);
        finish();
    }
}
