package com.draranor.tarfeeh.Utils;

import android.content.Context;

import com.draranor.tarfeeh.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Server addresses and keys. Both API bases come from the api_base resource; callers append
 * "opname=..." directly. Fort_TokenURL is set by AppController when the app starts.
 */
public class Config {

    public static final String secretKey = "tarfeeh-secret";
    public static final String merchantKey = "tarfeeh-merchant";
    public static final String PROG_ID = "119";

    public static String Fort_TokenURL;
    public static final String Fort_AccessCode = "stub-access";
    public static final String Fort_MerchantID = "stub-merchant";
    public static final String Fort_req_phrase = "stubreq";
    public static final String Fort_resp_phrase = "stubresp";

    // App URI prefix and web URL prefix per network; the page id is appended.
    public static final String FBAddressURI = "fb://page/";
    public static final String FBAddressComplete = "https://www.facebook.com/";
    public static final String InstaURI = "instagram://user?username=";
    public static final String InstaComplete = "https://www.instagram.com/";
    public static final String TwitterURI = "twitter://user?screen_name=";
    public static final String TwitterComplete = "https://twitter.com/";

    public Config() {
    }

    public static String getURL(Context ctx) {
        return ctx.getString(R.string.api_base) + "api.ashx?";
    }

    public static String getURLV2POST(Context ctx) {
        return ctx.getString(R.string.api_base) + "v2.ashx?";
    }

    public static Map<String, String> getV2PostHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("mms_secretkey", secretKey);
        headers.put("mms_merchant", merchantKey);
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
