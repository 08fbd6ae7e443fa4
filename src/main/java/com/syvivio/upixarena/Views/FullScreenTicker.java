/*
 * Runs the timed steps of the full-screen light show as one Runnable whose action picks the step.
 * Actions 0 and 7 run one-shot color sequences that flash through applyLegacyFlashForColor or
 * applyFlashForColor, and 1 and 8 loop them. Actions 5 and 6 run one-shot and looping background
 * fades, 2 blinks at random, 3 hides the exit hint, 4 starts the countdown, and any other value is
 * a 100 ms progress tick. Each step reads and writes fields of the shared ActivityFullScreen and
 * reposts itself on fadeHandler, loopHandler, blinkHandler or timerHandler. The one-shot steps
 * wait until elapseMs has passed, pick the current entry of colors by comparing elapsed time with
 * cumulativeTimes, and finish the activity with RESULT_OK once totalDuration is reached.
 */
package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

public final class FullScreenTicker implements Runnable {

    public final ActivityFullScreen screen;
    public final int action;

    public FullScreenTicker(ActivityFullScreen screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void run() {
        // action is fixed per instance, so each posted ticker repeats the same step every time it
        // runs.
        switch (action) {
            case 0: {
                ActivityFullScreen screen = this.screen;
                long interval = screen.slotA;
                // elapseMs is used as the start time on the elapsedRealtime clock, which is not
                // affected by wall-clock changes.
                long elapsedTime = SystemClock.elapsedRealtime() - screen.elapseMs;
                // A non-positive elapsed time means elapseMs is still ahead, so the check repeats
                // after one slotA.
                if (elapsedTime > 0L) {
                    // On the first run after the start time, this starts the progress ticker
                    // (action 9 falls to the default branch), cancels the pre-start countdown and
                    // clears the countdown text; started keeps this from repeating.
                    if (!screen.started) {
                        screen.timerHandler.postDelayed(new FullScreenTicker(screen, 9), 0);
                        if (screen.countDown != null) {
                            screen.countDown.cancel();
                        }
                        screen.background.setText(" ");
                        screen.started = true;
                    }
                    // Linear search for the first entry whose cumulative end time is at least
                    // elapsedTime, stopping at the last index so times past the end reuse the last
                    // color. For example, cumulativeTimes {1000, 3000, 5000} and elapsedTime 2500
                    // give index 1.
                    int colorIndex = 0;
                    // check time threshold
                    while (elapsedTime > screen.cumulativeTimes[colorIndex] && colorIndex < screen.cumulativeTimes.length - 1) {
                        colorIndex++;
                    }
                    String colorString = screen.colors[colorIndex];
                    // Only entries containing '#' trigger a flash; other entries leave the flash
                    // state as it was for this run.
                    if (colorString.contains("#")) {
                        ActivityFullScreen.applyLegacyFlashForColor(screen, colorString);
                        interval = screen.slotA;
                    }
                    // Stops when the next run would reach totalDuration. With totalDuration 5000
                    // and slotA 200, elapsedTime 4700 reschedules (4900 < 5000), but 4800 ends the
                    // show (5000 is not below 5000).
                    if (elapsedTime + interval < screen.totalDuration) {
                        // reschedule future execution
                        screen.fadeHandler.postDelayed(this, interval);
                    } else {
                        // time is up
                        if (!screen.vibrationDisabled) {
                            // VibrationEffect exists only from API 26 (O); older releases use
                            // vibrate(long) with the same 250 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
                            }
                        }
                        // RESULT_OK tells the caller the show ran to its end, unlike the
                        // RESULT_CANCELED set by the forced-timeout click in ViewClickListener.
                        Intent returnIntent = new Intent();
                        screen.setResult(Activity.RESULT_OK, returnIntent);
                        screen.finish();
                    }
                } else {
                    // reschedule future execution
                    screen.fadeHandler.postDelayed(this, screen.slotA);
                }
                break;
            }
            // Looping flash: the elapsed time is taken modulo totalDuration so the sequence
            // repeats. The step is reposted only while the current entry contains '#', so reaching
            // an entry without '#' ends the loop. totalDuration must be nonzero or the modulo
            // throws ArithmeticException.
            case 1: {
                ActivityFullScreen screen = this.screen;
                long timeNow = SystemClock.elapsedRealtime();
                // For example, 12500 ms since elapseMs with totalDuration 5000 gives 2500 ms into
                // the current cycle.
                long previousCycleTime = (timeNow - screen.elapseMs) % screen.totalDuration;
                int colorIndex = 0;
                // check time threshold
                while (previousCycleTime > screen.cumulativeTimes[colorIndex] && colorIndex < screen.cumulativeTimes.length - 1) {
                    colorIndex++;
                }
                String colorString = screen.colors[colorIndex];
                if (colorString.contains("#")) {
                    ActivityFullScreen.applyLegacyFlashForColor(screen, colorString);
                    // reschedule future execution
                    screen.loopHandler.postDelayed(this, screen.slotA);
                }
                break;
            }
            case 2: {
                ActivityFullScreen screen = this.screen;
                // Walks blinkColors, wrapping to 0 at the end. The delay is random in 300..599 ms
                // times timeCoeff; for example, timeCoeff 0.5 gives 150..299 ms.
                screen.background.setBackgroundColor(Color.parseColor(screen.blinkColors[screen.blinkIndex]));
                screen.blinkIndex++;
                // Index 0 is always read first, so blinkColors must hold at least one entry.
                if (screen.blinkIndex == screen.blinkColors.length) {
                    screen.blinkIndex = 0;
                }
                screen.blinkHandler.postDelayed(this, (int) (screen.timeCoeff * (300 + screen.random.nextInt(300))));
                break;
            }
            // Hides the exit hint and sets backPressCount back to 2.
            case 3: {
                ActivityFullScreen screen = this.screen;
                screen.exitHint.setVisibility(View.INVISIBLE);
                screen.backPressCount = 2;
                break;
            }
            case 4: {
                // Unlike the other branches, there is no null check here, so countDown must
                // exist before this is posted.
                screen.countDown.start();
                break;
            }
            // Fade show: like action 0 but stepping by slotB. fadeActive suppresses both the start
            // work and the finish, so while it is set the step repaints until totalDuration and
            // then stops without finishing.
            case 5: {
                long now = SystemClock.elapsedRealtime();
                ActivityFullScreen screen = this.screen;
                long timeDiff = now - screen.elapseMs;
                // Before elapseMs passes, the step only reposts after slotB, without painting.
                if (timeDiff > 0L) {
                    if (!screen.fadeActive && !screen.started) {
                        screen.timerHandler.postDelayed(new FullScreenTicker(screen, 9), 0);
                        if (screen.countDown != null) {
                            screen.countDown.cancel();
                        }
                        screen.background.setText(" ");
                        screen.started = true;
                    }
                    int colorIndex = 0;
                    // check time threshold
                    while (timeDiff > screen.cumulativeTimes[colorIndex] && colorIndex < screen.cumulativeTimes.length - 1) {
                        colorIndex++;
                    }
                    String colorString = screen.colors[colorIndex];
                    // '#' entries are fixed colors. Other entries are computed by computeFadeColor
                    // from the elapsed time and the entry index.
                    if (colorString.contains("#")) {
                        screen.background.setBackgroundColor(Color.parseColor(colorString));
                    }
                    if (!colorString.contains("#")) {
                        screen.background.setBackgroundColor(ActivityFullScreen.computeFadeColor(screen, timeDiff, colorString, colorIndex));
                    }
                    // An '@' entry contains no '#', so it was first painted through
                    // computeFadeColor; this then overrides that with the entry read as a '#'
                    // color.
                    if (colorString.contains("@")) {
                        screen.background.setBackgroundColor(Color.parseColor(colorString.replace('@', '#')));
                    }
                    // Same end test as action 0 with slotB as the step: for totalDuration 5000 and
                    // slotB 100, timeDiff 4950 ends the show.
                    if (timeDiff + screen.slotB < screen.totalDuration) {
                        // reschedule future execution
                        screen.fadeHandler.postDelayed(this, screen.slotB);
                    } else {
                        if (!screen.fadeActive) {
                            // time is up
                            if (!screen.vibrationDisabled) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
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
                    screen.fadeHandler.postDelayed(this, screen.slotB);
                }
                break;
            }
            // Looping fade: repaints from the position within the current cycle, using
            // computeFadeColor for entries without '#' and the literal color otherwise. A single
            // color is painted once and not reposted, since it never changes.
            case 6: {
                ActivityFullScreen screen = this.screen;
                long timeNow = SystemClock.elapsedRealtime();
                long previousCycleTime = (timeNow - screen.elapseMs) % screen.totalDuration;
                int colorIndex = 0;
                // check time threshold
                while (previousCycleTime > screen.cumulativeTimes[colorIndex] && colorIndex < screen.cumulativeTimes.length - 1) {
                    colorIndex++;
                }
                String colorString = screen.colors[colorIndex];
                if (!colorString.contains("#")) {
                    screen.background.setBackgroundColor(ActivityFullScreen.computeFadeColor(screen, previousCycleTime, colorString, colorIndex));
                } else {
                    screen.background.setBackgroundColor(Color.parseColor(colorString));
                }
                if (screen.colors.length > 1) {
                    // reschedule future execution
                    screen.loopHandler.postDelayed(this, screen.slotB);
                }
                break;
            }
            case 7: {
                ActivityFullScreen screen = this.screen;
                long interval = screen.slotA;
                long elapsedTime = SystemClock.elapsedRealtime() - screen.elapseMs;
                if (elapsedTime > 0L) {
                    // started is shared with actions 0 and 5, so whichever step runs first does
                    // the start work once.
                    if (!screen.started) {
                        screen.timerHandler.postDelayed(new FullScreenTicker(screen, 9), 0);
                        if (screen.countDown != null) {
                            screen.countDown.cancel();
                        }
                        screen.background.setText(" ");
                        screen.started = true;
                    }
                    int colorIndex = 0;
                    // check time threshold
                    while (elapsedTime > screen.cumulativeTimes[colorIndex] && colorIndex < screen.cumulativeTimes.length - 1) {
                        colorIndex++;
                    }
                    String colorString = screen.colors[colorIndex];
                    if (colorString.contains("#")) {
                        // Same flow as action 0, but through applyFlashForColor (camera2 torch).
                        screen.applyFlashForColor(colorString);
                        interval = screen.slotA;
                    }
                    if (elapsedTime + interval < screen.totalDuration) {
                        // reschedule future execution
                        screen.fadeHandler.postDelayed(this, interval);
                    } else {
                        // time is up
                        if (!screen.vibrationDisabled) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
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
                    screen.fadeHandler.postDelayed(this, screen.slotA);
                }
                break;
            }
            // Looping counterpart of action 7, built like action 1: it reposts on slotA only while
            // the current entry contains '#'.
            case 8: {
                ActivityFullScreen screen = this.screen;
                long timeNow = SystemClock.elapsedRealtime();
                long previousCycleTime = (timeNow - screen.elapseMs) % screen.totalDuration;
                int colorIndex = 0;
                // check time threshold
                while (previousCycleTime > screen.cumulativeTimes[colorIndex] && colorIndex < screen.cumulativeTimes.length - 1) {
                    colorIndex++;
                }
                String colorString = screen.colors[colorIndex];
                if (colorString.contains("#")) {
                    screen.applyFlashForColor(colorString);
                    // reschedule future execution
                    screen.loopHandler.postDelayed(this, screen.slotA);
                }
                break;
            }
            // Progress tick every 100 ms. Each tick hides the countdown views and adds 1 to the
            // progress bar, until timerHandler is cleared.
            default: {
                ActivityFullScreen screen = this.screen;
                // label replaces the countdown number. The countdown's text views and icons are
                // hidden on every tick, not only the first.
                screen.countdownText.setText(screen.label);
                screen.statusText.setVisibility(View.INVISIBLE);
                screen.background.setText("");
                screen.spinner.setVisibility(View.INVISIBLE);
                screen.icon.setVisibility(View.GONE);
                // progress bar
                screen.progressBar.setVisibility(View.VISIBLE);
                // Progress grows by one per 100 ms tick, so a bar with max 100 fills in about ten
                // seconds; ProgressBar clamps values above its max.
                screen.progressBar.setProgress(screen.progressBar.getProgress() + 1);
                // reschedule future execution
                screen.timerHandler.postDelayed(this, 100);
                break;
            }
        }
    }
}
