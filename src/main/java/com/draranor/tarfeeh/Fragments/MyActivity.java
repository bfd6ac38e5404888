/*
 * Lists the customer's transactions. onViewCreated wires the list to an adapter that shares
 * transactionList, reads the customer's number from "program_128" mobilenumber and the filter from
 * the arguments, then calls FetchTransactions; pull-to-refresh calls it again. Each fetch sends
 * one GET, parses the Value array with Gson and replaces the list contents in place. It shows the
 * empty-state icon and text when nothing came back. Without connectivity it shows the no-internet
 * layout and sends no request.
 */
package com.draranor.tarfeeh.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Adapters.TransactionAdapterRecycler;
import com.draranor.tarfeeh.BaseDrawerActivity;
import com.draranor.tarfeeh.Model.Transaction;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.Config;
import com.draranor.tarfeeh.Utils.InternetDetect;
import com.draranor.tarfeeh.app.AppController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * "My Activity": the customer's transactions from opname=getcustomertransactions, filtered by the
 * argument transactiontype ("all" or a type). Pull-to-refresh fetches again.
 */
public class MyActivity extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Owned by the fragment and handed to the adapter, so it is cleared and refilled, never
     * reassigned; a new list would leave the adapter showing the old one.
     */
    private List<Transaction> transactionList = new ArrayList<>();
    private TransactionAdapterRecycler adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout noInternetLayout;
    ImageView reciepticon;
    TextView reciepttext;
    /**
     * Kept when the arguments carry no transactiontype.
     */
    String transactiontype = "all";
    String mobnum;
    /**
     * The host activity: the adapter's row tap casts its context to an Activity.
     */
    Context mContext;

    /**
     * Needed so the system can re-create the fragment; mContext is then null until onViewCreated
     * fills it from the activity.
     */
    public MyActivity() {
    }

    public MyActivity(Context context) {
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listmainforall_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the no-argument constructor.
        if (mContext == null)
            mContext = getActivity();
        reciepticon = view.findViewById(R.id.reciepticon);
        reciepttext = view.findViewById(R.id.reciepttext);
        noInternetLayout = view.findViewById(R.id.noInternetLayout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.recylcerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new TransactionAdapterRecycler(transactionList, mContext);
        recyclerView.setAdapter(adapter);

        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("program_128", Context.MODE_PRIVATE);
        // The number saved as verified at login; empty if none was stored.
        mobnum = sp.getString("mobilenumber", "");

        getActivity().setTitle(getText(R.string.lbl_my_activity));
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("transactiontype") != null)
                transactiontype = bundle.getString("transactiontype");
            // When opened from the dashboard, the host drawer is asked to show its back button.
            // The cast assumes the host is BaseDrawerActivity.
            if (bundle.containsKey("from") && bundle.getString("from").equalsIgnoreCase("dash"))
                ((BaseDrawerActivity) getActivity()).ShowBackButton(true);
        }

        FetchTransactions();
    }

    @Override
    public void onRefresh() {
        FetchTransactions();
    }

    private void FetchTransactions() {
        // Checked on every fetch, so a refresh after reconnecting hides the no-internet layout
        // again.
        if (!new InternetDetect(getActivity()).isConnectingToInternet()) {
            noInternetLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        noInternetLayout.setVisibility(View.GONE);
        // Also set for the first fetch, so the spinner shows even when no pull started it.
        swipeRefreshLayout.setRefreshing(true);

        String url = Config.getURL(getActivity()) + "opname=getcustomertransactions&mobnum=" + mobnum
                + "&transactiontype=" + transactiontype;
        StringRequest strReq = new StringRequest(Request.Method.GET, url, response -> {
            // The reply can arrive after the user has left this screen.
            if (!isAdded())
                return;
            swipeRefreshLayout.setRefreshing(false);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("Response").equalsIgnoreCase("Done")) {
                    Transaction[] transactions = new Gson().fromJson(obj.getJSONArray("Value").toString(), Transaction[].class);
                    // Replacing the contents rather than appending keeps a refresh from
                    // duplicating rows. An empty Value array leaves the list empty and shows the
                    // empty state.
                    transactionList.clear();
                    transactionList.addAll(Arrays.asList(transactions));
                    adapter.notifyDataSetChanged();
                    reciepticon.setVisibility(transactionList.isEmpty() ? View.VISIBLE : View.GONE);
                    reciepttext.setVisibility(reciepticon.getVisibility());
                } else {
                    // On any other Response the previous rows stay on screen.
                    Toast.makeText(getActivity(), getText(R.string.unkownError), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Reached on Gson parse failures as well as JSON ones.
                e.printStackTrace();
                Toast.makeText(getActivity(), getText(R.string.unkownError), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Same guard as the success listener, since getText needs an attached fragment.
            if (!isAdded())
                return;
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), getText(R.string.serverError), Toast.LENGTH_SHORT).show();
        });

        // Zero retries; the spinner stops on the first failure.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
