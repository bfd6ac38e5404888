/*
 * Opens the Survey activity with a transaction id and the question string "Service_Speed_Taste",
 * then checks the two outcomes of its submit button. With both ids present, it thanks the user,
 * finishes and sends one survey record holding the mobile number, transaction id and one rating
 * per bar. With either id missing, it shows a toast naming the missing value, finishes and sends
 * nothing. The mobile number is read from the "program_128" preferences, so the test that expects
 * a send writes it first.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draranor.tarfeeh.Activities.Survey;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The survey of a transaction. */
public class SurveyTest extends AppTest {

    /**
     * Both extras are put on the intent before setup, so they are present when the activity
     * starts.
     */
    static Survey open(String transactionID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Survey.class)
                .putExtra("Transaction_ID", transactionID).putExtra("Questions", "Service_Speed_Taste");
        return Robolectric.buildActivity(Survey.class, intent).setup().get();
    }

    @Test
    public void ratingsAreSubmittedAndThanked() {
        // commit writes synchronously, unlike apply, so the number is stored before the activity
        // opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("program_128", Context.MODE_PRIVATE).edit()
                .putString("mobilenumber", "0500000001").commit();
        Survey survey = open("T88");
        // The question names arrive joined by underscores; three names make the second label read
        // Speed and show a third row, with no fourth.
        assertEquals("Speed", ((TextView) survey.findViewById(R.id.q2)).getText().toString());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.lq3).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.lq4).getVisibility());
        ((RatingBar) survey.findViewById(R.id.ratingBar1)).setRating(4);
        ((RatingBar) survey.findViewById(R.id.ratingBar3)).setRating(2);

        // The toast and finishing are checked right after the click, but the survey record only
        // once the server has stored it.
        survey.findViewById(R.id.submit_btn).performClick();
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isFinishing());
        waitFor(() -> StubServer.store().records("surveys").size() == 1);
        JsonObject sent = StubServer.store().records("surveys").get(0).getAsJsonObject();
        assertEquals("0500000001", sent.get("mobnum").getAsString());
        assertEquals("T88", sent.get("tid").getAsString());
        // Ratings are sent as float strings, so 4 becomes "4.0", and ratingBar2, never touched,
        // sends "0.0".
        assertEquals("4.0", sent.get("r1").getAsString());
        assertEquals("0.0", sent.get("r2").getAsString());
        assertEquals("2.0", sent.get("r3").getAsString());
    }

    @Test
    public void missingTransactionIdOrMobileNumberEndsWithItsToast() {
        // The missing transaction id is caught first; no mobile number is written in this test, so
        // the second survey fails on that.
        Survey noTransaction = open(null);
        noTransaction.findViewById(R.id.submit_btn).performClick();
        assertEquals("Transaction ID is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(noTransaction.isFinishing());

        Survey noMobile = open("T88");
        noMobile.findViewById(R.id.submit_btn).performClick();
        assertEquals("Mobile number is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(noMobile.isFinishing());
        waitFor(() -> true);
        // No entry under "requests" means neither failed submit reached the server.
        assertEquals(0, StubServer.store().records("requests").size());
    }
}
