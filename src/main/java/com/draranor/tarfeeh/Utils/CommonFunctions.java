package com.draranor.tarfeeh.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.Ordering.VolleyCallBack;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.app.AppController;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: the FCM token and topics, device name and IP, map and
 * social links, date text, SHA-256 and a plain info dialog.
 */
public class CommonFunctions {

    public CommonFunctions() {
    }

    // Read back by SignIn, BaseDrawerActivity, Dashboard and the ordering screens.
    public void storeRegIdInPref(String token, Context context) {
        context.getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE).edit().putString("regId", token).apply();
    }

    /**
     * A logged-in user is in the "LoggedIn" topic only, a logged-out one in "LoggedOut" only.
     */
    public void UserStatusTopic(boolean loggedIn) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if (loggedIn) {
            messaging.subscribeToTopic("LoggedIn");
            messaging.unsubscribeFromTopic("LoggedOut");
        } else {
            messaging.subscribeToTopic("LoggedOut");
            messaging.unsubscribeFromTopic("LoggedIn");
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Opens a maps app at the point with a label; without one, the map web page. NEW_TASK because
     * the caller passes the application context.
     */
    public void OpenGoogleMaps(Context context, double lat, double lng, String label) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode(label) + ")"));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query=" + lat + "," + lng));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * type is "fb", "ig" or "tw". The network's app opens the page when one handles its URI,
     * otherwise the web page opens.
     */
    public void openSocialNetwork(Context context, String type, String id) {
        String appUri;
        String webUrl;
        switch (type) {
            case "fb":
                appUri = Config.FBAddressURI;
                webUrl = Config.FBAddressComplete;
                break;
            case "ig":
                appUri = Config.InstaURI;
                webUrl = Config.InstaComplete;
                break;
            default:
                appUri = Config.TwitterURI;
                webUrl = Config.TwitterComplete;
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri + id));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl + id));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Text that does not match inPattern is returned unchanged.
     */
    public static String FormateDate(String date, String inPattern, String outPattern) {
        try {
            Date d = new SimpleDateFormat(inPattern, Locale.US).parse(date);
            return new SimpleDateFormat(outPattern).format(d);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * millis is epoch milliseconds as text; an empty format means "dd-MM-yyyy hh:mm a".
     */
    public static String ConvertMilliSecondsToFormattedDate(String millis, String format) {
        if (format == null || format.isEmpty()) {
            format = "dd-MM-yyyy hh:mm a";
        }
        return new SimpleDateFormat(format).format(new Date(Long.parseLong(millis)));
    }

    // Lower-case hex of the UTF-8 text's SHA-256.
    public static String getSha256Hash(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Asks the server for the caller's address (plain text) through the app's queue and hands it
     * to onSuccess, or the error text to onError. Not cached: the address changes with the network.
     */
    public static void getDeviceIP(final VolleyCallBack callBack) {
        AppController app = AppController.getInstance();
        StringRequest request = new StringRequest(Request.Method.GET, app.getString(R.string.api_base) + "ip",
                response -> callBack.onSuccess(response.trim()),
                error -> callBack.onError(String.valueOf(error.getMessage())));
        request.setShouldCache(false);
        app.addToRequestQueue(request);
    }

    public static void ShowDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
