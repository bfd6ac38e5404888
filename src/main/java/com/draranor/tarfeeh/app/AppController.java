package com.draranor.tarfeeh.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;

import java.io.File;

/**
 * The application object. It holds the app's single Volley queue, whose disk cache lets screens
 * read the last reply of a URL while offline, and sets the payment token address from api_base.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Config.Fort_TokenURL = getString(R.string.api_base) + "FortAPI/paymentApi";
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * The queue is built on first use. The cache is read from disk before the queue starts, so an
     * offline getCache().get(url) right after start already finds the stored replies.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(new File(getCacheDir(), "volley"));
            cache.initialize();
            mRequestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
