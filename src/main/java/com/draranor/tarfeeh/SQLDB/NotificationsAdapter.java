/*
 * Shows notification rows from a database cursor as cards in a RecyclerView, and handles a tap
 * according to the row's targetActivity text. onBindViewHolder reads each row's columns into final
 * locals, colours the card by its viewed flag and picks an icon by type. It then attaches a click
 * listener that works from those captured values. A tap marks an unread row through DBHelper, then
 * opens a promo dialog, starts Survey or Scratch_View (deleting the notification row first), or
 * shows a popup through ShowPopUp. The adapter owns its cursor: swapCursor closes the previous one
 * before taking the new one.
 */
package com.draranor.tarfeeh.SQLDB;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.draranor.tarfeeh.Activities.Scratch_View;
import com.draranor.tarfeeh.Activities.Survey;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;

/**
 * mContext must be an Activity when a promo row is tapped, because the click handler casts it to
 * reach a FragmentManager.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder>
{
    private Context mContext;
    /**
     * Each bind moves this cursor with moveToPosition, so outside onBindViewHolder it sits on
     * whichever row was bound last.
     */
    private Cursor mCursor;

    public NotificationsAdapter(Context context, Cursor cursor)
    {
        mContext = context;
        mCursor = cursor;

    }

    /**
     * Holds the views of one notification_item card; time shows the stored time text as is, while
     * timeAgo shows a span computed at bind time.
     */
    public class NotificationsViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView nLogo;
        public TextView title;
        public TextView body;
        public TextView timeAgo;
        public TextView time;
        public CardView cardView;

        public NotificationsViewHolder(View itemView)
        {
            super(itemView);
            nLogo = itemView.findViewById(R.id.nLogo);
            title = itemView.findViewById(R.id.notificationTitle);
            body = itemView.findViewById(R.id.notifciationBody);
            time = itemView.findViewById(R.id.notificiationTime);
            timeAgo = itemView.findViewById(R.id.notificationTimeAgo);
            cardView = itemView.findViewById(R.id.notification_card);
        }
    }

    @NonNull
    @Override
    public NotificationsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the view itself, while viewGroup still
        // supplies the layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.notification_item, viewGroup, false);

        return new NotificationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationsViewHolder notificationsViewHolder, int position)
    {
        // A position outside the cursor, for example after the cursor shrank, leaves the holder as
        // it was.
        if (!mCursor.moveToPosition(position))
        {
            return;
        }
        // Every column is copied into a final local so the click listener below keeps this row's
        // data after the cursor moves to another position.
        final String title = mCursor.getString(mCursor.getColumnIndex("title"));
        final String body = mCursor.getString(mCursor.getColumnIndex("body"));
        final String timeAgo = mCursor.getString(mCursor.getColumnIndex("timeAgo"));
        final String time = mCursor.getString(mCursor.getColumnIndex("time"));
        final String transactionID = mCursor.getString(mCursor.getColumnIndex("transactionID"));
        final String questions = mCursor.getString(mCursor.getColumnIndex("questions"));
        final String targetActivity = mCursor.getString(mCursor.getColumnIndex("targetActivity"));
        final String promoUrl = mCursor.getString(mCursor.getColumnIndex("promoURL"));
        final int viewed = mCursor.getInt(mCursor.getColumnIndex("viewed"));

        final int id = mCursor.getInt(mCursor.getColumnIndex("id"));
        // The item view carries the row's database id as its tag.
        notificationsViewHolder.itemView.setTag(id);

        // viewed is 0 for unread rows, which get the highlight colour; read rows get the colour a
        // tap gives, since a position's holder can show another row after a new cursor.
        if (viewed == 0){
            notificationsViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.newnotificaitoncolor));
        } else {
            notificationsViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.offwhite));
        }


        //Promotion, Survey, Transaction, appUpdate, PopUp
        if (targetActivity != null && !targetActivity.isEmpty()) {
            // The brand tint is set before the type match; the last else clears it again, so an
            // unrecognised type shows the current image untinted.
            notificationsViewHolder.nLogo.setColorFilter(ContextCompat.getColor(mContext, R.color.BrandColor));
            if (targetActivity.equalsIgnoreCase("Promotion") || targetActivity.equalsIgnoreCase("Promotions") ||
                    targetActivity.equalsIgnoreCase("Promo")) {
                notificationsViewHolder.nLogo.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_n_promo));
            } else if (targetActivity.equalsIgnoreCase("Survey") || targetActivity.equalsIgnoreCase("Surveys") ||
                    targetActivity.equalsIgnoreCase("feedback")) {
                notificationsViewHolder.nLogo.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_survey));
            } else if (targetActivity.equalsIgnoreCase("Transaction") || targetActivity.equalsIgnoreCase("Transactions") ||
                    targetActivity.equalsIgnoreCase("Trans")) {
                notificationsViewHolder.nLogo.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_transaction));
            } else if (targetActivity.equalsIgnoreCase("appUpdate") || targetActivity.equalsIgnoreCase("appUpdate")||
                    targetActivity.equalsIgnoreCase("update")) {
                notificationsViewHolder.nLogo.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_download));
            } else if (targetActivity.equalsIgnoreCase("popup") || targetActivity.equalsIgnoreCase("popups") ||
                    targetActivity.equalsIgnoreCase("popup")) {
                notificationsViewHolder.nLogo.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_notification));
            } else
            {
                notificationsViewHolder.nLogo.setColorFilter(null);
            }
        }

        // timeAgo must hold epoch milliseconds. For example, a value 90,000 ms before now gives a
        // span such as "1 minute ago", rounded down to whole units. A null or non-numeric value
        // throws NumberFormatException during binding.
        CharSequence finalTimeAgo = DateUtils.getRelativeTimeSpanString( Long.parseLong(timeAgo), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);


        notificationsViewHolder.title.setText(title);
        notificationsViewHolder.body.setText(body);
        notificationsViewHolder.timeAgo.setText(finalTimeAgo);
        notificationsViewHolder.time.setText(time);

        // The listener uses the locals captured above, so a tap acts on the row that was bound to
        // this holder.
        notificationsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                DBHelper dbHelper = new DBHelper(mContext);
                // viewed is the value captured at bind time, so a second tap before a rebind still
                // sees 0 and passes 1 and the id to updateTableValue again.
                if (viewed == 0){
                    dbHelper.updateTableValue(1,id);
                }

                if (mCursor != null)
                    mCursor.getInt(mCursor.getColumnIndex("viewed"));
                // The read colour is applied at once, so the card changes without waiting for a
                // new cursor.
                notificationsViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.offwhite));

                // Branches are tried in order: promo names, survey names, popup and update names,
                // gamification, then any other text. Every comparison ignores case.
                if (targetActivity != null) {
                    if (targetActivity.equalsIgnoreCase("Promotion") || targetActivity.equalsIgnoreCase("Promotions") ||
                            targetActivity.equalsIgnoreCase("Promo")) {
                        if (promoUrl != null && !promoUrl.isEmpty()) {
                            // A context that is not an Activity would throw ClassCastException
                            // here.
                            FragmentManager fm = ((Activity) mContext).getFragmentManager();
                            GeneralDialogFragment alertDialog = GeneralDialogFragment.newInstance("Promo", title, body, promoUrl);

                            alertDialog.show(fm, "dialog");
                            // The fragment's cancelable flag is false, so back presses and outside
                            // touches do not close the promo dialog.
                            alertDialog.setCancelable(false);
                        }

                    } else if (targetActivity.equalsIgnoreCase("Survey") || targetActivity.equalsIgnoreCase("Surveys") ||
                            targetActivity.equalsIgnoreCase("feedback")) {
                        // A survey needs both the questions text and a transaction id. Without
                        // either, only a toast appears and the notification row is kept.
                        if (questions != null && !questions.isEmpty() && transactionID != null && !transactionID.isEmpty()) {

                            DBHelper dbHelper1 = new DBHelper(mContext);
                            // The notification row is deleted before Survey starts; its id still
                            // travels in the "id" extra.
                            dbHelper1.deleteNotification(id);

                            final Intent i = new Intent(mContext, Survey.class)
                                    .putExtra("topString", title)
                                    .putExtra("Transaction_ID", transactionID)
                                    .putExtra("Questions", questions)
                                    .putExtra("id", id)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // FLAG_ACTIVITY_SINGLE_TOP makes an already-top Survey receive this
                            // intent instead of a new instance being stacked.
                            mContext.startActivity(i);
                        }else
                            {
                                Toast.makeText(mContext, mContext.getText(R.string.surveyIsntReady), Toast.LENGTH_SHORT).show();
                            }
                    } else if (targetActivity.equalsIgnoreCase("popup") || targetActivity.equalsIgnoreCase("popups") ||
                            targetActivity.equalsIgnoreCase("appupdate") || targetActivity.equalsIgnoreCase("appupdate")||
                            targetActivity.equalsIgnoreCase("update")) {
                        // The popup needs a non-empty title and body, or the tap does nothing
                        // more. targetActivity is passed as the type, so only "appupdate" (any
                        // case) gets the update button; for example "update" gets a dialog with
                        // Close only.
                        if (title != null && !title.isEmpty() && body != null && !body.isEmpty()) {

                            ShowPopUp(targetActivity, title, body, id);
                        }

                    } else if (targetActivity.equalsIgnoreCase("gamification")) {
                        DBHelper dbHelper1 = new DBHelper(mContext);
                        // Gamification rows are deleted, and Scratch_View opens with no extras.
                        dbHelper1.deleteNotification(id);

                        mContext.startActivity(new Intent(mContext, Scratch_View.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

                    } else
                        {
                            if (title != null && !title.isEmpty() && body != null && !body.isEmpty()) {

                                // Other types pass an empty type, which ShowPopUp treats as a
                                // plain dialog with Close only.
                                ShowPopUp("", title, body, id);
                            }
                    }
                }
            }
        });
    }

    /**
     * Builds a non-cancelable MaterialStyledDialog from title and body. When type equals
     * "appupdate" ignoring case, the positive button deletes the notification row and opens the
     * app's store page, and the negative button only closes the dialog. Any other type gets a
     * single Close button. type must not be null, since equalsIgnoreCase is called on it.
     */
    private void ShowPopUp(String type, String title, String body, int id) {
        if (mContext != null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setIcon(R.drawable.ic_logo_primary);
            alertDialogBuilder.setMessage(body);

            final MaterialStyledDialog.Builder materialUpdateDialog =
                    new MaterialStyledDialog.Builder(mContext);
            materialUpdateDialog.setTitle(title);
            materialUpdateDialog.setDescription(body);

            materialUpdateDialog.withDialogAnimation(true);
            materialUpdateDialog.setCancelable(false);
            materialUpdateDialog.setStyle(Style.HEADER_WITH_TITLE);
            if (type.equalsIgnoreCase("appupdate")) {
                materialUpdateDialog.setPositiveText(R.string.updatebtn_label);
                materialUpdateDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        DBHelper dbHelper = new DBHelper(mContext);
                        dbHelper.deleteNotification(id);

                        final String appPackageName = mContext.getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // The market: scheme is tried first. When no installed app handles it,
                            // ActivityNotFoundException switches to the web store page for the
                            // same package name.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                materialUpdateDialog.setNegativeText(R.string.cancel_label);
                materialUpdateDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                });
            } else {
                materialUpdateDialog.setPositiveText(R.string.close);
                materialUpdateDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                });
            }

            materialUpdateDialog.show();
        }
    }


    @Override
    public int getItemCount()
    {
        // A null cursor counts as an empty list.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Closes the old cursor before storing the new one, so callers must not keep using a cursor
     * handed in earlier. A null cursor empties the adapter but returns before
     * notifyDataSetChanged.
     */
    public void swapCursor(Cursor cursor)
    {
        if (mCursor != null)
            mCursor.close();
        mCursor = cursor;

        if (cursor == null)
            return;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id is not tied to a database row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only for that same
        // position. onCreateViewHolder inflates the same layout for every type.
        return position;
    }
}
