/*
 * Drives the account screens through Robolectric as a user would, against the stub server reset
 * before each test. The helpers reach a screen by its real entry point, type into fields, click,
 * then use follow to wait for and build the next started screen. Assertions check the stub
 * server's store, the shared preferences the screens write, toasts and dialog texts. A test that
 * expects no navigation checks nextStarted for null.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.tarfeeh.Activities.ForgetPassword_activity;
import com.draranor.tarfeeh.Activities.SignIn;
import com.draranor.tarfeeh.Activities.SignUp;
import com.draranor.tarfeeh.Activities.VerifyAccount_Activity;
import com.draranor.tarfeeh.Activities.Welcome;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign up, forgotten password, verify mobile, and the rules they rest on. */
public class AccountTest extends AppTest {

    /**
     * Goes through Welcome's sign-up button rather than building SignUp directly, so the
     * navigation itself is checked by follow.
     */
    private SignUp signUpForm() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.signup_btn).performClick();
        return follow(welcome, SignUp.class);
    }

    /**
     * Sets the text directly; no key events or focus changes happen.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills every field, with fixed values except mobile and email, and clicks sign up; the form
     * is returned so a test can inspect it when a check stops the submit.
     */
    private SignUp submit(String mobile, String email) {
        SignUp signUp = signUpForm();
        type(signUp, R.id.mobile_editor, mobile);
        type(signUp, R.id.fname_editor, "Lina");
        type(signUp, R.id.lname_editor, "Fahad");
        type(signUp, R.id.email_editor, email);
        type(signUp, R.id.password_editor, "lina123");
        type(signUp, R.id.DOB_editor, "03/15/1996");
        type(signUp, R.id.city_editor, "Dammam");
        signUp.findViewById(R.id.signup_btn).performClick();
        return signUp;
    }

    /**
     * Signs in with a seeded account whose MobileVerified is "0"; the tests expect SignIn to send
     * it to the verify screen.
     */
    private VerifyAccount_Activity verifyScreenOfUnverifiedUser() {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signIn, R.id.useremail, "0500000003");
        type(signIn, R.id.password, "huda123");
        signIn.findViewById(R.id.signin).performClick();
        return follow(signIn, VerifyAccount_Activity.class);
    }

    /**
     * Waiting on the type matters: the progress dialog is the latest dialog until the answer
     * arrives.
     */
    private static String latestDialogMessage() {
        // the progress dialog comes first
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Beyond the stored customer, it checks that the password reached the server's store but never
     * appears in the recorded requests.
     */
    @Test
    public void signUpRegistersTheCustomerThenAsksForTheMobileCode() {
        VerifyAccount_Activity verify = follow(submit("0500000009", "lina@example.com"), VerifyAccount_Activity.class);

        assertEquals("Fahad", StubServer.store().customer("0500000009").get("LastName").getAsString());
        assertEquals("0", StubServer.store().customer("0500000009").get("MobileVerified").getAsString());
        assertEquals("0500000009", ((TextView) verify.findViewById(R.id.mobileTV)).getText().toString());
        SharedPreferences sp = verify.getSharedPreferences("program_128", Activity.MODE_PRIVATE);
        assertEquals("Lina Fahad", sp.getString("FullName", ""));
        assertEquals(StubServer.store().customer("0500000009").get("CardNo").getAsString(), sp.getString("CardNumber", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(verify).getBoolean("119", false));
        assertEquals("lina123", StubServer.store().password("0500000009"));
        assertFalse(StubServer.store().records("requests").toString().contains("lina123"));
    }

    /**
     * The right code is read from the stub store, so it does not depend on how the server makes
     * codes.
     */
    @Test
    public void rightCodeLogsInAndOpensTheDrawer() {
        VerifyAccount_Activity verify = verifyScreenOfUnverifiedUser();
        type(verify, R.id.code_editor, StubServer.store().verificationCode("0500000003"));
        verify.findViewById(R.id.verify_btn).performClick();
        follow(verify, BaseDrawerActivity.class);

        assertEquals("1", StubServer.store().customer("0500000003").get("MobileVerified").getAsString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(verify).getBoolean("LoggedIn", false));
        assertEquals("0500000003", verify.getSharedPreferences("program_128", Activity.MODE_PRIVATE).getString("mobilenumber", ""));
    }

    /**
     * The old seeded password must no longer match, showing the server really reset it.
     */
    @Test
    public void forgottenPasswordShowsTheServersAnswer() {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.findViewById(R.id.forgetpassword).performClick();
        ForgetPassword_activity forget = follow(signIn, ForgetPassword_activity.class);
        type(forget, R.id.mobile_editor, "0500000001");
        forget.findViewById(R.id.send_btn).performClick();

        assertEquals("A new password was sent to 0500000001", latestDialogMessage());
        assertNotEquals("sara123", StubServer.store().password("0500000001"));
    }

    /**
     * Three cases in turn: empty mobile, bad email, taken mobile; the request count of 0 after the
     * first two proves both were stopped before any call.
     */
    @Test
    public void signUpFieldChecks() {
        SignUp signUp = submit("", "lina@example.com");
        assertNotNull(signUp.findViewById(R.id.mobile_editor).getAnimation());

        signUp = submit("0500000009", "lina.example.com");
        assertNotNull(signUp.findViewById(R.id.email_editor).getAnimation());
        assertEquals(signUp.getString(R.string.envalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StubServer.store().records("requests").size());

        signUp = submit("0500000001", "lina@example.com");
        // Earlier toasts remain the latest until the server answers, so the wait matches on the
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("already registered"));
        assertEquals("Failed! This mobile number is already registered", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(signUp));
    }

    /**
     * The user stays unverified and no screen opens after a wrong code.
     */
    @Test
    public void wrongCodeShowsTheServersMessage() {
        VerifyAccount_Activity verify = verifyScreenOfUnverifiedUser();
        type(verify, R.id.code_editor, "0000");
        verify.findViewById(R.id.verify_btn).performClick();

        assertEquals("Wrong code", latestDialogMessage());
        assertEquals("0", StubServer.store().customer("0500000003").get("MobileVerified").getAsString());
        assertNull(nextStarted(verify));
    }

    /**
     * Opens the screen directly; reaching it from SignIn is covered above.
     */
    @Test
    public void unknownMobileForTheForgottenPassword() {
        ForgetPassword_activity forget = Robolectric.buildActivity(ForgetPassword_activity.class).setup().get();
        type(forget, R.id.mobile_editor, "0599999999");
        forget.findViewById(R.id.send_btn).performClick();

        // Toasts are reset between tests, so any toast here is this test's answer.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed! No account for this mobile number", ShadowToast.getTextOfLatestToast());
    }
}
