/*
 * Runs the sign-in screen. The user enters an id and a password, or fills the id by scanning a
 * code with the ZXing scanner. After local checks, the pair is posted with Volley to the server's
 * loginwithdetails operation, along with the device id read once the phone-state permission is
 * granted. A successful reply stores the member profile in the "program_128" preferences and
 * clears stored notifications. It then opens either the main drawer screen or the account
 * verification screen, depending on the MobileVerified field. Failures re-enable the form and show
 * the server's message, an update dialog or a toast.
 */
package com.draranor.tarfeeh.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.SQLDB.DBHelper;
import com.draranor.tarfeeh.Utils.CodesGenerators;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.ConnectionDetector;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.Utils.ShowUpdateDialog;
import com.draranor.tarfeeh.app.AppController;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One onClick serves all four clickable views. The fields hold the views bound in Initialize, the
 * two preference stores, and values shared between the click handler and the network callbacks.
 */
public class SignIn extends Activity implements View.OnClickListener {

    TextView _forgetpassTV;
    EditText user, pass;
    Button signin;
    TextView signupTV;
    SharedPreferences sp;
    SharedPreferences dp;
    InternetDetect cd;
    ProgressDialog pd;
    DilatingDotsProgressBar progress;
    LinearLayout progressBar_layout;
    RequestQueue requestQueue;
    TelephonyManager telephonyManager;
    ImageView scnQr;
    /**
     * Pixel width and height handed to CodesGenerators when the bar code is built after a verified
     * login.
     */
    int QRcodeWidth = 500;
    int QRcodeHeight = 150;
    SharedPreferences.Editor edit;
    /**
     * Set to 1 after a "Done" reply and 3 after a rejected login; it starts at 10 before any
     * reply.
     */
    int login = 10;
    /**
     * Holds the text "null" unless the phone-state permission is granted and getDeviceId succeeds.
     * Whatever it holds is sent as-is in the login URL and saved in preferences.
     */
    String deviceid = "null";
    String url;
    Bitmap bitmap;
    String userid;
    String password;
    ImageView brandlogo;

    /**
     * Request codes given to requestPermissions, so onRequestPermissionsResult can tell which
     * request answered.
     */
    int READ_PHONE_STATE_PERMISSION = 1;
    int CAMERA_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.signin_layout_new);



        // Tying the listener to this activity means the callback is dropped once the activity
        // stops. When the token arrives, it is handed to CommonFunctions for storage.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                String newToken = instanceIdResult.getToken();
                CommonFunctions commonFunctions = new CommonFunctions();
                commonFunctions.storeRegIdInPref(newToken, SignIn.this);

            }
        });

        // Views must be bound before the listeners below are set, otherwise these calls would hit
        // null fields.
        Initialize();
        // ORing keeps the existing paint flags and only adds the underline.
        _forgetpassTV.setPaintFlags(_forgetpassTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signin.setOnClickListener(this);
        _forgetpassTV.setOnClickListener(this);
        signupTV.setOnClickListener(this);
        scnQr.setOnClickListener(this);

        // dp is the app-wide default store (LoggedIn flag, ProgramID), and sp is the "program_128"
        // profile store. The single editor edit is reused later by the response handler.
        requestQueue = AppController.getInstance().getRequestQueue();
        dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);
        edit = sp.edit();

        // Without the permission the request is only started here. The device id is read later, in
        // onRequestPermissionsResult, once the user answers.
        if (ContextCompat.checkSelfPermission(SignIn.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SignIn.this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
        } else {
            // getDeviceId can throw; the exception is printed and deviceid keeps its previous
            // value.
            try {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                deviceid = telephonyManager.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Camera access is needed for the scanner. Here scnQr is enabled only if the permission
        // was already granted.
        if (ContextCompat.checkSelfPermission(SignIn.this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SignIn.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        } else {
            //User has previously accepted this permission
            scnQr.setEnabled(true);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the phone-state request code is handled; a camera result passes through without any
        // action here.
        if (requestCode == READ_PHONE_STATE_PERMISSION) {
            // An empty permissions array means the request was interrupted, so nothing is done.
            if (permissions.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(SignIn.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        return;
                    }
                    try {
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        deviceid = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // On denial the user is asked again. The neutral button re-requests whichever
                    // of phone state and camera is still missing, and cancel closes the sign-in
                    // screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
                    builder.setTitle(getText(R.string.Persmission_Required));
                    builder.setMessage("" + getText(R.string.Permission_is_required));
                    builder.setNeutralButton(getText(R.string.grant_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (ContextCompat.checkSelfPermission(SignIn.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SignIn.this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION);
                            } else {

                                try {
                                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    deviceid = telephonyManager.getDeviceId();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (ContextCompat.checkSelfPermission(SignIn.this, Manifest.permission.CAMERA) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SignIn.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                            }
                        }
                    });

                    builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    // A dialog cannot be shown once the activity is destroyed, so it is skipped
                    // then.
                    if (!isDestroyed())
                        builder.show();

                }

                // This check reads grantResults of the phone-state request, so the scanner is
                // enabled whenever phone state was granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scnQr.setEnabled(true);
                }
            }
        }

    }

    /**
     * Binds every view field used elsewhere and creates the InternetDetect checker. It must run
     * after setContentView, since findViewById searches that layout. The dots animation starts
     * here and keeps running; what the user sees is controlled through progressBar_layout
     * visibility.
     */
    public void Initialize() {

        user = (EditText) findViewById(R.id.useremail);
        pass = (EditText) findViewById(R.id.password);
        scnQr = (ImageView) findViewById(R.id.scancardimg);
        brandlogo = (ImageView) findViewById(R.id.brandlogo);
        _forgetpassTV = (TextView) findViewById(R.id.forgetpassword);

        progressBar_layout = (LinearLayout) findViewById(R.id.progressbarLayout);
        progress = (DilatingDotsProgressBar) findViewById(R.id.progress);
        signin = (Button) findViewById(R.id.signin);
        signupTV = (TextView) findViewById(R.id.signup);

        progress.show();
        cd = new InternetDetect(getApplicationContext());
    }

    @Override
    public void onClick(View view) {
        Animation shake;
        // Routes by view id; a click on any other view does nothing.
        switch (view.getId()) {

            case R.id.forgetpassword:
                startActivity(new Intent(SignIn.this, ForgetPassword_activity.class));
                break;

            case R.id.signin:

                // Checks run in this order: connectivity, then the user id, then the password. An
                // empty field, or one containing "&", shakes that field instead of sending
                // anything.
                if (cd.isConnectingToInternet()) {

                    if (user.getText().toString().length() != 0 && !user.getText().toString().contains("&")) {

                        if (pass.getText().toString().length() != 0 && !pass.getText().toString().contains("&")) {

                            if (cd.isConnectingToInternet()) {
                                progressBar_layout.setVisibility(View.VISIBLE);
                                DisableViews();

                                // The raw entries are kept in userid and password, while the
                                // values sent have every space removed. For example, "ab 12" is
                                // sent as "ab12".
                                userid = user.getText().toString();
                                password = pass.getText().toString();
                                AttemptLogin(user.getText().toString().replaceAll(" ", ""), pass.getText().toString().replaceAll(" ", ""));

                            } else
                                Toast.makeText(getApplicationContext(), "Connection Required", Toast.LENGTH_LONG).show();
                        } else {
                            shake = AnimationUtils.loadAnimation(this, R.anim.shake);  // Shake is your file's name in anim folder
                            pass.startAnimation(shake);
                        }
                    } else {
                        shake = AnimationUtils.loadAnimation(this, R.anim.shake);  // Shake is your file's name in anim folder
                        user.startAnimation(shake);
                    }
                } else
                    Toast.makeText(getApplicationContext(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
                break;

            case R.id.signup:
                startActivity(new Intent(SignIn.this, SignUp.class));
                break;

            case R.id.scancardimg:
                ScanQR();
                break;


        }
    }

    /**
     * Sends the login POST, with the operation, user id and device id in the query string and the
     * password as a form parameter. Volley delivers both callbacks below on the main thread.
     * Controls disabled by DisableViews stay disabled until one of them runs.
     */
    public void AttemptLogin(final String userName, final String userPassword) {

        if (cd.isConnectingToInternet()) {

            progressBar_layout.setVisibility(View.VISIBLE);
            SharedPreferences refId = getApplicationContext().getSharedPreferences("my_firebase_id",
                    MODE_PRIVATE);
            String mToken = refId.getString("regId", null);

            // The user id is encoded so that special characters cannot alter the query; the
            // password goes in the form body, out of the URL
            url = Config.getURL(this) + "opname=loginwithdetails&userid=" + Uri.encode(userName) + "&deviceid=" + deviceid;
            StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // On any reply, only the button is re-enabled and the progress row hidden. The
                    // text fields stay disabled unless a later branch calls EnableViews.
                    if (signin != null && progress != null) {
                        signin.setEnabled(true);
                        progressBar_layout.setVisibility(View.GONE);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The top-level "Response" text chooses the branch. "Done" in any letter
                        // case is success; text containing "Update" shows the update dialog;
                        // anything else is a rejected login.
                        String mError = jsonObject.getString("Response");
                        if (mError.equalsIgnoreCase("Done")) {

                            // Value is a JSON object carried as a string, so it is parsed a second
                            // time.
                            JSONObject json1 = new JSONObject(jsonObject.getString("Value"));

                            login = 1;

                            // getString throws JSONException for a missing key. That jumps to the
                            // catch below before commit, leaving the earlier puts pending in the
                            // shared editor.
                            edit.putString("tmobilenumber", json1.getString("MobileNumber"));
                            edit.putString("FullName", json1.getString("FullName"));
                            edit.putString("FirstName", json1.getString("FirstName"));
                            edit.putString("LastName", json1.getString("LastName"));
                            edit.putString("MemberID", json1.getString("LoyaltyCustomerID"));
                            edit.putString("Gender", json1.getString("Gender"));
                            edit.putString("cardType", json1.getString("CardTier"));
                            edit.putString("Email", json1.getString("Email"));
                            edit.putString("MaritalStatus", json1.getString("MaritalStatus"));
                            edit.putString("City", json1.getString("City"));
                            edit.putString("DOB", json1.getString("DOB"));
                            edit.putString("DeviceID", deviceid);
                            edit.putString("CardNumber", json1.getString("CardNo"));
                            edit.putString("VerifyPin", json1.getString("CardPIN"));
                            edit.putString("guest", "no");
                            // commit writes synchronously, so the profile is stored before the
                            // next screen starts.
                            edit.commit();

                            DBHelper dbHelper=new DBHelper(getApplicationContext());
                            // Stored notifications are deleted on every successful login,
                            // whichever branch follows.
                            dbHelper.deleteAllNotification();

                            // MobileVerified must equal "1" exactly to enter the app. Any other
                            // value opens VerifyAccount_Activity without setting LoggedIn.
                            if ((json1.getString("MobileVerified").equals("1"))) {

                                // Sets LoggedIn, plus a flag keyed by the stored ProgramID, in the
                                // default store. The same ProgramID flag is also written to sp
                                // through edit.
                                dp.edit().putBoolean("LoggedIn", true).apply();
                                dp.edit().putBoolean(dp.getString("ProgramID",""), true).apply();
                                edit.putString("DeviceID", deviceid);
                                edit.putString("mobilenumber", json1.getString("MobileNumber"));
                                edit.putBoolean(dp.getString("ProgramID",""),true);
                                edit.apply();

                                // Builds the "BAR" code from the profile in sp at 500 by 150
                                // pixels, using the sizes from the fields above.
                                CodesGenerators codesGenerators = new CodesGenerators(getApplicationContext(),
                                        sp,
                                        QRcodeWidth,
                                        QRcodeHeight,
                                        "BAR");
                                codesGenerators.execute();

                                Intent navigationDrawer = new Intent(SignIn.this, BaseDrawerActivity.class);
                                // NEW_TASK with CLEAR_TASK removes the sign-in screen and
                                // everything beneath it, so Back cannot return here.
                                navigationDrawer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(navigationDrawer);
                                SignIn.this.finish();

                                // This local cd hides the InternetDetect field of the same name.
                                // It is a separate ConnectionDetector that only decides whether
                                // UserStatusTopic(true) is called.
                                ConnectionDetector cd = new ConnectionDetector(SignIn.this);
                                if (cd.isConnectingToInternet()) {
                                    CommonFunctions common = new CommonFunctions();
                                    common.UserStatusTopic(true);
                                }

                            } else {
                                Intent OTP = new Intent(SignIn.this, VerifyAccount_Activity.class);
                                startActivity(OTP);
                                SignIn.this.finish();
                            }
                        } else {
                            if (mError.contains("Update")) {
                                // Passes the Response text, the Message and the Value to the
                                // update dialog. EnableViews is not called on this path, so the
                                // text fields stay disabled.
                                ShowUpdateDialog.ShowUpdateDialog(SignIn.this, mError, jsonObject.getString("Message"),
                                        jsonObject.getString
                                                ("Value"));

                            } else {
                                // In a rejected login, the message comes from LoginValue inside
                                // Value. The form is re-enabled and the message shown in a dialog.
                                JSONObject json2 = new JSONObject(jsonObject.getString("Value"));
                                EnableViews();
                                login = 3;


                                AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
                                builder.setTitle(null);
                                builder.setMessage(json2.getString("LoginValue"));
                                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                if (!isDestroyed())
                                    builder.show();
                            }

                        }

                    } catch (JSONException e) {
                        // Malformed or incomplete JSON lands here. The form is re-enabled, if the
                        // activity still exists, and the parser's message is shown.
                        e.printStackTrace();
                        if (!isDestroyed())
                            EnableViews();
                        Toast.makeText(getApplicationContext(), "Error String is " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network failures and timeouts end here. Because retries are set to zero
                    // below, one failure is final.
                    progressBar_layout.setVisibility(View.GONE);
                    if (!SignIn.this.isDestroyed())
                        EnableViews();
                    Toast.makeText(getApplicationContext(), "Try Again!", Toast.LENGTH_LONG).show();
                }
            }) {
                // The password goes in the POST form body rather than the URL.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("password", userPassword);
                    return params;
                }
            };
            // With the default timeout and zero retries, the login POST is sent once and never
            // resent automatically.
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
// Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq);
        } else {
            Toast.makeText(getApplicationContext(), "Connection Required", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Launches the ZXing scanner on camera 0 for every barcode type, with no beep and no saved
     * image. The result returns through onActivityResult.
     */
    private void ScanQR() {
        IntentIntegrator integrator = new IntentIntegrator(this); // `this` is the current Activity
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner; those
        // go to the superclass. Null contents means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(getApplicationContext(), "Scan Cancelled!", Toast.LENGTH_SHORT).show();
            } else {
                // The scanned text replaces the user id field but is not submitted; the user still
                // taps sign in.
                user.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * EnableViews and DisableViews toggle the same four controls. The sign-up link and the scanner
     * image are never touched by either.
     */
    private void EnableViews() {
        user.setEnabled(true);
        pass.setEnabled(true);
        _forgetpassTV.setEnabled(true);
        signin.setEnabled(true);
    }

    /**
     * Called before each login request, so a second tap on the disabled button cannot start
     * another request while one is pending.
     */
    private void DisableViews() {
        user.setEnabled(false);
        pass.setEnabled(false);
        _forgetpassTV.setEnabled(false);
        signin.setEnabled(false);
    }

}
