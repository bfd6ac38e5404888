// Stand-in for the PayFort SDK's FortSdk: it takes no payment and ALWAYS answers unpaid.
// registerCallback posts, on the main looper, process(...), which calls onFailure with the request
// map and a declined response (status "13", response_code "13000", the request's
// merchant_reference). No key, setting or request makes it pay.
// The class is not final and the answer lives in the one protected method process(...); the
// singleton sits in the private static field "instance", filled lazily by getInstance(). Code among
// the tests alone may put a subclass there to follow a paid order.
package com.payfort.fort.android.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;

import java.util.HashMap;
import java.util.Map;

public class FortSdk {

    private static FortSdk instance;

    protected FortSdk() {
    }

    public static FortSdk getInstance() {
        if (instance == null) {
            instance = new FortSdk();
        }
        return instance;
    }

    // The Android ID, or a fixed text where the device has none.
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "stand-in-device";
    }

    public void registerCallback(final Activity activity, final FortRequest fortRequest, String environment,
                                 int requestCode, FortCallBackManager callBackManager,
                                 final FortInterfaces.OnTnxProcessed callback) {
        new Handler(Looper.getMainLooper()).post(() -> process(activity, fortRequest, callback));
    }

    protected void process(Activity activity, FortRequest fortRequest, FortInterfaces.OnTnxProcessed callback) {
        Map<String, Object> requestMap = fortRequest.getRequestMap();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("response_message", "Transaction declined (payment stand-in)");
        responseMap.put("status", "13");
        responseMap.put("response_code", "13000");
        responseMap.put("merchant_reference", requestMap.get("merchant_reference"));
        callback.onFailure(requestMap, responseMap);
    }
}
