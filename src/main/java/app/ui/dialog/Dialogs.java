/*
 * Builds and shows the app's dialogs from two layouts, and wires each button to a listener class
 * from this package, with an action code that picks what the click does. It also fills an event
 * list row from an Event and its stored logo bytes, and turns stored "dd/MM/yyyy HH:mm" strings
 * into display forms. The stream readers parse fields written as a decimal length, a space, then
 * that many bytes. readLengthToken is the first step of both readers, so the stream must sit at a
 * length token before either is called. hasPendingCancel is static state shared with
 * CancelClickListener.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;
import com.syvivio.upixarena.Views.MainActivity;

import androidx.appcompat.app.AlertDialog;

import storage.LogoStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Static helpers that build and show the various dialogs used across the app,
 * format event dates and read length-prefixed data from streams.
 */
public abstract class Dialogs {

    public static boolean hasPremiumAccess = false;
    /** Set while the message dialog is shown; reset when its close button is clicked. */
    public static boolean hasPendingCancel = false;

    /**
     * Build the dialog asking the user to like / rate on store.
     */
    public static void showRateDialog(Activity activity, Context context, boolean activeState) {
        // The package name goes to the rate button so it can open this app's own store page.
        String packageName = context.getPackageName();

        LayoutInflater inflater = activity.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_rate_and_like, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogFragmentTheme1);
        // Not cancelable, so back and outside taps do nothing; only the two buttons close it.
        builder.setCancelable(false);
        builder.setView(alertView);
        AlertDialog dialog = builder.create();

        Button dlButton = alertView.findViewById(R.id.dialog_rate_and_like_dl);
        Button dissButton = alertView.findViewById(R.id.dialog_rate_and_like_diss);

        // Action 1 makes ValidationClickListener close the dialog and open the store page, trying
        // the market: URI first and falling back to the web page when no app handles it.
        dlButton.setOnClickListener(new ValidationClickListener(dialog, activity, packageName, 1));
        // When activeState is true, the dismiss button also finishes the activity.
        dissButton.setOnClickListener(new DismissListener(dialog, activeState, activity));

        ImageView imageView = alertView.findViewById(R.id.dialog_rate_and_like_img);
        imageView.setBackgroundResource(R.drawable.rate_and_like_animation_drawable);
        // The cast requires the background set just above to be an animation drawable. The
        // animation is started before show, so it is already running when the dialog appears.
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
        dialog.show();
    }

    /** Non-cancelable donation info dialog with an OK and a cancel button. */
    public static void showInfoDialog(Activity activity, Context context) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogFragmentTheme1);
        // Not cancelable here either, so the user must press OK or cancel.
        builder.setCancelable(false);
        builder.setView(alertView);
        AlertDialog dialog = builder.create();

        TextView textView = alertView.findViewById(R.id.dialog_info_message);
        Button okButton = alertView.findViewById(R.id.dialog_info_ok);
        Button cancelButton = alertView.findViewById(R.id.dialog_info_cancel);
        Button paypalButton = alertView.findViewById(R.id.dialog_info_paypal);
        ImageView iconView = alertView.findViewById(R.id.dialog_info_icon);
        iconView.setImageResource(R.drawable.ic_event_donate_by_money);
        textView.setText(context.getResources().getString(R.string.event_donate_by_mean_money_alert));
        // The third button is hidden, which leaves only OK and cancel.
        paypalButton.setVisibility(View.GONE);

        // The (activity, dialog) order gives action 0: it calls cleanup() when the activity is an
        // ActivityMCmode, then closes the dialog. The activity itself is not finished.
        okButton.setOnClickListener(new ActivityExitListener(activity, dialog));
        // Action 2 falls into CancelClickListener's default branch, which only cancels the dialog.
        cancelButton.setOnClickListener(new CancelClickListener(dialog, 2));

        dialog.show();
    }

    /** Shows a message with a single close button. */
    public static void showMessageDialog(Activity activity, Context context, String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogFragmentTheme1);
        builder.setCancelable(true);
        builder.setView(alertView);
        AlertDialog dialog = builder.create();

        Button okButton = alertView.findViewById(R.id.dialog_info_ok);
        Button cancelButton = alertView.findViewById(R.id.dialog_info_cancel);
        Button paypalButton = alertView.findViewById(R.id.dialog_info_paypal);

        // Here the roles flip. OK and cancel are hidden, and the third button becomes the only
        // close button.
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        TextView textView = alertView.findViewById(R.id.dialog_info_message);
        textView.setText(message);

        // The flag is set before show and cleared by CancelClickListener action 3, or by the dismiss
        // listener when this cancelable dialog is closed by any other means.
        paypalButton.setOnClickListener(new CancelClickListener(dialog, 3));
        dialog.setOnDismissListener(d -> hasPendingCancel = false);
        hasPendingCancel = true;
        dialog.show();
    }

    /** Dialog whose only button notifies the MainActivity that the event was removed. */
    public static void showConfirmQuitDialog(Activity activity, Context context, MainActivity mainActivity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogFragmentTheme1);
        // Cancelable, so back or an outside tap closes the dialog without calling onEventRemoved.
        // Only a click on the button notifies mainActivity.
        builder.setCancelable(true);
        builder.setView(alertView);
        AlertDialog dialog = builder.create();

        TextView textView = alertView.findViewById(R.id.dialog_info_message);
        Button okButton = alertView.findViewById(R.id.dialog_info_ok);
        Button cancelButton = alertView.findViewById(R.id.dialog_info_cancel);
        Button paypalButton = alertView.findViewById(R.id.dialog_info_paypal);
        ImageView iconView = alertView.findViewById(R.id.dialog_info_icon);
        iconView.setImageResource(R.drawable.ic_dialog_info_sandy_clock);
        textView.setText(context.getResources().getString(R.string.event_update_force_message));

        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // Action 0 casts the target to MainActivity, calls onEventRemoved, then cancels the
        // dialog.
        paypalButton.setOnClickListener(new ActionClickListener(mainActivity, dialog, 0));
        dialog.show();
    }

    /**
     * Populate an event item view.
     * When withTitle=false the actor row is hidden and the title shows the event date.
     */
    public static void bindEventView(View view, Event event, Context context, boolean withTitle) {
        TextView cityNameTextView = view.findViewById(R.id.item_event_horizontal_list_column_city);
        TextView entityNameTextView = view.findViewById(R.id.item_event_horizontal_list_column_entity);
        TextView arenaNameTextView = view.findViewById(R.id.item_event_horizontal_list_column_arena);
        TextView dateTextView = view.findViewById(R.id.item_event_horizontal_list_date_value);
        TextView timeTextView = view.findViewById(R.id.item_event_horizontal_list_time_value);
        TextView subTitleTextView = view.findViewById(R.id.item_event_horizontal_list_title);
        TextView firstActorTextView = view.findViewById(R.id.item_event_horizontal_list_first_actor);
        TextView secondActorTextView = view.findViewById(R.id.item_event_horizontal_list_second_actor);
        ImageView firstLogoView = view.findViewById(R.id.item_event_horizontal_list_first_logo);
        ImageView secondLogoView = view.findViewById(R.id.item_event_horizontal_list_second_logo);
        ImageView typeView = view.findViewById(R.id.item_event_horizontal_list_type);
        View firstLogoFrame = view.findViewById(R.id.item_event_horizontal_list_logo_region);
        LinearLayout actorHostView = view.findViewById(R.id.item_event_horizontal_list_actor_region);

        // The type icon's maximum size sets the size of the logo views: w for each of two square
        // logos, h for a single wide logo.
        int w = typeView.getMaxWidth();
        int h = typeView.getMaxHeight();


        if (!withTitle) {
            actorHostView.setVisibility(View.GONE);
            firstActorTextView.setVisibility(View.GONE);
            secondActorTextView.setVisibility(View.GONE);
            // With no title, the subtitle and the date field show the same short date string.
            subTitleTextView.setText(Dialogs.formatEventDateShort(event.getmEvtDate()));
        } else {
            // A reused row may have been bound without a title or with one actor before.
            actorHostView.setVisibility(View.VISIBLE);
            firstActorTextView.setVisibility(View.VISIBLE);
            secondActorTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(event.getmEvtLabel());
        }

        cityNameTextView.setText(event.getmCity());
        arenaNameTextView.setText(event.getmArenaLabel());
        dateTextView.setText(Dialogs.formatEventDateShort(event.getmEvtDate()));
        timeTextView.setText(Dialogs.formatEventTime(event.getmEvtDate()));

        String firstActorLabel = event.getmActor1Label();
        String secondActorLabel = event.getmActor2Label();

        // With both labels, each view gets its own. With only the first, the second view is
        // hidden. Otherwise the second label moves into the first view, so when both labels are
        // empty the first view shows an empty string.
        if (firstActorLabel.length() > 0 && secondActorLabel.length() > 0) {
            firstActorTextView.setText(firstActorLabel);
            secondActorTextView.setText(secondActorLabel);
        } else if (firstActorLabel.length() > 0) {
            firstActorTextView.setText(firstActorLabel);
            secondActorTextView.setVisibility(View.GONE);
        } else {
            firstActorTextView.setText(secondActorLabel);
            secondActorTextView.setVisibility(View.GONE);
        }

        byte[] logo1bt = null;
        byte[] logo2bt = null;

        // The lowercased type is compared with Objects.equals, so it matches a type resource
        // string only when that string equals the lowercased value exactly.
        String type = event.getmEvtType().toLowerCase();

        // Null-checked because findViewById may not find this id in the row; when the frame is
        // found it is always hidden.
        if (firstLogoFrame != null) {
            firstLogoFrame.setVisibility(View.GONE);
        }

        // firstActorLabel et secondActorLabel gardent leur forme originale (avec majuscules)
// mais les noms des images doivent être en minuscules
        String firstActorImageName = event.getmActor1Name().toLowerCase();
        String secondActorImageName = event.getmActor2Name().toLowerCase();

        // A logo is read only when its label is non-empty, but the file name comes from the actor
        // name: name "Lions" reads "lions.logo". A null result counts as no logo below.
        if (firstActorLabel.length() > 0) {
            logo1bt = LogoStore.readBytes(context, firstActorImageName + ".logo");
        }
        if (secondActorLabel.length() > 0) {
            logo2bt = LogoStore.readBytes(context, secondActorImageName + ".logo");
        }

        // Layout params are changed in place. Two logos become w by w squares. One logo or none
        // gives a banner h tall and 4h wide, so h 40 makes it 160 by 40.
        if (logo1bt != null && logo2bt != null) {
            firstLogoView.getLayoutParams().height = w;
            firstLogoView.getLayoutParams().width = w;
            secondLogoView.getLayoutParams().height = w;
            secondLogoView.getLayoutParams().width = w;
            secondLogoView.setVisibility(View.VISIBLE);
        } else {
            secondLogoView.setVisibility(View.GONE);
            firstLogoView.getLayoutParams().height = h;
            firstLogoView.getLayoutParams().width = 4 * h;
        }

        if (logo1bt != null || logo2bt != null) {
            // With two logos, both are cropped to fill their squares. With one, whichever exists
            // goes into the first view and is scaled to fit inside the wide frame.
            if (logo1bt != null && logo2bt != null) {
                firstLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logo1bt, 0, logo1bt.length));
                firstLogoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                secondLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logo2bt, 0, logo2bt.length));
                secondLogoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (logo1bt != null) {
                firstLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logo1bt, 0, logo1bt.length));
                firstLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                firstLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logo2bt, 0, logo2bt.length));
                firstLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        } else {
            // With no logo, the first view shows a type icon at its natural size. Each type string
            // is tried in turn, and the selection icon is used when none match.
            firstLogoView.setScaleType(ImageView.ScaleType.CENTER);
            if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_cup))) {
                firstLogoView.setImageResource(R.drawable.cup_1_icon);
            } else if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_other))) {
                firstLogoView.setImageResource(R.drawable.other_event_icon);
            } else if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_boxing))) {
                firstLogoView.setImageResource(R.drawable.boxing_event_icon);
            } else if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_combat))) {
                firstLogoView.setImageResource(R.drawable.combat_event_icon);
            } else if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_mma))) {
                firstLogoView.setImageResource(R.drawable.mma_sports_event_icon);
            } else if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_ufc))) {
                firstLogoView.setImageResource(R.drawable.ufc_sports_event_icon);
            } else if (Objects.equals(type, context.getResources().getString(R.string.create_event_type_ppv))) {
                firstLogoView.setImageResource(R.drawable.ppv_event_icon);
            } else {
                firstLogoView.setImageResource(R.drawable.selection_event_icon);
            }
        }
    }

    /** Format a stored event date into a localized long string (date + day of week). */
    public static String formatEventDateLong(String eventDate) {
        // Each formatter parses the same stored pattern in the default locale. Fresh instances per
        // call avoid sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        Date date = null;
        try {
            date = sdf1.parse(eventDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // EEEE and MMMM give the full weekday and month names of the default locale.
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE dd MMMM HH:mm", Locale.getDefault());
        return sdf2.format(date);
    }

    /** Format a stored event date into a localized short string (weekday + day + month + year). */
    public static String formatEventDateShort(String eventDate) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        Date date = null;
        try {
            date = sdf1.parse(eventDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // EEE and MMM give abbreviated weekday and month names. The time of day is dropped.
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault());
        return sdf2.format(date);
    }

    /** Format the time portion of an event date. */
    public static String formatEventTime(String eventDate) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        Date date = null;
        try {
            date = sdf1.parse(eventDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only hour and minute are kept, in 24-hour form, so an input ending in 18:30 gives
        // "18:30".
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf2.format(date);
    }

    /**
     * Read a decimal length terminated by a single space from the stream.
     * Returns -1 when the first byte is a space or on a read / parse error.
     */
    public static int readLengthToken(BufferedInputStream fis) {
        // length stays -1 unless parsing succeeds, so an IOException at any step returns -1.
        int length = -1;
        int cpos;
        String tmpStr;
        // At most 100 token bytes are kept; a longer token returns -1.
        byte[] rchar = new byte[100];
        byte[] tmpBt = new byte[1];

        try {
            // At end of stream read returns -1, and new String with a count of -1 throws
            // IndexOutOfBoundsException, so running out of stream also yields -1.
            cpos = fis.read(tmpBt, 0, 1);
            try {
                tmpStr = new String(tmpBt, 0, cpos);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                return -1;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return -1;
            }
            // A leading space means an empty token.
            if (tmpStr.equals(" ")) {
                return -1;
            }

            boolean continueLoop = true;
            int i = 0;
            while (continueLoop) {
                if (i >= rchar.length) {
                    return -1;
                }
                // Each byte is stored before the next one is read, so the ending space is consumed
                // but not stored. For "123 " three bytes are stored, and the stream is left just
                // after the space.
                rchar[i++] = tmpBt[0];

                cpos = fis.read(tmpBt, 0, 1);
                try {
                    tmpStr = new String(tmpBt, 0, cpos);
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                    return -1;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return -1;
                }
                if (tmpStr.equals(" ")) {
                    continueLoop = false;
                }
            }

            try {
                tmpStr = new String(rchar, 0, i);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                return -1;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return -1;
            }

            try {
                // A token with a non-digit, such as "12a ", fails here and gives -1. A leading
                // minus sign parses to a negative value, which callers treat as an error.
                length = Integer.parseInt(tmpStr);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                return -1;
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return length;
    }

    /**
     * Read a length-prefixed byte blob. Returns a 1-byte array when the declared
     * length is zero, or null on error or when fewer bytes than declared were read.
     */
    public static byte[] readLengthPrefixedBytes(BufferedInputStream fis) {
        byte[] rchar;
        int cpos;
        int readPos = 0;

        // This consumes the length token and its trailing space, leaving the stream at the first
        // data byte.
        int new_size = readLengthToken(fis);
        if (new_size == 0) {
            rchar = new byte[1];
            return rchar;
        }
        if (new_size < 0) {
            return null;
        }

        try {
            // The first buffer is capped at 8192 bytes, so a large declared length does not
            // allocate everything up front; the buffer grows only as data arrives.
            rchar = new byte[Math.min(new_size, 8192)];
            while (readPos < new_size) {
                if (readPos == rchar.length) {
                    // The buffer doubles, capped at new_size, and the long cast keeps the doubling
                    // from overflowing int. A declared size of 20000 grows 8192, 16384, 20000.
                    rchar = Arrays.copyOf(rchar, (int) Math.min((long) rchar.length * 2, new_size));
                }
                // read may return fewer bytes than asked for, so the loop runs until the declared
                // count is reached or the stream ends.
                cpos = fis.read(rchar, readPos, rchar.length - readPos);
                if (cpos < 0) {
                    break; // end of stream before the declared length
                }
                readPos += cpos;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        if (readPos != new_size) {
            return null;
        }
        return rchar;
    }

    /**
     * Read a length-prefixed UTF-8 string from the stream.
     * On any error the returned string is "ko".
     */
    public static String readLengthPrefixedString(BufferedInputStream fis) {
        int cpos = 0;
        String rtn_str = null;
        // The fixed 100000-byte buffer bounds the string. A larger declared length returns "ko"
        // without reading the data, so those bytes stay in the stream.
        byte[] rchar = new byte[100000];
        int new_size = readLengthToken(fis);

        // Zero length also gives "ko", so an empty string is never returned.
        if (new_size == 0) {
            return "ko";
        }
        if (new_size < 0) {
            return "ko";
        }
        if (new_size > rchar.length) {
            return "ko";
        }

        try {
            int readPos = 0;
            while (readPos < new_size) {
                // Asking for at most new_size minus readPos bytes leaves the next field's bytes in
                // the stream.
                cpos = fis.read(rchar, readPos, new_size - readPos);
                if (cpos < 0) {
                    break; // end of stream before the declared length
                }
                readPos += cpos;
            }
            try {
                // Only the bytes actually read are decoded as UTF-8. A short read is still turned
                // into "ko" by the check below.
                byte[] part = Arrays.copyOf(rchar, readPos);
                rtn_str = new String(part, StandardCharsets.UTF_8);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                return "ko";
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return "ko";
            }
            boolean moreData = (readPos != new_size);
            if (moreData) {
                return "ko";
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return "ko";
        }

        return rtn_str;
    }

    /** Share the given text and the application's store links via a generic share Intent. */
    public static void shareApp(Context context, String shareBody) {
        // ACTION_SEND with text/plain, shown through a chooser, lets the user pick any app that
        // accepts shared text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name3));
        // The text is share_app_discussion, then shareBody with no separator, then a store link
        // built from this package name, then a second store link. Each link ends with a newline.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.share_app_discussion)
                        + shareBody
                        + "https://play.google.com/store/apps/details?id="
                        + context.getPackageName()
                        + "\n"
                        + "https://apps.store.example/app/id0000000000\n");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_app_with)));
    }

    /** Shows a long toast. */
    public static void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }
}
