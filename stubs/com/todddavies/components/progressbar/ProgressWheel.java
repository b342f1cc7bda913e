/*
 * Stand-in for the ProgressWheel widget (com.todddavies.components.progressbar), which no registry
 * serves: a rim circle, a bar arc of the progress's degrees and a centred text; while spinning, a
 * bar segment turns round at the spin speed.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ProgressWheel extends View {
    private static final int SPIN_SEGMENT = 90;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    private String text = "";
    private int progress;
    private float spinSpeed = 2f;
    private float spinAngle;
    private boolean spinning;

    public ProgressWheel(Context context) {
        super(context);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        contourPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setContourColor(int color) {
        contourPaint.setColor(color);
        invalidate();
    }

    public int getRimColor() {
        return rimPaint.getColor();
    }

    public void setRimWidth(int width) {
        rimPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setSpinSpeed(float speed) {
        spinSpeed = speed;
    }

    /**
     * @param degrees the bar's arc, 0 to 360
     */
    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth());
        float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(circle, 0, 360, false, rimPaint);
        canvas.drawCircle(cx, cy, radius + rimPaint.getStrokeWidth() / 2, contourPaint);
        if (spinning) {
            canvas.drawArc(circle, spinAngle - 90, SPIN_SEGMENT, false, barPaint);
            spinAngle = (spinAngle + spinSpeed) % 360;
            postInvalidateDelayed(16);
        } else {
            canvas.drawArc(circle, -90, progress, false, barPaint);
        }
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
