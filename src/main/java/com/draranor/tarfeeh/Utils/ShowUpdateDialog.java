package com.draranor.tarfeeh.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.draranor.tarfeeh.R;

/**
 * The "update the app" dialog shown when the server refuses an old version. Its update button
 * opens the app's store page (the store app, else the web page).
 */
public class ShowUpdateDialog {

    public ShowUpdateDialog() {
    }

    public static void ShowUpdateDialog(final Activity activity, String response, String message, String value) {
        new AlertDialog.Builder(activity)
                .setTitle(response)
                .setIcon(R.drawable.ic_logo_primary)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getText(R.string.updatebtn_label), (dialog, which) -> {
                    final String appPackageName = activity.getPackageName();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                })
                .setNeutralButton(activity.getText(R.string.cancle), null)
                .show();
    }
}
