package com.draranor.tarfeeh.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draranor.tarfeeh.app.AppController;

/**
 * Tells whether the device has a connected network. The constructor only keeps the context, which
 * may be null (MyProfile builds one in a field initialiser); then the application is asked.
 */
public class InternetDetect {

    private Context _context;

    public InternetDetect(Context context) {
        this._context = context;
    }

    public boolean isConnectingToInternet() {
        Context ctx = _context != null ? _context : AppController.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }
}
