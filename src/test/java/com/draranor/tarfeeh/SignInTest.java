/*
 * Drives the SignIn activity under Robolectric against StubServer and checks what each sign-in
 * outcome leaves behind. A right password stores the profile and reaches the drawer, while a wrong
 * one shows a dialog with the server's message. An empty user field shakes and sends nothing, an
 * unverified number leads to verification, and a scanned card number lands in the user field. The
 * signIn helper builds a fresh activity, fills both fields and clicks sign in, and each test then
 * reads preferences, the store's "requests" records or the started activity.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draranor.tarfeeh.Activities.SignIn;
import com.draranor.tarfeeh.Activities.VerifyAccount_Activity;
import com.draranor.tarfeeh.Fragments.Dashboard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign in, scan the card into the user field. */
public class SignInTest extends AppTest {

    /**
     * Returns right after the click, so callers wait with follow or waitFor before checking
     * anything the server's reply causes.
     */
    private SignIn signIn(String user, String password) {
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) activity.findViewById(R.id.useremail)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.signin).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresTheProfileAndLandsOnTheOverview() {
        SignIn activity = signIn("0500000001", "sara123");
        // The profile checks come after follow so the login reply has been handled and the
        // preferences written by then.
        BaseDrawerActivity drawer = follow(activity, BaseDrawerActivity.class);

        // The profile is checked in the "program_128" private file, while the LoggedIn flag is
        // checked in the default preferences, so both places must be written.
        SharedPreferences sp = activity.getSharedPreferences("program_128", Activity.MODE_PRIVATE);
        assertEquals("0500000001", sp.getString("mobilenumber", ""));
        assertEquals("1234567812345678", sp.getString("CardNumber", ""));
        assertEquals("Sara Ali", sp.getString("FullName", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoggedIn", false));
        // The overview must be a Dashboard sitting in the content_base_drawer container of the
        // drawer activity.
        Dashboard overview = (Dashboard) drawer.getSupportFragmentManager().findFragmentById(R.id.content_base_drawer);
        assertNotNull(overview);
        // The name header is polled with waitFor rather than asserted at once, since the test
        // expects it to be filled later than the fragment.
        waitFor(() -> "Sara Ali".equals(((TextView) drawer.findViewById(R.id.name)).getText().toString()));
    }

    @Test
    public void passwordTravelsInTheBodyNotInTheUrl() {
        follow(signIn("0500000001", "sara123"), BaseDrawerActivity.class);
        // Record 0 is the first request the server saw, the login. Its text must hold opname,
        // userid and deviceid as query fields in that order and must not contain the password
        // anywhere.
        String login = StubServer.store().records("requests").get(0).getAsString();
        assertTrue(login, login.contains("opname=loginwithdetails&userid=0500000001&deviceid="));
        assertFalse(login, login.contains("sara123"));
    }

    @Test
    public void wrongPasswordShowsTheServersLoginValue() {
        signIn("0500000001", "nope");
        // The dialog is waited for because it appears only once the server has answered; its
        // message text must equal the server's "Wrong password".
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wrong password", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyUserFieldShakesAndSendsNothing() {
        SignIn activity = signIn("", "sara123");
        // A non-null animation on the user field is how the shake is detected.
        assertNotNull(activity.findViewById(R.id.useremail).getAnimation());
        waitFor(() -> true);
        // Zero recorded requests shows the empty field stopped the login before any call reached
        // the server.
        assertEquals(0, StubServer.store().records("requests").size());
    }

    @Test
    public void unverifiedMobileGoesToVerification() {
        // With 0500000003 the test expects a correct password to lead to VerifyAccount_Activity
        // instead of the drawer.
        SignIn activity = signIn("0500000003", "huda123");
        follow(activity, VerifyAccount_Activity.class);
    }

    @Test
    public void scanResultLandsInTheUserField() {
        // Camera permission is granted before the activity is built, so the click on scancardimg
        // goes straight to starting an activity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        activity.findViewById(R.id.scancardimg).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;

        // RESULT_OK with a SCAN_RESULT extra, returned for the same intent, must put the scanned
        // value into the user field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1234567812345678"));
        assertEquals("1234567812345678", ((EditText) activity.findViewById(R.id.useremail)).getText().toString());

        // A second scan that comes back cancelled with no data intent must show the "Scan
        // Cancelled!" toast.
        activity.findViewById(R.id.scancardimg).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Scan Cancelled!", ShadowToast.getTextOfLatestToast());
    }
}
