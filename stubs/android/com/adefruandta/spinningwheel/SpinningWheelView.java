// Stand-in for the SpinningWheelView library's SpinningWheelView: draws the items as coloured
// slices with their text. rotate(maxAngle, duration, interval) turns the wheel on a CountDownTimer:
// every interval it advances by a step that falls from maxAngle to 0 over the duration; at the end
// the listener gets the item under the pointer at the top of the wheel.
package com.adefruandta.spinningwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SpinningWheelView extends View {

    public interface OnRotationListener<T> {
        void onRotation();

        void onStopRotation(T item);
    }

    private static final float POINTER_ANGLE = 270f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<?> items = new ArrayList<>();
    private int[] colors = {Color.parseColor("#F44336"), Color.parseColor("#3F51B5"),
            Color.parseColor("#4CAF50"), Color.parseColor("#FF9800")};
    private OnRotationListener onRotationListener;
    // Where the first slice starts, in degrees clockwise from three o'clock.
    private float angle = 0f;

    /**
     * Only this constructor exists, and attrs go only to View, so none of the library's wheel
     * attributes (items, colours, text size and colour) are read from XML here. Items and colours
     * come only from setItems and setColors, and text is always white at 14sp.
     */
    public SpinningWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    public void setItems(List<?> items) {
        this.items = items;
        invalidate();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setOnRotationListener(OnRotationListener onRotationListener) {
        this.onRotationListener = onRotationListener;
    }

    public void rotate(final float maxAngle, final long duration, long interval) {
        new CountDownTimer(duration, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                angle = (angle + maxAngle * millisUntilFinished / duration) % 360f;
                invalidate();
                if (onRotationListener != null) {
                    onRotationListener.onRotation();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onFinish() {
                invalidate();
                if (onRotationListener != null && items.size() > 0) {
                    float sweep = 360f / items.size();
                    float fromStart = ((POINTER_ANGLE - angle) % 360f + 360f) % 360f;
                    int index = Math.min((int) (fromStart / sweep), items.size() - 1);
                    onRotationListener.onStopRotation(items.get(index));
                }
            }
        }.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.size() == 0) {
            return;
        }
        // Only the slices and their text are drawn; the library's arrow and stroke are not.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = 360f / items.size();
        for (int i = 0; i < items.size(); i++) {
            float start = angle + i * sweep;
            slicePaint.setColor(colors[i % colors.length]);
            canvas.drawArc(oval, start, sweep, true, slicePaint);
            double middle = Math.toRadians(start + sweep / 2);
            canvas.drawText(String.valueOf(items.get(i)),
                    cx + (float) (Math.cos(middle) * radius * 0.6),
                    cy + (float) (Math.sin(middle) * radius * 0.6), textPaint);
        }
    }
}
