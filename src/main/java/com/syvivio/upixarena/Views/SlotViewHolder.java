/*
 * Holds the views of one banner slot of a BannerFragment and fills them from the owner's
 * eventModel, whose fields are numbered 1 to 4 to match slotIndex. showStatus shows only the
 * status label. showScore shows the level and elapsed time of an attempt. updateIcon picks the
 * slot picture from a sequence code. The constructor leaves the view fields unset, so they must be
 * assigned before any of these methods runs.
 */
package com.syvivio.upixarena.Views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvivio.upixarena.R;

import java.util.Objects;

/**
 * Helpers de la BannerFragment pour un slot de la bannière.
 */
public final class SlotViewHolder {

    // Référence à la BannerFragment externe
    public final BannerFragment owner;
    // Numéro de slot : 1, 2, 3 ou 4
    public final int slotIndex;

    public ImageView iconImage;
    public ImageView emptyIcon;
    public ImageView crownIcon;
    public ImageView badgeIcon;
    public TextView scoreText;
    public TextView placeholderText;
    public TextView labelText;
    public TextView timeText;
    public TextView statusText;

    public SlotViewHolder(BannerFragment fragment, int index) {
        this.owner = fragment;
        this.slotIndex = index;
    }

    /** Affiche le libellé d'état dans le slot. */
    public final void showStatus() {
        // Hides every view but statusText. Any slotIndex outside 1 to 4 shows an empty label.
        this.scoreText.setVisibility(View.INVISIBLE);
        this.emptyIcon.setVisibility(View.INVISIBLE);
        this.crownIcon.setVisibility(View.INVISIBLE);
        this.badgeIcon.setVisibility(View.INVISIBLE);
        this.placeholderText.setVisibility(View.INVISIBLE);
        this.labelText.setVisibility(View.INVISIBLE);
        this.timeText.setVisibility(View.INVISIBLE);
        this.statusText.setVisibility(View.VISIBLE);
        int index = this.slotIndex;
        String seqLabel = index != 1 ? (index != 2 ? (index != 3 ? (index != 4 ? "" : this.owner.eventModel.seqLabel4) : this.owner.eventModel.seqLabel3) : this.owner.eventModel.seqLabel2) : this.owner.eventModel.seqLabel1;
        this.statusText.setText(seqLabel);
    }

    /** Affiche le score et le temps d'une tentative déjà réalisée. */
    public final void showScore() {
        // A slot outside 1 to 4 keeps level 0 and time 0, which shows "00" and no time.
        int index = this.slotIndex;
        int fetchLevel = 0;
        int fetchTime = 0;
        if (index == 1) {
            fetchLevel = this.owner.eventModel.seqLevel1;
            fetchTime = this.owner.eventModel.seqCount1;
        } else if (index == 2) {
            fetchLevel = this.owner.eventModel.seqLevel2;
            fetchTime = this.owner.eventModel.seqCount2;
        } else if (index == 3) {
            fetchLevel = this.owner.eventModel.seqLevel3;
            fetchTime = this.owner.eventModel.seqCount3;
        } else if (index == 4) {
            fetchLevel = this.owner.eventModel.seqLevel4;
            fetchTime = this.owner.eventModel.seqCount4;
        }
        // A negative level shows the empty icon and no score. A level from 0 to 99 shows two
        // digits, so 7 becomes "07". A level of 100 or more also shows the crown.
        if (fetchLevel >= 0) {
            this.scoreText.setText(String.format("%02d", Integer.valueOf(fetchLevel)));
            this.scoreText.setVisibility(View.VISIBLE);
        } else {
            this.emptyIcon.setVisibility(View.VISIBLE);
        }
        if (fetchLevel >= 100) {
            this.crownIcon.setVisibility(View.VISIBLE);
        }
        // The badge, placeholder and label are shown at any level, with the placeholder set to
        // "-".
        this.badgeIcon.setVisibility(View.VISIBLE);
        this.placeholderText.setVisibility(View.VISIBLE);
        this.placeholderText.setText("-");
        this.labelText.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.INVISIBLE);
        // fetchTime is read as milliseconds: 125000 gives 125 seconds, shown as "2:05". A time of
        // 0 or less leaves timeText untouched.
        if (fetchTime > 0) {
            int totalSeconds = fetchTime / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            this.timeText.setText(String.format("%d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)));
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /** Sélectionne le visuel (rien / écran / couleurs) du slot. */
    public final void updateIcon(int source) {
        // source picks which seqCode to read, separately from slotIndex. A value of 0 or less
        // shows the transparent icon. A value above 4 reads an empty code and so shows the LED
        // icon.
        if (source > 0) {
            String seqCode = source != 1 ? (source != 2 ? (source != 3 ? (source != 4 ? "" : this.owner.eventModel.seqCode4) : this.owner.eventModel.seqCode3) : this.owner.eventModel.seqCode2) : this.owner.eventModel.seqCode1;
            // Objects.equals accepts a null code, which also falls through to the LED icon.
            if (Objects.equals(seqCode, "screen")) {
                this.iconImage.setImageResource(R.drawable.screen_white);
            } else {
                this.iconImage.setImageResource(R.drawable.leds_white);
            }
        } else {
            this.iconImage.setImageResource(R.drawable.icon_transparent);
        }
    }
}
