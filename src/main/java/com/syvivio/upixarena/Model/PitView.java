package com.syvivio.upixarena.Model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The pit image. pointer and actionButton are views beside it, in the same parent. The layout
 * listener fits pixelMap into the parent: a map pixel (x, y) is shown at
 * (x * scaleX + offsetX, y * scaleY + offsetY) in the parent. A touch moves the pointer's centre
 * to the touched point; the cell is the map pixel under that centre.
 */
@SuppressLint("ClickableViewAccessibility")
public class PitView extends AppCompatImageView {

    public Bitmap pixelMap;
    public DisplayMetrics metrics;
    public int marginX, marginY;
    public float scaleX, scaleY;
    public int offsetX, offsetY;
    /** Map pixel where the pointer waits until the user moves it: the map centre by default. */
    public float homeX, homeY;
    public View pointer;
    public View actionButton;
    /** True while the pointer, moved by the user, lies on the map. */
    public boolean targetFound;
    public int cellX, cellY;

    public PitView(Context context) {
        super(context);
        metrics = getResources().getDisplayMetrics();
    }

    public PitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = getResources().getDisplayMetrics();
    }

    public PitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        metrics = getResources().getDisplayMetrics();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        pixelMap = bm;
        homeX = bm.getWidth() / 2;
        homeY = bm.getHeight() / 2;
        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getX/getY are relative to this view, the pointer is placed in the parent
        pointer.setX(getLeft() + event.getX() - pointer.getWidth() / 2);
        pointer.setY(getTop() + event.getY() - pointer.getHeight() / 2);
        updateCell();
        return true;
    }

    /** Sets cellX, cellY from the pointer's centre, and targetFound when it lies on the map. */
    public void updateCell() {
        float mapX = (pointer.getX() + pointer.getWidth() / 2 - offsetX) / scaleX;
        float mapY = (pointer.getY() + pointer.getHeight() / 2 - offsetY) / scaleY;
        cellX = (int) mapX;
        cellY = (int) mapY;
        targetFound = mapX >= 0 && mapY >= 0 && mapX < pixelMap.getWidth() && mapY < pixelMap.getHeight();
    }
}
