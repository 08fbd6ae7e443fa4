/*
 * Click handler shared by several SeatFragment controls, with the mode given at construction
 * choosing the behaviour. Modes 0 and 1 stop the pulse animation and clear the saved flag. Mode 2
 * reopens the selection panel and reports the current commands. The default mode either ends
 * editing or, once the pit pointer has found its target, spins the pointer and writes the tribune,
 * zone values and pit cell to the default shared preferences. It then notifies the listener.
 */
package com.syvivio.upixarena.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvivio.upixarena.Model.Tribune;
import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;
import text.BannerNames;

public final class FragmentClickListener implements View.OnClickListener {
    public final int mode;
    public final SeatFragment fragment;

    public FragmentClickListener(SeatFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        SeatFragment fragment = this.fragment;
        switch (this.mode) {
            // Sets the index to -1 and makes the same listener call that the seek bar makes when
            // it is dragged from 1 back to 0.
            case 0:
                fragment.pulseAnimator.cancel();
                fragment.currentIndex = -1;
                fragment.listener.seatSeekBar0();
                fragment.saved = Boolean.valueOf(false);
                return;
            case 1:
                // The index is recomputed only while the fragment is not ready. In move mode 1 the
                // move is committed at once, as it is when the seek bar steps back.
                if (!fragment.ready) {
                    fragment.currentIndex = fragment.computeIndex();
                    if (fragment.moveMode == 1) {
                        fragment.commitMove();
                    }
                }
                fragment.pulseAnimator.cancel();
                fragment.saved = Boolean.valueOf(false);
                return;
            case 2:
                fragment.titleText.setText(fragment.getString(R.string.UI_Seat_Select));
                fragment.panel.setVisibility(View.VISIBLE);
                fragment.seatModel.saveSelectionCommands();
                fragment.listener.onSeatSelected(fragment.seatModel.cmdInfoPlace);
                return;
            default:
                // If the fragment is not ready, editing is switched off and nothing is saved. If
                // the pointer is outside the pit, only a toast is shown.
                if (fragment.ready) {
                    if (!fragment.pitView.targetFound) {
                        Dialogs.showToast(fragment.getContext(), fragment.getResources().getString(R.string.Is_Outside_Pit));
                    } else {
                        // Four one-second rotations are chained with after() and alternate forward
                        // and back, giving a spin of about four seconds.
                        ObjectAnimator spin1 = ObjectAnimator.ofFloat(fragment.pitView.pointer, "rotation", new float[]{0.0f, 360.0f});
                        spin1.setDuration(1000);
                        ObjectAnimator spin2 = ObjectAnimator.ofFloat(fragment.pitView.pointer, "rotation", new float[]{360.0f, 0.0f});
                        spin2.setDuration(1000);
                        ObjectAnimator spin3 = ObjectAnimator.ofFloat(fragment.pitView.pointer, "rotation", new float[]{0.0f, 360.0f});
                        spin3.setDuration(1000);
                        ObjectAnimator spin4 = ObjectAnimator.ofFloat(fragment.pitView.pointer, "rotation", new float[]{360.0f, 0.0f});
                        spin4.setDuration(1000);
                        AnimatorSet spinSet = new AnimatorSet();
                        spinSet.play(spin1);
                        spinSet.play(spin2).after(spin1);
                        spinSet.play(spin3).after(spin2);
                        spinSet.play(spin4).after(spin3);
                        spinSet.start();
                        // cellX and cellY are read only after updateCell, so they hold whatever
                        // that call sets for the pointer.
                        fragment.pitView.updateCell();
                        int cellX = fragment.pitView.cellX;
                        int cellY = fragment.pitView.cellY;
                        // The selection state and the tribune are both looked up by tribuneIndex,
                        // so both lists must hold that index in the same order.
                        SeatSelection selection = fragment.selectionStates.get(fragment.tribuneIndex);
                        Tribune tribune = fragment.arena.mTribunes.get(fragment.tribuneIndex);
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
                        edit.putString("TRIB_NAME", tribune.mTribuneNom);
                        // Only the first two zones are stored from the selection; DESC3/DESC4 hold the pit cell
                        for (int zone = 0; zone < 2; zone++) {
                            if (selection.zoneEnabled[zone]) {
                                int zoneNumber = zone + 1;
                                edit.putString("DESC" + zoneNumber, tribune.mZones.get(zone).mLabelZone);
                                String valueKey = "DESC" + zoneNumber + "_VAL";
                                String[] mValeurs = tribune.mZones.get(zone).mValeurs;
                                int[] pickIndex = selection.pickIndex;
                                // '#' is stripped from the stored value, so "#12" is saved as
                                // "12". pickIndex[zone] must lie inside mValeurs or this throws.
                                edit.putString(valueKey, mValeurs[pickIndex[zone]].replace("#", ""));
                                edit.putString(BannerNames.concatNumber("DESC", zoneNumber, "_VAL"),
                                        tribune.mZones.get(zone).mValeurs[pickIndex[zone]].replace("#", ""));
                                edit.putInt(BannerNames.concatNumber("DESC", zoneNumber, "_PICK"), pickIndex[zone]);
                            } else {
                                // A disabled zone still has all three of its keys written, empty
                                // or 0, so values from an earlier save do not remain.
                                int zoneNumber = zone + 1;
                                edit.putString("DESC" + zoneNumber, "");
                                edit.putString("DESC" + zoneNumber + "_VAL", "");
                                edit.putInt("DESC" + zoneNumber + "_PICK", 0);
                            }
                        }
                        // The pit row goes to DESC3_VAL and the column to DESC4_VAL as decimal
                        // text, with empty labels and pick 0. A cell at x=5, y=12 stores "12" and
                        // "5".
                        edit.putString("DESC3", "");
                        edit.putString("DESC3_VAL", String.valueOf(cellY));
                        edit.putInt("DESC3_PICK", 0);
                        edit.putString("DESC4", "");
                        edit.putString("DESC4_VAL", String.valueOf(cellX));
                        edit.putInt("DESC4_PICK", 0);
                        // apply() queues the write without waiting for disk. The commands are then
                        // saved, the listener is notified and saved is set to true last.
                        edit.apply();
                        fragment.seatModel.saveSelectionCommands();
                        fragment.listener.onSeatSelected(fragment.seatModel.cmdInfoPlace);
                        fragment.saved = Boolean.valueOf(true);
                    }
                } else {
                    SeatFragment.setEditing(fragment, false);
                }
                return;
        }
    }

}
