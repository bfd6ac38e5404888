/*
 * Checks the feedback and contact-us screens: contact figures read from stored preferences,
 * buttons that start a chat, an e-mail or the FAQ page, and a message form that checks its text
 * before starting an e-mail chooser addressed to support. Started intents are taken one at a time
 * through BrandsTest.next, which returns null when none is left.
 */
package com.draranor.tarfeeh;

import static com.draranor.tarfeeh.BrandsTest.next;
import static com.draranor.tarfeeh.BrandsTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.draranor.tarfeeh.Activities.TermsAboutPP;
import com.draranor.tarfeeh.Fragments.ContactUs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Feedback, contact us. */
public class FeedbackTest extends AppTest {

    /**
     * Intents started while the screen opens are drained, so the first next() in a test returns
     * only what the test's own taps start.
     */
    private static BaseDrawerActivity feedback() {
        BaseDrawerActivity drawer = signedIn();
        open(drawer, R.id.nav_feedback);
        waitFor(() -> drawer.findViewById(R.id.wa_img) != null);
        while (next() != null) ;
        return drawer;
    }

    private static void send(BaseDrawerActivity drawer, String message) {
        ((EditText) drawer.findViewById(R.id.messageET)).setText(message);
        drawer.findViewById(R.id.sendEmailBtn).performClick();
    }

    /** The e-mail inside the chooser just started, checked for the support address and the user block. */
    private static Intent supportEmail(String message) {
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@feedback.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Feedback - Sara Ali", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the card-number and mobile-number lines and end with the typed
        // message, so any text after the message fails the check.
        assertTrue(text, text.contains("***CardNum  : 1234567812345678***") && text.contains("***Mobile :  0500000001***")
                && text.endsWith(message));
        return email;
    }

    @Test
    public void feedbackShowsStoredContactsOpensTheAppsAndSendsTheForm() throws Exception {
        // The chat app's package is registered with a launcher activity so the app treats it as
        // installed; no such package is added for the second messenger, which is why the
        // not-installed toast appears.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        pm.addActivityIfNotPresent(whatsapp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(whatsapp, launcher);
        BaseDrawerActivity drawer = feedback();
        assertEquals("920000000", ((TextView) drawer.findViewById(R.id.mobnumTV)).getText().toString());
        assertEquals("966500000000", ((TextView) drawer.findViewById(R.id.mobnumTVDash)).getText().toString());

        drawer.findViewById(R.id.wa_img).performClick();
        Intent chat = next();
        assertEquals(Intent.ACTION_SEND, chat.getAction());
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        // The chat intent targets that app's conversation class and passes the stored chat number,
        // with a fixed suffix, as its jid.
        assertEquals("966500000000@s.whatsapp.net", chat.getStringExtra("jid"));

        drawer.findViewById(R.id.tg_img).performClick();
        assertEquals("Telegram is not installed", ShadowToast.getTextOfLatestToast());

        drawer.findViewById(R.id.ea_img).performClick();
        // The e-mail button wraps its message in a chooser; the address is the contact e-mail
        // stored in the program preferences.
        Intent email = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"care@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        drawer.findViewById(R.id.faq_img).performClick();
        TermsAboutPP faq = follow(drawer, TermsAboutPP.class);
        // The FAQ page is loaded from the server's pages folder into TermsAboutPP's WebView.
        assertEquals(StubServer.BASE + "pages/faq.html", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

        send(drawer, "The burger was great, thanks!");
        supportEmail("The burger was great, thanks!");
    }

    @Test
    public void feedbackFormRefusesEmptyAndShortMessages() {
        BaseDrawerActivity drawer = feedback();
        // A blank message and a ten-character one padded with spaces are each refused with their
        // own toast, and no intent is started.
        send(drawer, "   ");
        assertEquals("Please write something", ShadowToast.getTextOfLatestToast());
        send(drawer, " 0123456789 ");
        assertEquals("The message is too short", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void contactUsInTheDrawerChecksTheMessageAndSendsAnEmail() {
        BaseDrawerActivity drawer = signedIn();
        // ContactUs is placed with commitNow, so it is attached and has set the title before the
        // next line runs.
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.content_base_drawer, ContactUs.newInstance()).commitNow();
        assertEquals("Contact Us", drawer.getTitle().toString());
        while (next() != null) ;

        // "Hello" is refused as too short and starts nothing; a longer message goes to the same
        // support e-mail as the feedback form.
        send(drawer, "Hello");
        assertEquals("The message is too short", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        send(drawer, "Please call me about my points");
        supportEmail("Please call me about my points");
    }
}
