/*
 * Shows the user's card: a QR image and the card number read from the program_128 preferences,
 * plus a masked PIN that the user can reveal and change. onViewCreated binds the views and calls
 * setCard, which loads the stored image and attaches the button listeners. It then calls
 * RefreshPIN to fetch the current PIN from the server and finally writes the formatted card
 * number. The preferences are the shared state: RefreshPIN and a successful change both write
 * VerifyPin, the show-PIN toggle reads it for display, and the change dialog sends it as the old
 * PIN. Both network calls go through the app-wide Volley queue with retries set to zero.
 */
package com.draranor.tarfeeh.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CodesGenerators;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MyCard extends Fragment implements View.OnClickListener {
    ImageView cardimg, myqr;
    InternetDetect cd;
    TextView CardNo, replaceCard, pinTV;
    Button changePin, togglePinBtn;
    /**
     * sp is the program_128 file from which CardNumber, CARDNUMBERKEY, VerifyPin and mobilenumber
     * are read. dp is the app's default preferences.
     */
    SharedPreferences dp, sp;
    static SharedPreferences.Editor edit;
    /**
     * One progress dialog is reused for the whole screen. The change request sets its message and
     * shows it, and the response handlers hide it.
     */
    ProgressDialog pd;
    /**
     * Built once in onViewCreated from the stored card number and read by RefreshPIN.
     */
    String getPINURL;

    public MyCard() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.mycard_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardimg = view.findViewById(R.id.cardimg);
        myqr = view.findViewById(R.id.barcode);
        CardNo = view.findViewById(R.id.cardNoTV);
        replaceCard = view.findViewById(R.id.replaceCard);
        changePin = view.findViewById(R.id.editPinBtn);
        togglePinBtn = view.findViewById(R.id.togglePinBtn);
        pinTV = view.findViewById(R.id.pinTV);
        // Created before any request is queued, because the response handlers call hide on it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Generating QR Code now...");
        pd.setCancelable(false);
        // This exact mask string also marks the toggle's state: the show/hide listener in setCard
        // compares pinTV's text to it. Changing it here means changing both comparisons in setCard
        // as well.
        pinTV.setText("* * * *");

        cd = new InternetDetect(getContext());

        dp = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity()
                        .getApplicationContext());
        sp = getActivity().getApplicationContext().getSharedPreferences(
                "program_128", Context.MODE_PRIVATE);

        edit = sp.edit();

        //Set toolbar title
        getActivity().setTitle(getText(R.string.My_Card));
        // Must run after the views are bound, since it sets the QR bitmap and attaches the toggle
        // and change-PIN listeners.
        setCard();
        String CardNumber = sp.getString("CardNumber", null);
        // The card number is appended as a query parameter. It is read from preferences again here
        // because setCard keeps no copy.
        getPINURL = Config.getURL(getActivity()) + "opname=getcustomerpin&cardno=" + CardNumber;
        // The reply arrives asynchronously and only updates VerifyPin. Until then the toggle shows
        // whatever PIN was cached before, or **** if none was.
        RefreshPIN();

        String strCardNumber = sp.getString("CardNumber", null);
        try {
            // Groups the number with single spaces, e.g. 1234567812345678 becomes 1234 5678 1234
            // 5678. Everything from index 12 onward goes into the last group, whatever its length.
            // A null number, or one shorter than 12 characters, throws before the assignment, so
            // the raw value is shown unchanged.
            strCardNumber = strCardNumber.substring(0, 4)
                    + " " + strCardNumber.substring(4, 8)
                    + " " + strCardNumber.substring(8, 12)
                    + " " + strCardNumber.substring(12, strCardNumber.length());
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        // Runs after setCard, so this single-spaced text replaces the double-spaced text that
        // setCard may have set.
        CardNo.setText(strCardNumber);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Only a "from" argument equal to "dash" (any case) turns on the back button. The cast
            // requires the hosting activity to be a BaseDrawerActivity.
            if (bundle.containsKey("from") && bundle.getString("from").equalsIgnoreCase("dash"))
                ((BaseDrawerActivity) getActivity()).ShowBackButton(true);
        }
    }

    /**
     * Asks the server for the card's PIN and caches it under VerifyPin when the JSON reply's
     * Response field is exactly Done. Any other reply, malformed JSON or a network error leaves
     * the cached value as it was. When the connectivity check fails, no request is made.
     */
    private void RefreshPIN() {
        if (cd.isConnectingToInternet()) {
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    getPINURL, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String statusCode = obj.getString("Response");
                        if (statusCode.equals("Done")) {
                            sp.edit().putString("VerifyPin", obj.getString("Value")).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pd.hide();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error Response :: ", error.getMessage() + " ");
                }
            });

            // Default timeout with zero retries, so a request that times out is not sent again.
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(strReq);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * When a CARDNUMBERKEY entry exists, shows the stored image and card number, then attaches the
     * click listeners. The listeners are attached even when no card is stored.
     */
    private void setCard() {
        if (sp.contains("CARDNUMBERKEY")) {
            String imgString = sp.getString("CARDNUMBERKEY", null);
            String CardNumber = sp.getString("CardNumber", null);
            CodesGenerators codesGenerators = new CodesGenerators(getActivity());
            // The stored string is passed to CodesGenerators.decodeBase64, and the returned bitmap
            // becomes the QR image.
            Bitmap bitmap = codesGenerators.decodeBase64(imgString);
            myqr.setImageBitmap(bitmap);
            try {
                // Same grouping as in onViewCreated but with two spaces, e.g. 1234  5678  1234
                // 5678. Null or short numbers are caught the same way and shown unformatted.
                CardNumber = CardNumber.substring(0, 4)
                        + "  " + CardNumber.substring(4, 8)
                        + "  " + CardNumber.substring(8, 12)
                        + "  " + CardNumber.substring(12, CardNumber.length());
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
            }
            CardNo.setText(CardNumber);
        }
        replaceCard.setOnClickListener(this);


        togglePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the label itself. The mask means hidden, so a click
                // reveals the PIN and the Change PIN button. Any other text hides both again. If
                // VerifyPin was never stored, the revealed PIN reads ****.
                if (pinTV.getText().toString().equals("* * * *")) {
                    changePin.setVisibility(View.VISIBLE);
                    togglePinBtn.setText(getText(R.string.hidemyPin));
                    pinTV.setText(getText(R.string.YourCardPinIs) + " " + sp.getString("VerifyPin", "****"));
                } else {
                    changePin.setVisibility(View.GONE);
                    togglePinBtn.setText(getText(R.string.showPin));
                    pinTV.setText("* * * *");
                }
            }
        });

        changePin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is checked before the dialog opens and again on submit, since the
                // connection can drop while the dialog is open.
                if (cd.isConnectingToInternet()) {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setContentView(R.layout.mobile_dialog);
                    dialog.setTitle(getString(R.string.updatePin));
                    // Declared final so that the submit listener, and the response handler inside
                    // it, can read the entered PIN.
                    final TextView text = dialog
                            .findViewById(R.id.pin_input);
                    Button verifybtn = dialog.findViewById(R.id.verifybtn);
                    verifybtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (cd.isConnectingToInternet()) {
                                        // Accepts exactly four characters that do not start with
                                        // 0. The regex matches any text beginning with 0, so 0123
                                        // and 0000 are rejected, 1234 passes, and 123 fails the
                                        // length test.
                                        if (!TextUtils.isEmpty(text.getText().toString()) && text.getText().length() == 4 &&
                                                (!text.getText().toString().equals("0000") && !text.getText().toString().matches("(0|00|000).*"))
                                                ) {
                                            // The old PIN is the cached VerifyPin from RefreshPIN
                                            // or an earlier successful change. It is null if
                                            // neither has stored one.
                                            String oldPin = sp.getString("VerifyPin", null);
                                            // The mobile number identifies the account in the
                                            // query string. NewPin and oldPin are captured here
                                            // for getParams.
                                            String MobileNumber = sp.getString("mobilenumber", null);
                                            String NewPin = text.getText().toString();
                                            // The PINs go in the form body, not in the URL.
                                            String URL = Config.getURL(getActivity()) + "opname=changepin&mobnum=" + MobileNumber;

                                            pd.setMessage(getString(R.string.sendingUpdateRequest));
                                            pd.setCancelable(false);
                                            // Shown before queueing. Success, server failure,
                                            // parse failure and network error each hide it again.
                                            pd.show();
                                            StringRequest strReq = new StringRequest(Request.Method.POST,
                                                    URL, new Response.Listener<String>() {

                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        JSONObject obj = new JSONObject(response);
                                                        String statusCode = obj.getString("Response");
                                                        if (statusCode.equals("Done")) {
                                                            // commit writes before returning, so the read of
                                                            // VerifyPin just below already returns the new PIN.
                                                            sp.edit().putString("VerifyPin", text.getText().toString()).commit();
                                                            // The reply can arrive after the user has left this screen.
                                                            if (isAdded())
                                                                pinTV.setText(getText(R.string.YourCardPinIs) + " " + sp.getString("VerifyPin", "****"));
                                                        } else if (isAdded()) {
                                                            // Any Response other than Done shows the server's
                                                            // Value field as the failure reason.
                                                            Toast.makeText(getContext(), getString(R.string.failedLabel) + "! " + obj.getString("Value"), Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        if (isAdded())
                                                            Toast.makeText(getContext(), getString(R.string.failedLabel) + "! " + getString(R.string.unkownError), Toast.LENGTH_SHORT).show();
                                                    }
                                                    pd.hide();
                                                }
                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Log.d("Error Response :: ", error.getMessage() + " ");
                                                    if (isAdded())
                                                        Toast.makeText(getContext(), getString(R.string.failedLabel) + "! " + getString(R.string.unkownError), Toast.LENGTH_SHORT).show();
                                                    pd.hide();
                                                }
                                            }) {
                                                // Volley calls getParams only for requests that
                                                // carry a body, so both PINs travel as form fields
                                                // of this POST.
                                                @Override
                                                protected Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("NewPIN", NewPin);
                                                    params.put("oldpin", oldPin);
                                                    return params;
                                                }
                                            };

                                            // Zero retries, so a change request that times out is
                                            // not sent a second time.
                                            strReq.setRetryPolicy(new DefaultRetryPolicy(
                                                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                            AppController.getInstance().addToRequestQueue(strReq);
                                        } else
                                            Toast.makeText(getContext(), getString(R.string.enterfourdigits), Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(getContext(), getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
                                    // Dismissed after every submit, whether the request was queued
                                    // or a validation or offline message was shown. After a
                                    // rejected PIN the user has to reopen the dialog.
                                    dialog.dismiss();
                                }

                            });

                    Button cancelbtn = dialog.findViewById(R.id.cancelbtn);
                    cancelbtn
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();

                } else {
                    // Offline at the first tap, so no dialog is opened at all.
                    Toast.makeText(getContext(),
                            getString(R.string.noInternetConnection),
                            Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    private void SetColors() {
        if (sp.getString("cardType", "").toLowerCase().equals("pink")) {
            cardimg.setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_card_brand));
            CardNo.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.BrandColor));

        } else {
            cardimg.setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_card_brand));
            CardNo.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.BrandColor));
        }
    }

}
