package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;
import app.ui.dialog.Dialogs;

/**
 * Shared click handler. The type of target depends on action: 0 ActivityFullScreen, 1
 * ActivityOlaColor, 2 ActivityPollRes, 3 EventListFragment, anything else VersionCheckFragment. A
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
                // RESULT_OK or finish again. progressHandler may be null.
                screen.timeoutHandler.removeCallbacksAndMessages(null);
                screen.sequenceHandler.removeCallbacksAndMessages(null);
                screen.loopHandler.removeCallbacksAndMessages(null);
                screen.flashHandler.removeCallbacksAndMessages(null);
                if (screen.progressHandler != null) {
                    screen.progressHandler.removeCallbacksAndMessages(null);
                }
                if (screen.countDownTimer != null) {
                    screen.countDownTimer.cancel();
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
                ActivityOlaColor aOla = (ActivityOlaColor) target;
                aOla.setResult(Activity.RESULT_CANCELED, returnIntentTimeoutOLA);
                aOla.stopAll();
                break;
            case 2:
                int crowdControlValue = 0;
                // POLLRES is "1" for happyface, "2" for sadface and "0" for anything else.
                // crowdcontrolbutton finishes without setting a result.
                switch (v.getId()) {
                    case R.id.happyface:
                        crowdControlValue = 1;
                        break;
                    case R.id.sadface:
                        crowdControlValue = 2;
                }
                ActivityPollRes prA = (ActivityPollRes) target;
                if (v.getId() != R.id.crowdcontrolbutton) {
                    Intent intent = new Intent();
                    intent.putExtra("POLLRES", String.valueOf(crowdControlValue));
                    prA.setResult(Activity.RESULT_OK, intent);
                }
                prA.finish();
                break;
            case 3:
                EventListFragment main = (EventListFragment) target;
                // -1 means nothing is selected, so only a toast is shown.
                if (main.selectedIndex > -1) {
                    // The button is disabled to stop double selection and is re-enabled only when
                    // the event is refused.
                    v.setEnabled(false);
                    // Event ids starting with "9999" can be selected only in DEBUG_MODE.
                    if (((Event) main.eventRepository.events.get(main.selectedIndex)).getmEventId().startsWith("9999") && !Dialogs.DEBUG_MODE) {
                        v.setEnabled(true);
                    } else {
                        main.progressBar.setVisibility(View.VISIBLE);
                        main.fab.setRippleColor(main.getResources().getColor(2131034186));
                        main.host.onEventSelected(main.selectedIndex);
                    }
                } else {
                    Dialogs.showToast(main.getActivity(), main.getResources().getString(R.string.emptyChoice));
                }
                break;
            default:
                VersionCheckFragment dF = (VersionCheckFragment) target;
                // isPending prevents starting a second version check while one runs.
                if (!dF.isPending) {
                    dF.isPending = true;
                    dF.progressBar.setVisibility(View.VISIBLE);
                    dF.controller.checkVersionApp();
                }
                break;
        }
    }
}
