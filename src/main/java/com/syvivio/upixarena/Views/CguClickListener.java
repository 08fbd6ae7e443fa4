/*
 * Handles clicks on the terms screen by action. Action 0 recolors agreeButton with the
 * visited-link color and opens the terms page built from R.string.cgu_page in whichever app
 * handles ACTION_VIEW. Any other action finishes the screen.
 */
package com.syvivio.upixarena.Views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

public final class CguClickListener implements View.OnClickListener {

    public final ActivityCGU cgu;
    public final int action;

    public CguClickListener(ActivityCGU cgu, int action) {
        this.action = action;
        this.cgu = cgu;
    }

    @Override
    public final void onClick(View v) {
        ActivityCGU cgu = this.cgu;
        switch (action) {
            case 0:
                cgu.agreeButton.setTextColor(cgu.getResources().getColor(R.color.cgu_link_visited));
                boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
                Uri uri = Uri.parse("https://game.example/" + cgu.getResources().getString(R.string.cgu_page));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity is null when no installed app can show the URI, so skipping
                // startActivity in that case avoids ActivityNotFoundException.
                if (intent.resolveActivity(cgu.getPackageManager()) != null) {
                    cgu.startActivity(intent);
                }
                break;
            default:
                cgu.finish();
                break;
        }
    }
}
