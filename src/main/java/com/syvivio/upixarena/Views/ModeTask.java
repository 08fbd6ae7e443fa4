/*
 * Runs one timed step of ActivityMCmode's countdown and playback when posted to one of its
 * handlers, with the action fixed at construction choosing the step. Action 0 vibrates at the end
 * of the countdown and, without audio, shows GO; 1 disarms the no-audio mode, 2 sets pendingStart
 * and 4 returns everything to idle. Actions 6, 7 and unlisted values only toggle the airplane
 * warning. Actions 3 and 5 alternate two players: 3 starts mp3Player and, in startMode -1,
 * schedules a 5 after the new delay, and 5 switches to startPlayer and reschedules the media
 * alarms.
 */
package com.syvivio.upixarena.Views;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.view.View;

import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

public final class ModeTask implements Runnable {
    public final int action;
    public final ActivityMCmode owner;

    /**
     * @param self the activity this task works on
     * @param action which step of the countdown and playback to run
     */
    public ModeTask(ActivityMCmode self, int action){
        this.action = action;
        owner = self;
    }

    @Override
    public void run() {

        switch(action){
            case 6:
                owner.airplaneWarningText.setVisibility(View.INVISIBLE);
                break;
            case 7:
                owner.airplaneWarningText.setVisibility(View.VISIBLE);
                break;


            case 0:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    owner.vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    owner.vibrator.vibrate(200);
                }

                // With audio the label stays as it is here; action 3 sets it to ON AIR when
                // playback starts.
                if(owner.audioResId == 0) {
                    owner.startButton.setText("GO");
                    owner.startButton.setTextColor(owner.getResources().getColor(R.color.audiowaveColor));
                    owner.startButton.setBackgroundResource(R.drawable.buttonback);
                    owner.findViewById(R.id.textView2).setVisibility(View.GONE);
                }
                break;
            case 1:
                if(owner.audioResId == 0) {
                owner.armed = false;
                owner.ready = false;
                owner.updateButtonLabels();
                }
                break;
            case 5:
                owner.mp3Player.stop();
                owner.startPlayer.start();
                boolean f = Dialogs.hasPremiumAccess;
                // The delay is computed with a 5000 argument and then pushed 5 s later, e.g.
                // delaySeconds 2.0 becomes 7.0 before the alarms are rescheduled.
                owner.computeDelay(5000, owner.startMode, owner.lengthMs);
                owner.delaySeconds = owner.delaySeconds + 5;
                if(owner.audioResId != 0) {
                    // A stopped MediaPlayer must be prepared again before it can start, so the
                    // stopped mp3Player is released and recreated from audioResId for its next
                    // turn.
                    if (owner.mp3Player != null) owner.mp3Player.release();
                    owner.mp3Player = MediaPlayer.create(owner.activity, owner.audioResId);
                }

                owner.scheduleMediaAlarms();
                break;
            case 2:
                if(owner.audioResId != 0) owner.pendingStart = true;
                break;
            case 4:
                owner.ready = false;
                owner.active = false;
                owner.pendingStart = false;
                owner.armed = false;
                // The tick task is posted at once, after all four flags are cleared.
                owner.tickHandler.post(owner.tickTask);
                owner.statusText.setTextColor(owner.getResources().getColor(R.color.black0));
                owner.startButton.setTextColor(owner.getResources().getColor(R.color.black0));
                owner.startButton.setText("Armer MP3");
                owner.startButton.setBackgroundResource(R.drawable.buttonaudiowave);
                owner.showIdleView();
                if(owner.audioResId != 0) owner.airplaneWarningText.setVisibility(View.INVISIBLE);
                break;
            case 3:

                if(owner.startMode == -1) {
                    owner.startPlayer.stop();
                }
                owner.mp3Player.start();


                if (owner.startMode == -1) {
                    owner.computeDelay(5000, owner.startMode, owner.lengthMs);
                    owner.delaySeconds = owner.delaySeconds + 5;
                    if(owner.audioResId != 0) {
                        // As in action 5, the just-stopped startPlayer is replaced with a fresh
                        // player from audioResId.
                        if (owner.startPlayer != null) owner.startPlayer.release();
                        owner.startPlayer = MediaPlayer.create(owner.activity, owner.audioResId);
                    }

                    ModeTask swapTask = new ModeTask(owner, 5);
                    // Action 5 is scheduled early by latencyMs: delaySeconds 7.0 with latencyMs 50
                    // gives 6950 ms. A result of 0 or below posts nothing, so the alternation
                    // stops.
                    long delayMs = (long) (owner.delaySeconds * 1000) - owner.latencyMs;
                    if (delayMs > 0) owner.seekHandler.postDelayed(swapTask, delayMs);
                }
                owner.startButton.setText("ON AIR");
                owner.startButton.setTextColor(owner.getResources().getColor(R.color.audiowaveColor));
                owner.startButton.setBackgroundResource(R.drawable.buttonback);

                break;
            default:
                // Any unlisted action only hides the airplane warning, like action 6.
                owner.airplaneWarningText.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
