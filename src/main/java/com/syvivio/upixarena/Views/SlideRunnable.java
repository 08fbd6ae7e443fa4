/*
 * Drives the banner carousel of a BannerFragment through handler tasks that repost themselves,
 * with the action fixed at construction choosing the job. Action 1 advances slideCounter and plays
 * a transition on slideHandler about every 5 s. Action 2 flips or fades the front banner every 8 s
 * on the same handler, 0 only clears animating, and any other value preloads the next slot on
 * resetHandler about every 5 s. Action 1 and the preload subtract the time their work took from
 * the 5000 ms repost delay; while transitioning is true they skip the work but keep reposting.
 */
package com.syvivio.upixarena.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import app.ui.dialog.Dialogs;

public final class SlideRunnable implements Runnable {
    public final int action;
    public final BannerFragment fragment;

    /**
     * @param self the banner fragment this task animates
     * @param action 0 ends an animation, 1 slides banners, 2 flips the front banner, anything else preloads the next slot
     */
    public SlideRunnable(BannerFragment self, int action){
        this.action = action;
        fragment = self;
    }

    @Override
    public void run() {
        switch(action) {
            case 0:
                // Action 0 does not repost itself; it only marks the animation finished.
                fragment.animating = false;
                break;

            default:
                if (!fragment.transitioning) {
                    boolean f = false;
                    if(Dialogs.hasPremiumAccess) f = true;
                    // The 1-based slot after the current one: bannerCount 4 and slideCounter 5
                    // give (6 % 4) + 1 = 3. A bannerCount of 0 throws ArithmeticException.
                    int index = (fragment.slideCounter + 1) % fragment.bannerCount + 1;
                    // slideEndTime first holds the start timestamp and below becomes the elapsed
                    // loading time, e.g. 120 ms.
                    fragment.slideEndTime = SystemClock.elapsedRealtime();
                    fragment.loadBannerSlot(fragment.slideCounter + 1, index);
                    fragment.slideEndTime = SystemClock.elapsedRealtime() - fragment.slideEndTime;
                }
                // Reposts after 5000 minus the loading time, e.g. 4880 ms. When loading was
                // skipped, the last measured value is reused, and a delay below zero runs as if it
                // were 0.
                fragment.resetHandler.postDelayed(this, 5000L - fragment.slideEndTime);
                break;


            case 1:
               fragment.animating = true;
                boolean f = false;
                if(Dialogs.hasPremiumAccess) f = true;

                if (!fragment.transitioning) {
                    // slideCounter is incremented first, then mapped to a 1-based slot:
                    // slideCounter 3 becomes 4, and with bannerCount 4 startIndex is 4 % 4 + 1 =
                    // 1.
                    fragment.startIndex = (++fragment.slideCounter) % fragment.bannerCount + 1;
                    fragment.slideStartTime = SystemClock.elapsedRealtime();

                    final AnimatorSet animatorSet = new AnimatorSet();
                    // The style changes after each full pass through the banners: with bannerCount
                    // 3, counters 0 to 2 use style 0, 3 to 5 a crossfade, 6 to 8 style 2 and 9 to
                    // 11 a crossfade, and the cycle repeats at 12.
                    switch ((fragment.slideCounter / fragment.bannerCount) % 4) {
                        case 0:
                            ValueAnimator shrinkX, shrinkY, growX, growY, fadeOut, slideOut, slideAway;
                            View outgoing, incoming;
                            int duration = 1000;
                            // The fully opaque banner counts as the visible one and leaves while
                            // the other comes in; any alpha short of exactly 1.0 makes the back
                            // banner the outgoing one.
                            if (fragment.bannerFront.getAlpha() == 1.0f) {
                                incoming = fragment.bannerBack;
                                outgoing = fragment.bannerFront;
                            } else {
                                incoming = fragment.bannerFront;
                                outgoing = fragment.bannerBack;
                            }

                            // For 1000 ms the outgoing banner shrinks to 10%, fades out and moves
                            // half its width left. Then growX, growY and slideAway, which set no
                            // duration and take the 300 ms animator default, restore full scale
                            // while moving it to its width plus 50 px past the left edge. It is
                            // left transparent and off screen, ready to come in next time.
                            shrinkX = ObjectAnimator.ofFloat(outgoing, "scaleX", (1.0f), (0.10f));
                            shrinkX.setDuration(duration);
                            shrinkY = ObjectAnimator.ofFloat(outgoing, "scaleY", (1.0f), (0.10f));
                            shrinkY.setDuration(duration);
                            growX = ObjectAnimator.ofFloat(outgoing, "scaleX", (0.10f), (1.0f));
                            growY = ObjectAnimator.ofFloat(outgoing, "scaleY", (0.10f), (1.0f));
                            fadeOut = ObjectAnimator.ofFloat(outgoing, "alpha", (1.0f), (0.0f));
                            fadeOut.setDuration(duration);
                            growX.setStartDelay(duration);
                            growY.setStartDelay(duration);
                            // The half-width offset is integer-divided, so a 1081 px view moves
                            // 540 px.
                            slideOut = ObjectAnimator.ofFloat(outgoing, "translationX", 0, -outgoing.getWidth() / 2);
                            slideOut.setDuration(duration);
                            slideAway = ObjectAnimator.ofFloat(outgoing, "translationX", -outgoing.getWidth() / 2, -(outgoing.getWidth() + 50));
                            slideAway.setStartDelay(duration);
                            // The incoming banner starts half its width to the right, at zero
                            // scale and transparent, and reaches rest at full size and opacity
                            // over the same 1000 ms.
                            ValueAnimator slideIn = ObjectAnimator.ofFloat(incoming, "translationX", incoming.getWidth() / 2, 0);
                            slideIn.setDuration(duration);
                            ValueAnimator scaleUp = ObjectAnimator.ofFloat(incoming, "scaleX", 0f, (1.0f));
                            ValueAnimator scaleUp1 = ObjectAnimator.ofFloat(incoming, "scaleY", 0f, (1.0f));
                            scaleUp.setDuration(duration);
                            scaleUp1.setDuration(duration);
                            ValueAnimator fadeIn = ObjectAnimator.ofFloat(incoming, "alpha", (0.0f), (1.0f));
                            fadeIn.setDuration(duration);
                            animatorSet.play(slideOut).with(slideIn).with(fadeOut).with(fadeIn).with(shrinkX).with(shrinkY).with(scaleUp).with(scaleUp1).with(growX).with(growY).with(slideAway);
                            animatorSet.start();
                            // revealRunnable runs 1050 ms later, just after the 1000 ms phase
                            // ends.
                            new Handler().postDelayed(fragment.revealRunnable, 1050);
                            break;
                        case 1:
                            // Styles 1 and 3 both use the fragment's crossfade.
                            BannerFragment.crossfadeBanners(fragment);
                            break;
                        case 2:
                            View outgoingRight, incomingLeft;
                            int duration2 = 1000;
                            if (fragment.bannerFront.getAlpha() == 1.0f) {
                                incomingLeft = fragment.bannerBack;
                                outgoingRight = fragment.bannerFront;
                            } else {
                                incomingLeft = fragment.bannerFront;
                                outgoingRight = fragment.bannerBack;
                            }
                            // Style 0's two-phase motion, mirrored: the outgoing banner leaves to
                            // the right and the incoming one enters from the left, and
                            // revealRunnable follows at 1000 ms here.
                            ValueAnimator slideOut2 = ObjectAnimator.ofFloat(outgoingRight, "translationX", 0, outgoingRight.getWidth() / 2);
                            slideOut2.setDuration(duration2);
                            ValueAnimator shrinkX2 = ObjectAnimator.ofFloat(outgoingRight, "scaleX", (1.0f), (0.10f));
                            ValueAnimator shrinkY2 = ObjectAnimator.ofFloat(outgoingRight, "scaleY", (1.0f), (0.10f));
                            shrinkX2.setDuration(duration2);
                            shrinkY2.setDuration(duration2);
                            ValueAnimator growX2 = ObjectAnimator.ofFloat(outgoingRight, "scaleX", (0.10f), (1.0f));
                            ValueAnimator growY2 = ObjectAnimator.ofFloat(outgoingRight, "scaleY", (0.10f), (1.0f));
                            growX2.setStartDelay(duration2);
                            growY2.setStartDelay(duration2);
                            ValueAnimator fadeOut2 = ObjectAnimator.ofFloat(outgoingRight, "alpha", (1.0f), (0.0f));
                            fadeOut2.setDuration(duration2);
                            ValueAnimator slideIn2 = ObjectAnimator.ofFloat(incomingLeft, "translationX", -incomingLeft.getWidth() / 2, 0);
                            slideIn2.setDuration(duration2);
                            ValueAnimator slideAway2 = ObjectAnimator.ofFloat(outgoingRight, "translationX", outgoingRight.getWidth() / 2, outgoingRight.getWidth() + 50);
                            slideAway2.setStartDelay(duration2);
                            ValueAnimator scaleUp2 = ObjectAnimator.ofFloat(incomingLeft, "scaleX", 0f, (1.0f));
                            ValueAnimator scaleUp3 = ObjectAnimator.ofFloat(incomingLeft, "scaleY", 0f, (1.0f));
                            scaleUp2.setDuration(duration2);
                            scaleUp3.setDuration(duration2);
                            ValueAnimator fadeIn2 = ObjectAnimator.ofFloat(incomingLeft, "alpha", (0.0f), (1.0f));
                            fadeIn2.setDuration(duration2);
                            animatorSet.play(slideOut2).with(slideIn2).with(fadeOut2).with(fadeIn2).with(shrinkX2).with(shrinkY2).with(scaleUp2).with(scaleUp3).with(growX2).with(growY2).with(slideAway2);
                            animatorSet.start();
                            new Handler().postDelayed(fragment.revealRunnable, 1000);
                            break;
                        case 3:
                            BannerFragment.crossfadeBanners(fragment);
                            break;
                    }

                    // slideStartTime becomes the time spent starting the transition and is
                    // subtracted from the 5000 ms repost below, as slideEndTime is for the
                    // preload.
                    fragment.slideStartTime = SystemClock.elapsedRealtime() - fragment.slideStartTime;
                }
                fragment.slideHandler.postDelayed(this, 5000L - fragment.slideStartTime);
                break;
            case 2:
                final AnimatorSet animatorSet2 = new AnimatorSet();
                // startIndex is incremented first and the effect switches every three values: 1
                // and 2 flip, 3 to 5 fade, 6 to 8 flip. Action 1 also overwrites startIndex, so
                // the pattern follows each new slot.
                if (((++fragment.startIndex) / 3) % 2 == 0) {
                    ValueAnimator flip, flipBack;

                    // flipOnX alternates the flip axis between scaleX and scaleY; scaling
                    // from 1 to -1 and back mirrors the banner and restores it within 2000 ms
                    if (fragment.flipOnX) {
                        flip = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleX", (1.0f), (-1.0f));
                        // Both halves share one set; flipBack's 1000 ms start delay makes the
                        // mirror and the restore run back to back.
                        flip.setDuration(1000);

                        flipBack = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleX", (-1.0f), (1.0f));
                        flipBack.setDuration(1000);
                        flipBack.setStartDelay(1000);
                    } else {
                        flip = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleY", (1.0f), (-1.0f));
                        flip.setDuration(1000);

                        flipBack = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleY", (-1.0f), (1.0f));
                        flipBack.setDuration(1000);
                        flipBack.setStartDelay(1000);
                    }

                    fragment.flipOnX = !fragment.flipOnX;

                    animatorSet2.play(flip).with(flipBack);
                    animatorSet2.start();

                } else {

                    // The front banner fades out over 1000 ms and back in over the next 1000 ms.
                    ValueAnimator bounceOut = ObjectAnimator.ofFloat(fragment.bannerFront, "alpha", (1.0f), (0.0f));
                    bounceOut.setDuration(1000);
                    ValueAnimator bounceIn = ObjectAnimator.ofFloat(fragment.bannerFront, "alpha", (0.0f), (1.0f));
                    bounceIn.setDuration(1000);
                    bounceIn.setStartDelay(1000);

                    animatorSet2.play(bounceOut).with(bounceIn);

                    animatorSet2.start();
                }

                // The fixed 8000 ms repost has no time correction, so each 2000 ms effect is
                // followed by about 6000 ms at rest.
                fragment.slideHandler.postDelayed(this, 8000);
                break;

        }

    }

}
