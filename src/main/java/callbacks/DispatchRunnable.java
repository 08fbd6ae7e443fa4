package callbacks;

import com.syvivio.upixarena.Model.TimeManager;
import com.syvivio.upixarena.Model.TimeManagerListener;

/**
 * action 10 is the time sync timeout posted by TimeManager.startSync: it runs only when the
 * NtpSyncTask has not finished within the delay. The sync itself goes on, and its result still
 * reaches the listener.
 */
public final class DispatchRunnable implements Runnable {

    public final int action;
    public final Object target;

    public DispatchRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 10:
                TimeManager timeManager = (TimeManager) target;
                timeManager.timedOut = true;
                TimeManagerListener listener = (TimeManagerListener) timeManager.listenerRef.get();
                listener.TimeManagerTunnelWarning();
                break;
        }
    }
}
