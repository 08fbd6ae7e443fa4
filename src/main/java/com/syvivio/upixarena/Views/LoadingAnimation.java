/*
 * Builds a frame-by-frame animation that ramps up through loading_00 to loading_03, plays a middle
 * section, then ramps back down to loading_00. The middle depends on the fragment's flashArmed
 * flag, either one frame per saved colour or a fixed alternation. After the first frame, every
 * frame is passed to BannerNames.add along with this animation and a duration in milliseconds.
 * Example: with startDelay 0, flashArmed false and two saved colours, the total is 250 + 750 +
 * 1500 + 1000 = 3500 ms.
 */
package com.syvivio.upixarena.Views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.syvivio.upixarena.R;

import java.util.Objects;

import text.BannerNames;

public final class LoadingAnimation extends AnimationDrawable {

	/**
	 * Only the first frame's duration depends on startDelay. For example, startDelay = 100 shows
	 * loading_00 for 350 ms.
	 */
	public LoadingAnimation(final ColorSequenceFragment colorSequenceFragment, final int startDelay, Context context) {
		Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.loading_00);
		// Fails with a NullPointerException if the first drawable cannot be resolved, instead of
		// adding a null frame.
		Objects.requireNonNull(drawable);
		// With startDelay 0 this first frame lasts 250 ms, the same as the other ramp frames.
		addFrame(drawable, 250 + startDelay);
		BannerNames.add(context, R.drawable.loading_01, this, 250);
		BannerNames.add(context, R.drawable.loading_02, this, 250);
		BannerNames.add(context, R.drawable.loading_03, this, 250);
		// If flashArmed is false, the middle has one 750 frame per saved color. Otherwise it is a
		// fixed loading_05/loading_04 alternation.
		if (!colorSequenceFragment.flashArmed) {
			// One frame per saved color
			for (int j = 0; j < colorSequenceFragment.colorCount; j++) {
				// This compares exact ARGB ints, so a colour differing only in alpha falls through
				// to button_02. Only the first colorCount entries are read, so colorCount must not
				// exceed savedColors.length.
				if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.primary_red)) {
					BannerNames.add(context, R.drawable.red, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.primary_green)) {
					BannerNames.add(context, R.drawable.app_v6_banner, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.primary_blue)) {
					BannerNames.add(context, R.drawable.app_v5_banner, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.secondary_cyan)) {
					BannerNames.add(context, R.drawable.cyan, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.secondary_yellow)) {
					BannerNames.add(context, R.drawable.yellow, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.secondary_orange)) {
					BannerNames.add(context, R.drawable.orange, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.secondary_rose)) {
					BannerNames.add(context, R.drawable.rose, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.secondary_light_blue)) {
					BannerNames.add(context, R.drawable.blue, this, 750);
				}
				else if (colorSequenceFragment.savedColors[j] == colorSequenceFragment.getResources().getColor(R.color.secondary_purple)) {
					BannerNames.add(context, R.drawable.purple, this, 750);
				}
				else {
					// Any colour without its own mapping still gets a frame, so the middle has
					// exactly colorCount frames.
					BannerNames.add(context, R.drawable.button_02, this, 750);
				}
			}
			// When colorCount is 0 the loop adds nothing, so this single button_02 frame keeps the
			// middle from being empty.
			if (colorSequenceFragment.colorCount == 0) {
				BannerNames.add(context, R.drawable.button_02, this, 750);
			}
		}
		else {
			// The fixed middle has eight frames totalling 3000 ms, made of two 750 ms loading_05
			// frames and six 250 ms frames.
			BannerNames.add(context, R.drawable.loading_05, this, 750);
			BannerNames.add(context, R.drawable.loading_04, this, 250);
			BannerNames.add(context, R.drawable.loading_05, this, 250);
			BannerNames.add(context, R.drawable.loading_04, this, 250);
			BannerNames.add(context, R.drawable.loading_05, this, 250);
			BannerNames.add(context, R.drawable.loading_04, this, 250);

			BannerNames.add(context, R.drawable.loading_05, this, 750);
			BannerNames.add(context, R.drawable.loading_04, this, 250);
		}
		// The ramp down mirrors the ramp up, ending on loading_00 for 250 ms, so the sequence ends
		// on the same image it started with.
		BannerNames.add(context, R.drawable.loading_03, this, 250);
		BannerNames.add(context, R.drawable.loading_02, this, 250);
		BannerNames.add(context, R.drawable.loading_01, this, 250);
		BannerNames.add(context, R.drawable.loading_00, this, 250);
	}

}
