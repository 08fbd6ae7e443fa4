/*
 * Handles every button of an ActivityMCmode screen, with the action given at construction choosing
 * the branch and all state kept in the activity's fields. Actions 2 and 3 arm a delayed or
 * immediate start: they set armed, schedule media, vibration and disarm work on the activity's
 * handlers, start the tick task and swap the main layout for textView2. Actions 0 and 1 lead to
 * the info dialog or to cleanup, 4 and 5 run and reset a latency test, 6 and 7 step latencyMs by
 * 25 ms, and any other value finishes the activity.
 */
package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.provider.Settings;
import android.view.View;

import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

public final class ModeClickListener implements View.OnClickListener {
    public final int action;
    public final ActivityMCmode owner;

    /**
     * @param self the activity whose buttons this listener handles
     * @param action which button this listener handles
     */
    public ModeClickListener(ActivityMCmode self, int action){
        this.action = action;
        owner = self;
    }

    @Override
    public void onClick(View v) {

        switch(action){
            case 2:
            // With an audio resource set, airplane mode must be on;
            // Settings.Global.AIRPLANE_MODE_ON reads 1 when it is and falls back to 0 when unset.
            if (owner.audioResId != 0) {
                int mode = Settings.Global.getInt(owner.activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

                // playback with audio needs airplane mode; show the warning briefly otherwise
                if(mode == 0){
                    owner.airplaneWarningText.setVisibility(View.VISIBLE);
                    Handler delay = new Handler();
                    // ReloadRunnable action 0 hides the warning again after 1500 ms; the click
                    // then returns without arming, so the user has to tap again once airplane mode
                    // is on.
                    delay.postDelayed(new ReloadRunnable(0,this ), 1500);
                    return;
                }
                else owner.airplaneWarningText.setVisibility(View.INVISIBLE);


            }

                // A tap while already armed does nothing; armed is cleared again only by ModeTask
                // action 1 (no audio) or action 4.
                if (owner.armed) {
                    return;
                }
                else{
                    owner.armed = true;
                    if (owner.audioResId != 0) {
                        owner.ready = true;
                        owner.tickHandler.removeCallbacksAndMessages(null);
                    }
                    owner.computeDelay(0, owner.startMode, owner.lengthMs);

                    // A startMode above -1 schedules media alarms, while -1 or lower seeks
                    // instead; both happen only when an audio resource is set.
                    if (owner.startMode > -1) {
                        if(owner.audioResId != 0) owner.scheduleMediaAlarms();
                    } else {
                        if(owner.audioResId != 0) ActivityMCmode.scheduleSeek(owner, Boolean.TRUE);
                    }

                    ModeTask vibrateTask = new ModeTask(owner, 0);
                    owner.vibrateHandler.removeCallbacksAndMessages(null);
                    long delayMs = (long) (owner.delaySeconds * 1000);
                    // Example: delaySeconds 3.5 gives 3500 ms, and the 200 ms vibration of
                    // ModeTask 0 is posted at 3300 ms so it ends as the delay runs out; delays of
                    // 200 ms or less get no early vibration.
                    if (delayMs > 200) owner.vibrateHandler.postDelayed(vibrateTask, delayMs - 200);

                    ModeTask disarmTask =new ModeTask(owner, 1);
                    // ModeTask 1 runs 100 ms after the delay, at 3600 ms in the same example, and
                    // only resets the armed state when no audio is set.
                    owner.stopHandler.postDelayed(disarmTask, delayMs + 100);

                    owner.computeDelay(0, owner.startMode, owner.lengthMs);
                    ActivityMCmode.scheduleTick(owner);
                    if(owner.audioResId != 0) {
                        int startMs = (int) (owner.delaySeconds * 1000);
                        // Keeps only the sub-second part of the delay for the first tick: 3500 ms
                        // gives 3500 - 3000 = 500 ms. A negative delay such as -500 ms keeps its
                        // sign through the integer division and is clamped to 0.
                        startMs = startMs - ((startMs / 1000) * 1000);
                        if (startMs < 0) startMs = 0;
                        owner.tickHandler.postDelayed(owner.tickTask, startMs);
                    }
                    owner.updateButtonLabels();

                    // VibrationEffect exists only from API 26; older devices use the plain
                    // duration overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        owner.vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        owner.vibrator.vibrate(200);
                    }

                    owner.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
                    owner.findViewById(R.id.main_screen_layout).setVisibility(View.GONE);

                    return;
                }
            case 3:
                // Immediate start: unlike action 2, it skips the airplane check and the vibrate
                // and disarm tasks, zeroes delaySeconds before scheduling and passes FALSE to
                // scheduleSeek.
                if (!owner.armed) {
                    owner.armed = true;
                    if (owner.audioResId != 0) {
                        owner.ready = true;
                        owner.tickHandler.removeCallbacksAndMessages(null);
                    }
                    owner.delaySeconds = 0;
                    if(owner.audioResId != 0) ActivityMCmode.scheduleSeek(owner, Boolean.FALSE);
                    owner.computeDelay(0, owner.startMode, owner.lengthMs);
                    ActivityMCmode.scheduleTick(owner);
                    if(owner.audioResId != 0) {
                        int startMs = (int) (owner.delaySeconds * 1000);
                        startMs = startMs - ((startMs / 1000) * 1000);
                        if (startMs < 0) startMs = 0;
                        owner.tickHandler.postDelayed(owner.tickTask, startMs);
                    }
                    owner.updateButtonLabels();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        owner.vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        owner.vibrator.vibrate(200);
                    }

                    if(owner.audioResId != 0) owner.airplaneWarningText.setVisibility(View.VISIBLE);
                    owner.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
                    owner.findViewById(R.id.main_screen_layout).setVisibility(View.GONE);
                }
                return;
            case 1:

                // This branch and action 0 reach the same info dialog and differ only in the
                // exiting value set just before it.
                owner.exiting = false;
                Dialogs.showInfoDialog(owner, owner.activity);
                return;
            case 0:

                // Only an armed screen goes through the dialog; otherwise cleanup runs at once
                // with exiting already set.
                if (owner.armed) {
                    owner.exiting = true;
                    Dialogs.showInfoDialog(owner, owner.activity);
                } else {
                    owner.exiting = true;

                    owner.cleanup();
                }
                return;
            default:
                // Pending ticks are removed first so none run after finish, and the caller
                // receives RESULT_OK with an empty intent.
                owner.tickHandler.removeCallbacksAndMessages(null);
                owner.setResult(Activity.RESULT_OK, new Intent());
                owner.finish();
                return;
            case 4:
                // The first tap only shows results and sets stopFlag. Because stopFlag stays true,
                // every later tap shows results and runs the latency test below until action 5
                // clears it.
                if (!owner.stopFlag) {
                    ActivityMCmode.showTestResults(owner);
                    owner.stopFlag = true;
                }

            else {
                ActivityMCmode.showTestResults(owner);

                // Each test run replaces extraPlayer with a new player for R.raw.sample.
                owner.extraPlayer = MediaPlayer.create(owner.activity, R.raw.sample);

                Handler startHandler = new Handler();
                Handler sequenceHandler = new Handler();
                // MultiTaskRunnable action 2 drives the test on sequenceHandler, starting from
                // sequenceStep 0 with the tick task stopped.
                MultiTaskRunnable syncTask = new MultiTaskRunnable(owner, 2, sequenceHandler);


                owner.sequenceStep = 0;
                owner.tickHandler.removeCallbacksAndMessages(null);


                SystemClock.elapsedRealtime();
                boolean f = Dialogs.hasPremiumAccess;


                owner.extraPlayer.start();


                // startTime is set after start() returns and is moved forward by the measured
                // latency
                owner.startTime = SystemClock.elapsedRealtime() + owner.latencyMs;
                // The task is posted only after startTime is set, so its first run already sees
                // the latency-shifted value.
                sequenceHandler.post(syncTask);

            }
            return;
            case 5:
                owner.showStartButtons();
                owner.showIdleView();
                owner.stopFlag = false;
                return;
            case 6:
                // resultText must end in the three-character " ms" suffix: "120 ms" is cut to
                // "120", parsed and shown as "145 ms". Any other shape makes Long.parseLong throw
                // NumberFormatException.
                owner.latencyMs = owner.latencyMs + 25;
                CharSequence test = "";
                test = owner.resultText.getText();
                String trimmed = (String) test.subSequence(0, test.length() - 3);
                long time = Long.parseLong(trimmed);
                owner.resultText.setText(String.format("%d ms", time + 25));
                return;
            case 7:
                // The bound is checked before subtracting: from 25 ms latency drops to 0, and at
                // 0, or any value up to 20, a toast appears and nothing changes.
                if (owner.latencyMs > 20) {
                    owner.latencyMs = owner.latencyMs - 25;
                    CharSequence test2 = "";
                    test2 = owner.resultText.getText();
                    String trimmed2 = (String) test2.subSequence(0, test2.length() - 3);
                    long time2 = Long.parseLong(trimmed2);

                    owner.resultText.setText(String.format("%d ms", time2 - 25));
                    return;
                }else{
                    Dialogs.showToast(owner.activity, "Limite atteinte");
                }
                return;
        }
    }
}
