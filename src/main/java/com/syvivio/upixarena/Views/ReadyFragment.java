package com.syvivio.upixarena.Views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvivio.upixarena.Controllers.VersionCheckCallback;
import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

/**
 * The Ready screen, tag "FragReady": the event and the place of the context, and the "change
 * event" button (ViewClickListener 4), which starts a version check through controller. The
 * spinner shows while a change of event or a synchronisation runs.
 */
public class ReadyFragment extends Fragment {

    /**
     * Set by MainActivity while a background data request runs; it keeps the spinner up.
     */
    public boolean synchroInProgress;
    /**
     * True from the "change event" request until MainActivity ends it.
     */
    public boolean evtChangeRunning;
    /**
     * INVISIBLE when idle: DialogButtonListener starts a change only from that state.
     */
    public View progressView;
    public Context context;
    public VersionCheckCallback controller;
    public UpixPrefs eventModel;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement VersionCheckCallback, otherwise the cast throws
        // ClassCastException.
        this.controller = (VersionCheckCallback) getActivity();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.context = getActivity();
        this.eventModel = new UpixPrefs(getActivity(), this.context);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                   Bundle bundle) {
        View fragmentView = layoutInflater.inflate(R.layout.fragment_ready, viewGroup, false);
        this.progressView = fragmentView.findViewById(R.id.ready_progress);
        this.progressView.setVisibility(this.synchroInProgress || this.evtChangeRunning ? View.VISIBLE : View.INVISIBLE);

        this.eventModel.loadCurrentEvent();
        // loadCurrentEvent leaves null when the saved event is no longer in the event list.
        if (this.eventModel.currentEvent != null) {
            Dialogs.bindEventView(fragmentView, this.eventModel.currentEvent, this.context, true);
        }

        // The place: the tribune, then each descriptor that has a value. The pit cell is saved
        // with an empty label, so only its number is shown.
        this.eventModel.loadPlaceSettings();
        String place = this.eventModel.tribName;
        String[] labels = {this.eventModel.desc1, this.eventModel.desc2, this.eventModel.desc3, this.eventModel.desc4};
        String[] values = {this.eventModel.desc1Val, this.eventModel.desc2Val, this.eventModel.desc3Val, this.eventModel.desc4Val};
        for (int i = 0; i < 4; i++) {
            if (values[i].length() > 0) {
                place = place + "\n" + (labels[i] + " " + values[i]).trim();
            }
        }
        ((TextView) fragmentView.findViewById(R.id.ready_place)).setText(place);

        ((Button) fragmentView.findViewById(R.id.ready_change_event)).setOnClickListener(new ViewClickListener(4, this));
        return fragmentView;
    }

    /**
     * The change of event is over (done or failed). The spinner stays while a synchronisation
     * runs.
     */
    public final void endEvtChange() {
        this.evtChangeRunning = false;
        if (!this.synchroInProgress) {
            this.progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An up-to-date app goes on with the change: back to the event list. Otherwise the change
     * ends here; MainActivity shows the update dialog.
     */
    public final void versionChecked(boolean upToDate) {
        if (upToDate) {
            this.controller.backToEventFrag();
        } else {
            endEvtChange();
        }
    }
}
