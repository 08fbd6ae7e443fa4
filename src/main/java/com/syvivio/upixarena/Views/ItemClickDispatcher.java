/*
 * Routes list item clicks either to the event list of a HomeFragment (handlerIndex 0) or to the
 * list of a SeatFragment (any other value). On the event list, a click counts only while isReady
 * is set. Without premium access, events with status "1" or ids starting with "9999" are refused
 * and get a dialog. Other events show the progress bar and go to the host's onEventSelected. On
 * the seat list, a click either becomes the current selection and resets the seek bar, or is
 * written into a SeatSelection entry.
 */
package com.syvivio.upixarena.Views;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;

import app.ui.dialog.CancelClickListener;
import app.ui.dialog.Dialogs;

/**
 * Click listener partagé (HomeFragment / SeatFragment).
 * Dispatcher switch interne sur `handlerIndex`.
 */
public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {

    public final int handlerIndex;
    public final Fragment owner;

    public ItemClickDispatcher(Fragment owner, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
        // handlerIndex 0 expects a HomeFragment owner and any other value a SeatFragment. A
        // mismatched owner makes the cast throw.
        switch (this.handlerIndex) {

            // ── Liste des événements (HomeFragment) ──────────────────────────
            case 0: {
                HomeFragment fragment = (HomeFragment) this.owner;
                // A click while an earlier selection is still loading is ignored. isReady is
                // cleared here and set again only by onLoadFinished or by the refusal paths below.
                if (fragment.isReady) {
                    fragment.isReady = false;
                    fragment.selectedIndex = position;

                    // events is indexed by list position, so it must hold the same items, in the
                    // same order, as the adapter.
                    Event selectedEvent = (Event) fragment.eventRepository.events.get(position);
                    boolean premium = Dialogs.hasPremiumAccess;

                    // Status "1" without premium opens a one-button dialog and rolls the selection
                    // back. The row is unchecked, selectedIndex becomes -1, the button turns grey,
                    // and isReady is restored so another row can be tried.
                    if (selectedEvent.getmEvtStatus().equals("1")
                            && !Dialogs.hasPremiumAccess) {
                        // Affiche une alerte d'information
                        View layout = fragment.getActivity().getLayoutInflater()
                                .inflate(R.layout.one_button_dialog, (ViewGroup) null);
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(fragment.activity, R.style.AlertDialogTheme);
                        builder.setCancelable(true);
                        builder.setView(layout);
                        AlertDialog dialog = builder.create();
                        ((Button) layout.findViewById(R.id.close_btn))
                                .setOnClickListener(
                                        new CancelClickListener(dialog, 9));
                        dialog.show();

                        fragment.eventList.setItemChecked(position, false);
                        view.setSelected(false);
                        fragment.selectedIndex = -1;
                        fragment.fab.setBackgroundTintList(
                                ColorStateList.valueOf(
                                        fragment.getResources().getColor(R.color.grey3)));
                        fragment.isReady = true;
                    } else {
                        fragment.eventList.setItemChecked(position, true);
                        view.setSelected(true);

                        // Ids starting with 9999 keep the row checked but open the info dialog
                        // instead of loading, and return before the check below.
                        if (selectedEvent.getmEventId().startsWith("9999")
                                && !Dialogs.hasPremiumAccess) {
                            // Événement 9999 non premium
                            HomeFragment.showInfoDialog(fragment);
                            fragment.isReady = true;
                            return;
                        } else {
                            fragment.progressBar.setVisibility(View.VISIBLE);
                            // Passes selectedIndex, which equals position. isReady stays false
                            // until the load finishes.
                            fragment.host.onEventSelected(fragment.selectedIndex);
                        }
                    }

                    // A status "1" event whose id also starts with 9999 reaches this check after
                    // its refusal dialog and gets the info dialog as well. The other branch has
                    // already returned for such ids.
                    if (selectedEvent.getmEventId().startsWith("9999")
                            && !Dialogs.hasPremiumAccess) {
                        // Événement 9999 non premium
                        HomeFragment.showInfoDialog(fragment);
                        fragment.fab.setBackgroundTintList(
                                ColorStateList.valueOf(
                                        fragment.getResources().getColor(R.color.grey3)));
                        fragment.isReady = true;
                        return;
                    }
                }
                return;
            }

            // ── Sélection dans la liste (SeatFragment) ──────────────────────
            default: {
                SeatFragment fragment = (SeatFragment) this.owner;
                fragment.getClass();
                fragment.itemList.setItemChecked(position, true);
                view.setSelected(true);
                boolean premium = Dialogs.hasPremiumAccess;

                // sourceIndex -1 marks a plain selection. The maximum goes through 0 before
                // progressMax, so the range is set afresh. The progress is applied after the
                // maximum, so it is clamped to the new range.
                if (fragment.sourceIndex == -1) {
                    fragment.selectedPosition = position;
                    fragment.updateSelection();
                    fragment.seatSeekBar.invalidate();
                    fragment.seatSeekBar.setMax(0);
                    fragment.seatSeekBar.setMax(fragment.progressMax);
                    fragment.seatSeekBar.setProgress(fragment.progressValue);
                } else {
                    // Otherwise the click fills slot pickSlot of the entry at sourceIndex. That
                    // same object is then stored at targetIndex, so both indices share one
                    // SeatSelection.
                    SeatSelection selection = fragment.selectionStates.get(fragment.sourceIndex);
                    selection.pickIndex[fragment.pickSlot] = position;
                    fragment.selectionStates.set(fragment.targetIndex, selection);
                }

                // In either case the button turns green to show that a choice exists.
                fragment.fab.setBackgroundTintList(
                        ColorStateList.valueOf(
                                fragment.getResources().getColor(R.color.green)));
                return;
            }
        }
    }
}
