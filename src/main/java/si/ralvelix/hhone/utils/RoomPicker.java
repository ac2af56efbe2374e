/*
 * A custom View that keeps an integer value clamped to [minValue, maxValue] and draws
 * wheelItemCount rows of labels from displayedValues, centred on the current value. The
 * configuration setters only store a field and redraw. The range setters re-clamp the current
 * value. Key presses go through step, which moves the value, wraps it or holds it at the ends, and
 * is the only path that notifies the listener. label maps a row's index to text, and onDraw lays
 * out the rows and the two dividers.
 */
package si.ralvelix.hhone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * A wheel of text values in the manner of NumberPicker: the selected value is drawn in the middle
 * between two dividers, with its neighbours above and below. D-pad up and down move the selection
 * and notify the OnValueChangeListener; a click or D-pad centre fires the click listener.
 */
public class RoomPicker extends View {

    public interface OnValueChangeListener {
        void onValueChange(RoomPicker picker, int oldVal, int newVal);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener onValueChangeListener;
    private String[] displayedValues;
    private int minValue;
    private int maxValue;
    /**
     * Always lies between minValue and maxValue while minValue <= maxValue, because every write
     * goes through setValue or step.
     */
    private int value;
    private boolean wrapSelectorWheel;
    /**
     * An odd count puts the selected row exactly in the middle. With 4, half is 2, so the
     * selection is drawn in the third of four rows.
     */
    private int wheelItemCount = 3;
    private int textColor = Color.GRAY;
    private int selectedTextColor = Color.WHITE;
    private float textSize = 32;
    private float selectedTextSize = 40;
    private Typeface typeface = Typeface.DEFAULT;
    private Typeface selectedTypeface = Typeface.DEFAULT;
    /**
     * Transparent by default, so the dividers are drawn but cannot be seen until a colour is set.
     */
    private int dividerColor = Color.TRANSPARENT;
    private int dividerThickness = 1;
    /**
     * Inset in pixels from both the left and right edges of each divider.
     */
    private int dividerPadding;

    public RoomPicker(Context context) {
        this(context, null);
    }

    public RoomPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    public void setDisplayedValues(String[] values) {
        displayedValues = values;
        invalidate();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Re-clamps the current value against the new bound. For example, with max 4 and value 3,
        // setMinValue(5) moves the value to 4, because Math.min is applied before Math.max.
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * Sets the selection without notifying the listener, as NumberPicker does.
     */
    public void setValue(int value) {
        // If minValue exceeds maxValue, the outer Math.max wins and the value becomes minValue.
        this.value = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
    }

    public void setWheelItemCount(int count) {
        wheelItemCount = count;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        invalidate();
    }

    public void setSelectedTextSize(float size) {
        selectedTextSize = size;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        invalidate();
    }

    public void setSelectedTypeface(Typeface typeface) {
        selectedTypeface = typeface;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerThickness(int thickness) {
        dividerThickness = thickness;
        invalidate();
    }

    public void setDividerPadding(int padding) {
        dividerPadding = padding;
        invalidate();
    }

    /**
     * Moves the selection by one step, wrapping around at the ends when the wheel wraps.
     */
    private void step(int delta) {
        // Example with min 0 and max 4: step(1) from 4 goes to 0 when the wheel wraps, and stays
        // at 4 when it does not.
        int next = value + delta;
        if (next > maxValue) {
            next = wrapSelectorWheel ? minValue : maxValue;
        } else if (next < minValue) {
            next = wrapSelectorWheel ? maxValue : minValue;
        }
        // At a non-wrapping end the value does not change, so no redraw happens and the listener
        // is not called.
        if (next != value) {
            int old = value;
            value = next;
            invalidate();
            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChange(this, old, next);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                step(1);
                // The key is consumed even when the value is already at an end, so focus does not
                // move off the picker on up or down.
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                step(-1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private String label(int index) {
        // count is zero or negative when maxValue < minValue, and then nothing is drawn.
        int count = maxValue - minValue + 1;
        if (displayedValues == null || count <= 0) {
            return null;
        }
        if (index < minValue || index > maxValue) {
            // Wrapping is skipped when there are fewer values than rows; otherwise the same label
            // would appear in several visible rows.
            if (!wrapSelectorWheel || count < wheelItemCount) {
                return null;
            }
            // floorMod keeps negative offsets in range. With min 0, max 4 and index -1, the offset
            // becomes 4, so the last label is shown above the first.
            index = minValue + Math.floorMod(index - minValue, count);
        }
        int position = index - minValue;
        // If displayedValues is shorter than the range, the rows past its end stay blank and no
        // exception is thrown.
        return position < displayedValues.length ? displayedValues[position] : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Math.max guards against dividing by zero when the item count is 0. Example: a height of
        // 300 with 3 items gives rows of 100 px.
        float rowHeight = (float) getHeight() / Math.max(1, wheelItemCount);
        float centerX = getWidth() / 2f;
        // With 3 rows, half is 1, so the rows show value-1, value and value+1.
        int half = wheelItemCount / 2;
        for (int row = 0; row < wheelItemCount; row++) {
            String text = label(value + row - half);
            if (text == null) {
                continue;
            }
            boolean selected = row == half;
            paint.setColor(selected ? selectedTextColor : textColor);
            paint.setTextSize(selected ? selectedTextSize : textSize);
            paint.setTypeface(selected ? selectedTypeface : typeface);
            // ascent is negative, so subtracting the average of descent and ascent centres the
            // glyphs vertically on the row's middle line.
            float baseline = rowHeight * row + rowHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, centerX, baseline, paint);
        }
        // The paint keeps the last text row's size and typeface; only its colour matters for the
        // rectangles.
        paint.setColor(dividerColor);
        float top = rowHeight * half;
        // The top divider sits on the upper edge of the selected row and the bottom one on its
        // lower edge, each dividerThickness tall.
        canvas.drawRect(dividerPadding, top, getWidth() - dividerPadding, top + dividerThickness, paint);
        canvas.drawRect(dividerPadding, top + rowHeight - dividerThickness, getWidth() - dividerPadding, top + rowHeight, paint);
    }
}
