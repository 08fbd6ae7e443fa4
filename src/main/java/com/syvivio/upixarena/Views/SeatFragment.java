package com.syvivio.upixarena.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.syvivio.upixarena.Controllers.PitImageLoader;
import com.syvivio.upixarena.Controllers.SeatSelectionCallback;
import com.syvivio.upixarena.Model.Arena;
import com.syvivio.upixarena.Model.PitView;
import com.syvivio.upixarena.Model.Tribune;
import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.Model.Zone;
import com.syvivio.upixarena.R;

import java.util.ArrayList;

/**
 * The seat picker, tag "FragArena". The "arenaReq" argument is the arena JSON. The seek bar is a
 * step bar: position 0 goes back to the event list, 1 is the tribune list, the next positions are
 * the zones of the picked tribune and the last one ends the selection, so currentIndex is the
 * position minus one. At the end, a tribune with its own pit image shows it with the pointer that
 * FragmentClickListener 3 saves; any other shows the place, validated with the fab
 * (FragmentClickListener 2).
 */
public class SeatFragment extends Fragment {
    /**
     * The pit image download gives up after this many ms (FragmentActionRunnable 0).
     */
    private static final int PIT_TIMEOUT = 6000;

    public SeatSelectionCallback listener;
    public Context context;
    public UpixPrefs seatModel;
    public Arena arena;
    /**
     * One SeatSelection per tribune, in the order of arena.mTribunes.
     */
    public ArrayList<SeatSelection> selectionStates;
    /**
     * -1 until a tribune is picked.
     */
    public int tribuneIndex = -1;
    /**
     * 0 the tribune list, 1 to n the zones, n + 1 the end; -1 none.
     */
    public int currentIndex = -1;
    /**
     * 1 makes each backward step commit the step it reaches.
     */
    public int moveMode;
    /**
     * True when the picked tribune has its own pit image.
     */
    public Boolean ready = Boolean.valueOf(false);
    public Boolean saved = Boolean.valueOf(false);
    public Boolean selectionMade = Boolean.valueOf(false);
    /**
     * Pulses the pointer while the pit is shown.
     */
    public Animator pulseAnimator;

    public TextView titleText;
    public SeekBar seatSeekBar;
    public ListView itemList;
    public TextView summaryText;
    public FloatingActionButton fab;
    /**
     * The steps: title, seek bar, list or summary, and the buttons.
     */
    public View panel;
    public PitView pitView;
    public View loadingView;
    public AsyncTask<String, Void, Bitmap> loadTask;
    public PitLayoutListener layoutListener;
    public Handler handler;

    /**
     * -1 while the list shows the tribunes, else the tribune whose pick the list sets.
     */
    public int sourceIndex = -1;
    public int targetIndex;
    public int pickSlot;
    public int selectedPosition = -1;
    public int progressMax;
    public int progressValue;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement SeatSelectionCallback, otherwise the cast throws
        // ClassCastException.
        this.listener = (SeatSelectionCallback) getActivity();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.context = getActivity();
        this.seatModel = new UpixPrefs(getActivity(), this.context);
        this.arena = new Gson().fromJson(getArguments().getString("arenaReq"), new ArenaToken().getType());
        // A tribune has at most four zones; the missing ones stay disabled.
        this.selectionStates = new ArrayList<>();
        for (Tribune tribune : this.arena.mTribunes) {
            SeatSelection selection = new SeatSelection();
            for (int i = 0; i < 4; i++) {
                selection.zoneEnabled[i] = i < tribune.mZones.size();
            }
            this.selectionStates.add(selection);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                   Bundle bundle) {
        View fragmentView = layoutInflater.inflate(R.layout.fragment_seat, viewGroup, false);
        this.titleText = (TextView) fragmentView.findViewById(R.id.seat_title);
        this.seatSeekBar = (SeekBar) fragmentView.findViewById(R.id.seat_seek_bar);
        this.itemList = (ListView) fragmentView.findViewById(R.id.seat_list);
        this.itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.summaryText = (TextView) fragmentView.findViewById(R.id.seat_summary);
        this.fab = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
        this.panel = fragmentView.findViewById(R.id.seat_panel);
        this.loadingView = fragmentView.findViewById(R.id.seat_loading);
        this.pitView = (PitView) fragmentView.findViewById(R.id.pit_view);
        this.pitView.pointer = fragmentView.findViewById(R.id.pit_pointer);
        this.pitView.actionButton = fragmentView.findViewById(R.id.pit_action);

        ObjectAnimator pulse = ObjectAnimator.ofFloat(this.pitView.pointer, "alpha", new float[]{1.0f, 0.3f});
        pulse.setDuration(500);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        this.pulseAnimator = pulse;

        fragmentView.findViewById(R.id.seat_back).setOnClickListener(new FragmentClickListener(this, 0));
        this.pitView.pointer.setOnClickListener(new FragmentClickListener(this, 1));
        this.fab.setOnClickListener(new FragmentClickListener(this, 2));
        this.pitView.actionButton.setOnClickListener(new FragmentClickListener(this, 3));
        this.seatSeekBar.setOnSeekBarChangeListener(new SeatSeekBarListener(this));
        this.itemList.setOnItemClickListener(new ItemClickDispatcher(this, 1));
        this.layoutListener = new PitLayoutListener(this, fragmentView);
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);

        // A view rebuilt from the back stack starts again from the tribune list: the pit image
        // went with the old view.
        this.tribuneIndex = -1;
        this.selectedPosition = -1;
        this.ready = Boolean.valueOf(false);
        this.handler = new Handler();
        // Only the tribune list is reachable until a tribune is picked.
        this.seatSeekBar.setMax(1);
        selectSeat(0, true);
        this.handler.post(new FragmentActionRunnable(this, 1));
        return fragmentView;
    }

    @Override
    public final void onDestroyView() {
        // Drops the pit watchdog, the pending download and the layout listener, so none of them
        // reach a closed screen.
        this.handler.removeCallbacksAndMessages(null);
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        super.onDestroyView();
    }

    /**
     * Editing shows the list of the current step alone; leaving it hides the list.
     */
    public static void setEditing(SeatFragment fragment, boolean editing) {
        if (editing) {
            fragment.hideAll();
            fragment.itemList.setVisibility(View.VISIBLE);
        } else {
            fragment.itemList.setVisibility(View.GONE);
        }
    }

    /**
     * Shows step index: the tribunes, the values of a zone, or the end. fromSeekBar is true when
     * the seek bar already stands on the step.
     */
    public final void selectSeat(int index, boolean fromSeekBar) {
        this.currentIndex = index;
        if (!fromSeekBar) {
            this.seatSeekBar.setProgress(index + 1);
        }
        String[] names;
        int checked;
        if (index == 0) {
            this.titleText.setText(getString(R.string.UI_Seat_Select));
            names = new String[this.arena.mTribunes.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = this.arena.mTribunes.get(i).mTribuneNom;
            }
            this.sourceIndex = -1;
            checked = this.tribuneIndex;
        } else if (index <= zoneCount()) {
            Zone zone = this.arena.mTribunes.get(this.tribuneIndex).mZones.get(index - 1);
            this.titleText.setText(zone.mLabelZone);
            names = zone.mValeurs;
            this.sourceIndex = this.tribuneIndex;
            this.targetIndex = this.tribuneIndex;
            this.pickSlot = index - 1;
            checked = this.selectionStates.get(this.tribuneIndex).pickIndex[this.pickSlot];
        } else {
            this.titleText.setText(getString(R.string.navigation_seat));
            if (this.ready) {
                showSeatSelector();
            } else {
                prepareSelection();
                this.selectionMade = Boolean.valueOf(true);
                showSummary();
            }
            return;
        }
        setEditing(this, true);
        this.itemList.setAdapter(new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_single_choice, names));
        if (checked > -1) {
            this.itemList.setItemChecked(checked, true);
        }
    }

    /**
     * Back from the current step: the step before it, or -1 to leave the screen.
     */
    public final int previousIndex() {
        return this.currentIndex - 1;
    }

    /**
     * The step after the current one, the end at most.
     */
    public final int nextIndex() {
        if (this.tribuneIndex == -1) {
            return 0;
        }
        return Math.min(this.currentIndex + 1, zoneCount() + 1);
    }

    /**
     * The step the current tribune keeps in SeatSelection.selectionStep.
     */
    public final int computeIndex() {
        return this.selectionStates.get(this.tribuneIndex).selectionStep;
    }

    public final void commitMove() {
        this.selectionStates.get(this.tribuneIndex).selectionStep = this.currentIndex;
    }

    /**
     * The tribune at selectedPosition becomes the current one; a new tribune starts the download
     * of its pit image. The seek bar gets one position per zone plus the end, and stays on the
     * tribune list.
     */
    public final void updateSelection() {
        if (this.tribuneIndex != this.selectedPosition) {
            this.tribuneIndex = this.selectedPosition;
            loadPit();
        }
        this.progressMax = zoneCount() + 2;
        this.progressValue = 1;
    }

    public final void hideAll() {
        this.itemList.setVisibility(View.GONE);
        this.summaryText.setVisibility(View.GONE);
        this.fab.setVisibility(View.GONE);
        this.pitView.setVisibility(View.GONE);
        this.pitView.pointer.setVisibility(View.GONE);
        this.pitView.actionButton.setVisibility(View.GONE);
        this.pulseAnimator.cancel();
    }

    /**
     * The tribune and each zone with its picked value, and the fab that validates them.
     */
    public final void showSummary() {
        hideAll();
        Tribune tribune = this.arena.mTribunes.get(this.tribuneIndex);
        SeatSelection selection = this.selectionStates.get(this.tribuneIndex);
        String summary = tribune.mTribuneNom;
        for (int i = 0; i < zoneCount(); i++) {
            Zone zone = tribune.mZones.get(i);
            summary = summary + "\n" + zone.mLabelZone + " " + zone.mValeurs[selection.pickIndex[i]].replace("#", "");
        }
        this.summaryText.setText(summary);
        this.summaryText.setVisibility(View.VISIBLE);
        this.fab.setVisibility(View.VISIBLE);
    }

    /**
     * The pit, its pointer and the button that saves the pointer's cell. PitLayoutListener places
     * the pointer on the next layout pass.
     */
    public final void showSeatSelector() {
        hideAll();
        this.pitView.setVisibility(View.VISIBLE);
        this.pitView.pointer.setVisibility(View.VISIBLE);
        this.pitView.actionButton.setVisibility(View.VISIBLE);
        this.pulseAnimator.start();
    }

    /**
     * Saves the tribune and the picked value of each zone, as FragmentClickListener 3 does for
     * the first two zones of a pit.
     */
    public final void prepareSelection() {
        SeatSelection selection = this.selectionStates.get(this.tribuneIndex);
        Tribune tribune = this.arena.mTribunes.get(this.tribuneIndex);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putString("TRIB_NAME", tribune.mTribuneNom);
        for (int i = 0; i < 4; i++) {
            int zoneNumber = i + 1;
            if (selection.zoneEnabled[i]) {
                Zone zone = tribune.mZones.get(i);
                edit.putString("DESC" + zoneNumber, zone.mLabelZone);
                edit.putString("DESC" + zoneNumber + "_VAL", zone.mValeurs[selection.pickIndex[i]].replace("#", ""));
                edit.putInt("DESC" + zoneNumber + "_PICK", selection.pickIndex[i]);
            } else {
                edit.putString("DESC" + zoneNumber, "");
                edit.putString("DESC" + zoneNumber + "_VAL", "");
                edit.putInt("DESC" + zoneNumber + "_PICK", 0);
            }
        }
        edit.apply();
    }

    /**
     * The seat request is over. A failed one leaves the seat unsaved, and the screen as it is so
     * the seat can be validated again.
     */
    public final void endSeatRequest(boolean ok) {
        this.saved = Boolean.valueOf(ok);
    }

    /**
     * Called by PitImageLoader. A user already at the end sees the pit in place of the summary.
     */
    public final void onPitImageLoaded(boolean hasPitImage) {
        this.handler.removeCallbacksAndMessages(null);
        this.loadingView.setVisibility(View.INVISIBLE);
        this.ready = Boolean.valueOf(hasPitImage);
        if (this.ready && this.currentIndex > zoneCount()) {
            showSeatSelector();
        }
    }

    /**
     * Downloads the pit image of the current tribune, named after the arena and the tribune,
     * under the FragmentActionRunnable 0 watchdog.
     */
    private void loadPit() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.handler.removeCallbacksAndMessages(null);
        this.ready = Boolean.valueOf(false);
        this.pitView.targetFound = false;
        this.loadingView.setVisibility(View.VISIBLE);
        String arenaName = PreferenceManager.getDefaultSharedPreferences(this.context).getString("ARENA_NAME", "");
        this.loadTask = new PitImageLoader(this, this.pitView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                arenaName, this.arena.mTribunes.get(this.tribuneIndex).mTribuneNom);
        this.handler.postDelayed(new FragmentActionRunnable(this, 0), PIT_TIMEOUT);
    }

    /**
     * The zones of the current tribune: the enabled ones come first.
     */
    private int zoneCount() {
        int count = 0;
        for (boolean enabled : this.selectionStates.get(this.tribuneIndex).zoneEnabled) {
            if (enabled) {
                count++;
            }
        }
        return count;
    }
}
