package com.melleza.wheelPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical wheel of text items. The items come from the layout's android:entries array and the item
 * equal to android:tag starts selected; dragging moves the selection one item per row height, and a
 * tap above or below the middle moves it by one.
 */
public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private CharSequence[] items = new CharSequence[0];
    private int selected;
    private float downY;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a resource reference is read. Without one the value is 0 and the wheel stays empty.
        int entries = attrs == null ? 0
                : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        if (entries != 0) items = context.getResources().getTextArray(entries);
        // The tag is compared as text. With no match the first item stays selected; with
        // duplicates the last match wins.
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(getTag())) selected = i;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Moves the wheel to position without telling the listener; a position outside the items is ignored. */
    public void setSelectedPosition(int position, boolean animate) {
        if (position < 0 || position >= items.length) return;
        selected = position;
        invalidate();
    }

    private float rowHeight() {
        return paint.getTextSize() * 1.6f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && items.length > 0) {
            // Dragging up moves to later items. With 28.8px rows (density 1), a 60px drag gives
            // 2.08, which rounds to 2 steps.
            int steps = Math.round((downY - event.getY()) / rowHeight());
            // A drag shorter than half a row counts as a tap: above the middle goes back one, at
            // or below the middle goes forward one.
            if (steps == 0) steps = event.getY() < getHeight() / 2f ? -1 : 1;
            // The selection is clamped, so the wheel stops at the ends instead of wrapping.
            selected = Math.max(0, Math.min(items.length - 1, selected + steps));
            invalidate();
            // The listener fires on every release, even when the selection is stuck at an end and
            // did not change.
            if (listener != null) listener.onItemSelected(this, items[selected], selected);
        }
        // Every event is consumed, so ACTION_UP is delivered after the ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is the baseline that centres the text. Ascent is negative, so subtracting half of
        // descent plus ascent moves the baseline down.
        float mid = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        // Two items on each side of the selection are drawn; rows past either end are skipped.
        for (int d = -2; d <= 2; d++) {
            int i = selected + d;
            if (i < 0 || i >= items.length) continue;
            paint.setColor(d == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(items[i].toString(), getWidth() / 2f, mid + d * rowHeight(), paint);
        }
    }
}
