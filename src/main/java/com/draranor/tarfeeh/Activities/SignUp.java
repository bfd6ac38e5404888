/*
 * Registers a new customer. onClick routes the date field to a date picker and the sign-up button
 * to Register, which validates every field, builds the query and posts it with the password in the
 * form body. The response listener first hands the raw reply to StoreSharedPrefs.StoreLoginInfo.
 * On "Done" it then writes the number and device id, plus the profile when that helper did not
 * store it, and moves on to verification. The button stays disabled while a request is open, so at
 * most one registration is in flight from this screen.
 */
package com.draranor.tarfeeh.Activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.Utils.StoreSharedPrefs;
import com.draranor.tarfeeh.app.AppController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. Sends opname=registercustomer, passes the reply to
 * StoreSharedPrefs.StoreLoginInfo, keeps the number to verify (and the profile of a number not yet
 * verified) in "program_128", then opens VerifyAccount_Activity.
 */
public class SignUp extends AppCompatActivity implements View.OnClickListener {

    EditText mobileET, fnameET, lnameET, emailET, passwordET, dobET, cityET;
    RadioGroup radioSex;
    CheckBox marriedCB;
    Button signupBtn;
    ProgressDialog pd;
    InternetDetect cd;
    SharedPreferences sp;
    /**
     * The literal text "null" is what gets sent and stored when no IMEI could be read.
     */
    String deviceid = "null";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_layout);

        mobileET = findViewById(R.id.mobile_editor);
        fnameET = findViewById(R.id.fname_editor);
        lnameET = findViewById(R.id.lname_editor);
        emailET = findViewById(R.id.email_editor);
        passwordET = findViewById(R.id.password_editor);
        dobET = findViewById(R.id.DOB_editor);
        cityET = findViewById(R.id.city_editor);
        radioSex = findViewById(R.id.radioSex);
        marriedCB = findViewById(R.id.married_btn);
        signupBtn = findViewById(R.id.signup_btn);
        dobET.setOnClickListener(this);
        signupBtn.setOnClickListener(this);

        cd = new InternetDetect(getApplicationContext());
        sp = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);
        pd = new ProgressDialog(this);

        // Same device id as SignIn: the IMEI only when READ_PHONE_STATE is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // getDeviceId can still throw, for example a SecurityException where the platform
                // restricts it, so any failure keeps the "null" default.
                deviceid = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.DOB_editor:
                Calendar c = Calendar.getInstance();
                // The picker opens twenty years before today. Month comes 0-based, so picking 5
                // March 2004 gives month 2 and the text "03/05/2004", month first. Locale.US keeps
                // Western digits even when the app runs in Arabic.
                new DatePickerDialog(this, (picker, year, month, day) ->
                        dobET.setText(String.format(Locale.US, "%02d/%02d/%d", month + 1, day, year)),
                        c.get(Calendar.YEAR) - 20, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.signup_btn:
                Register();
                break;
        }
    }

    private void Register() {
        // Every field is required; the first empty one shakes.
        EditText[] fields = {mobileET, fnameET, lnameET, emailET, passwordET, dobET, cityET};
        for (EditText field : fields) {
            // Trimmed only for this check, so a field holding only spaces counts as empty.
            if (field.getText().toString().trim().length() == 0) {
                field.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                return;
            }
        }
        // Runs after the emptiness loop, so an empty email shakes without the invalid-email toast.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailET.getText().toString().trim()).matches()) {
            emailET.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            Toast.makeText(getApplicationContext(), getText(R.string.envalid_email), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Typed values are encoded so that spaces, Arabic text or "&" cannot alter the query; the
        // password goes in the form body, out of the URL.
        String url = Config.getURL(this) + "opname=registercustomer"
                + "&mobnum=" + Uri.encode(mobileET.getText().toString().replaceAll(" ", ""))
                + "&email=" + Uri.encode(emailET.getText().toString().trim())
                + "&firstname=" + Uri.encode(fnameET.getText().toString().trim())
                + "&lastname=" + Uri.encode(lnameET.getText().toString().trim())
                + "&gender=" + (radioSex.getCheckedRadioButtonId() == R.id.radioFemale ? "F" : "M")
                + "&dob=" + Uri.encode(dobET.getText().toString())
                + "&city=" + Uri.encode(cityET.getText().toString().trim())
                + "&statuscode=" + (marriedCB.isChecked() ? "Married" : "Single")
                + "&deviceid=" + deviceid;
        // Sent as typed, untrimmed, so leading or trailing spaces become part of the password; a
        // password of only spaces was already rejected as empty.
        String password = passwordET.getText().toString();

        pd.setMessage(getText(R.string.loading));
        pd.setCancelable(false);
        pd.show();
        // Disabled until either listener runs, so repeated taps cannot send a second registration.
        signupBtn.setEnabled(false);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            pd.dismiss();
            signupBtn.setEnabled(true);
            // Toasts the failure, or mobileNotVerified for a number still to verify, and returns 1
            // only when it stored the profile itself.
            int stored = StoreSharedPrefs.StoreLoginInfo(getApplicationContext(), response, Config.PROG_ID, false);
            // Parsed again here because StoreLoginInfo returns only a flag, not the fields.
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The match is exact and case-sensitive. On any other Response nothing is written
                // here and the screen stays, leaving the message to StoreLoginInfo.
                if (jsonObject.getString("Response").equals("Done")) {
                    // Value holds the profile as a JSON string, so it is parsed a second time into
                    // an object.
                    JSONObject value = new JSONObject(jsonObject.getString("Value"));
                    SharedPreferences.Editor edit = sp.edit();
                    // VerifyAccount_Activity reads tmobilenumber and DeviceID when it opens, as
                    // the number and device to verify.
                    edit.putString("tmobilenumber", value.getString("MobileNumber"));
                    edit.putString("DeviceID", deviceid);
                    edit.putString("guest", "no");
                    // 0 means StoreLoginInfo did not keep the profile, so it is written here. Some
                    // server names change on the way: CardTier is stored as cardType, CardNo as
                    // CardNumber and CardPIN as VerifyPin.
                    if (stored == 0) {
                        edit.putString("FullName", value.getString("FullName"));
                        edit.putString("FirstName", value.getString("FirstName"));
                        edit.putString("LastName", value.getString("LastName"));
                        edit.putString("MemberID", value.getString("MemberID"));
                        edit.putString("Gender", value.getString("Gender"));
                        edit.putString("cardType", value.getString("CardTier"));
                        edit.putString("Email", value.getString("Email"));
                        edit.putString("MaritalStatus", value.getString("MaritalStatus"));
                        edit.putString("City", value.getString("City"));
                        edit.putString("DOB", value.getString("DOB"));
                        edit.putString("CardNumber", value.getString("CardNo"));
                        edit.putString("VerifyPin", value.getString("CardPIN"));
                    }
                    // commit is synchronous, so the values are on disk before the next screen
                    // reads them. A missing profile key throws before this line, and then nothing
                    // in the editor is saved.
                    edit.commit();

                    startActivity(new Intent(SignUp.this, VerifyAccount_Activity.class));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getText(R.string.unkownError), Toast.LENGTH_LONG).show();
            }
        }, error -> {
            pd.dismiss();
            signupBtn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getText(R.string.serverError), Toast.LENGTH_LONG).show();
        }) {
            // Volley sends this map form-encoded as the body of the POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("password", password);
                return params;
            }
        };
        // Zero retries, so a timed-out registration is sent once and not repeated.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
