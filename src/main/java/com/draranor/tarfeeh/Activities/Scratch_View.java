/*
 * Runs a one-shot scratch-card reward. On start it fetches the gamification list for the stored
 * CardNumber, picks one entry at random and writes its Title onto the scratch view. Once the user
 * scratches past a small threshold, SendRewards claims that entry by calling its URL with the card
 * number appended, then shows the result in a dialog and stores the won title and description.
 * When offline, the claim is handed to a JobScheduler job instead. The viewScratched flag ties the
 * flow together: it makes the claim fire once, and it lets closeScratchView exit without
 * confirmation after a claim or a failed load.
 */
package com.draranor.tarfeeh.Activities;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cooltechworks.views.ScratchTextView;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.ConnectionDetector;
import com.draranor.tarfeeh.Utils.NetworkQeueReciever;
import com.draranor.tarfeeh.Utils.ShowSimpleNotification;
import com.draranor.tarfeeh.app.AppController;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scratch_View extends AppCompatActivity {
    /**
     * Holds CardNumber, which both requests read, and receives wonTitle and wonDesc after a
     * successful claim.
     */
    SharedPreferences sp;
    ProgressBar spinner;
    LinearLayout main_container;
    /**
     * Set once a claim has been attempted or the load has ended with nothing to lose; it blocks a
     * second claim and skips the exit confirmation.
     */
    boolean viewScratched=false;
    ScratchTextView scratchTextView;
    /**
     * The randomly chosen Values entry, read for URL, Title and Description; the listeners are
     * attached only after it is set.
     */
    JSONObject selectedObj;
    String coupon_label;
    TextView noMoreAttempsTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scratch_view);
        sp = getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);

        scratchTextView=(ScratchTextView)findViewById(R.id.idScratchCardTV);
        main_container=(LinearLayout)findViewById(R.id.main_container);
        spinner=(ProgressBar)findViewById(R.id.spinner);
        noMoreAttempsTV = (TextView)findViewById(R.id.noMoreAttempsTV);

        // Both views stay hidden until GetRewardsList learns whether a reward or the no-attempts
        // notice applies.
        main_container.setVisibility(View.GONE);
        noMoreAttempsTV.setVisibility(View.GONE);
        GetRewardsList();
    }

    /**
     * Back presses are swallowed, so the screen is left only through closeScratchView or an
     * explicit finish.
     */
    @Override
    public void onBackPressed() {
    }

    private void SetScratchViewListeners()
    {
        scratchTextView.setRevealListener(new ScratchTextView.IRevealListener() {
            @Override
            public void onRevealed(ScratchTextView tv) {
            }

            @Override
            public void onRevealPercentChangedListener(ScratchTextView stv, float percent) {
                // on reveal percent change
                if(percent>=0.05&&!viewScratched)
                {
                    // Past the 0.05 threshold the claim is sent once. A missing or empty URL sends
                    // nothing but still marks the card as scratched, so this listener never tries
                    // the claim again.
                    try{
                        String baseUrl=selectedObj.getString("URL");
                        if(baseUrl.length()>0){
                            SendRewards(baseUrl+sp.getString("CardNumber","0"));
                        }
                    }catch (Exception e){e.printStackTrace();}
                    viewScratched=true;
                    Toast.makeText(getApplicationContext(), "image is revealed", Toast.LENGTH_SHORT).show();
                }
                // From 0.5 on, the spinner is shown until a SendRewards response handler hides it.
                if (percent >= 0.5) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    private void GetRewardsList()
    {
        // CardNumber falls back to "0" when none is stored; with card 1234 the query ends
        // "opname=getgamifications&cardno=1234".
        String URL=Config.getURL(this)+ "opname=getgamifications&cardno=" +sp.getString("CardNumber","0");
        spinner.setVisibility(View.VISIBLE);
        main_container.setVisibility(View.GONE);

        StringRequest sr = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                spinner.setVisibility(View.GONE);
                try
                {
                    JSONObject allCardsResponce = new JSONObject(response);
                    String result = allCardsResponce.getString("Response");
                    String status=allCardsResponce.getString("Status");
                    // Only Response "Done" with Status "0" yields a playable card. "Done" with any
                    // other status means the attempts are used up, and any other Response counts
                    // as a failed load.
                    if(result.equalsIgnoreCase("Done"))
                    {if(status.equalsIgnoreCase("0")) {
                        JSONArray values = allCardsResponce.getJSONArray("Values");
                        //get random promotion
                        if(values.length()>0) {
                            main_container.setVisibility(View.VISIBLE);
                            Random r = new Random();
                            // nextInt(n) returns 0..n-1, so with 3 entries index 0, 1 or 2 is
                            // chosen with equal chance.
                            int i1 = r.nextInt(values.length());
                            selectedObj = new JSONObject(values.get(i1).toString());
                            coupon_label=selectedObj.getString("Title");
                            scratchTextView.setText(coupon_label);
                            SetScratchViewListeners();
                        }
                        else
                        {
                            // With no entries the container stays hidden and viewScratched stays
                            // false, so closing still asks for confirmation.
                            scratchTextView.setEnabled(false);
                        }
                   }
                    else
                        {
                            // Nothing is left to lose here, so closing skips the confirmation.
                            viewScratched=true;
                            noMoreAttempsTV.setVisibility(View.VISIBLE);
                            CommonFunctions.ShowDialog(Scratch_View.this,getText(R.string.info).toString(),
                                    getText(R.string.snw_alreadycompleted).toString());
                        }
                    }
                    else
                    {
                        viewScratched=true;
                        scratchTextView.setVisibility(View.GONE);
                        CommonFunctions.ShowDialog(Scratch_View.this, getText(R.string.info).toString(),
                                getText(R.string.errorTryAgain).toString());
                    }
                }catch (JSONException e){e.printStackTrace();
                    viewScratched=true;
                    scratchTextView.setVisibility(View.GONE);
                    CommonFunctions.ShowDialog(Scratch_View.this, getText(R.string.error).toString(),
                            getText(R.string.errorTryAgain).toString());
                }

              }},
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // A network failure also ends the round, and the flag lets the user leave
                        // without confirmation.
                        viewScratched=true;
                        spinner.setVisibility(View.GONE);
                        CommonFunctions.ShowDialog(Scratch_View.this, getText(R.string.error).toString(),
                                getText(R.string.errorTryAgain).toString());
                    }
                });

        ConnectionDetector cd=new ConnectionDetector(this.getApplicationContext());
        if (cd.isConnectingToInternet()){
            // Zero retries means a timed-out request goes once to the error listener instead of
            // being resent.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(sr);
        }
        else
        {
            // When offline, the flag stays false and the container stays hidden, so closing still
            // shows the loss warning.
            spinner.setVisibility(View.GONE);
            Toast.makeText(this.getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
        }

    }
    public void SendRewards(String url) {
        // When the entry lacks Title or Description, the text "null" is what the dialog, the saved
        // prefs and the job extras receive.
        String title="null";
        String description="null";
        try {
            title=selectedObj.getString("Title");
            description=selectedObj.getString("Description");
        }catch (Exception e){e.printStackTrace();}
        Log.e("SendRewards",url);
        final String finalTitle = title;
        final String finalDesc = description;
        StringRequest sr = new StringRequest(Request.Method.GET, url, response -> {
            spinner.setVisibility(View.GONE);
            try {
                JSONObject sndRewardResponse = new JSONObject(response);
                String status = sndRewardResponse.getString("Response");
                // On "Done", the entry's own title and description are shown and saved; otherwise
                // the server's Response and Value fields fill the dialog.
                if (status.equalsIgnoreCase("Done")) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
                    long timeInLong = cal.getTimeInMillis();
                    showDialog("", finalTitle, finalDesc, false);
                    sp.edit().putString("wonTitle", finalTitle).putString("wonDesc", finalDesc).apply();
                } else {
                    showDialog("", sndRewardResponse.getString("Response"), sndRewardResponse.getString("Value"), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Skipped while finishing, so a parse failure after leaving is only logged.
                if (!isFinishing())
                    showDialog("", getText(R.string.failedLabel).toString(), getText(R.string.unkownError).toString(), false);
                Log.e("JSONException", e.toString());
            }
        }, error -> {
            // While finishing, the error is only logged and the spinner is left as it is.
            if (!isFinishing()) {
                spinner.setVisibility(View.GONE);
                showDialog("", getText(R.string.failedLabel).toString(), getText(R.string.errorTryAgain).toString(), false);
            }
            Log.e("VolleyError", error.toString());
        });
        ConnectionDetector cd = new ConnectionDetector(this.getApplicationContext());
        if (cd.isConnectingToInternet()) {
            // This uses the same single-attempt policy as the list request.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(sr);
        } else {

            // JobScheduler exists only from API 21, so below that nothing is queued for an offline
            // claim.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PersistableBundle extras = new PersistableBundle();
                extras.putString("url", url);
                extras.putString("title", title);
                extras.putString("msg", description);
                JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                ComponentName componentName = new ComponentName(this, NetworkQeueReciever.class);
                // Job id 1 is fixed, so scheduling again replaces any pending claim job. It runs
                // on NetworkQeueReciever once any network is available, with url, title and msg in
                // its extras.
                JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setExtras(extras)
                        .build();
                jobScheduler.schedule(jobInfo);
            }
        }
    }

    /**
     * ShowHeader switches to the header-with-title style. The dialog can't be cancelled by back or
     * an outside touch, and its OK callback has no action of its own.
     */
    private void showDialog(final String type, String title,String description, boolean ShowHeader)
    {
        final MaterialStyledDialog.Builder dialog = new MaterialStyledDialog.Builder(this);
        dialog.setIcon(R.drawable.ic_gift_icon);
        if(ShowHeader)
            dialog.setStyle(Style.HEADER_WITH_TITLE);

        dialog.setTitle(title);
        dialog.setDescription(description);
        dialog.withDialogAnimation(true);
        dialog.withDarkerOverlay(true);
        dialog.setCancelable(false);
        dialog.setPositiveText(R.string.ok);
        dialog.onPositive((dialog1, which) -> {

        });

        // show the dialog while the activity is alive, otherwise fall back to a notification
        if(!isFinishing())
            dialog.show();
        else
            ShowSimpleNotification.ShowNotification(this,title,description,true);
    }
    /**
     * If the card is already scratched or the load failed, the screen closes at once; otherwise
     * the user confirms first, since leaving gives up the drawn reward.
     */
    public void closeScratchView(View v)
    {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage("You will lose this Reward");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                (dialog, which) -> finish());
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                (dialog, which) -> dialog.dismiss());
        if(viewScratched)
            this.finish();
        else
            alertDialog.show();
    }

    public void showTerms(View v)
    {
        startActivity(new Intent(getApplicationContext(),TermsAboutPP.class).putExtra("target","terms"));
    }
}
