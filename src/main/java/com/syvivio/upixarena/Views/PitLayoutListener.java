/*
 * Global layout listener. While the pit view is visible and its target is not yet found, it fits
 * the pit's pixel map into the root view, places the pointer on the map's home point, plays an
 * intro animation on the pointer and tints the action button. The scale and offsets it stores on
 * PitView turn map coordinates into screen positions, as the pointer placement here shows.
 */
package com.syvivio.upixarena.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewTreeObserver;

import com.syvivio.upixarena.Model.PitView;
import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

public final class PitLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SeatFragment fragment;
    public final View rootView;

    public PitLayoutListener(SeatFragment fragment, View view) {
        this.fragment = fragment;
        this.rootView = view;
    }

    @Override
    public final void onGlobalLayout() {
        SeatFragment fragment = this.fragment;
        // Runs on every layout pass. Once targetFound is set, later passes leave the pointer where
        // it is.
        if (fragment.pitView.getVisibility() == View.VISIBLE && !fragment.pitView.targetFound) {
            View view = this.rootView;
            view.getHeight();
            view.getWidth();
            boolean premiumAccess = Dialogs.hasPremiumAccess;
            PitView pitView = fragment.pitView;
            int parentWidth = view.getWidth();
            int parentHeight = view.getHeight();
            int left = pitView.getLeft();
            int top = pitView.getTop();
            int mapWidth = pitView.pixelMap.getWidth();
            int mapHeight = pitView.pixelMap.getHeight();
            // Moves the top up by one density unit, which is 1 dp in pixels.
            int adjustedTop = (int) (top - pitView.metrics.density * 1.0f);
            // Fit the pixel map into the parent and centre it along the axis with free space
            int doubleLeft = left * 2;
            // The pit's left and top are treated as equal margins on both sides, so the usable
            // span is the parent size minus twice each. abs keeps the span positive.
            float spanX = Math.abs(parentWidth - doubleLeft);
            float mapWidthF = mapWidth;
            float ratioX = spanX / mapWidthF;
            int doubleTop = adjustedTop * 2;
            float spanY = Math.abs(parentHeight - doubleTop);
            float mapHeightF = mapHeight;
            float ratioY = spanY / mapHeightF;
            pitView.marginX = 0;
            pitView.marginY = 0;
            // With parent 1080x1600, left 40, adjusted top 100 and map 500x400: ratioX is 1000/500
            // = 2.0 and ratioY is 1400/400 = 3.5. The smaller ratio, 2.0, wins, and marginY =
            // (1600 - (800 + 200)) / 2 = 300.
            if (ratioX < ratioY) {
                pitView.scaleX = ratioX;
                pitView.scaleY = ratioX;
                pitView.marginY = (parentHeight - ((int) (mapHeightF * ratioX) + doubleTop)) / 2;
            } else {
                pitView.scaleX = ratioY;
                pitView.scaleY = ratioY;
                pitView.marginX = (parentWidth - ((int) (mapWidthF * ratioY) + doubleLeft)) / 2;
            }
            // offsetX and offsetY are the screen position of map pixel 0,0. A home point at x=100
            // with scale 2.0 and offsetX 40 puts the pointer centre at 240, so its left edge is
            // set half its width before that.
            int offsetX = pitView.offsetX = left + pitView.marginX;
            pitView.offsetY = adjustedTop + pitView.marginY;
            View pointer = pitView.pointer;
            pointer.setX(pitView.homeX * pitView.scaleX + offsetX - pointer.getWidth() / 2);
            pointer = pitView.pointer;
            pointer.setY(pitView.homeY * pitView.scaleY + pitView.offsetY - pointer.getHeight() / 2);
            // The pointer grows to 1.5, shrinks to 0.1 and returns to 1.0, with the X and Y
            // animations of each step paired and lasting 500 ms. It then spins once, for about two
            // seconds in all.
            ObjectAnimator animScaleX1 = ObjectAnimator.ofFloat(pitView.pointer, "scaleX", new float[]{1.5f});
            animScaleX1.setDuration(500);
            ObjectAnimator animScaleY1 = ObjectAnimator.ofFloat(pitView.pointer, "scaleY", new float[]{1.5f});
            animScaleY1.setDuration(500);
            ObjectAnimator animScaleX2 = ObjectAnimator.ofFloat(pitView.pointer, "scaleX", new float[]{0.1f});
            animScaleX2.setDuration(500);
            ObjectAnimator animScaleY2 = ObjectAnimator.ofFloat(pitView.pointer, "scaleY", new float[]{0.1f});
            animScaleY2.setDuration(500);
            ObjectAnimator animScaleX3 = ObjectAnimator.ofFloat(pitView.pointer, "scaleX", new float[]{1.0f});
            animScaleX3.setDuration(500);
            ObjectAnimator animScaleY3 = ObjectAnimator.ofFloat(pitView.pointer, "scaleY", new float[]{1.0f});
            animScaleY3.setDuration(500);
            ObjectAnimator animScaleX4 = ObjectAnimator.ofFloat(pitView.pointer, "rotation", new float[]{0.0f, 360.0f});
            animScaleX4.setDuration(500);
            AnimatorSet set1 = new AnimatorSet();
            set1.play(animScaleX1).with(animScaleY1);
            set1.play(animScaleX2).after(animScaleX1).with(animScaleY2);
            set1.play(animScaleX3).after(animScaleX2).with(animScaleY3);
            set1.play(animScaleX4).after(animScaleX3);
            set1.start();
            pitView.actionButton.setBackgroundTintList(ColorStateList.valueOf(pitView.getResources().getColor(R.color.colorPrimaryLight)));
        }
    }
}
