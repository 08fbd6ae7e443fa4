package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;

import haptics.VibrationPattern;

/**
 * Timed work for ActivityFullScreen, chosen by action. 0 and 7 are timed flash sequences, 1 and 8
 * are looping flashes, 2 cycles random flash colors, 3 hides the hint, 4 starts the countdown, 5
 * is a timed gradient, 6 is a looping gradient, and any other value is a progress tick (posted as
 * 9).
 */
public final class FullScreenTicker implements Runnable {

    public final ActivityFullScreen screen;
    public final int action;

    public FullScreenTicker(ActivityFullScreen screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                ActivityFullScreen screen = this.screen;
                long interval = screen.flashInterval;
                long elapsedTime = SystemClock.elapsedRealtime() - screen.startTime;
                // A non-positive elapsed time means startTime is still ahead, so the check repeats
                // after one flashInterval.
                if (elapsedTime > 0L) {
                    // The first tick after start does this once, guarded by started: start the
                    // progress ticker, cancel the countdown, blank the text.
                    if (!screen.started) {
                        screen.progressHandler.postDelayed(new FullScreenTicker(screen, 9), 0);
                        if (screen.countDownTimer != null) {
                            screen.countDownTimer.cancel();
                        }
                        screen.mainText.setText(" ");
                        screen.started = true;
                    }
                    int colorIndex = 0;
                    // check time threshold
                    while (elapsedTime > screen.timeThresholds[colorIndex] && colorIndex < screen.timeThresholds.length - 1) {
                        colorIndex++;
                    }
                    String colorString = screen.colors[colorIndex];
                    // Entries without '#' are not flashed here and keep the previous interval.
                    if (colorString.contains("#")) {
                        ActivityFullScreen.flashColor(screen, colorString);
                        interval = screen.flashInterval;
                    }
                    // Reschedules only if the next tick still falls before duration. With duration
                    // 10000, interval 500 and elapsed 9600, it finishes now instead of at 10100.
                    if (elapsedTime + interval < screen.duration) {
                        // reschedule future execution
                        screen.sequenceHandler.postDelayed(this, interval);
                    } else {
                        // time is up
                        if (!screen.vibrationDisabled) {
                            // VibrationEffect needs API 26. Older devices vibrate for a plain 250
                            // ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationPattern.createEffect());
                            } else {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
                            }
                        }
                        Intent returnIntent = new Intent();
                        // RESULT_OK marks a completed sequence. The forced-timeout click returns
                        // RESULT_CANCELED instead.
                        screen.setResult(Activity.RESULT_OK, returnIntent);
                        screen.finish();
                    }
                } else {
                    // reschedule future execution
                    screen.sequenceHandler.postDelayed(this, screen.flashInterval);
                }
                break;
            }
            case 1: {
                ActivityFullScreen screen = this.screen;
                long timeNow = SystemClock.elapsedRealtime();
                // The modulo repeats the pattern each cycle. With start 0, now 12500 and duration
                // 5000, the cycle time is 2500. A duration of 0 throws ArithmeticException.
                long previousCycleTime = (timeNow - screen.startTime) % screen.duration;
                int colorIndex = 0;
                // check time threshold
                while (previousCycleTime > screen.timeThresholds[colorIndex] && colorIndex < screen.timeThresholds.length - 1) {
                    colorIndex++;
                }
                String colorString = screen.colors[colorIndex];
                // The loop stops rescheduling as soon as the current entry has no '#'.
                if (colorString.contains("#")) {
                    ActivityFullScreen.flashColor(screen, colorString);
                    // reschedule future execution
                    screen.loopHandler.postDelayed(this, screen.flashInterval);
                }
                break;
            }
            case 2: {
                ActivityFullScreen screen = this.screen;
                // Walks flashColors, wrapping to 0 at the end. The delay is random in 300..599 ms
                // times speedFactor; for example, speedFactor 0.5 gives 150..299 ms.
                screen.mainText.setBackgroundColor(Color.parseColor(screen.flashColors[screen.flashIndex]));
                screen.flashIndex++;
                if (screen.flashIndex == screen.flashColors.length) {
                    screen.flashIndex = 0;
                }
                screen.flashHandler.postDelayed(this, (int) (screen.speedFactor * (300 + screen.random.nextInt(300))));
                break;
            }
            case 3: {
                ActivityFullScreen screen = this.screen;
                screen.hintView.setVisibility(View.INVISIBLE);
                screen.state = 2;
                break;
            }
            case 4: {
                // Unlike the other branches, there is no null check here, so countDownTimer must
                // exist before this is posted.
                screen.countDownTimer.start();
                break;
            }
            case 5: {
                long now = SystemClock.elapsedRealtime();
                ActivityFullScreen screen = this.screen;
                long timeDiff = now - screen.startTime;
                if (timeDiff > 0L) {
                    // In continuous mode the one-time start step is skipped.
                    if (!screen.continuous && !screen.started) {
                        screen.progressHandler.postDelayed(new FullScreenTicker(screen, 9), 0);
                        if (screen.countDownTimer != null) {
                            screen.countDownTimer.cancel();
                        }
                        screen.mainText.setText(" ");
                        screen.started = true;
                    }
                    int colorIndex = 0;
                    // check time threshold
                    while (timeDiff > screen.timeThresholds[colorIndex] && colorIndex < screen.timeThresholds.length - 1) {
                        colorIndex++;
                    }
                    String colorString = screen.colors[colorIndex];
                    // '#' entries are fixed colors. Other entries are computed by computeColor
                    // from the elapsed time and the entry index.
                    if (colorString.contains("#")) {
                        screen.mainText.setBackgroundColor(Color.parseColor(colorString));
                    }
                    if (!colorString.contains("#")) {
                        screen.mainText.setBackgroundColor(ActivityFullScreen.computeColor(screen, timeDiff, colorString, colorIndex));
                    }
                    if (colorString.contains("@")) {
                        screen.mainText.setBackgroundColor(Color.parseColor(colorString));
                    }
                    if (timeDiff + screen.refreshInterval < screen.duration) {
                        // reschedule future execution
                        screen.sequenceHandler.postDelayed(this, screen.refreshInterval);
                    } else {
                        // In continuous mode, reaching duration only stops rescheduling; the
                        // activity stays open with no result set.
                        if (!screen.continuous) {
                            // time is up
                            if (!screen.vibrationDisabled) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationPattern.createEffect());
                                } else {
                                    ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
                                }
                            }
                            Intent returnIntent = new Intent();
                            screen.setResult(Activity.RESULT_OK, returnIntent);
                            screen.finish();
                        }
                    }
                } else {
                    // reschedule future execution
                    screen.sequenceHandler.postDelayed(this, screen.refreshInterval);
                }
                break;
            }
            case 6: {
                ActivityFullScreen screen = this.screen;
                long timeNow = SystemClock.elapsedRealtime();
                long previousCycleTime = (timeNow - screen.startTime) % screen.duration;
                int colorIndex = 0;
                // check time threshold
                while (previousCycleTime > screen.timeThresholds[colorIndex] && colorIndex < screen.timeThresholds.length - 1) {
                    colorIndex++;
                }
                String colorString = screen.colors[colorIndex];
                if (!colorString.contains("#")) {
                    screen.mainText.setBackgroundColor(ActivityFullScreen.computeColor(screen, previousCycleTime, colorString, colorIndex));
                } else {
                    screen.mainText.setBackgroundColor(Color.parseColor(colorString));
                }
                // A single-color list is drawn once and not refreshed.
                if (screen.colors.length > 1) {
                    // reschedule future execution
                    screen.loopHandler.postDelayed(this, screen.refreshInterval);
                }
                break;
            }
            case 7: {
                ActivityFullScreen screen = this.screen;
                long interval = screen.flashInterval;
                long elapsedTime = SystemClock.elapsedRealtime() - screen.startTime;
                if (elapsedTime > 0L) {
                    if (!screen.started) {
                        screen.progressHandler.postDelayed(new FullScreenTicker(screen, 9), 0);
                        if (screen.countDownTimer != null) {
                            screen.countDownTimer.cancel();
                        }
                        screen.mainText.setText(" ");
                        screen.started = true;
                    }
                    int colorIndex = 0;
                    // check time threshold
                    while (elapsedTime > screen.timeThresholds[colorIndex] && colorIndex < screen.timeThresholds.length - 1) {
                        colorIndex++;
                    }
                    String colorString = screen.colors[colorIndex];
                    if (colorString.contains("#")) {
                        // Same flow as action 0, but it uses blinkColor instead of flashColor.
                        screen.blinkColor(colorString);
                        interval = screen.flashInterval;
                    }
                    if (elapsedTime + interval < screen.duration) {
                        // reschedule future execution
                        screen.sequenceHandler.postDelayed(this, interval);
                    } else {
                        // time is up
                        if (!screen.vibrationDisabled) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationPattern.createEffect());
                            } else {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
                            }
                        }
                        Intent returnIntent = new Intent();
                        screen.setResult(Activity.RESULT_OK, returnIntent);
                        screen.finish();
                    }
                } else {
                    // reschedule future execution
                    screen.sequenceHandler.postDelayed(this, screen.flashInterval);
                }
                break;
            }
            case 8: {
                ActivityFullScreen screen = this.screen;
                long timeNow = SystemClock.elapsedRealtime();
                long previousCycleTime = (timeNow - screen.startTime) % screen.duration;
                int colorIndex = 0;
                // check time threshold
                while (previousCycleTime > screen.timeThresholds[colorIndex] && colorIndex < screen.timeThresholds.length - 1) {
                    colorIndex++;
                }
                String colorString = screen.colors[colorIndex];
                if (colorString.contains("#")) {
                    screen.blinkColor(colorString);
                    // reschedule future execution
                    screen.loopHandler.postDelayed(this, screen.flashInterval);
                }
                break;
            }
            // Progress tick every 100 ms. Each tick hides the countdown views and adds 1 to the
            // progress bar, until progressHandler is cleared.
            default: {
                ActivityFullScreen screen = this.screen;
                screen.countdownText.setText(screen.waitingText);
                screen.instructionView.setVisibility(View.INVISIBLE);
                screen.mainText.setText("");
                screen.countdownFrame.setVisibility(View.INVISIBLE);
                screen.glassView.setVisibility(View.GONE);
                // progress bar
                screen.progressBar.setVisibility(View.VISIBLE);
                screen.progressBar.setProgress(screen.progressBar.getProgress() + 1);
                // reschedule future execution
                screen.progressHandler.postDelayed(this, 100);
                break;
            }
        }
    }
}
