/*
 * Opens the settings, terms, FAQ and benefits pages from the drawer or the scratch screen, and
 * checks what each page shows. drawerOf writes a mobile number into the program preferences before
 * launching the drawer, so the drawer starts as a signed-in customer. checkPage checks a web
 * page's toolbar title and the last URL its WebView loaded, then presses the toolbar's back arrow
 * and expects the page to finish. The settings test checks that the push switch and the language
 * choice are written to preferences, and that the drawer reopens in the new language.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.draranor.tarfeeh.Activities.Scratch_View;
import com.draranor.tarfeeh.Activities.Settings;
import com.draranor.tarfeeh.Activities.TermsAboutPP;
import com.draranor.tarfeeh.Activities.WebViewWithBack;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, terms, FAQ and benefits pages. */
public class PagesTest extends AppTest {

    /**
     * The same preferences file the app reads the customer's data and flags from.
     */
    private static SharedPreferences program() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("program_128", Activity.MODE_PRIVATE);
    }

    private static BaseDrawerActivity drawerOf(String mobile) {
        // commit() writes synchronously, so the number is stored before the activity's create
        // reads it.
        program().edit().putString("mobilenumber", mobile).commit();
        return Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
    }

    /** Checks the page's title and address, then goes back with the toolbar's arrow. */
    private static void checkPage(Activity page, String title, String url) {
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        // ShadowWebView records the last URL passed to the WebView, so the test can check the
        // address without loading anything.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The toolbar's navigation arrow is an ImageButton child; clicking each ImageButton must
        // finish the page.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void settingsTurnsPushOffAndChangesTheLanguage() {
        BaseDrawerActivity drawer = drawerOf("0500000001");
        NavigationView nav = drawer.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.nav_settings).performClick();
        Settings settings = follow(drawer, Settings.class);

        settings.findViewById(R.id.pushSwitch).performClick();
        // The default in this read is true, so only a stored false passes; that proves the switch
        // wrote the flag.
        assertFalse(program().getBoolean("PushAllowed", true));

        settings.findViewById(R.id.languageLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(settings).getString("Locale", ""));
        // Changing the language relaunches the drawer, whose menu item must now carry its Arabic
        // title.
        BaseDrawerActivity again = follow(settings, BaseDrawerActivity.class);
        assertEquals("نشاطي", ((NavigationView) again.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_Activity).getTitle().toString());
    }

    @Test
    public void termsFromTheScratchCardAndFaqFromFeedback() {
        Scratch_View scratch = Robolectric.buildActivity(Scratch_View.class).setup().get();
        // The last child of the content root is tapped to reach the terms page.
        ViewGroup root = (ViewGroup) ((ViewGroup) scratch.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        TermsAboutPP terms = follow(scratch, TermsAboutPP.class);
        checkPage(terms, terms.getString(R.string.Terms), terms.getString(R.string.termswebview));

        BaseDrawerActivity drawer = drawerOf("0500000001");
        // The FAQ page loads a URL the drawer fetches and stores as contactus_faq, so the test
        // waits for it to be stored before opening feedback.
        waitFor(() -> program().contains("contactus_faq"));
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // The feedback fragment is added asynchronously, so the FAQ image only exists after the
        // transaction runs.
        waitFor(() -> drawer.findViewById(R.id.faq_img) != null);
        drawer.findViewById(R.id.faq_img).performClick();
        TermsAboutPP faq = follow(drawer, TermsAboutPP.class);
        checkPage(faq, faq.getString(R.string.faqTitle), program().getString("contactus_faq", "-"));
    }

    @Test
    public void benefitsCardOpensItsPage() {
        BaseDrawerActivity drawer = drawerOf("0500000001");
        View card = drawer.findViewById(R.id.ourmenu_card);
        card.performClick();
        WebViewWithBack page = follow(drawer, WebViewWithBack.class);
        checkPage(page, page.getString(R.string.Benefits), page.getString(R.string.benifitsWebView));
    }
}
