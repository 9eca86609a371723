/*
 * Sizes a frame that holds a text view (child 0) and a date view (child 1), so that the date
 * either sits beside the text's last line or adds a row below it. onMeasure first lets FrameLayout
 * measure both children. It then reads the text view's Layout for the width of the last line and
 * compares text, date and padding against the width the parent offered. When the date fits beside
 * the text, the measured width grows to text plus date; otherwise the measured height grows by the
 * date's height.
 */
package com.syriza.chatr.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TextAndDateLayout extends FrameLayout{

    public TextAndDateLayout(Context context) {
        super(context);
    }

    public TextAndDateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAndDateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextAndDateLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    // The text view's horizontal gravity decides the direction: right-aligned text counts as right-to-left.
    private int getLastParagraphDirection() {
        TextView textView = (TextView) getChildAt(0);
        return ((textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT) ? Layout.DIR_LEFT_TO_RIGHT : Layout.DIR_RIGHT_TO_LEFT;
    }

    private boolean isRightToLeft() {
        return getLastParagraphDirection() == Layout.DIR_RIGHT_TO_LEFT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        TextView textView = (TextView) getChildAt(0);
        View dateView = getChildAt(1);

        // Read before super.onMeasure: a null layout here means the text view has not been laid
        // out yet, and then the newline cap below is skipped.
        boolean needMin = textView.getLayout() == null;

        // Measures both children; the text view's layout is read afterwards without a null check.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int textWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        Layout layout = textView.getLayout();

        int lastLine = layout.getLineCount() - 1;
        int end = layout.getLineEnd(lastLine);
        int start = layout.getLineStart(lastLine);

        // Width of just the last line's characters, used to test whether the date fits in the
        // space that line leaves free.
        float lastLineWidth = Layout.getDesiredWidth(textView.getText().subSequence(start, end), textView.getPaint());

        if (layout.getLineCount() > 1) {
            int maxWidth = textView.getMeasuredWidth();

            if (!needMin && textView.getText() != null && TextUtils.indexOf(textView.getText(), '\n') >= 0) {
                // Layout.getDesiredWidth returns the widest paragraph, so with explicit line
                // breaks maxWidth shrinks to that width plus the text view's own padding.
                int desired = (int) Math.ceil(Layout.getDesiredWidth(textView.getText(),textView.getPaint())) + textView.getPaddingRight() + textView.getPaddingLeft();
                maxWidth = Math.min(maxWidth, desired);
            }

            if (textWidth - getPaddingLeft() - getPaddingRight() < maxWidth + dateView.getMeasuredWidth()) {
                // The date goes below the text when it doesn't fit beside the last line.
                if (maxWidth - textView.getPaddingLeft() - textView.getPaddingRight() < dateView.getMeasuredWidth() + (int) lastLineWidth || isRightToLeft()) {
                    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + dateView.getMeasuredHeight());
                }
            } else {
                setMeasuredDimension(maxWidth + dateView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), getMeasuredHeight());
            }
        } else {
            // Example with no padding: offered 300, text 200, date 60 gives 300 < 260 false, so
            // the width becomes 260; a 260-wide text gives 300 < 320 and the date moves below.
            if (textWidth - getPaddingLeft() - getPaddingRight() < textView.getMeasuredWidth() + dateView.getMeasuredWidth())
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + dateView.getMeasuredHeight());
            else {
                int max = textView.getMeasuredWidth() + dateView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
                // Only widens; a measured width already at least this large is kept.
                if (max > getMeasuredWidth()) {
                    setMeasuredDimension(max, getMeasuredHeight());
                }
            }
        }
    }
}
