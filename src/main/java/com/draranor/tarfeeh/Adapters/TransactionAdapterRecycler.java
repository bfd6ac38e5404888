/*
 * Binds a list of Transaction records to cards in a RecyclerView. onCreateViewHolder picks one of
 * two layouts from the hideDetails flag, and the ViewHolder looks up the card's views once.
 * onBindViewHolder then fills those views from the transaction at that position. It picks icons
 * from the transaction type and the branch title, opens a detail dialog when the card is tapped,
 * and slides the card in from a direction that depends on the last position bound.
 */
package com.draranor.tarfeeh.Adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.Model.Transaction;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.AnimationUtil;
import com.draranor.tarfeeh.Utils.GeneralDialogFragment;

import java.util.List;

public class TransactionAdapterRecycler extends RecyclerView.Adapter<TransactionAdapterRecycler.ViewHolder> {

    /**
     * Held by reference, so later changes to the caller's list show up in getItemCount and
     * onBindViewHolder once the adapter is notified.
     */
    private List<Transaction> transactions;
    private Context mcontext;
    /**
     * Last position bound, shared across binds to pick the animation direction; it starts at 0, so
     * the first bind of position 0 animates with false.
     */
    int previous_position = 0;
    /**
     * When true, every row uses points_expiring_layout instead of myactivity_layout.
     */
    boolean hideDetails = false;

    /**
     * Shows the full activity layout, because hideDetails keeps its default of false.
     */
    public TransactionAdapterRecycler(List<Transaction> transactions, Context context) {
        this.transactions = transactions;
        this.mcontext = context;
    }

    /**
     * Lets the caller choose the layout through hideDetails.
     */
    public TransactionAdapterRecycler(List<Transaction> transactions, Context context, boolean hideDetails) {
        this.transactions = transactions;
        this.mcontext = context;
        this.hideDetails = hideDetails;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Giving each position its own view type means a holder made for one row is never offered
        // to another row.
        return position;
    }

    @Override
    public TransactionAdapterRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Whichever layout ends up in view must contain the ids looked up in ViewHolder, because
        // onBindViewHolder calls setText and setBackgroundResource on those fields without null
        // checks.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myactivity_layout, parent, false);

        if (hideDetails) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.points_expiring_layout, parent, false);
        }
        TransactionAdapterRecycler.ViewHolder vh = new TransactionAdapterRecycler.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(TransactionAdapterRecycler.ViewHolder holder, int position) {
        // This keeps the holder out of the recycled pool, so its views are not reused by later
        // binds.
        holder.setIsRecyclable(false);

        final Transaction transaction = transactions.get(position);

        String partnerName = transaction.gettitle();
        holder._partnerNameTV.setText(partnerName);
        holder._partnerLocation.setText(transaction.getbranchTitle());
        holder._transDate.setText(transaction.getdate());

        String type = transaction.getType();
        String points = transaction.getPoints();

        // Type is matched case-insensitively and must not be null. For example, type "Earn" with
        // points "50" shows " + 50" and the earned icon.
        if (type.toLowerCase().equals("redeem")) {
            holder._pts.setText(" - " + points);
            holder._typImg.setBackgroundResource(R.drawable.ic_redeemed);
        } else if (type.toLowerCase().equals("earn")) {
            holder._pts.setText(" + " + points);
            holder._typImg.setBackgroundResource(R.drawable.ic_earned);
        } else if (type.toLowerCase().equals("cancel")) {
            // A cancelled transaction gets only its icon, and the points text keeps whatever the
            // layout holds.
            holder._typImg.setBackgroundResource(R.drawable.ic_canceled);
        }else
            holder._typImg.setBackgroundResource(R.drawable.ic_transaction);

        // The first branch-title match wins: a title like "China Ocean Mall" contains both "china"
        // and "ocean" and gets slider_logo_three, because "china" is tested first. The title must
        // not be null.
        if (transaction.getbranchTitle().toLowerCase().contains("applebees")) {
            holder._imgView.setBackgroundResource(R.drawable.slider_logo_one);
        }else if (transaction.getbranchTitle().toLowerCase().contains("china")) {
            holder._imgView.setBackgroundResource(R.drawable.slider_logo_three);
        }else if (transaction.getbranchTitle().toLowerCase().contains("ocean")) {
            holder._imgView.setBackgroundResource(R.drawable.slider_logo_two);
        }else
            holder._imgView.setBackgroundResource(R.drawable.ic_logo_circle);

        holder._card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast needs the adapter's context to be an Activity; any other Context throws
                // ClassCastException when the card is tapped.
                FragmentManager fragmentManager = ((Activity)mcontext).getFragmentManager();
                // "transDetails" is both the dialog's first argument and its fragment tag; the
                // remaining values are read from the transaction captured for this row.
                GeneralDialogFragment dialogFragment = GeneralDialogFragment.
                        newInstance("transDetails",
                                transaction.getbranchTitle(),
                                transaction.gettitle(),
                                transaction.getType(),
                                transaction.getPoints(),
                                transaction.getAmount(),
                                transaction.gettransactionid(),
                                transaction.getinvoice(),
                                transaction.getdate()
                        );
                dialogFragment.show(fragmentManager, "transDetails");
                dialogFragment.setCancelable(true);
            }
        });

        // animate in the direction of scrolling, based on the previously bound position
        if (position > previous_position) {
            // A larger position than the last one bound (scrolling down) passes true, and an equal
            // or smaller one passes false.
            AnimationUtil.animateY(holder, true);
        } else {
            AnimationUtil.animateY(holder, false);
        }
        previous_position = position;
    }

    /**
     * Caches the card's child views so each bind reads fields instead of searching the view tree.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private CardView _card;
        private RelativeLayout _rel;
        private TextView _partnerNameTV, _partnerLocation, _transDate, _transactionID,_amount, _pts;
        private ImageView _imgView, _typImg;

        public ViewHolder(View view) {
            super(view);

            // Fills this holder's view fields, which onBindViewHolder writes to. Both fields below
            // look up R.id.amount.
            _card = (CardView) view.findViewById(R.id.myactivity_card);
            _rel = (RelativeLayout)view.findViewById(R.id.layout);
            _partnerNameTV = (TextView) view.findViewById(R.id.brand);
            _partnerLocation = (TextView) view.findViewById(R.id.branchTitle);
            _transDate = (TextView) view.findViewById(R.id.date);
            _transactionID = (TextView) view.findViewById(R.id.amount);
            _amount= (TextView) view.findViewById(R.id.amount);
            _pts = (TextView) view.findViewById(R.id.pts);
            _imgView = (ImageView) view.findViewById(R.id.brandlogo);
            _typImg = (ImageView)view.findViewById(R.id.typImg);
        }
    }


}
