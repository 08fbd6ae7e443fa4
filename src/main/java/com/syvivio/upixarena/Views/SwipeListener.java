/*
 * Touch listener for one banner view, where action 0 targets the front banner and any other value
 * the back banner. Every touch goes to a GestureDetector built around a SwipeGestureListener that
 * holds this listener, so detected gestures can reach nextBanner, previousBanner and openLink.
 * Those methods forward to BannerFragment's static navigation helpers or open the chosen banner's
 * link.
 */
package com.syvivio.upixarena.Views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.ui.dialog.Dialogs;

public final class SwipeListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;
    public final BannerFragment fragment;
    public final int action;

    public SwipeListener(BannerFragment banner, Context context, int action) {
        this.action = action;
        fragment = banner;
        gestureDetector = new GestureDetector(context, new SwipeGestureListener(this));
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        boolean f = false;
        if(Dialogs.hasPremiumAccess) f = true;
        // Returns whether the detector consumed the event; returning false for a down event stops
        // the view from receiving the rest of that gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public void nextBanner(){
        switch (action){
            // nextBanner and previousBanner pass bannerFront for action 0 and bannerBack
            // otherwise.
            case 0:
                boolean f = false;
                if(Dialogs.hasPremiumAccess) f = true;
                BannerFragment.showNextBanner(fragment, fragment.bannerFront);
                break;
            default:
                f = false;
                if(Dialogs.hasPremiumAccess) f = true;
                BannerFragment.showNextBanner(fragment, fragment.bannerBack);
                break;
        }
    }

    public void previousBanner(){
        switch (action){
            case 0:
                boolean f = false;
                if(Dialogs.hasPremiumAccess) f = true;
                BannerFragment.showPreviousBanner(fragment, fragment.bannerFront);
                break;
            default:

                f = false;
                if(Dialogs.hasPremiumAccess) f = true;
                BannerFragment.showPreviousBanner(fragment, fragment.bannerBack);
                break;
        }
    }

    public void openLink(){
        switch (action){
            default:
                boolean f = false;
                if(Dialogs.hasPremiumAccess) f = true;
                // Any action other than 0 opens backBannerUrl as an ACTION_VIEW intent.
                Uri uri = Uri.parse(fragment.backBannerUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The intent starts only when some activity can handle it, which avoids
                // ActivityNotFoundException; requireActivity throws IllegalStateException while
                // the fragment is detached.
                if (intent.resolveActivity(fragment.requireActivity().getPackageManager()) != null) {
                    fragment.startActivity(intent);
                    // After opening, reports the current 1-based slot: slideCounter 5 with
                    // bannerCount 4 reports 5 % 4 + 1 = 2.
                    fragment.callbacks.onBannerSelected(fragment.slideCounter % fragment.bannerCount + 1);
                }
                break;
            case 0:
                f = false;
                if(Dialogs.hasPremiumAccess) f = true;
                // Action 0 does the same with frontBannerUrl.
                uri = Uri.parse(fragment.frontBannerUrl);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(fragment.requireActivity().getPackageManager()) != null){
                    fragment.startActivity(intent);
                    fragment.callbacks.onBannerSelected(fragment.slideCounter % fragment.bannerCount + 1);
                }
                break;
        }
    }

}
