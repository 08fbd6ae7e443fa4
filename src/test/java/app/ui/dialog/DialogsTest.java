/*
 * Drives the main screen's toolbar menu, its back-press quit dialog and its update dialog through
 * Robolectric, and binds one event row twice to check the actor views. Each test starts its own
 * MainActivity through MainStart. It then inspects either the intents the activity started or the
 * latest dialog ShadowDialog recorded. The contact and website entries are checked only after
 * installed has registered a handler for the exact intent each one starts.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Views.ActivityCGU;
import com.syvivio.upixarena.Views.MainActivity;
import com.syvivio.upixarena.Views.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The toolbar menu, the quit dialog and the update dialog of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** The phone has a mail app and a browser. */
    private static void installed(MainActivity main, Intent handled) {
        // Builds a resolve entry for an activity in another package and registers it for the given
        // intent. A package-manager query for that intent, with the same action and data, then
        // returns one activity.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "other.app.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(handled, app);
    }

    @Test
    public void theMenuSharesTheAppWritesToContactOpensTheSiteAndTheTerms() throws Exception {
        MainActivity main = MainStart.start();
        ShadowActivity screen = shadowOf(main);
        screen.clickMenuItem(R.id.action_share);
        // The share goes out wrapped in a chooser, so the real send intent is the EXTRA_INTENT of
        // the started one.
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text must begin with the discussion string immediately followed by the store link
        // built from the package name; anything after that is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_app_discussion)
                + "https://play.google.com/store/apps/details?id=" + main.getPackageName()));

        // The handler is registered before the click, for ACTION_SENDTO with plain mailto: data;
        // the address travels separately, as the first entry of EXTRA_EMAIL.
        installed(main, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        screen.clickMenuItem(R.id.action_contact);
        Intent mail = screen.getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The site URI is the fixed prefix plus the website_page resource, and the handler is
        // registered for that exact URI before the menu entry is clicked.
        Uri site = Uri.parse("https://www.site.example/" + main.getString(R.string.website_page));
        installed(main, new Intent(Intent.ACTION_VIEW, site));
        screen.clickMenuItem(R.id.action_website);
        assertEquals(site, screen.getNextStartedActivity().getData());

        // The terms open for a result, not as a plain start, and carry IS_FROM_MAIN set to true so
        // the terms screen runs in its menu mode.
        screen.clickMenuItem(R.id.action_cgu);
        ShadowActivity.IntentForResult terms = screen.getNextStartedActivityForResult();
        assertEquals(ActivityCGU.class.getName(), terms.intent.getComponent().getClassName());
        assertTrue(terms.intent.getBooleanExtra("IS_FROM_MAIN", false));
    }

    @Test
    public void theLastBackAsksBeforeQuitting() throws Exception {
        MainActivity main = MainStart.start();
        // One back press on the started main screen shows the quit dialog instead of finishing.
        main.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        // Stay dismisses the dialog and leaves the activity running; the next back press shows a
        // new dialog, and its quit button is what finishes the activity.
        quit.findViewById(R.id.stay_button).performClick();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.quit_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anAppOlderThanTheServersVersionGetsTheUpdateDialogAndStays() throws Exception {
        // The installed versionCode is forced to 36, and the test expects the server to report a
        // higher one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 36;
        // The splash had no network; the daily version check is due.
        MainStart.saveEvents("");
        // With VERSION_LAST_CHECK removed, no timestamp marks the check as done, so it runs on
        // this launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("VERSION_LAST_CHECK").commit();
        MainActivity main = MainStart.launch(true, "srv1.gamehost.example", 27701, true).get();
        // The check runs in the background, so the test polls until the latest dialog has the
        // dismiss view rather than asserting right away.
        MainStart.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_and_like_diss) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // Dismissing closes the dialog without finishing the activity and without starting any
        // other activity.
        update.findViewById(R.id.dialog_rate_and_like_diss).performClick();
        assertFalse(update.isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRowBoundWithoutTitleThenWithOneShowsBothActorsAgain() throws Exception {
        // Takes the first event of the evtReq reply, parsed by Gson into an Event array.
        Event lionsAigles = new Gson().fromJson(MainStart.ask("evtReq"), Event[].class)[0];
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_event_horizontal_list, null);
        // Binding the same row first with false and then with true checks that the second pass
        // makes the actor region and both actor views visible again, whatever the first pass hid.
        Dialogs.bindEventView(row, lionsAigles, RuntimeEnvironment.getApplication(), false);
        Dialogs.bindEventView(row, lionsAigles, RuntimeEnvironment.getApplication(), true);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_event_horizontal_list_actor_region).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_event_horizontal_list_first_actor).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_event_horizontal_list_second_actor).getVisibility());
    }
}
