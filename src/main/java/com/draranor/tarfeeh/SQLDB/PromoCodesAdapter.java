/*
 * Lists the rows of the promoCodes table as coupon cards, and sends a reward request when a coupon
 * with a url is tapped while still unused. onBindViewHolder reads each row, derives a used state
 * from the usedOn column, sets the card colours, and attaches a click listener. That listener may
 * call SendRewards and then opens a GeneralDialogFragment with labels derived from the same
 * values. SendRewards writes the redemption time back through DBHelper once the server answers
 * Done. swapCursor replaces the list's cursor and closes the previous one.
 */
package com.draranor.tarfeeh.SQLDB;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.ConnectionDetector;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;
import com.draranor.tarfeeh.app.AppController;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodesAdapter extends RecyclerView.Adapter<PromoCodesAdapter.PromoCodeViewHolder> {
    private Context mContext;
    private Cursor mCursor;

    /**
     * Reads every promoCodes row itself, highest id first; this cursor is what the list shows
     * until swapCursor replaces it.
     */
    public PromoCodesAdapter(Context context, Cursor cursor) {
        DBHelper dbHelper = new DBHelper(context);
        Cursor c = new DBHelper(context).getAllDataInTable("promoCodes", "id DESC");
        mContext = context;
        mCursor = c;

    }

    /**
     * Holds one promocodes_layout card; rel and usedIcon are the views whose colours show the
     * coupon's state.
     */
    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {
        public ImageView nLogo;
        public ImageView usedIcon;
        public TextView title;
        public TextView body;
        public TextView timeAgo;
        public TextView time;
        public CardView cardView;
        public RelativeLayout rel;

        public PromoCodeViewHolder(View itemView) {
            super(itemView);
            nLogo = itemView.findViewById(R.id.nLogo);
            title = itemView.findViewById(R.id.promoTitle);
            body = itemView.findViewById(R.id.promoDesc);
            timeAgo = itemView.findViewById(R.id.timeAgo);
            usedIcon = itemView.findViewById(R.id.usedIcon);
            cardView = itemView.findViewById(R.id.notification_card);
            rel = itemView.findViewById(R.id.rel);
        }
    }

    @NonNull
    @Override
    public PromoCodeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.promocodes_layout, viewGroup, false);

        return new PromoCodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromoCodeViewHolder promoCodeViewHolder, int position) {
        // A position outside the cursor leaves the holder as it was.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        final String title = mCursor.getString(mCursor.getColumnIndex("title"));
        final String body = mCursor.getString(mCursor.getColumnIndex("body"));
        final String timeAgo = mCursor.getString(mCursor.getColumnIndex("timeAgo"));
        final String expiryTimeString = mCursor.getString(mCursor.getColumnIndex("expired"));
        final String id = mCursor.getString(mCursor.getColumnIndex("id"));
        final String type = mCursor.getString(mCursor.getColumnIndex("type"));
        final String url = mCursor.getString(mCursor.getColumnIndex("url"));
        final String imgUrl = mCursor.getString(mCursor.getColumnIndex("image"));
        final String usedOn = mCursor.getString(mCursor.getColumnIndex("usedOn"));
        final int used = mCursor.getInt(mCursor.getColumnIndex("used"));
        // The id column is read twice: once as text and once as the int used for the tag,
        // SendRewards and the dialog.
        final int rowId = mCursor.getInt(mCursor.getColumnIndex("id"));

        Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
        long CurrentTime = ca.getTimeInMillis();
        CharSequence finalTimeAgo = DateUtils.getRelativeTimeSpanString(Long.parseLong(timeAgo), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
        CharSequence UsedOnTimeAgo;
        // Used comes from usedOn, not from the used column: any non-empty usedOn counts as
        // redeemed. For example, usedOn "" gives Used 0 and "-" as the used time.
        int Used = 0;
        // A non-empty usedOn must hold epoch milliseconds, or parseLong throws during binding.
        if (usedOn.length() > 0) {
            UsedOnTimeAgo =
                    DateUtils.getRelativeTimeSpanString(Long.parseLong(usedOn), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            Used = 1;
        } else {
            UsedOnTimeAgo = "-";
        }
        // Colours are applied in order: no image gives green, no image and no url turns the strip
        // red, and an image with Used 1 gives grey. For example, image "" with url "x" stays
        // green, while both empty ends red.
        if (imgUrl.length() == 0) {
            promoCodeViewHolder.usedIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.Green));
            promoCodeViewHolder.rel.setBackgroundColor(ContextCompat.getColor(mContext, R.color.Green));
        }
        if (imgUrl.length() == 0 && url.length() == 0) {
            promoCodeViewHolder.rel.setBackgroundColor(ContextCompat.getColor(mContext, R.color.Red));
        }

        promoCodeViewHolder.itemView.setTag(rowId);
        // Only rows with an image show usedIcon; other rows hide it, so the green tint set above
        // is seen only on rel.
        if (imgUrl.length() > 0) {
            promoCodeViewHolder.usedIcon.setVisibility(View.VISIBLE);
            if (Used == 1) {
                promoCodeViewHolder.usedIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.grey));
                promoCodeViewHolder.rel.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey));
            }
        } else {
            promoCodeViewHolder.usedIcon.setVisibility(View.GONE);
        }


        promoCodeViewHolder.title.setText(title);
        promoCodeViewHolder.body.setText(body);
        promoCodeViewHolder.timeAgo.setText(finalTimeAgo);
        mContext.getSharedPreferences(
                "program_128", Context.MODE_PRIVATE);
        int finalUsed = Used;
        CharSequence finalUsedOnTimeAgo = UsedOnTimeAgo;
        // The listener closes over values fixed at bind time, including Used and the two time
        // spans.
        promoCodeViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reward request is sent only for url rows that were unused when bound. finalUsed is
                // fixed at bind time, so a later redemption shows only after a new cursor is
                // bound.
                if (url.length() > 0 && finalUsed == 0) {
                    SendRewards(url, rowId);
                }
                // mContext must be an Activity here, or the cast throws ClassCastException.
                FragmentManager fm = ((Activity) mContext).getFragmentManager();

                String use;
                String share;
                // share reads "valid" only for unused rows without a url; every url row and every
                // redeemed row shows "-".
                if (finalUsed == 0 && url.length() == 0) {
                    share = mContext.getText(R.string.valid).toString();
                } else {
                    share = "-";
                }
                // This local type hides the type column read above. It is the free-meal label when
                // an image is present, and the bonus-points label otherwise.
                String type = mContext.getText(R.string.bonusPoints).toString();
                if (imgUrl.length() > 0) {
                    type = mContext.getText(R.string.freeMeal).toString();
                }
                // Image rows show Available or Used according to Used; rows without an image
                // always read Redeemed.
                if (imgUrl.length() != 0) {
                    if (finalUsed == 0) {
                        use = mContext.getText(R.string.Available).toString();
                    } else {
                        use = mContext.getText(R.string.Used).toString();
                    }
                } else
                    {
                        use = mContext.getText(R.string.Redeemed).toString();
                    }

                // The dialog also receives this card's rel and usedIcon views, plus a flag that is
                // true when the row has no image.
                GeneralDialogFragment alertDialog = GeneralDialogFragment.newInstance(rowId, "coupon", type, title, body, finalTimeAgo.toString(), share, use,
                        finalUsedOnTimeAgo.toString(), url, imgUrl, imgUrl.length() == 0, promoCodeViewHolder.rel, promoCodeViewHolder.usedIcon);

                alertDialog.show(fm, "coupon");
                // Unlike the notification promo dialog, this coupon dialog can be dismissed with
                // back or an outside touch.
                alertDialog.setCancelable(true);

            }
        });
    }

    /**
     * Shows a non-cancelable styled dialog whose text puts website on one line and body below it,
     * with a single Close button.
     */
    private void ShowPopUp(String type, String title, String body, int id, String website) {
        if (mContext != null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setIcon(R.drawable.ic_logo_primary);
            alertDialogBuilder.setMessage(body);

            final MaterialStyledDialog.Builder materialUpdateDialog =
                    new MaterialStyledDialog.Builder(mContext);
            materialUpdateDialog.setTitle(title);
            materialUpdateDialog.setDescription(website + "\n" + body);

            materialUpdateDialog.withDialogAnimation(true);
            materialUpdateDialog.setCancelable(false);
            materialUpdateDialog.setStyle(Style.HEADER_WITH_TITLE);

            materialUpdateDialog.setPositiveText(R.string.close);
            materialUpdateDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                }
            });

            materialUpdateDialog.show();
        }
    }

    /**
     * Sends a GET for the reward url. Only a JSON reply whose "Response" equals "Done" (any case)
     * records the redemption. A reply lacking that key throws JSONException, which is printed and
     * otherwise ignored.
     */
    public void SendRewards(final String rewardURL, int id){
        StringRequest stringRequest;
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String message = json.getString("Response");

                    if (message.equalsIgnoreCase("Done")) {
                        // The Calendar's time zone does not affect getTimeInMillis, so usedOn is
                        // stored as plain epoch milliseconds, the form onBindViewHolder parses.
                        Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
                        long usedOn = ca.getTimeInMillis();

                        DBHelper dbHelper = new DBHelper(mContext);
                        dbHelper.updateTableValue("promoCodes", "usedOn", String.valueOf(usedOn), id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Network and HTTP errors are dropped, so a failed request leaves usedOn empty and the
        // coupon still counts as unused.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        stringRequest=new StringRequest(Request.Method.GET, rewardURL, responseListener, errorListener);

        final ConnectionDetector cd = new ConnectionDetector(mContext);
        // The request is queued only when ConnectionDetector reports a connection; otherwise
        // nothing is sent.
        if(cd.isConnectingToInternet())
        {
            // Zero retries with the default timeout, so a single timed-out attempt ends the
            // request.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(stringRequest);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Closes the previous cursor, including the one the constructor opened, before storing the new
     * one. A null cursor empties the adapter without notifyDataSetChanged.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursor != null)
            mCursor.close();
        mCursor = cursor;

        if (cursor == null)
            return;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, not promoCodes row ids.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is reused only for the position it was
        // created for.
        return position;
    }
}
