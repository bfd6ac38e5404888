// Stand-in for the ScratchTextView library's ScratchTextView: a TextView covered by a grey layer
// that the finger scratches away. A grid of cells records what is scratched; after each touch that
// clears cells the revealed fraction (0..1) goes to the listener, and onRevealed follows once every
// cell is clear. A disabled view ignores touches.
package com.cooltechworks.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ScratchTextView extends TextView {

    public interface IRevealListener {
        void onRevealed(ScratchTextView tv);

        void onRevealPercentChangedListener(ScratchTextView stv, float percent);
    }

    private static final int COLUMNS = 20;
    private static final int ROWS = 10;

    private final boolean[] cleared = new boolean[COLUMNS * ROWS];
    private final Paint overlayPaint = new Paint();
    private final float brushRadius;
    private int clearedCount = 0;
    private IRevealListener revealListener;

    public ScratchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cover is a plain light-grey grid of 20 by 10 cells, where the library scratches a
        // patterned bitmap away along the finger's path.
        overlayPaint.setColor(Color.LTGRAY);
        brushRadius = 24 * context.getResources().getDisplayMetrics().density;
    }

    public void setRevealListener(IRevealListener listener) {
        revealListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            scratch(event.getX(), event.getY());
        }
        return true;
    }

    private void scratch(float x, float y) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        boolean changed = false;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                int i = row * COLUMNS + col;
                float dx = (col + 0.5f) * cellWidth - x;
                float dy = (row + 0.5f) * cellHeight - y;
                if (!cleared[i] && dx * dx + dy * dy <= brushRadius * brushRadius) {
                    cleared[i] = true;
                    clearedCount++;
                    changed = true;
                }
            }
        }
        if (!changed) {
            return;
        }
        invalidate();
        if (revealListener != null) {
            // The fraction rises by 1/200 per cleared cell and is reported at once on the touch;
            // the library instead counts transparent pixels of its bitmap off the main thread.
            revealListener.onRevealPercentChangedListener(this, clearedCount / (float) cleared.length);
            if (clearedCount == cleared.length) {
                revealListener.onRevealed(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                if (!cleared[row * COLUMNS + col]) {
                    canvas.drawRect(col * cellWidth, row * cellHeight,
                            (col + 1) * cellWidth, (row + 1) * cellHeight, overlayPaint);
                }
            }
        }
    }
}
