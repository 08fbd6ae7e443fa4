package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;
import app.ui.dialog.Dialogs;

/**
 * Shared click handler. The type of target depends on action: 0 ActivityFullScreen, 1
 * ActivityOlaColor, 2 ActivityPollRes, 3 HomeFragment, anything else ReadyFragment. A
 * mismatch throws ClassCastException.
 */
public final class ViewClickListener implements View.OnClickListener {

    public final Object target;
    public final int action;

    public ViewClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // forced timeout
                ActivityFullScreen screen = (ActivityFullScreen) target;
                // All handlers are cleared before finishing so no pending ticker can later set
                // RESULT_OK or finish again. timerHandler may be null.
                screen.timeoutHandler.removeCallbacksAndMessages(null);
                screen.fadeHandler.removeCallbacksAndMessages(null);
                screen.loopHandler.removeCallbacksAndMessages(null);
                screen.blinkHandler.removeCallbacksAndMessages(null);
                if (screen.timerHandler != null) {
                    screen.timerHandler.removeCallbacksAndMessages(null);
                }
                if (screen.countDown != null) {
                    screen.countDown.cancel();
                }
                Intent returnIntentTimeout = new Intent();
                // RESULT_CANCELED tells the caller the sequence was stopped by hand, not
                // completed.
                screen.setResult(Activity.RESULT_CANCELED, returnIntentTimeout);
                screen.finish();
                break;
            case 1:
                // forced timeout for OLAcolor
                Intent returnIntentTimeoutOLA = new Intent();
                ActivityOlaColor ola = (ActivityOlaColor) target;
                ola.setResult(Activity.RESULT_CANCELED, returnIntentTimeoutOLA);
                ola.stopAll();
                break;
            case 2:
                int crowdControlValue = 0;
                // POLLRES is "1" for btn27, "2" for btn31 and "0" for anything else.
                // btnQuit finishes without setting a result.
                switch (v.getId()) {
                    case R.id.btn27:
                        crowdControlValue = 1;
                        break;
                    case R.id.btn31:
                        crowdControlValue = 2;
                }
                ActivityPollRes poll = (ActivityPollRes) target;
                if (v.getId() != R.id.btnQuit) {
                    Intent intent = new Intent();
                    intent.putExtra("POLLRES", String.valueOf(crowdControlValue));
                    poll.setResult(Activity.RESULT_OK, intent);
                }
                poll.finish();
                break;
            case 3:
                HomeFragment main = (HomeFragment) target;
                // -1 means nothing is selected, so only a toast is shown.
                if (main.selectedIndex > -1) {
                    // The button is disabled to stop double selection and is re-enabled only when
                    // the event is refused.
                    v.setEnabled(false);
                    // Event ids starting with "9999" can be selected only in debug mode.
                    if (((Event) main.eventRepository.events.get(main.selectedIndex)).getmEventId().startsWith("9999") && !Dialogs.hasPremiumAccess) {
                        v.setEnabled(true);
                    } else {
                        main.progressBar.setVisibility(View.VISIBLE);
                        main.fab.setRippleColor(main.getResources().getColor(R.color.fab_ripple));
                        main.host.onEventSelected(main.selectedIndex);
                    }
                } else {
                    Dialogs.showToast(main.getActivity(), main.getResources().getString(R.string.emptyChoice));
                }
                break;
            default:
                ReadyFragment readyFragment = (ReadyFragment) target;
                // evtChangeRunning prevents starting a second version check while one runs.
                if (!readyFragment.evtChangeRunning) {
                    readyFragment.evtChangeRunning = true;
                    readyFragment.progressView.setVisibility(View.VISIBLE);
                    readyFragment.controller.checkVersionApp();
                }
                break;
        }
    }
}
