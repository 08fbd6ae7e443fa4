/*
 * Opens a mail composer to a fixed support address. Subject and body come from string resources,
 * and the body is followed by model.describe(). Action 0 picks the suppot_mail_* resources and any
 * other action the support_mail_* ones. The hosting dialog is closed afterwards, whether or not a
 * mail app was found.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.R;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener that opens the default mail app with a prefilled subject and body.
 * action 0 and the other actions use different subject / body strings. The listener
 * also dismisses the hosting dialog.
 */
public final class SupportMailListener implements View.OnClickListener {
    public final int action;
    public final Context context;
    public final UpixPrefs model;
    public final AlertDialog dialog;

    public SupportMailListener(Context context, UpixPrefs model, AlertDialog dialog, int action) {
        this.action = action;
        this.context = context;
        this.model = model;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String[] address = new String[]{"contact@mail.example"};
        String subject;
        String body;

        // Only action 0 is special; every other value takes the default branch.
        switch (action) {
            case 0:
                subject = context.getResources().getString(R.string.suppot_mail_title);
                body = context.getResources().getString(R.string.suppot_mail_description)
                        + model.describe();
                break;
            default:
                subject = context.getResources().getString(R.string.support_mail_title);
                body = context.getResources().getString(R.string.support_mail_description)
                        + model.describe();
                break;
        }

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps; the address and
        // subject travel in extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, address);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // A null from resolveActivity means no mail app is installed. Nothing is started then,
        // which avoids ActivityNotFoundException, and the dialog still closes.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        dialog.cancel();
    }
}
