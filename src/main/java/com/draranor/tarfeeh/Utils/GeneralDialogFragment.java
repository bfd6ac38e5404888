/*
 * Builds one dialog from values the newInstance factories store in the fragment arguments, so it
 * can be rebuilt from them. onCreateView first takes the host activity as listener when it
 * implements the callback interface, then picks the view builder by the "type" argument. Each
 * builder fills its layout from the arguments and wires its buttons either to the listener or to
 * dismiss. The coupon form also relies on the two row views, which only the coupon factory sets,
 * and on DBHelper for recording a redemption. Cancel, close, OK and redeem each reach the host
 * through one callback.
 */
package com.draranor.tarfeeh.Utils;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.SQLDB.DBHelper;

/**
 * A dialog in one of three forms: "Promo" (a promotion picture with its title and body),
 * "transDetails" (one transaction's details) and "coupon" (a promo code's state; an unused
 * picture coupon can be redeemed). Its buttons call back the host activity when it implements
 * OnDialogFragmentClickListener, otherwise they just close the dialog.
 */
public class GeneralDialogFragment extends DialogFragment {

    /**
     * Which callback fires: onOkClicked from the details OK button, onCancelClicked from back or
     * an outside touch, onClosedClicked from the promo and coupon close buttons, and
     * onRedeemClicked after a coupon is redeemed.
     */
    public interface OnDialogFragmentClickListener {
        void onOkClicked(GeneralDialogFragment dialog);

        void onCancelClicked(GeneralDialogFragment dialog);

        void onClosedClicked(GeneralDialogFragment dialog);

        void onRedeemClicked(GeneralDialogFragment dialog, String redeemValue, int id, Button redeemButton);
    }

    /**
     * Set in onCreateView; null when the host does not implement the interface, and then OK and
     * close dismiss the dialog themselves while cancel and redeem report nothing.
     */
    private OnDialogFragmentClickListener listener;
    // The coupon's row views in the list, recoloured once it is redeemed. Views cannot go in the
    // arguments, so they are lost if the dialog is re-created.
    private RelativeLayout rel;
    private ImageView usedIcon;

    /**
     * Promo form: url is the picture address PromoView hands to Glide.
     */
    public static GeneralDialogFragment newInstance(String type, String title, String body, String url) {
        GeneralDialogFragment frag = new GeneralDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("title", title);
        args.putString("body", body);
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Transaction form: every value is passed as text and later placed into its own format string,
     * so numbers must already be formatted by the caller.
     */
    public static GeneralDialogFragment newInstance(String type, String branchTitle, String title, String txType, String points,
                                                    String amount, String transactionId, String invoice, String date) {
        GeneralDialogFragment frag = new GeneralDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("branchTitle", branchTitle);
        args.putString("title", title);
        args.putString("txType", txType);
        args.putString("points", points);
        args.putString("amount", amount);
        args.putString("transactionId", transactionId);
        args.putString("invoice", invoice);
        args.putString("date", date);
        frag.setArguments(args);
        return frag;
    }

    /**
     * share, use and usedOnTimeAgo are display texts; usedOnTimeAgo is "-" while the coupon is
     * unused. noImage is true for a coupon without a picture.
     */
    public static GeneralDialogFragment newInstance(int id, String type, String typeLabel, String title, String body, String timeAgo,
                                                    String share, String use, String usedOnTimeAgo, String url, String imgUrl,
                                                    boolean noImage, RelativeLayout rel, ImageView usedIcon) {
        // Coupon form, and the only factory that sets rel and usedIcon, which the redeem button
        // recolours.
        GeneralDialogFragment frag = new GeneralDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("type", type);
        args.putString("typeLabel", typeLabel);
        args.putString("title", title);
        args.putString("body", body);
        args.putString("timeAgo", timeAgo);
        args.putString("share", share);
        args.putString("use", use);
        args.putString("usedOnTimeAgo", usedOnTimeAgo);
        args.putString("url", url);
        args.putString("imgUrl", imgUrl);
        args.putBoolean("noImage", noImage);
        frag.setArguments(args);
        // Kept in plain fields, not in the arguments, so they live only as long as this instance.
        frag.rel = rel;
        frag.usedIcon = usedIcon;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on each view creation, so a re-created dialog picks up the new host activity.
        if (getActivity() instanceof OnDialogFragmentClickListener) {
            listener = (OnDialogFragmentClickListener) getActivity();
        }
        Bundle args = getArguments();
        String type = args.getString("type");
        // The literal comes first so a null type does not throw; any type other than these two,
        // null included, gets the promo view.
        if ("transDetails".equals(type)) {
            return TransDetailsView(inflater, container, args);
        } else if ("coupon".equals(type)) {
            return CouponView(inflater, container, args);
        }
        return PromoView(inflater, container, args);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its size is set here: full screen width, height
        // fitted to the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Back or a touch outside (when cancelable).
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The dialog is already closing on cancel; the listener is only told.
        if (listener != null) {
            listener.onCancelClicked(this);
        }
    }

    /**
     * With a listener the fragment does not dismiss itself; the host decides.
     */
    private void closeClicked() {
        if (listener != null) {
            listener.onClosedClicked(this);
        } else {
            dismiss();
        }
    }

    private View PromoView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.general_dialog_promo, container, false);
        ((TextView) view.findViewById(R.id.gd_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.gd_body)).setText(args.getString("body"));
        // The loading picture shows until the image arrives; the logo replaces it if the load
        // fails.
        Glide.with(getActivity()).load(args.getString("url"))
                .placeholder(R.drawable.ic_loading)
                .error(R.drawable.ic_logo_primary)
                .into((ImageView) view.findViewById(R.id.gd_image));
        view.findViewById(R.id.gd_close).setOnClickListener(v -> closeClicked());
        return view;
    }

    private View TransDetailsView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.general_dialog_trans, container, false);
        ((TextView) view.findViewById(R.id.gd_branch)).setText(args.getString("branchTitle"));
        ((TextView) view.findViewById(R.id.gd_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.gd_type)).setText(getString(R.string.gd_type, args.getString("txType")));
        ((TextView) view.findViewById(R.id.gd_points)).setText(getString(R.string.gd_points, args.getString("points")));
        ((TextView) view.findViewById(R.id.gd_amount)).setText(getString(R.string.gd_amount, args.getString("amount")));
        ((TextView) view.findViewById(R.id.gd_transaction_id)).setText(getString(R.string.gd_transaction_id, args.getString("transactionId")));
        ((TextView) view.findViewById(R.id.gd_invoice)).setText(getString(R.string.gd_invoice, args.getString("invoice")));
        ((TextView) view.findViewById(R.id.gd_date)).setText(getString(R.string.gd_date, args.getString("date")));
        // Same rule as close: the host handles OK, or the dialog dismisses itself.
        view.findViewById(R.id.gd_ok).setOnClickListener(v -> {
            if (listener != null) {
                listener.onOkClicked(this);
            } else {
                dismiss();
            }
        });
        return view;
    }

    private View CouponView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.general_dialog_coupon, container, false);
        // Both are read once and captured by the redeem lambda: id picks the database row, url
        // becomes redeemValue.
        final int id = args.getInt("id");
        final String url = args.getString("url");
        ((TextView) view.findViewById(R.id.gd_coupon_type)).setText(args.getString("typeLabel"));
        ((TextView) view.findViewById(R.id.gd_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.gd_body)).setText(args.getString("body"));
        ((TextView) view.findViewById(R.id.gd_received)).setText(getString(R.string.gd_received, args.getString("timeAgo")));
        ((TextView) view.findViewById(R.id.gd_validity)).setText(getString(R.string.gd_validity, args.getString("share")));
        final TextView statusTV = view.findViewById(R.id.gd_status);
        statusTV.setText(getString(R.string.gd_status, args.getString("use")));
        final TextView usedOnTV = view.findViewById(R.id.gd_used_on);
        usedOnTV.setText(getString(R.string.gd_used_on, args.getString("usedOnTimeAgo")));

        ImageView image = view.findViewById(R.id.gd_image);
        final Button redeemBtn = view.findViewById(R.id.gd_redeem);
        // The redeem button is only ever made visible in the picture branch, so a coupon without a
        // picture cannot be redeemed from here.
        if (args.getBoolean("noImage")) {
            image.setVisibility(View.GONE);
        } else {
            Glide.with(getActivity()).load(args.getString("imgUrl"))
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_logo_primary)
                    .into(image);
            // Only a picture coupon not used yet can be redeemed.
            if ("-".equals(args.getString("usedOnTimeAgo"))) {
                // For example usedOnTimeAgo "-" shows the button; a time text such as a relative
                // span leaves it as the layout sets it.
                redeemBtn.setVisibility(View.VISIBLE);
            }
        }

        // Redeeming stores the time as usedOn, greys the coupon's row as the list does for a used
        // one, shows the new state here, then tells the host.
        redeemBtn.setOnClickListener(v -> {
            // One clock reading serves both the stored value and the shown text, so they agree.
            long now = System.currentTimeMillis();
            // Stored as the decimal text of the epoch milliseconds in usedOn of the promoCodes row
            // with this id.
            new DBHelper(getActivity()).updateTableValue("promoCodes", "usedOn", String.valueOf(now), id);
            int grey = ContextCompat.getColor(getActivity(), R.color.grey);
            rel.setBackgroundColor(grey);
            usedIcon.setColorFilter(grey);
            statusTV.setText(getString(R.string.gd_status, getString(R.string.Used)));
            // The span between now and a second clock reading is well under a second, so at second
            // resolution it shows the smallest relative text.
            usedOnTV.setText(getString(R.string.gd_used_on, DateUtils.getRelativeTimeSpanString(now, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)));
            // Disabled so a second tap cannot write usedOn again; the button stays disabled for
            // the life of this view.
            redeemBtn.setEnabled(false);
            if (listener != null) {
                // The host gets the button as well, so it can change it further after its own
                // work.
                listener.onRedeemClicked(this, url, id, redeemBtn);
            }
        });
        view.findViewById(R.id.gd_close).setOnClickListener(v -> closeClicked());
        return view;
    }
}
