/*
 * Dispatches each broadcast by kind, fixed at construction: 0 notifies a ScreenSleepListener when
 * the screen turns off, 1 resets a BannerFragment's answer buttons after an animation broadcast,
 * and any other value forwards to a NetworkChangeReceiver. Each branch casts target to its own
 * type, so kind and target must match.
 */
package com.syvivio.upixarena.Controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.Views.BannerFragment;

import monitor.NetworkChangeReceiver;
import app.ui.dialog.Dialogs;

import java.util.Objects;

public final class ActionReceiver extends BroadcastReceiver {

	public final int kind;
	public final Object target;

	public ActionReceiver(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * The listener is kept in a ThreadLocal set on the constructing thread, so onReceive must run
	 * on that thread or get() returns null and requireNonNull throws.
	 */
	public ActionReceiver(ScreenSleepListener listener){ // détecter la mise en veille de l'écran
		this.kind = 0;
		this.target = new ThreadLocal<>();
		((ThreadLocal<ScreenSleepListener>)target).set(listener);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (kind) {
			case 0:

				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // si l'écran s'éteint
					ScreenSleepListener listener = ((ThreadLocal<ScreenSleepListener>)target).get();
					Objects.requireNonNull(listener).ScreenIsGoingToSleep();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { // si l'écran se rallume
				}

				break;
			case 1:

				if ("POST_ANIMATION_UPDATE_UI".equals(intent.getAction())) {

					// A missing extra counts as success, so the toast only shows when the sender
					// passes false.
					boolean wasAnimationOk = intent.getBooleanExtra("WAS_ANIMATION_OK", true);

					BannerFragment bannerFragment = (BannerFragment) target;

					bannerFragment.updateButtonStates(); // Mise à jour de l'état des boutons

					bannerFragment.loadingBar.setVisibility(View.GONE); // Rendre la loading progress bar invisible

					bannerFragment.answerButton1.setText("1");
					bannerFragment.answerButton2.setText("2");
					bannerFragment.answerButton3.setText("3");
					bannerFragment.answerButton4.setText("4");

					if (!wasAnimationOk) {
						Dialogs.showToast(bannerFragment.activity, bannerFragment.getResources().getString(R.string.noConnection));
					}

				}

				break;
			default:
				((NetworkChangeReceiver)target).onChange();
				break;
		}
	}

}
