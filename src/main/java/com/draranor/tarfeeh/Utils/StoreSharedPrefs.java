/*
 * Turns a login reply into stored session data and returns 1 on success or 0 otherwise. The reply
 * is a JSON object whose "Response" must be "Done" and whose "Value" is itself JSON text holding
 * the member profile. The default preferences get the program ID, and the "program_128"
 * preferences get the profile fields, but only when the mobile number is verified. Every path that
 * returns 0 either shows a toast or ends in a JSONException.
 */
package com.draranor.tarfeeh.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.draranor.tarfeeh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSharedPrefs {
    public static int StoreLoginInfo(Context ctx, String response, String programID, boolean loginAsGuest) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            JSONObject Jobj = new JSONObject(response);
            if (Jobj.getString("Response").equals("Done")) {
                // Value is parsed only for "Done", so a failure reply's plain text Value reaches
                // the failure toast below.
                JSONObject jobjValue = new JSONObject(Jobj.getString("Value"));
                // These two writes happen before the verification check, so they persist even when
                // the method goes on to return 0.
                prefs.edit().putString("ProgramID", programID).apply();
                prefs.edit().putBoolean(programID, true).apply();

                // Any value other than "0" counts as verified; for example, "1" stores the
                // profile, while "0" shows the not-verified toast.
                if (!jobjValue.getString("MobileVerified").equalsIgnoreCase("0")) {

                    SharedPreferences sharedPref = ctx.getSharedPreferences("program_128", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("mobilenumber", jobjValue.getString("MobileNumber"));
                    editor.putString("FullName", jobjValue.getString("FullName"));
                    editor.putString("FirstName", jobjValue.getString("FirstName"));
                    editor.putString("LastName", jobjValue.getString("LastName"));
                    editor.putString("MemberID", jobjValue.getString("MemberID"));
                    editor.putString("Gender", jobjValue.getString("Gender"));
                    editor.putString("cardType", jobjValue.getString("CardTier"));
                    editor.putString("Email", jobjValue.getString("Email"));
                    editor.putString("MaritalStatus", jobjValue.getString("MaritalStatus"));
                    editor.putString("City", jobjValue.getString("City"));
                    editor.putString("DOB", jobjValue.getString("DOB"));
                    // DeviceID is copied from the default preferences, and is an empty string if
                    // it was never stored there.
                    editor.putString("DeviceID", prefs.getString("DeviceID", ""));
                    editor.putString("CardNumber", jobjValue.getString("CardNo"));
                    editor.putString("VerifyPin", jobjValue.getString("CardPIN"));
                    editor.putString("guest", "no");
                    editor.apply();

                    // This is the only path that returns 1.
                    return 1;
                } else {
                    Toast.makeText(ctx, ctx.getText(R.string.mobileNotVerified), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.failedLabel) + "! " + Jobj.getString("Value"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A missing profile key, such as "CardPIN", throws from getString before
            // editor.apply(), so no profile field is saved, although the ProgramID writes above
            // remain.
            e.printStackTrace();
        }
        return 0;
    }
}
