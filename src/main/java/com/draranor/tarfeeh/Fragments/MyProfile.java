/*
 * Shows the signed-in customer's profile from shared preferences, lets the user unlock and edit
 * it, and sends the edited values to the server in a query string that starts with Config.getURL.
 * onViewCreated binds the views, locks them and fills them through LoadUserData. The edit button
 * unlocks the fields after a connectivity check, and the update button validates them, builds
 * urlset and newpassword, then calls UpdateUserData to queue a Volley request. On success the
 * reply handler relocks the fields, and UpdateSharePrefs stores the form values and reloads them.
 * The fields urlset, newpassword, gender and status are shared between the click handler and the
 * request callbacks, so they must be set before UpdateUserData runs.
 */
package com.draranor.tarfeeh.Fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyProfile extends Fragment {
    InternetDetect cd = new InternetDetect(getActivity());
    boolean InternetConnected = false;
    /**
     * Named preference file that holds the customer's mobile number and profile values;
     * LoadUserData reads it and editor writes to it.
     */
    SharedPreferences sp;
    SharedPreferences dp;
    SharedPreferences.Editor editor;
    /**
     * gender ends up "M" or "F" and status "Married" or "Single" once the update handler has run;
     * before that they hold whatever LoadUserData read, which may be empty.
     */
    String cust_mob,gender,status;
    EditText fname,lname,email,dob,city,pass,repass;
    RadioGroup radioGroup;
    RadioButton male_radio,female_radio;
    CheckBox married_box;
    Button update,edit;
    /**
     * Full request URL with every profile value in its query string; a valid update click rebuilds
     * it before UpdateUserData reads it.
     */
    String urlset="";
    // Sent in the form body of the update request; null when the password is not changed.
    String newpassword;
    TextView nametop;
    ImageView icontop;
    LinearLayout topcont;

    ProgressDialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.myprofile_layout, container, false);
        return view;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topcont=view.findViewById(R.id.topcont);
        nametop=view.findViewById(R.id.nametop);
        icontop=view.findViewById(R.id.topicon);
        fname=view.findViewById(R.id.fname_editor);
        lname=view.findViewById(R.id.lname_editor);
        email=view.findViewById(R.id.email_editor);
        dob=view.findViewById(R.id.DOB_editor);
        city=view.findViewById(R.id.city_editor);
        pass=view.findViewById(R.id.password_editor);
        repass=view.findViewById(R.id.repassword_editor);
        update=view.findViewById(R.id.update_btn);
        edit=view.findViewById(R.id.edit_btn);
        radioGroup = view.findViewById(R.id.radioSex);
        male_radio =view.findViewById(R.id.radioMale);
        female_radio=view.findViewById(R.id.radioFemale);
        married_box=view.findViewById(R.id.married_btn);

        dp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sp=getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        editor = sp.edit();
        // Defaults to an empty string when no number is stored; it is appended to the query string
        // without encoding.
        cust_mob=sp.getString("mobilenumber","");

        pDialog = new ProgressDialog(getActivity());
        getActivity().setTitle(getString(R.string.profile));
        // The fields start read-only with only edit shown; the user must tap edit, which passes a
        // connectivity check, before anything can change.
        DisableViews();
        update.setVisibility(View.INVISIBLE);
        LoadUserData();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again on each tap, using a detector bound to the
                // application context.
                cd = new InternetDetect(getActivity().getApplicationContext());
                InternetConnected = cd.isConnectingToInternet();
                if (InternetConnected)
                {
                   EnableViews();
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(),""+ getText(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radioMale){
                    Toast.makeText(getActivity().getApplicationContext(), "Male !", Toast.LENGTH_SHORT).show();
                }
                else if(checkedId == R.id.radioFemale){
                    Toast.makeText(getActivity().getApplicationContext(), "Female !", Toast.LENGTH_SHORT).show();
                }
            }
        });


        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd = new InternetDetect(getActivity().getApplicationContext());
                InternetConnected = cd.isConnectingToInternet();
                if (InternetConnected)
                {
                    // If neither radio button is checked, gender keeps its loaded value;
                    // LoadUserData checks one of the two in either branch.
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    if(selectedId==male_radio.getId())
                    {
                        gender="M";
                        icontop.setBackgroundResource(R.drawable.ic_male);
                    }
                    else if(selectedId==female_radio.getId())
                    {
                        gender="F";
                        icontop.setBackgroundResource(R.drawable.ic_female);
                    }

                    // Checks run in order: first name, last name, email present, email pattern,
                    // city. The first failure sets an error on that field and nothing is sent.
                    if (fname.getText().toString().length() > 0)
                    {
                        if (lname.getText().toString().length() > 0)
                        {
                            if (email.getText().toString().length() > 0)
                            {
                                if (email.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+"))
                                {
                                    if (city.getText().toString().length() > 0)
                                    {
                                      // Spaces are stripped from the names and the city before
                                      // encoding, so "Abu Dhabi" is sent as "AbuDhabi"; the email
                                      // is only encoded.
                                      String fn=Uri.encode(fname.getText().toString().replace(" ",""));
                                      String ln=Uri.encode(lname.getText().toString().replace(" ",""));
                                      String ct=Uri.encode(city.getText().toString().replace(" ",""));
                                      String em=Uri.encode(email.getText().toString());

                                      if (married_box.isChecked())
                                      {
                                       status="Married";
                                      }
                                      else
                                      {
                                        status="Single";
                                      }

                                        // An empty password field leaves the password unchanged:
                                        // newpassword becomes null, which UpdateUserData turns
                                        // into a GET. A non-empty password must be at least six
                                        // characters (length above 5) and must equal the repeat
                                        // field.
                                        if (!pass.getText().toString().equals(""))
                                        {
                                            if (pass.length()>5)
                                            {
                                                if (pass.getText().toString().equals(repass.getText().toString()))
                                                {
                                                    // The date of birth goes into the URL unencoded, in
                                                    // the MM/dd/yyyy form the date picker writes.
                                                    urlset = Config.getURL(getActivity()) + "opname=sendcustomerdetails&mobnum=" +cust_mob + "&email=" + em + "&firstname=" + fn + "&lastname=" + ln + "&gender=" + gender + "&dob=" + dob.getText().toString() + "&statuscode=" + "&city=" +ct+ "&statuscode=" + status;
                                                    newpassword = pass.getText().toString();

                                                    // Hiding update and locking the fields while the
                                                    // dialog shows stops a second send until a reply
                                                    // arrives; DisableViews also shows edit again.
                                                    update.setVisibility(View.INVISIBLE);
                                                    pDialog.setMessage(getText(R.string.updating_label)+"");
                                                    pDialog.show();
                                                    DisableViews();
                                                    UpdateUserData();

                                                }
                                                else
                                                {
                                                    repass.setError(getText(R.string.missmatch_label)+"");
                                                }
                                            }
                                            else
                                            {
                                                pass.setError(getText(R.string.mini_label)+"");
                                            }
                                        }

                                      else
                                        {
                                                urlset = Config.getURL(getActivity()) + "opname=sendcustomerdetails&mobnum=" +cust_mob + "&email=" + em + "&firstname=" + fn + "&lastname=" + ln + "&gender=" + gender + "&dob=" + dob.getText().toString() + "&city=" +ct+ "&statuscode=" + status;
                                                newpassword = null;

                                                update.setVisibility(View.INVISIBLE);
                                                pDialog.setMessage(getText(R.string.updating_label) + "");
                                                pDialog.show();
                                                DisableViews();
                                                UpdateUserData();

                                        }
                                    }

                                    else
                                    {
                                        city.setError(getText(R.string.mini_label)+"");
                                    }
                                }

                                else
                                {
                                    email.setError(getText(R.string.envalid_email)+"");
                                }
                            }

                            else
                            {
                                email.setError(getText(R.string.cant_be_empty)+"");
                            }
                        }

                        else
                        {
                            lname.setError(getText(R.string.hint_lname)+"");
                        }
                    }

                    else
                    {
                        fname.setError(getText(R.string.hint_fname)+"");
                    }
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(),getText(R.string.noInternetConnection)+ " ", Toast.LENGTH_LONG).show();
                }
            }
        });



        // c persists between openings of the picker, so the dialog reopens on the last picked
        // date; at first it is today.
        final Calendar c = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = (view1, year, monthOfYear, dayOfMonth) ->
        {
            c.set(Calendar.YEAR,year);
            c.set(Calendar.MONTH,monthOfYear);
            c.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try
            {
                SimpleDateFormat date_format=new SimpleDateFormat("MM/yyyy",Locale.US);
                Date gdate = c.getTime();
                // Dates later than now or before January 1920 are refused with a toast and dob
                // keeps its text; others are written as MM/dd/yyyy, so 5 March 1990 (month index
                // 2) becomes "03/05/1990".
                if (gdate.after(new Date()))
                {
                    Toast.makeText(getContext(),"Date cant be in future",Toast.LENGTH_SHORT).show();
                }
                else if (gdate.before(date_format.parse("01/1920")))
                {
                    Toast.makeText(getContext(),"Date cant be in future",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    dob.setText(simpleDateFormat.format(c.getTime()));
                }
            }
            catch (ParseException e)
            {
                // If the lower bound fails to parse, the picked date is written without that
                // check.
                e.printStackTrace();
                dob.setText(simpleDateFormat.format(c.getTime()));
            }
        };


        dob.setOnClickListener(v -> new DatePickerDialog(getActivity(), date, c
                .get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)).show());

    }


    /**
     * Copies the stored values into the fields and the header. Missing keys give empty strings;
     * any gender other than "F", including empty, shows male, and any status other than "Married"
     * unchecks the box. The reads are synchronous, so the dialog is shown and dismissed within
     * this call.
     */
    private void LoadUserData()
    {
        pDialog.setMessage(getText(R.string.loading_label));
        pDialog.show();
        nametop.setText(sp.getString("FirstName","")+" "+sp.getString("LastName",""));
        fname.setText(sp.getString("FirstName",""));
        lname.setText(sp.getString("LastName",""));
        email.setText(sp.getString("Email",""));
        dob.setText(sp.getString("DOB",""));
        city.setText(sp.getString("City",""));
        gender=sp.getString("Gender","");
        status=sp.getString("MaritalStatus","");

        if (gender.equals("F"))
        {
            female_radio.setChecked(true);
            icontop.setBackgroundResource(R.drawable.ic_female);
        }
        else
        {
            male_radio.setChecked(true);
            icontop.setBackgroundResource(R.drawable.ic_male);

        }

        if (status.equals("Married"))
        {
            married_box.setChecked(true);
        }
        else
        {
            married_box.setChecked(false);
        }

        pDialog.dismiss();
    }


    private void UpdateUserData()
    {
        // The method follows newpassword: null gives a GET where the URL carries all the data;
        // otherwise a POST whose form body, built by getParams, adds the new password.
        StringRequest strReq = new StringRequest(newpassword == null ? Request.Method.GET : Request.Method.POST, urlset, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                response=response.replace("\\\"", "\"");
                // The reply can arrive after the user has left this screen; the details are stored all the same.
                if (isAdded())
                    Toast.makeText(getActivity().getApplicationContext(),R.string.updated_label, Toast.LENGTH_LONG).show();
                // Success relocks the fields and shows edit; update stays hidden from the send
                // step.
                edit.setVisibility(View.VISIBLE);
                fname.setEnabled(false);
                lname.setEnabled(false);
                email.setEnabled(false);
                pass.setEnabled(false);
                repass.setEnabled(false);
                dob.setEnabled(false);
                male_radio.setEnabled(false);
                female_radio.setEnabled(false);
                married_box.setEnabled(false);
                city.setEnabled(false);
                // Stores the form values as the new profile, which also refreshes the fields when
                // the fragment is attached.
                UpdateSharePrefs();
                pDialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the fields stay locked but update reappears, so a retry resends the
                // same values.
                if (isAdded())
                    Toast.makeText(getActivity().getApplicationContext(),"Error! Try Again", Toast.LENGTH_LONG).show();
                pDialog.dismiss();
                update.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("newpassword", newpassword);
                return params;
            }
        };
        // The request runs on the app-wide queue held by AppController; Volley delivers both
        // callbacks later on the main thread.
        AppController.getInstance().addToRequestQueue(strReq);
    }



    /**
     * Writes the form values to sp under the keys LoadUserData reads, plus FullName and FFName.
     * FFName is the first initial, a dot, a space and the last name, so "Sara" and "Ali" give "S.
     * Ali". The apply call saves FFName at once; the remaining puts share the same editor and are
     * saved by commit.
     */
    private void UpdateSharePrefs()
    {

        if(fname.getText().toString()!=null)
        {
            String sl=fname.getText().toString().charAt(0)+".";
            editor.putString("FFName",sl+" "+lname.getText().toString()).apply();
        }
        editor.putString("FullName",fname.getText().toString()+" "+lname.getText().toString());
        editor.putString("FirstName",fname.getText().toString());
        editor.putString("LastName",lname.getText().toString());
        editor.putString("Gender",gender);
        editor.putString("Email",email.getText().toString());
        editor.putString("MaritalStatus",status);
        editor.putString("City",city.getText().toString());
        editor.putString("DOB",dob.getText().toString());
        editor.commit();
        // LoadUserData reads string resources through the fragment, which needs it attached to an
        // activity, so a reply that arrives after leaving the screen only stores the data.
        if (isAdded())
            LoadUserData();

    }


    /**
     * Unlocks every input and swaps edit for update; DisableViews does the reverse and runs on
     * start and before each send.
     */
    private void EnableViews()
    {
        fname.setEnabled(true);
        lname.setEnabled(true);
        pass.setEnabled(true);
        repass.setEnabled(true);
        email.setEnabled(true);
        dob.setEnabled(true);
        male_radio.setEnabled(true);
        female_radio.setEnabled(true);
        city.setEnabled(true);
        married_box.setEnabled(true);
        edit.setVisibility(View.INVISIBLE);
        update.setVisibility(View.VISIBLE);
    }

    private void DisableViews()
    {
        edit.setVisibility(View.VISIBLE);
        update.setVisibility(View.INVISIBLE);
        fname.setEnabled(false);
        pass.setEnabled(false);
        repass.setEnabled(false);
        lname.setEnabled(false);
        email.setEnabled(false);
        dob.setEnabled(false);
        male_radio.setEnabled(false);
        female_radio.setEnabled(false);
        married_box.setEnabled(false);
        city.setEnabled(false);

    }
}
