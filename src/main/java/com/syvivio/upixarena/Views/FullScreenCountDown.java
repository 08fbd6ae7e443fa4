/*
 * Drives the full-screen pre-start countdown, ticking once per second and writing the remaining
 * whole seconds into countdownText at a large size. When eight or fewer seconds remain, it starts
 * the hourglass animation on icon once, guarded by the shared glassStarted flag. Once less than a
 * second remains it shows GO. onFinish shrinks both text views back to 25 sp and hides spinner and
 * icon.
 */
package com.syvivio.upixarena.Views;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;

import com.syvivio.upixarena.R;

public final class FullScreenCountDown extends CountDownTimer {
    public final ActivityFullScreen screen;

    public FullScreenCountDown(ActivityFullScreen screen, long millisInFuture) {
        // The tick interval is fixed at 1000 ms; millisInFuture sets the total length.
        super(millisInFuture, 1000);
        this.screen = screen;
    }

    @Override
    public final void onFinish() {
        // countdown finished
        ActivityFullScreen screen = this.screen;
        screen.countdownText.setText("");
        screen.background.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        screen.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        screen.background.setTextColor(screen.getResources().getColor(R.color.Gray));
        screen.countdownText.setTextColor(screen.getResources().getColor(R.color.Black));
        screen.spinner.setVisibility(View.INVISIBLE);
        screen.icon.setVisibility(View.GONE);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Despite its name, this is the sub-second remainder, and removing it rounds down: 7999 ms
        // gives 7999 - 999 = 7000, which is 7 seconds.
        int seconds = (int) (millisUntilFinished % 1000);
        long millisecondsUntilFinished = millisUntilFinished - seconds;
        int secondsUntilFinished = (int) (millisecondsUntilFinished / 1000);
        // countdown tick
        ActivityFullScreen screen = this.screen;
        screen.background.setText(screen.modeText);
        screen.countdownText.setTextColor(Color.parseColor(screen.countDownColor));
        if (secondsUntilFinished > 0) {
            screen.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 185);
            screen.countdownText.setText(String.format("%.0f", (float) secondsUntilFinished));
            if (secondsUntilFinished <= 8) {
                // glassStarted makes the animation start only on the first tick at or below eight
                // seconds, not on every later one.
                if (!this.screen.glassStarted) {
                    screen.glassStarted = true;
                    if (screen.defaultGlass) {
                        screen.icon.setBackgroundResource(R.drawable.glass_back_anim);
                    } else {
                        // animNum 1 to 4 picks a drawable. Any other value keeps icon's
                        // existing background, which is then cast and started.
                        if (screen.animNum == 1) {
                            screen.icon.setBackgroundResource(R.drawable.glass_back_anim_blue);
                        } else if (screen.animNum == 2) {
                            screen.icon.setBackgroundResource(R.drawable.glass_back_anim_green);
                        } else if (screen.animNum == 3) {
                            screen.icon.setBackgroundResource(R.drawable.glass_back_anim_orange);
                        } else if (screen.animNum == 4) {
                            screen.icon.setBackgroundResource(R.drawable.glass_back_anim_red);
                        }
                    }
                    // getBackground returns the drawable just set, so start() plays the chosen
                    // frame animation; a background of any other type throws ClassCastException
                    // here.
                    AnimationDrawable glassAnimation = (AnimationDrawable) screen.icon.getBackground();
                    glassAnimation.start();
                    screen.background.setTextColor(Color.parseColor(screen.countDownColor));
                }
            }
        } else {
            // Under one whole second remaining, for example 850 ms giving 0, the large text shows
            // GO instead of a number.
            screen.background.setTextColor(Color.parseColor(screen.countDownColor));
            screen.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 185);
            screen.countdownText.setText("GO");
        }
    }
}
