package com.syvivio.upixarena.Views;

import android.os.Build;

/**
 * each run toggles the torch once and, in flash modes 2 and 3, schedules the next toggle
 */
public final class TorchBlinker implements Runnable {

    public final ActivityOlaColor activity;

    public TorchBlinker(ActivityOlaColor activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // setTorchMode exists only from API 23; torchOn is flipped first so the field matches
            // the requested state
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                activity.torchOn=!activity.torchOn;
                activity.cameraManager.setTorchMode(activity.cameraId,activity.torchOn);
            }
            else {
                activity.toggleFlash();
            }
            // mode 2 blinks at a fixed interval and mode 3 at random intervals; any other mode
            // stops after this toggle
            if (activity.flashMode == 2) {
                activity.blinkHandler.postDelayed(this, activity.blinkIntervalMs);
            } else if (activity.flashMode == 3) {
                // alternate every ten blinks between longer and shorter random pauses
                long count = ++activity.toggleCount;
                // counts 1 to 9 add a 200 ms offset (200 to 500 ms delay), counts 10 to 19 do not
                // (0 to 300 ms), and the pattern then repeats
                boolean grouped = ((count / 10) % 2) == 0;
                int offset = grouped ? 200 : 0;
                int delay = (int) (300 * activity.random.nextFloat()) + offset;
                activity.blinkHandler.postDelayed(this, delay);
            }
        } catch (Throwable t) {
            // rethrows checked exceptions such as CameraAccessException from setTorchMode
            // unchanged, without wrapping them
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so the original
     * throwable passes through as it is
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
