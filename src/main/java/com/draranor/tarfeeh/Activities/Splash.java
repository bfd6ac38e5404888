/*
 * Shows the splash layout and marks debuggable builds on the version label. After 1.2 seconds it
 * applies the saved language and hands off to Welcome.
 */
package com.draranor.tarfeeh.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.tarfeeh.R;

import java.util.Locale;

public class Splash extends AppCompatActivity {

    TextView ver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        // Read from the running app's flags, so it reflects the build actually installed.
        boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        ver = (TextView) findViewById(R.id.versiontv);
        if(isDebug) {
            ver.setText("( Developer Mode )");
        }

        // The Handler is created during onCreate on the main thread, so the delayed run also
        // happens on the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The language comes from the default preferences, not the program_128 file used
                // by other screens.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext());
                // Only an exact "ar" picks Arabic; a missing or any other value falls back to
                // English.
                if (sp.getString("Locale", "").equals("ar")) {
                    setLocale("ar");
                } else {
                    setLocale("en");
                }
            }
        }, 1200L);

    }

    /**
     * Resources are updated before Welcome starts so it inflates in the chosen language.
     * finish() keeps the splash out of the back stack.
     */
    public void setLocale(String lang) {

        Locale loc = new Locale(lang);
        Locale.setDefault(loc);
        Configuration config = new Configuration();
        config.locale = loc;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        Intent refresh = new Intent(this, Welcome.class);
        startActivity(refresh);
        finish();
    }

}
