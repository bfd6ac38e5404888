/*
 * Shows up to five rating questions passed in the intent and posts their ratings to the server.
 * onCreate splits the Questions extra on underscores, reveals one row per question and reads the
 * stored mobile number. The submit button checks the transaction id, that number and connectivity
 * before calling SendSurvey, which thanks the user, closes the screen and sends the ratings as
 * query parameters of a POST whose reply is ignored. Back and the go-back label both route through
 * ShowToast, which closes the screen only once submitIsDone is set.
 */
package com.draranor.tarfeeh.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.ConnectionDetector;
import com.draranor.tarfeeh.app.AppController;

public class Survey extends AppCompatActivity {
    /**
     * tid stays null unless the intent carries Transaction_ID, and the submit handler checks for
     * that.
     */
    String mobnum, tid=null, questionsText;
    String[] questions;
    LinearLayout lq1, lq2, lq3, lq4, lq5;
    RatingBar r1, r2, r3, r4, r5;
    TextView goBack, q1, q2, q3, q4, q5;
    Button submit;
    boolean submitIsDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        goBack = (TextView) findViewById(R.id.gobackTV);
        lq1 = (LinearLayout) findViewById(R.id.lq1);
        lq2 = (LinearLayout) findViewById(R.id.lq2);
        lq3 = (LinearLayout) findViewById(R.id.lq3);
        lq4 = (LinearLayout) findViewById(R.id.lq4);
        lq5 = (LinearLayout) findViewById(R.id.lq5);

        q1 = (TextView) findViewById(R.id.q1);
        q2 = (TextView) findViewById(R.id.q2);
        q3 = (TextView) findViewById(R.id.q3);
        q4 = (TextView) findViewById(R.id.q4);
        q5 = (TextView) findViewById(R.id.q5);

        r1 = (RatingBar) findViewById(R.id.ratingBar1);
        r2 = (RatingBar) findViewById(R.id.ratingBar2);
        r3 = (RatingBar) findViewById(R.id.ratingBar3);
        r4 = (RatingBar) findViewById(R.id.ratingBar4);
        r5 = (RatingBar) findViewById(R.id.ratingBar5);

        submit = (Button) findViewById(R.id.submit_btn);

        // Questions arrive as one underscore-joined string. For example, "Speed_Quality" gives two
        // visible rows.
        if(getIntent().getExtras().containsKey("Transaction_ID")){
            tid = getIntent().getStringExtra("Transaction_ID");
            questionsText = getIntent().getStringExtra("Questions");
            if(questionsText.length()>0)
                questions = questionsText.split("_");
        }

        // i counts from 1 while questions is 0-based, hence questions[i-1] in each case. Any
        // question past the fifth is skipped because only five rows exist.
        for(int i=1; i<=questions.length; i++){
            if(i<=5){
                switch(i){
                    case 1:
                        lq1.setVisibility(View.VISIBLE);
                        q1.setText(questions[0]);
                        break;
                    case 2:
                        lq2.setVisibility(View.VISIBLE);
                        q2.setText(questions[1]);
                        break;
                    case 3:
                        lq3.setVisibility(View.VISIBLE);
                        q3.setText(questions[2]);
                        break;
                    case 4:
                        lq4.setVisibility(View.VISIBLE);
                        q4.setText(questions[3]);
                        break;
                    case 5:
                        lq5.setVisibility(View.VISIBLE);
                        q5.setText(questions[4]);
                        break;
                }
            }
        }

        SharedPreferences mPref = getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        // Falls back to "0", which is shorter than four characters and so trips the missing-number
        // check on submit.
        mobnum = mPref.getString("mobilenumber", "0");

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a missing transaction id, then a mobile number under four
                // characters, each of which closes the screen. Only then is connectivity tested,
                // and being offline keeps the screen open for another try.
                if(tid==null){
                    Toast.makeText(getApplicationContext(), getText(R.string.transactionIDmissing), Toast.LENGTH_SHORT).show();
                    finish();
                }else if(mobnum.length()<4){
                    Toast.makeText(getApplicationContext(), getText(R.string.mobilenumberismissing), Toast.LENGTH_SHORT).show();
                    finish();
                }else if(new ConnectionDetector(getApplicationContext()).isConnectingToInternet()){
                    SendSurvey();
                }else{
                    Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowToast();
            }
        });
    }

    public void SendSurvey(){
        // The thank-you toast and finish() come before the request is built, so the user never
        // waits on or sees the server reply.
        Toast.makeText(getApplicationContext(), getText(R.string.ThankyouForYourFeedback), Toast.LENGTH_SHORT).show();
        finish();

        SharedPreferences mPref = getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        // Re-reads the number from the same preferences file that onCreate used.
        mobnum = mPref.getString("mobilenumber", "0");
        String baseUrl = Config.getURL(Survey.this);
        // getRating() returns a float, so each value is sent as, for example, r1=4.0, taken from
        // the bar's current state.
        String URL = baseUrl+ "opname=SubmitSuvey&mobnum="+mobnum+"&tid="+ tid +"&r1="+r1.getRating()+"&r2="+r2.getRating()+"&r3="+r3.getRating()+"&r4="+r4.getRating()+"&r5="+r5.getRating();

        // Both listeners are empty, so neither success nor failure is reported to the user.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL, response -> {
                }, error -> {
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Back never leaves the screen directly; ShowToast decides.
     */
    @Override
    public void onBackPressed() {
        ShowToast();
    }
    public void ShowToast(){
        // While submitIsDone is false, leaving is refused with a prompt to submit first.
        if(submitIsDone)
            finish();
        else Toast.makeText(getApplicationContext(), getText(R.string.submitFirst), Toast.LENGTH_SHORT).show();
    }
}
