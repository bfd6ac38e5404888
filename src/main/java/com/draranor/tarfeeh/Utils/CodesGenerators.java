package com.draranor.tarfeeh.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;

/**
 * Draws the stored "CardNumber" as a QR code ("QR") or a Code 128 barcode ("BAR") off the main
 * thread and keeps it in the same preferences as Base64 PNG text, under CARDNUMBERKEY or
 * BARCARDNUMBERKEY. Until the task ends the key is absent, so a caller that checks it right
 * after execute() may start a second task, which writes the same image. decodeBase64 turns the
 * stored text back into a picture.
 */
public class CodesGenerators extends AsyncTask<String, Void, Void> {

    private Context context;
    private SharedPreferences sp;
    private int width;
    private int height;
    private String type;

    public CodesGenerators(Context context) {
        this.context = context;
    }

    public CodesGenerators(Context context, SharedPreferences sp, int width, int height, String type) {
        this.context = context;
        this.sp = sp;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    @Override
    protected Void doInBackground(String... strings) {
        boolean qr = type.equals("QR");
        try {
            // An empty or missing card number throws IllegalArgumentException: nothing is stored.
            BitMatrix matrix = new MultiFormatWriter().encode(sp.getString("CardNumber", ""),
                    qr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128, width, height);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            sp.edit().putString(qr ? "CARDNUMBERKEY" : "BARCARDNUMBERKEY",
                    Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)).apply();
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
