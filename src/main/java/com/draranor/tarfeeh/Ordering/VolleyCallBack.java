/*
 * Callback for a request that delivers either a result or an error string.
 */
package com.draranor.tarfeeh.Ordering;

public interface VolleyCallBack {
    void onSuccess(String result);

    void onError(String result);
}
