// Stand-in for the PayFort SDK's FortRequest: holds the purchase request map handed to
// FortSdk.registerCallback.
package com.payfort.sdk.android.dependancies.models;

import java.util.Map;

public class FortRequest {

    private Map<String, Object> requestMap;

    public Map<String, Object> getRequestMap() {
        return requestMap;
    }

    public void setRequestMap(Map<String, Object> requestMap) {
        this.requestMap = requestMap;
    }

    // The stand-in shows no response page.
    public void setShowResponsePage(boolean showResponsePage) {
    }
}
