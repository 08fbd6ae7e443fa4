package app.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener of the debug dialog: opens the default mail app with the debug text as the body,
 * to the same address as SupportMailListener, then dismisses the dialog.
 */
public final class DebugMailListener implements View.OnClickListener {
    public final String debugInfo;
    public final Context context;
    public final AlertDialog dialog;

    public DebugMailListener(String debugInfo, Context context, AlertDialog dialog) {
        this.debugInfo = debugInfo;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String[] address = new String[]{"contact@mail.example"};

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, address);
        intent.putExtra(Intent.EXTRA_TEXT, debugInfo);

        // When no activity resolves, nothing is started. The dialog is cancelled either way.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        dialog.cancel();
    }
}
