/*
 * Lets the user write a support message and hand it to an email app. On a button press, the
 * trimmed text length decides the outcome. Empty text shows one toast, one to ten characters show
 * another, and longer text is sent. A sent message is prefixed with member details read from the
 * "program_128" preferences and offered through a chooser of email apps.
 */
package com.draranor.tarfeeh.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draranor.tarfeeh.R;

public class ContactUs extends Fragment {

    Button sendEmailBtn;
    EditText emailInputET;
    SharedPreferences sp;

    /**
     * Creates the fragment with an empty arguments bundle so that getArguments() returns non-null.
     */
    public static ContactUs newInstance() {
        ContactUs fragment = new ContactUs();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getText(R.string.contactUS));

        emailInputET = view.findViewById(R.id.messageET);
        sendEmailBtn = view.findViewById(R.id.sendEmailBtn);

        // This is the same preferences file the other fragments here read member and contact data
        // from.
        sp = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);

        sendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length is measured after trimming, so "   hello   " counts as 5 and gets the
                // short-message toast.
                int lenmsg = emailInputET.getText().toString().trim().length();

                if (lenmsg > 0) {
                    if (lenmsg > 10) {

                        // Any key missing from preferences appears as " - ". The user's message is
                        // appended untrimmed after the header block.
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
                        // The subject is the localized feedback label followed by the stored full
                        // name.
                        supportIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.appFeedback) + " - " + sp.getString("FullName", " - "));
                        supportIntent.putExtra(android.content.Intent.EXTRA_TEXT, userData);
                        // The "message/rfc822" type makes the chooser offer email apps rather than
                        // every app that accepts text.
                        supportIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(supportIntent,getText(R.string.sendemailvia)));
                    } else
                        Toast.makeText(getActivity(), getText(R.string.shortmessage).toString(), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), getText(R.string.writesomething).toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
