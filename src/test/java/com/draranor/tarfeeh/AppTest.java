package com.draranor.tarfeeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.draranor.tarfeeh.Activities.SignIn;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the tests: the app runs under Robolectric against the stand-in web API (stubs/server),
 * which starts from its seed data for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() {
        // Frames (and so endless animations such as the shimmer) run only as the clock advances.
        ShadowChoreographer.setPaused(true);
        // Robolectric does not install manifest providers; Firebase initialises through this one.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.draranor.tarfeeh.firebaseinitprovider");
        StubServer.ensureStarted();
        StubServer.reset();
    }

    /** Runs the main looper, a frame at a time, until the condition holds: Volley answers from its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity started, passing over the system's permission requests; null if none. */
    public static Intent nextStarted(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Waits for the next screen the activity starts, checks its class and starts it as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = nextStarted(from)) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Signs Sara in on the sign-in screen; the drawer it opens, once the overview has stored the dashboard reply. */
    public static BaseDrawerActivity signedIn() {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) signIn.findViewById(R.id.useremail)).setText("0500000001");
        ((EditText) signIn.findViewById(R.id.password)).setText("sara123");
        signIn.findViewById(R.id.signin).performClick();
        BaseDrawerActivity drawer = follow(signIn, BaseDrawerActivity.class);
        SharedPreferences stored = drawer.getSharedPreferences("program_128", Context.MODE_PRIVATE);
        waitFor(() -> drawer.findViewById(R.id.actualbalanceLayout).getVisibility() == View.VISIBLE
                && stored.contains("contactus_faq") && stored.contains("banners"));
        return drawer;
    }
}
