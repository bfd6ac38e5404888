/*
 * Covers the start of the app: Splash moving to Welcome only after its delay, and choosing Arabic
 * in Welcome's language dialog. It also checks that the terms appear in a WebView inside a dialog,
 * and that a stored LoggedIn flag sends Welcome straight to the drawer exactly once. Timing is
 * controlled by advancing the main looper by fixed amounts, and dialogs are reached through
 * ShadowDialog. findWebView searches a dialog's view tree for the WebView.
 */
package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.draranor.tarfeeh.Activities.Splash;
import com.draranor.tarfeeh.Activities.Welcome;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Launch, language and terms, auto-login. */
public class WelcomeTest extends AppTest {

    @Test
    public void launcherReachesWelcomeAfterSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // At 1100 ms nothing has started yet, while another 200 ms (1300 ms in all) must bring
        // Welcome, so the splash delay lies between these two bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Welcome welcome = follow(splash, Welcome.class);
        assertEquals("Sign In", ((Button) welcome.findViewById(R.id.signin_btn)).getText().toString());
    }

    @Test
    public void choosingArabicStoresItAndWelcomeComesBackInArabic() {
        // The choreographer runs unpaused in this test so frame callbacks posted while the dialog
        // and its list are shown are not held back.
        ShadowChoreographer.setPaused(false);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.localeIV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the list is the Arabic choice; the item click only selects it, and the
        // positive button then applies it.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted, after which the locale must be stored and a
        // new Welcome started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(welcome).getString("Locale", ""));
        // follow with Welcome.class expects the activity to relaunch itself, and the new one must
        // show the Arabic sign-in label.
        Welcome again = follow(welcome, Welcome.class);
        assertEquals("تسجيل الدخول", ((Button) again.findViewById(R.id.signin_btn)).getText().toString());
    }

    @Test
    public void termsOpenInADialogWebView() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.termsTV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView page = findWebView(dialog.getWindow().getDecorView());
        // The WebView must have loaded exactly the URL held in the termswebview string resource.
        assertEquals(welcome.getString(R.string.termswebview), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void autoLoginReachesTheDrawerOnce() {
        // commit stores LoggedIn and an English locale before Welcome is built, so it sees them as
        // soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("LoggedIn", true).putString("Locale", "en").commit();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(BaseDrawerActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        // A second nextStarted giving null shows Welcome started the drawer only once.
        assertNull(nextStarted(welcome));
    }

    /**
     * Depth-first search that returns the first WebView met, or null if the tree holds none.
     */
    static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
