package com.syvivio.upixarena.Views;

import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Clock loop of the MC screen, run on tickHandler. Each run shows the local time of the reference
 * clock in titleText, moves the clock hand, shows the seconds left before the armed start in
 * statusText, and posts itself again at the next whole second.
 */
public final class ClockTick implements Runnable {

    public final ActivityMCmode owner;
    public final int gmtOffsetMs;
    public final TextView titleText;

    public ClockTick(ActivityMCmode owner, int gmtOffsetMs, TextView titleText) {
        this.owner = owner;
        this.gmtOffsetMs = gmtOffsetMs;
        this.titleText = titleText;
    }

    @Override
    public void run() {
        long now = SystemClock.elapsedRealtime();
        // Reference time, the same as in onCreate and computeDelay
        long uTime = now - owner.elapseTime + owner.refTime;
        long localSeconds = ((uTime + gmtOffsetMs) / 1000L) % 86400L;
        titleText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                localSeconds / 3600, (localSeconds / 60) % 60, localSeconds % 60));

        owner.clock.second = (int) (localSeconds % 60);
        owner.clock.invalidate();

        // nextTickTime is the armed start instant (scheduleTick / scheduleSeek)
        long secondsLeft = (owner.nextTickTime - now + 999L) / 1000L;
        if (owner.armed && owner.nextTickTime > now) {
            owner.statusText.setText(String.format(Locale.US, "%d s", secondsLeft));
        } else {
            owner.statusText.setText("");
        }

        // onCreate, onResume and the buttons all post this task; one pending run is kept
        owner.tickHandler.removeCallbacks(this);
        owner.tickHandler.postDelayed(this, 1000L - (uTime - (uTime / 1000L) * 1000L));
    }
}
