package com.draranor.tarfeeh.Utils;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a reward claim queued while offline (SpinWheel, Scratch_View) once a network is back, and
 * tells the user the outcome with a notification. A failed request asks for the job to be retried.
 */
public class NetworkQeueReciever extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        final String title = extras.getString("title");
        final String msg = extras.getString("msg");

        StringRequest strReq = new StringRequest(Request.Method.GET, extras.getString("url"), response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String responseVal = jsonObject.getString("Response");
                if (responseVal.equalsIgnoreCase("Done")) {
                    ShowSimpleNotification.ShowNotification(getApplicationContext(), title, msg, true);
                } else {
                    // A refusal is shown as the claim screens show it: Response as title, Value as text.
                    ShowSimpleNotification.ShowNotification(getApplicationContext(), responseVal, jsonObject.optString("Value"), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jobFinished(params, false);
        }, error -> jobFinished(params, true));

        // Sent once with no retries, like the claim screens.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
