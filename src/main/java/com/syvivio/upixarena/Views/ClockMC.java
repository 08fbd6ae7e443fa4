package com.syvivio.upixarena.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvivio.upixarena.R;

/**
 * 60-second dial of the MC screen (layout id clock). marks holds the target seconds (a single -1
 * is autostart and draws no mark), highlightValue the fixed target second, and second the hand
 * that ClockTick moves once per second.
 */
public class ClockMC extends View {

    public float highlightValue = -1;
    public float[] marks;
    public int second = -1;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockMC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(centerX, centerY) * 0.9f;

        // One tick per second, longer every 5 seconds
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(radius / 60f);
        for (int s = 0; s < 60; s++) {
            float inner = (s % 5 == 0) ? radius * 0.85f : radius * 0.92f;
            canvas.drawLine(pointX(centerX, inner, s), pointY(centerY, inner, s),
                    pointX(centerX, radius, s), pointY(centerY, radius, s), paint);
        }

        // Target seconds
        if (marks != null) {
            for (float mark : marks) {
                if (mark < 0) continue;
                paint.setColor(mark == highlightValue
                        ? getResources().getColor(R.color.BSred) : getResources().getColor(R.color.BSgreen));
                canvas.drawCircle(pointX(centerX, radius * 0.75f, mark), pointY(centerY, radius * 0.75f, mark),
                        radius / 14f, paint);
            }
        }

        // Hand on the current second
        if (second >= 0) {
            paint.setColor(getResources().getColor(R.color.MC));
            paint.setStrokeWidth(radius / 30f);
            canvas.drawLine(centerX, centerY, pointX(centerX, radius * 0.8f, second),
                    pointY(centerY, radius * 0.8f, second), paint);
        }
    }

    // Second 0 is at the top, and the dial turns clockwise
    private static float pointX(float centerX, float length, float second) {
        return centerX + length * (float) Math.sin(second * Math.PI / 30);
    }

    private static float pointY(float centerY, float length, float second) {
        return centerY - length * (float) Math.cos(second * Math.PI / 30);
    }
}
