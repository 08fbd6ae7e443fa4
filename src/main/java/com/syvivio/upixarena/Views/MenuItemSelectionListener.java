package com.syvivio.upixarena.Views;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvivio.upixarena.R;
import app.ui.dialog.Dialogs;

/**
 * Handles menu selections. It returns true only when the event, Ola or animation section takes
 * over the content frame.
 */
public final class MenuItemSelectionListener implements BottomNavigationView.OnNavigationItemSelectedListener {

    public final MainActivity activity;

    public MenuItemSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // Guard: abort if event change is in progress
        if (activity.evtChangeInProgress) {
            return false;
        }

        // Handle specific mode activations
        if (menuItem.getItemId() == R.id.res_cmap) {
            activity.ModeMCActivation();
        }
        if (menuItem.getItemId() == R.id.res_other) {
            activity.DebugModeActivation();
        }

        // Skip if OLA mode is activated
        if (activity.IsOlaModeActivated()) {
            return false;
        }

        // Save current fragment as previous
        activity.mPreviousFragment = activity.mCurrentFragment;
        Fragment fragmentById = activity.getSupportFragmentManager()
                .findFragmentById(R.id.place_frag);

        // --- Event section ---
        if (menuItem.getItemId() == R.id.res_other) {
            // If we're already on a HomeFragment, do nothing
            if (fragmentById != null && fragmentById.getClass() == HomeFragment.class) {
                return false;
            }

            boolean premium0 = Dialogs.hasPremiumAccess;
            activity.mCurrentFragment = activity.FRAGMENT_PLACE;
            activity.inFragmentAnim = false;
            activity.hideClock();

            boolean online = activity.uPixContext.isContextValid();

            // Pop any other fragments off the back stack
            if (activity.mFragmentManager.getBackStackEntryCount() > 0) {
                activity.mFragmentManager.popBackStackImmediate("FragOther", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            activity.mFragmentManager.popBackStackImmediate("FragArena", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Fetch the "HomeFragment" (event) and "ReadyFragment" (ready)
            HomeFragment eventFragment = (HomeFragment)
                    activity.mFragmentManager.findFragmentByTag("FragEvent");
            ReadyFragment readyFragment = (ReadyFragment)
                    activity.mFragmentManager.findFragmentByTag("FragReady");

            if (online) {
                // Remove any existing event fragment before showing ready fragments
                if (eventFragment != null) {
                    activity.mFragmentManager.popBackStackImmediate("FragEvent", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                activity.toolbar.setTitle(" ");
                activity.getSupportActionBar().setDisplayUseLogoEnabled(true);

                // If ready fragment is null, create it (ReadyFragment)
                if (readyFragment == null) {
                    readyFragment = new ReadyFragment();
                    readyFragment.synchroInProgress = false;
                    activity.DisplayFragment(readyFragment, "FragReady", 0);
                    activity.mFragReadyDisplayed = false;
                }

                if (activity.mFragReadyDisplayed) {
                    // Second time through: show a dialog if event is not pending
                    if (!readyFragment.evtChangeRunning) {
                        View dialogView = readyFragment.getActivity()
                                .getLayoutInflater().inflate(R.layout.dialog_premium, null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                readyFragment.context, R.style.CustomPremiumDialogTheme);

                        builder.setCancelable(true);
                        builder.setView(dialogView);

                        AlertDialog alert = builder.create();
                        Button buttonOk = (Button) dialogView.findViewById(R.id.ok_button);
                        Button buttonCancel = (Button) dialogView.findViewById(R.id.cancel_button);

                        buttonCancel.setOnClickListener(new DialogCancelListener(alert, 1));
                        buttonOk.setOnClickListener(new DialogButtonListener(readyFragment, alert, 2));

                        alert.show();
                    }
                } else {
                    // First time: just mark it so we can show dialog on next click
                    activity.mFragReadyDisplayed = true;
                }
            } else {
                // No event: show "NO_AVAILABLE_EVENT_STR" title
                activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
                activity.toolbar.setTitle(activity.getString(R.string.NO_AVAILABLE_EVENT_STR));
                activity.mFragReadyDisplayed = false;
            }

            // Remember previous fragment again
            activity.mPreviousFragment = activity.mCurrentFragment;
            return true;
        }

        // --- Ola section ---
        if (menuItem.getItemId() == R.id.res_tmap) {
            // If already on ColorSequenceFragment, do nothing
            if (fragmentById != null && fragmentById.getClass() == ColorSequenceFragment.class) {
                return false;
            }
            activity.loadOlaFragment();
            activity.hideClock();
            // Leaving the event section resets the flag, so returning to it starts without the
            // dialog.
            activity.mFragReadyDisplayed = false;
            return true;
        }

        // --- Animation section ---
        if (menuItem.getItemId() == R.id.res_cmap) {
            // If already on BannerFragment, do nothing
            if (fragmentById != null && fragmentById.getClass() == BannerFragment.class) {
                return false;
            }
            activity.loadAnimFragment();
            activity.mFragReadyDisplayed = false;
            return true;
        }

        // Default: no recognized action
        return false;
    }
}
