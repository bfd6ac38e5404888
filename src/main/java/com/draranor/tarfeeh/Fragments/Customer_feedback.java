/*
 * Builds a feedback screen that shows the hotline and messaging numbers stored in preferences. It
 * offers shortcuts to two messaging apps, an email composer, the FAQ page, and a free-text support
 * email. onViewCreated reads every contact value once into fields, and the click handlers use
 * those copies later. The four icons share the fragment's onClick, which dispatches on view id.
 * The message button repeats the ContactUs rules: empty text and texts of ten characters or fewer
 * get a toast, and longer texts go to an email chooser.
 */
package com.draranor.tarfeeh.Fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.medialablk.easygifview.EasyGifView;
import com.draranor.tarfeeh.Activities.TermsAboutPP;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.InternetDetect;

public class Customer_feedback extends Fragment implements View.OnClickListener {

    InternetDetect cd;
    RelativeLayout loading_gif_layout;

    TextView mobnumTV, mobnumTVDash;

    LinearLayout nosurveyLayout, errorLayout, noInternetLayout;
    EasyGifView easyGifView;
    /**
     * These are filled from the "contactus_*" preference keys in onViewCreated. A missing key
     * leaves an empty string.
     */
    String url,wa, ea, tg, ig, fb, tw, sc, faq,web;
    String SH_URL ;
    String P_URL ;
    String FG_URL ;
    String FG_BH_URL ;
    String CFK_URL;

    ImageView wa_img, tg_img, ea_img, faq_img;
    LinearLayout survey_list_layout;

    SharedPreferences sp;

    EditText emailInputET;
    Button sendEmailBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_feedback, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getText(R.string.Feedback));

        mobnumTV = view.findViewById(R.id.mobnumTV);
        mobnumTVDash = view.findViewById(R.id.mobnumTVDash);

        noInternetLayout = view.findViewById(R.id.noInternetLayout);

        wa_img = view.findViewById(R.id.wa_img);
        tg_img = view.findViewById(R.id.tg_img);
        ea_img = view.findViewById(R.id.ea_img);
        faq_img = view.findViewById(R.id.faq_img);

        wa_img.setOnClickListener(this);
        tg_img.setOnClickListener(this);
        faq_img.setOnClickListener(this);
        ea_img.setOnClickListener(this);

        cd = new InternetDetect(getActivity().getApplicationContext());

        sp = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);

        emailInputET = view.findViewById(R.id.messageET);
        sendEmailBtn = view.findViewById(R.id.sendEmailBtn);

        // The literal defaults are shown only when preferences lack these keys.
        mobnumTV.setText(sp.getString("contactus_hotline", "050-000-0000"));
        mobnumTVDash.setText(sp.getString("contactus_whatsapp", "(+966-50-000-0000)"));
        // This reads the same key as the dash label, but its default is empty. openWhatsApp uses
        // it as the chat number.
        wa = sp.getString("contactus_whatsapp", "");
        ea = sp.getString("contactus_email", "");
        tg = sp.getString("contactus_telegram", "");
        ig = sp.getString("contactus_instagram", "");
        fb = sp.getString("contactus_facebook", "");
        tw = sp.getString("contactus_twitter", "");
        sc = sp.getString("contactus_snapchat", "");
        faq = sp.getString("contactus_faq", "");
        web = sp.getString("contactus_website", "");

        // Follows the same length rules and message layout as ContactUs: a trimmed length of 0 or
        // 1 to 10 shows a toast, and more than 10 opens the chooser.
        sendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int lenmsg = emailInputET.getText().toString().trim().length();

                if (lenmsg > 0) {
                    if (lenmsg > 10) {
                        String userData = "\n******User Information*******\n***MemberID : " + sp.getString("MemberID", " - ") + "***\n"
                                + "***CardType  : " + sp.getString("cardType", " - ") + "***\n"
                                + "***CardNum  : " + sp.getString("CardNumber", " - ") + "***\n"
                                + "***-------------------------------------***\n"
                                + "***Name   : " + sp.getString("FullName", " - ") + "***\n"
                                + "***Mobile :  " + sp.getString("mobilenumber", " - ") + "***\n"
                                + "***Email   : " + sp.getString("Email", " - ") + "***\n"
                                + "******User Information*******\n\n" +
                                emailInputET.getText().toString();

                        Intent supportIntent = new Intent(android.content.Intent.ACTION_SEND);
                        supportIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                        supportIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.appFeedback) + " - " + sp.getString("FullName", " - "));
                        supportIntent.putExtra(android.content.Intent.EXTRA_TEXT, userData);
                        supportIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(supportIntent,getText(R.string.sendemailvia)));
                    } else
                        Toast.makeText(getActivity(), getText(R.string.shortmessage).toString(), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), getText(R.string.writesomething).toString(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View view) {

        // Dispatches on the id of the tapped icon. Any other view falls to the default branch and
        // does nothing.
        switch (view.getId()) {
            case R.id.wa_img:
                PackageManager packageManager = getActivity().getPackageManager();
                // The launch intent serves only to test whether the package is installed. The chat
                // itself is opened by openWhatsApp.
                Intent watspp = packageManager.getLaunchIntentForPackage("com.whatsapp");
                if (watspp != null) {
                    openWhatsApp();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getText(R.string.installWA), Toast.LENGTH_SHORT).show();

                }
                break;
            case R.id.tg_img:
                PackageManager packageManaget = getActivity().getPackageManager();
                Intent telegram = packageManaget.getLaunchIntentForPackage("org.telegram.messenger");
                if (telegram != null) {
                    // This just opens the app's main screen, with no contact preselected.
                    startActivity(telegram);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getText(R.string.installTG), Toast.LENGTH_SHORT).show();

                }
                break;
            case R.id.ea_img:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The address comes from the "contactus_email" preference. When that preference
                // was missing, the recipient is an empty string.
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ea});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App - Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Your Feedback here...!");
                // The chooser is started from the application context, which is not an activity,
                // so FLAG_ACTIVITY_NEW_TASK is required.
                getActivity().getApplication().startActivity(Intent.createChooser(emailIntent,getText(R.string.sendemail)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.faq_img:
                // Opens TermsAboutPP with the "faq" target extra.
                startActivity(new Intent(getActivity(), TermsAboutPP.class).putExtra("target", "faq"));
                break;

            default:
                return;
        }
    }

    public void openWhatsApp() {
        try {
            String number = wa;
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            // This replaces the MAIN action given to the constructor, so the intent that is sent
            // uses ACTION_SEND.
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra("jid", number + "@s.whatsapp.net");
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

}
