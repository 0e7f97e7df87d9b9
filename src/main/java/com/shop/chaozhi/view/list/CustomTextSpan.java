package com.shop.chaozhi.view.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Replaces the characters it covers with its own text drawn as a small label: the text in the text
 * colour on a rounded rectangle of the background colour, vertically centred on the line.
 */
public class CustomTextSpan extends ReplacementSpan {
    private static final float PADDING_H_DP = 3;
    private static final float PADDING_V_DP = 1;
    private static final float MARGIN_RIGHT_DP = 4;
    private static final float CORNER_DP = 2;

    private final int mBgColor;
    private final int mTextColor;
    private final String mText;
    private final float mTextSize;
    private final float mPaddingH;
    private final float mPaddingV;
    private final float mMarginRight;
    private final float mCorner;

    public CustomTextSpan(Context context, int bgColorRes, int textColorRes, String text, int textSizeSp) {
        super();
        mBgColor = ContextCompat.getColor(context, bgColorRes);
        mTextColor = ContextCompat.getColor(context, textColorRes);
        mText = text == null ? "" : text;
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                context.getResources().getDisplayMetrics());
        mPaddingH = dp2px(context, PADDING_H_DP);
        mPaddingV = dp2px(context, PADDING_V_DP);
        mMarginRight = dp2px(context, MARGIN_RIGHT_DP);
        mCorner = dp2px(context, CORNER_DP);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // The label is smaller than the title, so the line keeps the title's own height.
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(getLabelWidth(paint) + mMarginRight);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Paint.FontMetrics lineFm = paint.getFontMetrics();
        float centerY = y + (lineFm.ascent + lineFm.descent) / 2;

        // The label draws with its own copy of the paint, so the TextView's paint is left as it is.
        Paint labelPaint = getLabelPaint(paint);
        Paint.FontMetrics labelFm = labelPaint.getFontMetrics();
        float labelHeight = labelFm.descent - labelFm.ascent + 2 * mPaddingV;
        RectF rect = new RectF(x, centerY - labelHeight / 2, x + getLabelWidth(paint), centerY + labelHeight / 2);

        labelPaint.setColor(mBgColor);
        canvas.drawRoundRect(rect, mCorner, mCorner, labelPaint);

        labelPaint.setColor(mTextColor);
        float baseline = centerY - (labelFm.ascent + labelFm.descent) / 2;
        canvas.drawText(mText, x + mPaddingH, baseline, labelPaint);
    }

    private float getLabelWidth(Paint paint) {
        return getLabelPaint(paint).measureText(mText) + 2 * mPaddingH;
    }

    private Paint getLabelPaint(Paint paint) {
        Paint labelPaint = new Paint(paint);
        labelPaint.setTextSize(mTextSize);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        return labelPaint;
    }

    private static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
