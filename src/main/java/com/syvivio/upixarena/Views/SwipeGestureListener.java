/*
 * Turns gestures on a view into SwipeListener calls: a horizontal fling moves to the previous or
 * next banner, and a single tap opens a link. Vertical flings, double taps and long presses only
 * call getClass on the controller.
 */
package com.syvivio.upixarena.Views;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.ui.dialog.Dialogs;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final SwipeListener controller;

    public SwipeGestureListener(SwipeListener controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        this.controller.getClass();
        return super.onDoubleTap(motionEvent);
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        // Returning true from onDown is what lets GestureDetector go on to report flings and taps.
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        try {
            float diffY = end.getY() - start.getY();
            float diffX = end.getX() - start.getX();
            // A fling counts as horizontal when its x distance is larger than its y distance, and
            // it acts only when both that distance and its speed exceed 100. A rightward swipe of
            // 150 at speed 300 goes to the previous banner, and a leftward one goes to the next.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100.0f && Math.abs(velocityX) > 100.0f) {
                    if (diffX > 0.0f) {
                        this.controller.previousBanner();
                    } else {
                        this.controller.nextBanner();
                    }
                }
            } else if (Math.abs(diffY) > 100.0f && Math.abs(velocityY) > 100.0f) {
                if (diffY > 0.0f) {
                    this.controller.getClass();
                } else {
                    this.controller.getClass();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, and the method returns false in every case.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        this.controller.getClass();
        super.onLongPress(motionEvent);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        boolean premium = Dialogs.hasPremiumAccess;
        // Every single tap opens the link, and the superclass result is returned afterwards.
        this.controller.openLink();
        return super.onSingleTapUp(motionEvent);
    }
}
