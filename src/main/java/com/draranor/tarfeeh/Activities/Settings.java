/*
 * Edits two preferences. The push switch writes its state to "program_128" as soon as it flips.
 * The language row opens a single-choice dialog whose pick is saved to the default preferences and
 * then applied by setLocale, which restarts the drawer. The language index op is worked out once
 * in onCreate from the saved Locale and passed to the dialog as its checked item.
 */
package com.draranor.tarfeeh.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;

import java.util.Locale;

/**
 * Settings from the drawer header: push notifications on/off ("program_128" PushAllowed, read by
 * MyFirebaseMessagingService) and the app language (default prefs Locale "en"/"ar").
 */
public class Settings extends AppCompatActivity {

    SharedPreferences sp;
    SharedPreferences dp;
    /**
     * Index order matters: 0 is English and 1 is Arabic, matching op and the choice mapping in
     * ShowLanguageDialog.
     */
    CharSequence[] itemsLang = {" English ", "عربي"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_settings);
        toolbar.setNavigationOnClickListener(v -> finish());

        sp = getApplicationContext().getSharedPreferences("program_128", MODE_PRIVATE);
        dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SwitchCompat pushSwitch = findViewById(R.id.pushSwitch);
        // An unset value means allowed, as MyFirebaseMessagingService reads it.
        pushSwitch.setChecked(sp.getBoolean("PushAllowed", true));
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                sp.edit().putBoolean("PushAllowed", isChecked).apply());

        // Any stored value other than "ar", including none, counts as English, index 0.
        int op = dp.getString("Locale", "").equals("ar") ? 1 : 0;
        ((TextView) findViewById(R.id.languageTV)).setText(itemsLang[op].toString().trim());
        findViewById(R.id.languageLayout).setOnClickListener(v -> ShowLanguageDialog(op));
    }

    private void ShowLanguageDialog(final int op) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.change_lang));
        builder.setSingleChoiceItems(itemsLang, op, (dialog, which) -> {
            dialog.dismiss();
            // Picking the language already in use only closes the dialog, with no restart.
            if (which != op) {
                String lang = which == 1 ? "ar" : "en";
                // commit writes synchronously, so the new Locale is stored before the restarted
                // screens read it.
                dp.edit().putString("Locale", lang).commit();
                setLocale(lang);
            }
        });
        builder.show();
    }

    /**
     * Applies the language as Welcome.setLocale does, then rebuilds the drawer in a new task so
     * every screen inflates in it.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        // A fresh Configuration carries only the new locale into updateConfiguration.
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        Intent intent = new Intent(this, BaseDrawerActivity.class);
        // Clearing the task destroys every screen already inflated in the old language, so back
        // cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
