/*
 * Forwards a click to the banner fragment according to the action fixed at construction. Action 0
 * asks the fragment's callbacks to select an event first. Actions 1 to 3 pass the matching slot id
 * and the clicked view to BannerFragment.onAnswerSelected, and any other value passes slot 4.
 */
package com.syvivio.upixarena.Views;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {

    public final int action;
    public final BannerFragment fragment;

    public ButtonClickListener(BannerFragment banner, int action){
        this.action = action;
        fragment = banner;
    }
    @Override
    public void onClick(View view) {

        switch (action){
            case 0:
                fragment.callbacks.SelectEventFirst();
                break;
            case 1:
                BannerFragment.onAnswerSelected(fragment, fragment.slot1Id, view);
                break;
            case 2:
                BannerFragment.onAnswerSelected(fragment, fragment.slot2Id, view);
                break;
            case 3:
                BannerFragment.onAnswerSelected(fragment, fragment.slot3Id, view);
                break;
            // Every action outside 0 to 3, negative ones included, ends here.
            default:
                BannerFragment.onAnswerSelected(fragment, fragment.slot4Id, view);
                break;
        }
    }
}
