package com.syvivio.upixarena.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import app.ui.dialog.Dialogs;

/**
 * runs on the fragment's handlers and reposts itself; every path that uses bannerCount needs it to
 * be nonzero
 */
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
                fragment.animating = false;
                break;

            // preloads the slot after the current one, numbered from 1, e.g. bannerCount 4 and
            // slideCounter 5 give 3; the load time is subtracted from 5000 to keep a 5 s period,
            // so a 300 ms load reposts after 4700 ms
            default:
                if (!fragment.transitioning) {
                    boolean f = false;
                    if(Dialogs.hasPremiumAccess) f = true;
                    int index = (fragment.slideCounter + 1) % fragment.bannerCount + 1;
                    fragment.slideEndTime = SystemClock.elapsedRealtime();
                    fragment.loadBannerSlot(fragment.slideCounter + 1, index);
                    fragment.slideEndTime = SystemClock.elapsedRealtime() - fragment.slideEndTime;
                }
                // while transitioning, the previous load time is reused; a load longer than 5 s
                // gives a negative delay, which Handler treats as zero
                fragment.resetHandler.postDelayed(this, 5000L - fragment.slideEndTime);
                break;


            // advances slideCounter; the transition style changes once per full round of banners,
            // e.g. with 3 banners counters 3 to 5 use style 1 and 6 to 8 use style 2
            case 1:
               fragment.animating = true;
                boolean f = false;
                if(Dialogs.hasPremiumAccess) f = true;

                if (!fragment.transitioning) {
                    fragment.startIndex = (++fragment.slideCounter) % fragment.bannerCount + 1;
                    fragment.slideStartTime = SystemClock.elapsedRealtime();

                    final AnimatorSet animatorSet = new AnimatorSet();
                    switch ((fragment.slideCounter / fragment.bannerCount) % 4) {
                        case 0:
                            ValueAnimator f1, f2, f5, f6, f7, slideOut, slideIn;
                            View v1, v2;
                            int duration = 1000;
                            // whichever banner is fully opaque leaves and the other one enters
                            if (fragment.bannerFront.getAlpha() == 1.0f) {
                                v2 = fragment.bannerBack;
                                v1 = fragment.bannerFront;
                            } else {
                                v2 = fragment.bannerFront;
                                v1 = fragment.bannerBack;
                            }

                            // in the first second the outgoing banner shrinks to 10%, fades out
                            // and slides half its width left; in the second second, while
                            // invisible, it grows back and moves past its own width plus 50 px
                            f1 = ObjectAnimator.ofFloat(v1, "scaleX", (1.0f), (0.10f));
                            f1.setDuration(duration);
                            f2 = ObjectAnimator.ofFloat(v1, "scaleY", (1.0f), (0.10f));
                            f2.setDuration(duration);
                            f5 = ObjectAnimator.ofFloat(v1, "scaleX", (0.10f), (1.0f));
                            f6 = ObjectAnimator.ofFloat(v1, "scaleY", (0.10f), (1.0f));
                            f7 = ObjectAnimator.ofFloat(v1, "alpha", (1.0f), (0.0f));
                            f7.setDuration(duration);
                            f5.setStartDelay(duration);
                            f6.setStartDelay(duration);
                            slideOut = ObjectAnimator.ofFloat(v1, "translationX", 0, -v1.getWidth() / 2);
                            slideOut.setDuration(duration);
                            slideIn = ObjectAnimator.ofFloat(v1, "translationX", -v1.getWidth() / 2, -(v1.getWidth() + 50));
                            slideIn.setStartDelay(duration);
                            ValueAnimator slideOut2 = ObjectAnimator.ofFloat(v2, "translationX", v2.getWidth() / 2, 0);
                            slideOut2.setDuration(1000);
                            ValueAnimator scaleUp = ObjectAnimator.ofFloat(v2, "scaleX", 0f, (1.0f));
                            ValueAnimator scaleUp1 = ObjectAnimator.ofFloat(v2, "scaleY", 0f, (1.0f));
                            scaleUp.setDuration(duration);
                            scaleUp1.setDuration(duration);
                            ValueAnimator fadeIn = ObjectAnimator.ofFloat(v2, "alpha", (0.0f), (1.0f));
                            fadeIn.setDuration(duration);
                            // everything starts together, and the second-phase animators wait
                            // through their start delays, so the whole set takes 2000 ms
                            animatorSet.play(slideOut).with(slideOut2).with(f7).with(fadeIn).with(f1).with(f2).with(scaleUp).with(scaleUp1).with(f5).with(f6).with(slideIn);
                            animatorSet.start();
                            // the reveal runs just after the first phase ends, once the incoming
                            // banner is fully in place
                            new Handler().postDelayed(fragment.revealRunnable, 1050);
                            break;
                        case 1:
                            BannerFragment.crossfadeBanners(fragment);
                            break;
                        case 2:
                            View v3, v4;
                            int duration2 = 1000;
                            if (fragment.bannerFront.getAlpha() == 1.0f) {
                                v4 = fragment.bannerBack;
                                v3 = fragment.bannerFront;
                            } else {
                                v4 = fragment.bannerFront;
                                v3 = fragment.bannerBack;
                            }
                            // mirror image of style 0: the outgoing banner leaves to the right and
                            // the incoming one enters from the left
                            ValueAnimator slideOut3 = ObjectAnimator.ofFloat(v3, "translationX", 0, v3.getWidth() / 2);
                            slideOut3.setDuration(duration2);
                            ValueAnimator a1 = ObjectAnimator.ofFloat(v3, "scaleX", (1.0f), (0.10f));
                            ValueAnimator a2 = ObjectAnimator.ofFloat(v3, "scaleY", (1.0f), (0.10f));
                            a1.setDuration(duration2);
                            a2.setDuration(duration2);
                            ValueAnimator b5 = ObjectAnimator.ofFloat(v3, "scaleX", (0.10f), (1.0f));
                            ValueAnimator b6 = ObjectAnimator.ofFloat(v3, "scaleY", (0.10f), (1.0f));
                            b5.setStartDelay(duration2);
                            b6.setStartDelay(duration2);
                            ValueAnimator b7 = ObjectAnimator.ofFloat(v3, "alpha", (1.0f), (0.0f));
                            b7.setDuration(duration2);
                            ValueAnimator slideIn2 = ObjectAnimator.ofFloat(v4, "translationX", -v4.getWidth() / 2, 0);
                            slideIn2.setDuration(duration2);
                            ValueAnimator slideOut4 = ObjectAnimator.ofFloat(v3, "translationX", v3.getWidth() / 2, v3.getWidth() + 50);
                            slideOut4.setStartDelay(duration2);
                            ValueAnimator scaleUp2 = ObjectAnimator.ofFloat(v4, "scaleX", 0f, (1.0f));
                            ValueAnimator scaleUp3 = ObjectAnimator.ofFloat(v4, "scaleY", 0f, (1.0f));
                            scaleUp2.setDuration(duration2);
                            scaleUp3.setDuration(duration2);
                            ValueAnimator fadeIn2 = ObjectAnimator.ofFloat(v4, "alpha", (0.0f), (1.0f));
                            fadeIn2.setDuration(duration2);
                            animatorSet.play(slideOut3).with(slideIn2).with(b7).with(fadeIn2).with(a1).with(a2).with(scaleUp2).with(scaleUp3).with(b5).with(b6).with(slideOut4);
                            animatorSet.start();
                            Handler handler = new Handler();
                            handler.postDelayed(fragment.revealRunnable, 1000);
                            break;
                        case 3:
                            BannerFragment.crossfadeBanners(fragment);
                            break;
                    }

                    // the time spent starting the set is taken off the 5 s period; while
                    // transitioning, the previous value is reused
                    fragment.slideStartTime = SystemClock.elapsedRealtime() - fragment.slideStartTime;
                }
                fragment.slideHandler.postDelayed(this, 5000L - fragment.slideStartTime);
                break;
            // startIndex is also overwritten by case 1; after the increment, 0 to 2 flip, 3 to 5
            // fade, 6 to 8 flip again, and so on
            case 2:
                final AnimatorSet animatorSet2 = new AnimatorSet();
                if (((++fragment.startIndex) / 3) % 2 == 0) {
                    ValueAnimator to_top_in, to_bottom_in, bounceIn, bounceOut;

                    // bannersReady alternates the flip axis between scaleX and scaleY; scaling
                    // from 1 to -1 and back mirrors the banner and restores it within 2000 ms
                    if (fragment.bannersReady) {
                        to_top_in = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleX", (1.0f), (-1.0f));
                        to_top_in.setDuration(1000);

                        to_bottom_in = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleX", (-1.0f), (1.0f));
                        to_bottom_in.setDuration(1000);
                        to_bottom_in.setStartDelay(1000);
                    } else {
                        to_top_in = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleY", (1.0f), (-1.0f));
                        to_top_in.setDuration(1000);

                        to_bottom_in = ObjectAnimator.ofFloat(fragment.bannerFront, "scaleY", (-1.0f), (1.0f));
                        to_bottom_in.setDuration(1000);
                        to_bottom_in.setStartDelay(1000);
                    }

                    fragment.bannersReady = !fragment.bannersReady;

                    animatorSet2.play(to_top_in).with(to_bottom_in);
                    animatorSet2.start();

                } else {

                    ValueAnimator bounceOut = ObjectAnimator.ofFloat(fragment.bannerFront, "alpha", (1.0f), (0.0f));
                    bounceOut.setDuration(1000);
                    ValueAnimator bounceIn = ObjectAnimator.ofFloat(fragment.bannerFront, "alpha", (0.0f), (1.0f));
                    bounceIn.setDuration(1000);
                    bounceIn.setStartDelay(1000);

                    animatorSet2.play(bounceOut).with(bounceIn);

                    animatorSet2.start();
                }

                // repeats every 8 s on the same handler as the slide task
                fragment.slideHandler.postDelayed(this, 8000);
                break;

        }

    }

}
