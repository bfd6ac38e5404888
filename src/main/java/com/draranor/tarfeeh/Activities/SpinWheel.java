/*
 * Shows a reward wheel for the stored card number. onCreate checks connectivity and calls
 * GetWheelRewards, which fetches the card's entries and either builds the wheel through ShowWheel
 * or, when the server reports a non-zero status, shows the last won reward saved in preferences.
 * The shared spinned flag allows one spin per activity instance. When the wheel stops, the landed
 * title is matched back to its reward, and SendRewards calls that reward's URL with the card
 * number appended. A successful claim shows a dialog and saves the won title and description;
 * offline on Lollipop and later, the claim is handed to a scheduled job instead.
 */
package com.draranor.tarfeeh.Activities;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adefruandta.spinningwheel.SpinningWheelView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.draranor.tarfeeh.Model.Wheel;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.ConnectionDetector;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.Utils.NetworkQeueReciever;
import com.draranor.tarfeeh.Utils.ShowSimpleNotification;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the dialog-fragment click callbacks, of which only the close action does
 * anything here.
 */
public class SpinWheel extends AppCompatActivity implements  GeneralDialogFragment.OnDialogFragmentClickListener {
    TextView card_title, card_subtitle, spincenterTV, alreadyWonTV, alreadyWonItemTV, nopromocodes, lastitemTV;
    /**
     * Parsed rewards in server order, kept index-aligned with wheelItems so a landed title can be
     * mapped back to its reward.
     */
    List<Wheel> rewardsItems = new ArrayList<>();
    List<String> wheelItems = new ArrayList<>();
    /**
     * Each parsed colour sits at its item's index, and colors counts how many parsed. The array is
     * handed to the wheel only when that count equals the item count.
     */
    int[] wheelItemsColor = new int[20];
    int colors = 0;
    /**
     * Set by the first tap on either the spin button or the wheel centre, so the wheel turns at
     * most once per activity instance.
     */
    boolean spinned = false;
    /**
     * title and msg hold the reward the wheel landed on. SendRewards reads them when the reply
     * arrives and when building job extras.
     */
    String lastItem = "", title = "", msg ="";
    RelativeLayout speenwheelLayout;
    SpinningWheelView spinwheel;
    /**
     * Private preferences file that supplies CardNumber and keeps wonTitle and wonDesc; Survey
     * reads the same file.
     */
    SharedPreferences sp;
    ProgressBar spinner;
    LinearLayout alreadywonTVLayout, noInternetLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spinwheel_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spinwheel = (SpinningWheelView) findViewById(R.id.spinwheel);
        spincenterTV = (TextView) findViewById(R.id.spincenterTV);
        alreadyWonTV = (TextView) findViewById(R.id.alreadyWonTV);
        alreadyWonItemTV = (TextView) findViewById(R.id.alreadyWonItemTV);
        alreadywonTVLayout = (LinearLayout) findViewById(R.id.alreadywonTVLayout);
        speenwheelLayout = (RelativeLayout) findViewById(R.id.speenwheelLayout);
        spinner = (ProgressBar) findViewById(R.id.spinner);

        // Both result layouts start hidden, and the server reply decides which one appears.
        speenwheelLayout.setVisibility(View.GONE);
        alreadywonTVLayout.setVisibility(View.GONE);
        noInternetLayout = (LinearLayout) findViewById(R.id.noInternetLayout);

        this.sp =  getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        setSupportActionBar( ((Toolbar) findViewById(R.id.toolbar)));
        getSupportActionBar().setTitle(getText(R.string.wheelofrewards));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        alreadyWonTV.setVisibility(View.GONE);
        InternetDetect id = new InternetDetect(getApplicationContext());


        // Without a connection no request is made, and the offline layout replaces the progress
        // spinner.
        if(id.isConnectingToInternet())
            GetWheelRewards();
        else{
            spinner.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
             noInternetLayout = (LinearLayout) findViewById(R.id.noInternetLayout);
        }
    }

    private static void showOrHideView(View view,boolean show) {
        view.animate()
                .alpha(show ? 1.0f : 0.0f)
                .setDuration(100)
                .setInterpolator(new DecelerateInterpolator());
    }

    private void GetWheelRewards(){
        // The card number falls back to "0" when none is stored, so the request is still sent.
        String url = Config.getURL(SpinWheel.this) +"opname=getgamifications&cardno="+ sp.getString("CardNumber", "0");

        spinner.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                spinner.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Both keys are required. A missing one throws JSONException and ends in the
                    // unknown-error toast.
                    String Response = jsonObject.getString("Response");
                    String Status = jsonObject.getString("Status");
                    // A Response other than Done is dropped silently: the spinner hides, but
                    // neither the wheel nor the already-won view is shown.
                    if(Response.equalsIgnoreCase("Done")){
                        // Status "0" builds the wheel from Values, and any other value takes the
                        // branch below.
                        if(Status.equalsIgnoreCase("0")){
                            JSONArray wheelList = jsonObject.getJSONArray("Values");
                            for(int i=0; i< wheelList.length(); i++){
                                // Each array element is turned into text and reparsed as an
                                // object.
                                JSONObject wheelObj = new JSONObject(wheelList.getString(i));
                                Wheel wheel = new Wheel(wheelObj.getString("GamificationID"),
                                                        wheelObj.getString("Title"),
                                                        wheelObj.getString("Description"),
                                                        wheelObj.getString("URL"),
                                                        wheelObj.getString("Image"));
                                // The title goes into both lists at the same index, which keeps
                                // rewardsItems and wheelItems aligned.
                                rewardsItems.add(wheel);
                                wheelItems.add(wheelObj.getString("Title"));
                                if(wheelObj.has("Color")) {
                                    // A colour that cannot be parsed counts as missing.
                                    try {
                                        int myColor = android.graphics.Color.parseColor(wheelObj.getString("Color"));
                                        // A missing or bad colour leaves a gap at its index. For
                                        // example, 3 items with 2 valid colours give colors = 2,
                                        // so the size check in ShowWheel fails and the wheel keeps
                                        // its default colours.
                                        wheelItemsColor[i] = myColor;
                                        colors++;
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // An empty Values array leaves the screen with neither wheel nor
                            // message.
                            if(rewardsItems.size()>0)
                                ShowWheel();
                        }else{
                            // Did participate before
                            speenwheelLayout.setVisibility(View.GONE);
                            alreadywonTVLayout.setVisibility(View.VISIBLE);
                            alreadyWonTV.setVisibility(View.VISIBLE);
                            // Shows what SendRewards saved after the last successful claim, or "-"
                            // on each line if nothing was saved on this device.
                            alreadyWonItemTV.setText(sp.getString("wonTitle", "-")+"\n"+sp.getString("wonDesc", "-"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getText(R.string.unkownError), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only hides the spinner; no message is shown.
                spinner.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        if (connectionDetector.isConnectingToInternet())
        {
            // With zero retries, a timed-out request fails once instead of being resent.
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strReq);
        } else{
            spinner.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wires two spin triggers that share the spinned flag, the spin button and the centre label.
     * It then loads the titles into the wheel and attaches the stop handler that claims the
     * reward.
     */
    private void ShowWheel(){
        findViewById(R.id.spinBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.spinBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!spinned){
                    Log.e("BUTTON PRESSED", "TRUE");

                    spinned = true;
                    spincenterTV.setEnabled(false);
                    spinwheel.rotate(90f, 10000, 30);
                    // The button also stops taking clicks, though spinned already blocks a second
                    // spin.
                    findViewById(R.id.spinBtn).setClickable(false);
                }
            }
        });


        speenwheelLayout.setVisibility(View.VISIBLE);
        alreadyWonTV.setVisibility(View.GONE);

        spinwheel.setItems(wheelItems);
        spinwheel.setEnabled(false);

        // Custom colours are applied only when every item parsed one. With 4 items and colors = 4
        // they are used; with colors = 3 they are skipped.
        if(wheelItems.size()==colors)
            spinwheel.setColors(wheelItemsColor);


        spincenterTV.setEnabled(true);
        spincenterTV.setText(R.string.spin);
        spincenterTV.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!spinned){
                    spinned = true;
                    spincenterTV.setEnabled(false);
                    spinwheel.rotate(90f, 10000, 30);
                }
            }
        });
        spinwheel.setOnRotationListener(new SpinningWheelView.OnRotationListener<String>() {
            @Override
            public void onRotation() {
            }
            @Override
            public void onStopRotation(String item) {


                String url = "";

                // Case-insensitive search by title. If several rewards share a title the last one
                // wins, and if none matches, url stays empty and no claim is sent.
                for(int i=0; i< wheelItems.size(); i++){
                    if(item.equalsIgnoreCase(rewardsItems.get(i).getTitle())){
                        title = rewardsItems.get(i).getTitle();
                        msg = rewardsItems.get(i).getDescription();
                        url = rewardsItems.get(i).getUrl();
                    }
                }
                spincenterTV.setEnabled(true);
                spincenterTV.setText(null);
                // Spaces become line breaks so the landed title fits inside the centre label.
                spincenterTV.setText(item.replace(" ", "\n"));
                // The card number is appended straight onto the reward URL, with no separator
                // added.
                if(url.length()>0)
                    SendRewards(url+ sp.getString("CardNumber", "0"));

            }
        });

    }
    /**
     * showHeader switches to the header-with-title style; otherwise the builder's default style is
     * kept.
     */
    private void showDialog(final String header, String title, String message, boolean showHeader){

        MaterialStyledDialog.Builder dialog = new MaterialStyledDialog.Builder(this);
        dialog.setIcon(R.drawable.ic_gift_icon);

        if(showHeader){
            dialog.setStyle(Style.HEADER_WITH_TITLE);
        }

        dialog.setTitle(title);
        dialog.setDescription(message);
        dialog.withDialogAnimation(true);
        dialog.withDarkerOverlay(true);
        dialog.setCancelable(false);
        dialog.setPositiveText(R.string.ok);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
            }
        });
        // A finishing activity cannot show a dialog, so the same title and message go out as a
        // notification instead.
        if(!isFinishing())
            dialog.show();
        else ShowSimpleNotification.ShowNotification(this, title, message, false);

    }

    /**
     * Claims the reward at url. title and msg are read from the fields when the reply arrives, so
     * they must already hold the landed reward.
     */
    public void SendRewards(String url){

        if(!isFinishing())
            spinner.setVisibility(View.VISIBLE);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, response -> {
                    // The isFinishing checks guard UI work, because the reply can arrive after the
                    // user has left the screen.
                    if(!isFinishing())
                        spinner.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String responseVal = jsonObject.getString("Response");

                        if(responseVal.equalsIgnoreCase("Done")){

                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
                            long now = calendar.getTimeInMillis();
                            showDialog("", title, msg, false);
                            // Saved only on a Done reply. GetWheelRewards reads these keys back
                            // for the already-participated view.
                            sp.edit().putString("wonTitle", title).putString("wonDesc", msg).apply();
                        }
                        else {
                            // For any other Response, the server's Response and Value strings
                            // become the dialog's title and text.
                            showDialog("", jsonObject.getString("Response"),jsonObject.getString("Value"), false);
                        }

                    } catch (JSONException e) {
                        // A reply that is not valid JSON or lacks Response ends here with a
                        // generic failure dialog.
                        e.printStackTrace();
                        if(!isFinishing())
                            showDialog("", getText(R.string.failedLabel).toString(), getText(R.string.unkownError).toString() , false);
                        Log.e("JSONException", e.toString());
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isFinishing()){
                    spinner.setVisibility(View.GONE);
                    showDialog("", getText(R.string.failedLabel).toString(),getText(R.string.errorTryAgain).toString(), false);
                }
                Log.e("VolleyError", error.toString());

            }
        });

        // Adding request to request queue
        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        if (connectionDetector.isConnectingToInternet())
        {
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strReq);
        }else{

            // JobScheduler exists from Lollipop on. On older versions an offline claim is not
            // queued, and only the toast appears.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                PersistableBundle extras = new PersistableBundle();
                extras.putString("url",url);
                extras.putString("title",title);
                extras.putString("msg",msg);
                JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName componentName = new ComponentName(this,NetworkQeueReciever.class);
                // The job id is fixed at 1, so scheduling again replaces a pending claim job
                // instead of adding a second one.
                JobInfo info = new JobInfo.Builder(1,componentName)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setExtras(extras)
                        .build();
                jobScheduler.schedule(info);
            }
            spinner.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as back.
        onBackPressed();
        return true;
    }

    /**
     * These dialog-fragment callbacks are no-ops here; only onClosedClicked dismisses its dialog.
     */
    @Override
    public void onCancelClicked(GeneralDialogFragment dialog) {

    }

    @Override
    public void onOkClicked(GeneralDialogFragment dialog) {

    }

    @Override
    public void onClosedClicked(GeneralDialogFragment dialog) {
        dialog.dismiss();

    }

    @Override
    public void onRedeemClicked(GeneralDialogFragment dialog, String ID, int Points, Button btn) {

    }
}
