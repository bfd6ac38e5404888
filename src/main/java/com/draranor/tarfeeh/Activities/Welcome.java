/*
 * Serves as the entry screen: it either sends a returning user straight to BaseDrawerActivity or
 * shows sign-in, sign-up, terms and language controls. onCreate points all four clickable views at
 * the single onClick dispatcher and stores the device name in the "my_firebase_id" preferences
 * file. It then checks the default preferences: a true "LoggedIn" flag, or the mere presence of
 * the Config.PROG_ID key, applies the stored locale and forwards. The language dialog and the
 * forward path both go through setLocale, which restarts this screen only when the language
 * actually changes.
 */
package com.draranor.tarfeeh.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;

import java.util.Locale;

public class Welcome extends AppCompatActivity implements View.OnClickListener {

    Button _btn_signin, _btn_signup;
    TextView termsTV;
    ImageView _localeIV;
    /**
     * Editor on the default preferences; the language dialog's OK button writes "Locale" through
     * it.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    Context context;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        _btn_signin = findViewById(R.id.signin_btn);
        _btn_signup = findViewById(R.id.signup_btn);
        termsTV = findViewById(R.id.termsTV);
        _localeIV = findViewById(R.id.localeIV);
        _btn_signin.setOnClickListener(this);
        _btn_signup.setOnClickListener(this);
        termsTV.setOnClickListener(this);
        _localeIV.setOnClickListener(this);
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();

        pref = getApplicationContext().getSharedPreferences("my_firebase_id", MODE_PRIVATE);
        // This local editor shadows the field and writes to the "my_firebase_id" file, not to the
        // default preferences.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("deviceName", new CommonFunctions().getDeviceName()).apply();

        if (new InternetDetect(this).isConnectingToInternet()) {
            new CommonFunctions().UserStatusTopic(false);
        }
        // If the lookup fails, pinfo stays null, so versionName and versionNumber keep "" and 0.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = "";
        int versionNumber = 0;
        if (pinfo != null) {
            versionName = pinfo.versionName;
            versionNumber = pinfo.versionCode;
        }

        preferences.edit().putInt("check", 0).apply();

        //to check if User logged in or not
        if (preferences.getBoolean("LoggedIn", false)) {
            try {
                // Any stored value other than "ar", including the empty default, falls to the else
                // branch, which saves "en" and applies English.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Locale", "").equals("ar")) {
                    setLocale("ar");
                } else {
                    //if there is no language that is set i.e English or Arabic
                    //English language will set as default
                    preferences.edit().putString("Locale", "en").apply();
                    setLocale("en");
                }
            } catch (Exception e) {
                e.printStackTrace();
                setLocale("en");
            }

            // finish() after starting the drawer removes this screen from the back stack, so Back
            // does not return here.
            startActivity(new Intent(this, BaseDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else if (preferences.contains(Config.PROG_ID)) {
            if (preferences.getBoolean(Config.PROG_ID, false)) {
                // Stores the key constant itself, not the boolean, as the "ProgramID" string.
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .edit().putString("ProgramID", Config.PROG_ID).apply();
            }
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Locale", "").equals("ar")) {
                setLocale("ar");
            } else {
                //if there is no language that is set i.e English or Arabic
                //English language will set as default
                preferences.edit().putString("Locale", "en").apply();
                setLocale("en");
            }
            // Marks the user as logged in, so the next launch takes the first branch instead.
            preferences.edit().putBoolean("LoggedIn", true).apply();
            startActivity(new Intent(this, BaseDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    public void showRadioButtonDialog() {
        // Index 0 is English and index 1 is Arabic, matching both the switch below and the op
        // index.
        CharSequence[] itemsLang = {" English ", "عربي"};
        // One-element array so the anonymous listener can write to it; it starts empty, so
        // pressing OK without tapping a row matches neither test and changes nothing.
        String[] selected = {""};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.change_lang));

        // Preselects the current language: a stored "ar" gives 1, anything else gives 0.
        int op = preferences.getString("Locale", "").equals("ar") ? 1 : 0;
        // add a single choice list
        builder.setSingleChoiceItems(itemsLang, op, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selected[0] = "en";
                        break;
                    case 1:
                        selected[0] = "ar";
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a change of language is saved: with op 1 (Arabic), picking English writes
                // "en", while picking Arabic again does nothing; commit writes synchronously
                // before setLocale can restart the screen.
                if ((op != 0) && selected[0].equals("en")) {
                    editor.putString("Locale", "en");
                    editor.commit();
                    setLocale("en");
                } else if (op != 1 && selected[0].equals("ar")) {
                    editor.putString("Locale", "ar");
                    editor.commit();
                    setLocale("ar");
                }
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Single dispatcher for the four views registered in onCreate, keyed by view id.
        switch (v.getId()) {
            case R.id.signin_btn:
                intent = new Intent(this, SignIn.class);
                startActivity(intent);
                break;
            case R.id.signup_btn:
                intent = new Intent(this, SignUp.class);
                startActivity(intent);
                break;
            case R.id.termsTV:
                ShowTermsDialog();
                break;
            case R.id.localeIV:
                showRadioButtonDialog();
        }
    }

    private void ShowTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.Terms));
        // A new WebView is built for each dialog and loads the address held in a string resource.
        final WebView wv = new WebView(this);
        wv.loadUrl(String.valueOf(getText(R.string.termswebview)));
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(wv);
        builder.setNegativeButton(getText(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void setLocale(String lang) {
        // Only a real change of language restarts the screen; auto-login would otherwise restart it for ever.
        boolean changed = !lang.equals(getResources().getConfiguration().locale.getLanguage());
        // Locale.setDefault also changes the JVM-wide default used by locale-sensitive formatting.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // After this update, resources read through the base context resolve in the new language,
        // so the setTitle call below already uses the translated string.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setTitle(getString(R.string.action_settings));
        if (changed) {
            restartActivity();
        }
    }

    /**
     * Reuses the launching intent; the clear-task flags leave the new Welcome as the only activity
     * in its task.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
