/*
 * Opens MyProfile from the drawer, switches its fields to edit mode, submits them, and checks what
 * reached the server store, the program preferences and the screen. profile keeps the fragment's
 * root view, and field reads from it, so profile must be set before any field lookup. error sets
 * one field, submits, reads the error shown on a given field, and puts the old text back. Each
 * check therefore starts from an otherwise valid form.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.DrawerTest.program;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draranor.tarfeeh.Fragments.MyProfile;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** My profile: fields, edit, update; the form's checks. */
public class ProfileTest extends AppTest {

    /**
     * Root view of the opened profile fragment; null until a test opens it.
     */
    private View profile;

    private EditText field(int id) {
        return profile.findViewById(id);
    }

    private void openAndEdit() {
        // The fields start read-only, as the first test asserts for city; the edit button enables
        // them.
        profile = DrawerTest.open(signedIn(), R.id.nav_Profile, MyProfile.class).getView();
        profile.findViewById(R.id.edit_btn).performClick();
    }

    @Test
    public void editedProfileIsSentStoredAndShown() {
        profile = DrawerTest.open(signedIn(), R.id.nav_Profile, MyProfile.class).getView();
        assertEquals("Sara", field(R.id.fname_editor).getText().toString());
        assertEquals("sara@example.com", field(R.id.email_editor).getText().toString());
        assertEquals("01/31/1990", field(R.id.DOB_editor).getText().toString());
        assertEquals("Riyadh", field(R.id.city_editor).getText().toString());
        assertTrue(((RadioButton) profile.findViewById(R.id.radioFemale)).isChecked());
        assertFalse(field(R.id.city_editor).isEnabled());

        profile.findViewById(R.id.edit_btn).performClick();
        field(R.id.lname_editor).setText("Hassan");
        field(R.id.city_editor).setText("Jeddah");
        ((CheckBox) profile.findViewById(R.id.married_btn)).setChecked(true);
        profile.findViewById(R.id.update_btn).performClick();
        waitFor(() -> profile.getContext().getString(R.string.updated_label).equals(ShadowToast.getTextOfLatestToast()));

        // The store keeps customers by mobile number, so this is the signed-in customer's saved
        // record.
        JsonObject c = StubServer.store().customer("0500000001");
        assertEquals("Hassan", c.get("LastName").getAsString());
        assertEquals("Jeddah", c.get("City").getAsString());
        assertEquals("Married", c.get("MaritalStatus").getAsString());
        assertEquals("F", c.get("Gender").getAsString());
        // Full name joins first and last names. The short name takes the first initial plus the
        // last name: "Sara" and "Hassan" give "S. Hassan".
        assertEquals("Sara Hassan", program(profile.getContext()).getString("FullName", ""));
        assertEquals("S. Hassan", program(profile.getContext()).getString("FFName", ""));
        assertEquals("Sara Hassan", ((TextView) profile.findViewById(R.id.nametop)).getText().toString());
        // After a successful update the form returns to read-only.
        assertFalse(field(R.id.city_editor).isEnabled());
    }

    /** Sets the field, taps update and returns the error it shows. */
    private String error(int id, String value, int errorOn) {
        // Keeps the old text so it can be restored, which stops one failing value from affecting
        // the next check.
        String old = field(id).getText().toString();
        field(id).setText(value);
        profile.findViewById(R.id.update_btn).performClick();
        // errorOn can differ from the edited field: a mismatched password is reported on the
        // repeat field. String.valueOf turns a missing error into the text "null".
        String shown = String.valueOf(field(errorOn).getError());
        field(id).setText(old);
        return shown;
    }

    @Test
    public void eachCheckShowsItsErrorAndAGoodPasswordIsSent() {
        openAndEdit();
        assertEquals("Enter your first name", error(R.id.fname_editor, "", R.id.fname_editor));
        assertEquals("Enter your last name", error(R.id.lname_editor, "", R.id.lname_editor));
        assertEquals("Can't be empty", error(R.id.email_editor, "", R.id.email_editor));
        assertEquals("Invalid email address", error(R.id.email_editor, "sara@", R.id.email_editor));
        assertEquals("Too short", error(R.id.city_editor, "", R.id.city_editor));
        assertEquals("Too short", error(R.id.password_editor, "abc", R.id.password_editor));
        field(R.id.repassword_editor).setText("abcdeX");
        // The repeat field was set to "abcdeX", so "abcdef" passes the length check but fails the
        // match.
        assertEquals("Passwords do not match", error(R.id.password_editor, "abcdef", R.id.repassword_editor));
        // None of the failed submissions may have sent the details request.
        assertFalse(StubServer.store().records("requests").toString().contains("sendcustomerdetails"));

        field(R.id.password_editor).setText("abcdef");
        field(R.id.repassword_editor).setText("abcdef");
        profile.findViewById(R.id.update_btn).performClick();
        waitFor(() -> "abcdef".equals(StubServer.store().password("0500000001")));
        // The married box was never touched here, so the status stays Single.
        assertEquals("Single", StubServer.store().customer("0500000001").get("MaritalStatus").getAsString());
    }

    @Test
    public void passwordGoesInTheBodyAndAnUpdateEndsAfterLeavingTheScreen() {
        BaseDrawerActivity drawer = signedIn();
        profile = DrawerTest.open(drawer, R.id.nav_Profile, MyProfile.class).getView();
        profile.findViewById(R.id.edit_btn).performClick();
        // The city contains an ampersand and spaces, and the password contains a hash sign, to
        // check how both are sent.
        field(R.id.city_editor).setText("Dammam & Khobar");
        field(R.id.password_editor).setText("pass#123");
        field(R.id.repassword_editor).setText("pass#123");
        profile.findViewById(R.id.update_btn).performClick();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_myCard, 0);
        // Runs the fragment switch now, so the screen is gone before the server's reply comes
        // back.
        drawer.getSupportFragmentManager().executePendingTransactions();    // left before the reply
        // The reply still updates the stored City preference after the screen has closed.
        waitFor(() -> "Dammam & Khobar".equals(program(drawer).getString("City", "")));
        assertEquals("pass#123", StubServer.store().password("0500000001"));
        // The store's copy has the spaces removed, while the preference keeps the text as typed.
        assertEquals("Dammam&Khobar", StubServer.store().customer("0500000001").get("City").getAsString());
        // The password was sent with the details, with no separate newpassword request.
        assertFalse(StubServer.store().records("requests").toString().contains("newpassword"));
    }

    @Test
    public void birthDateInTheFutureIsRefusedAndAPastOneIsSet() {
        openAndEdit();
        field(R.id.DOB_editor).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2090, 0, 1) is 1 January 2090, a future date. It
        // is refused and the old date stays.
        picker.updateDate(2090, 0, 1);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Date cant be in future", ShadowToast.getTextOfLatestToast());
        assertEquals("01/31/1990", field(R.id.DOB_editor).getText().toString());
        // (1985, 4, 20) is 20 May 1985, shown as MM/dd/yyyy: "05/20/1985".
        picker.updateDate(1985, 4, 20);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("05/20/1985", field(R.id.DOB_editor).getText().toString());
    }
}
