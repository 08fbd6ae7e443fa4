/*
 * Runs the app's main screen. It swaps fragments in the place_frag container between the event
 * list, seat picker, ready panel, banner panel and color-sequence panel, and keeps the bottom
 * navigation and toolbar in step. Background tasks for events, arenas, animation data, app
 * version, banners and banner logs report back through the PostExecute callbacks here. On failure
 * most of them advance the HostRotator to the next host and re-post themselves while a retry
 * counter lasts; a timeout runnable posted on requestTunnelHandler before a request is cleared
 * when its callback arrives. Selection and sync state is shared through default SharedPreferences
 * via UpixPrefs, animations are timed from the TimeManager reference and launched with
 * startActivityForResult, and a WebSocket opened in onResume and closed in onStop carries remote
 * start and ping commands.
 */
package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivio.upixarena.Controllers.ActionReceiver;
import com.syvivio.upixarena.Controllers.AnimationFragmentCallback;
import com.syvivio.upixarena.Controllers.ArenaListener;
import com.syvivio.upixarena.Controllers.BackupListener;
import com.syvivio.upixarena.Controllers.BackupDownloadTask;
import com.syvivio.upixarena.Controllers.BanLogListener;
import com.syvivio.upixarena.Controllers.BanLogTask;
import com.syvivio.upixarena.Controllers.BannerDownloadTask;
import com.syvivio.upixarena.Controllers.BannersListener;
import com.syvivio.upixarena.Controllers.ConnectivityReceiver;
import com.syvivio.upixarena.Controllers.DataRequestCallback;
import com.syvivio.upixarena.Controllers.DataRequestTask;
import com.syvivio.upixarena.Controllers.EventSelectionCallback;
import com.syvivio.upixarena.Controllers.VersionReqListener;
import com.syvivio.upixarena.Controllers.EvtReqListener;
import com.syvivio.upixarena.Controllers.EvtReqTask;
import com.syvivio.upixarena.Controllers.FileCleanupTask;
import com.syvivio.upixarena.Controllers.SocketCommandTask;
import com.syvivio.upixarena.Controllers.NetworkMonitor;
import com.syvivio.upixarena.Controllers.NetworkStateListener;
import com.syvivio.upixarena.Controllers.OlaCallback;
import com.syvivio.upixarena.Controllers.ScreenSleepListener;
import com.syvivio.upixarena.Controllers.SeatSelectionCallback;
import com.syvivio.upixarena.Controllers.ArenaReqTask;
import com.syvivio.upixarena.Controllers.VersionCheckCallback;
import com.syvivio.upixarena.Controllers.VersionReqTask;
import com.syvivio.upixarena.Controllers.WebSocketCallback;
import com.syvivio.upixarena.Model.Arena;
import com.syvivio.upixarena.Model.ContextInvalidationListener;
import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.Model.EventStore;
import com.syvivio.upixarena.Model.HostRotator;
import com.syvivio.upixarena.Model.PixSeq;
import com.syvivio.upixarena.Model.PixSeqManager;
import com.syvivio.upixarena.Model.TimeManager;
import com.syvivio.upixarena.Model.TimeManagerListener;
import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import app.ui.dialog.ActivityExitListener;
import app.ui.dialog.CancelClickListener;
import app.ui.dialog.DebugMailListener;
import app.ui.dialog.SupportMailListener;
import app.ui.dialog.Dialogs;
import app.ui.dialog.ValidationClickListener;
import callback.ServiceCallback;
import state.AppState;
import utils.IntentFactory;
import storage.LogoStore;

/**
 * Acts as the single listener for the tasks, fragments and receivers it creates: each is handed
 * this instance and calls back into the methods below, which all read and write the shared fields
 * of this activity rather than passing state between each other.
 */
public class MainActivity extends AppCompatActivity implements DataRequestCallback, EventSelectionCallback, AnimationFragmentCallback, VersionCheckCallback,
        OlaCallback, SeatSelectionCallback, VersionReqListener, EvtReqListener, WebSocketCallback, ScreenSleepListener, NetworkStateListener, TimeManagerListener, BannersListener, BackupListener, ContextInvalidationListener, BanLogListener, ArenaListener {

    /**
     * Name of the private file holding the raw animation-sequence JSON. SavSeqPix writes it after
     * a successful data request, and LoadValidUpixContext reads it back at start-up when a valid
     * context already exists.
     */
    static String PIXSEQ_FILENAME = "pixseq.json";

    /**
     * When true, the evaluation time window in handleAfterAnimation is ignored, vibration is
     * skipped, a failed event request falls back to the bundled list and extra toasts appear.
     * ActivateDebugMode and CancelDebugMode flip it.
     */
    boolean     DEBUG = false;
    /**
     * Starts true and is set false only by InternetConnection. onPause and InternetDisconnection
     * set it back, so requests wanted after a resume wait for the next connectivity callback.
     */
    boolean     NO_INTERNET = true;
    boolean     no_internet_warning = false;
    /**
     * Demo mode skips the arena, data and event requests and their retries, feeding the
     * PostExecute handlers directly. onCreateOptionsMenu resets it each time the menu is built.
     */
    boolean     DEMO = false;

    int         MAX_TIME_REFERENCE_TRIES = 2;


    //FRAGMENTS
    int     FRAGMENT_PLACE = 1;
    /**
     * These codes double as one-based positions in the bottom navigation menu, so FRAGMENT_ANIM -
     * 1 checks the second item. onCreate also stores 0 in mCurrentFragment to mean that no screen
     * has been chosen yet, and onResume tests for that value.
     */
    int     FRAGMENT_ANIM = 2;
    int     FRAGMENT_OLA = 3;
    int     FRAGMENT_SCORE = 4;

    Context mCtx;
    /**
     * Wraps the stored event context. Its context field can be null, which is why each preference
     * read below tests it first and falls back to a default value.
     */
    UpixPrefs uPixContext;

    //Navigation Management
    int         mPreviousFragment = 0;
    int         mCurrentFragment = FRAGMENT_PLACE;
    /**
     * True from onCreate until the end of the first onResume. While it is true, DisplayFragment
     * adds instead of replacing and uses no transition; onResume forces a clock resync and does
     * not register the network receiver again, because onCreate already did.
     */
    boolean     firstOnResume = true;
    BottomNavigationView    navigation;



    /**
     * Assigned in onCreate before any fragment is displayed. The tags looked up through it
     * ("FragEvent", "FragReady", "FragArena", "FragOther") are also the back-stack names
     * DisplayFragment records, which is what lets popBackStackImmediate find them.
     */
    FragmentManager     mFragmentManager;
    Toolbar toolbar;



    //ASynchronous Tasks
    DataRequestTask mDataReq;
    EvtReqTask      mEvtReq;
    ArenaReqTask    mArenaReq;
    VersionReqTask  mVersionReq;
    BannerDownloadTask  bannersDownload;
    BanLogTask  banLog;



    //Tools
    private PixSeqManager   ThePixSeq = new PixSeqManager();
    Intent          mIntentFullScreen;
    private ConnectivityReceiver    receiverNetwork;
    private NetworkMonitor          receiverNetworkN;
    BroadcastReceiver       receiverScreenOnOff;
    private EventStore              TheEvents = new EventStore();
    Event                   selectedEvent = null;
    HostRotator             uPix3S;
    /**
     * Retry counters are loaded with uPix3S.hostCount before a first request and spent one per
     * failure. PostExecuteEvtReq decrements nbRetryEvtReq before testing it, so a value of 1 means
     * the next failure does not rotate to another host.
     */
    int                     nbRetryEvtReq;
    int                     nbRetryVersionReq;
    int                     nbRetryArenaReq;            //Compte le nombre de requêtes Places
    int                     nbRetryDataReq;             //Compte le nombre de requêtes Animations
    int                     nbRetryBanLog;


    /**
     * When true the event list must be fetched: failures in PostExecuteEvtReq and
     * PostExecuteVersionReq restart the host rotation with a one-second pause while online instead
     * of giving up. Set from the RETRY_EVT_REQ extra, or when the stored event cannot be loaded.
     */
    boolean     evtReqMandatory;
    /**
     * Limits the connection dialog in InternetConnection to the first recovery after start-up.
     */
    boolean     firstEvtReqRetry = true;
    boolean     noInternetWarning = false;
    boolean     evtReqInProgress = false;
    /**
     * True while the ready panel is switching events. onEventRemoved does nothing while it is set,
     * and the end paths of the version and event requests clear it.
     */
    boolean     evtChangeInProgress = false;
    boolean     prepareAnimation;           //Animation demandée, démarrée dès que le temps de référence est disponible
    boolean     inFragmentAnim;

    private Arena mArenaZones = null;

    //TIMERS & TIMEOUT
    int             TimeRangeSpeed;
    int             nbShareBlink;
    boolean         displayInternalClock;
    int             versionMinApp;

    /**
     * Banner index from onBannerSelected, kept in a field because the banner-log request itself
     * starts later from banLogRunnable.
     */
    int     indexClickBanner;

    /**
     * Delay in ms before a request's timeout runnable fires. Callbacks cancel it with
     * requestTunnelHandler.removeCallbacksAndMessages(null), which drops every pending timeout on
     * that handler, not only the one for the request that answered.
     */
    int                 tunnelTimeOut = 6000;   //time in msc
    Handler             requestTunnelHandler;
    /**
     * Comes from the TUNNEL extra; InternetConnection uses it to pick the first warning text and
     * clears it once shown.
     */
    boolean             tunnelSplash = false;

    boolean     tunnelBanners = false;
    boolean     tunnelVersionReq = false;
    boolean     tunnelDataReq = false;
    boolean     tunnelArenaReq = false;
    boolean     tunnelEvtReq = false;
    boolean     warningTunnelNTP = false;
    boolean     banLogInProgress = false;

    /**
     * Cleared in PostExecuteBanLog; banner-log timeouts run on this handler, separate from
     * requestTunnelHandler.
     */
    Handler     logTunnelHandler;
    Handler     versionReqHandler;
    Handler     reloadHandler;       //Handler for Banner reloading task after server's Reload command
    Handler     arenaReqHandler;
    Handler     dataReqHandler;
    Handler     banLogHandler;

    TimeManager timeManager;
    Handler     shareMenuHandler;
    /**
     * Holds at most one pending animsCheckRunnable: each post here is preceded by
     * removeCallbacksAndMessages(null), so rescheduling replaces the previous check rather than
     * stacking a second one.
     */
    Handler     animsCheckHandler;
    Handler     evtReqHandler;

    Handler     NoInternetHandler;

    boolean     animationFragFirstLoad = true;
    boolean     olaFragFirstLoad = true;
    boolean     olaOnGoing = false;
    boolean     olaRunning = false;
    boolean     olaNavWarning = false;
    boolean     updateDataReq = false;
    /**
     * Seconds between event-status checks: 43200 s is 12 hours. SavSeqPix posts it as 43200 * 1000
     * = 43,200,000 ms, and StartAnimsCheckLoop adds it to the last query time in seconds.
     */
    int         EvtStatusCheckInterval = 43200;

    boolean     mFragReadyDisplayed = false;

    Handler DisplayClockHandler = new Handler();

    /**
     * Each tap re-posts a delayed task on these handlers after removing the previous one, so the
     * task runs only 2 s after the last tap of a burst.
     */
    Handler resetAnimClick;
    Handler resetEvtClick;
    /**
     * Tap budgets for the two hidden toggles. Counting down from 4, the toggle fires on the fifth
     * tap; slowClock, fastClock and hideClock put nbAnimClickLeft back to 4.
     */
    int     nbAnimClickLeft   = 4;
    int     nbEvtClickLeft    = 4;

    /**
     * Persisted under MODE_MC: read in onCreate and written by ModeMCActivation.
     */
    Boolean isModeMC = false;
    /**
     * Set when the MC activity returns RESULT_OK, so the replayed onAnimationSelected plays full
     * screen instead of opening the MC activity again; cleared on that replay.
     */
    Boolean startAnimInModeMC = false;

    boolean alertDialogReturn;

    /**
     * Request codes for startActivityForResult. onActivityResult routes on them, and RC_MC_MODE
     * shares handleAfterAnimation with RC_FULL_SCREEN.
     */
    private static final int    RC_CGU = 100;
    private static final int    RC_FULL_SCREEN = 120;
    private static final int    RC_POLLRES = 130;
    private static final int    RC_OLA_COLOR = 140;
    private static final int    RC_MC_MODE = 150;

    boolean     versionReqInProgress = false;
    boolean     arenaReqInProgress = false;
    boolean     dataReqInProgress = false;
    /**
     * Kept so onPause can cancel a stats dialog that is still open.
     */
    AlertDialog statsDialog = null;

    /**
     * Shared between activity instances through the static AppState.instance; PostExecuteEvtReq
     * marks it loaded after a successful event request.
     */
    AppState appState;

    /**
     * Field initializers, including the MainActivityTask runnables and the menu listener, run
     * before this body. Each no-argument Handler binds to the looper of the constructing thread,
     * which for an activity is the main thread, and TimeManager receives this activity as its
     * listener.
     */
    public MainActivity() {

        if (!Dialogs.hasPremiumAccess) {}

        displayInternalClock = false;
        TimeRangeSpeed = 1000;
        NoInternetHandler = new Handler();
        resetAnimClick = new Handler();
        resetEvtClick = new Handler();
        timeManager = new TimeManager(this);
        animsCheckHandler = new Handler();
        evtReqHandler = new Handler();
        requestTunnelHandler = new Handler();
        logTunnelHandler = new Handler();
        versionReqHandler = new Handler();
        reloadHandler = new Handler();
        arenaReqHandler = new Handler();
        dataReqHandler = new Handler();
        banLogHandler = new Handler();
        // One AppState instance is shared by all activity instances.
        if (AppState.instance == null) {
            AppState.instance = new AppState();
        }
        appState = AppState.instance;
    }


    /**
     * Re-requests the animation data for the stored place as an update. Setting updateDataReq
     * makes PostExecuteDataReq refresh the banner panel instead of opening the ready panel.
     * ModeMCActivation calls it; without a stored place command the periodic check is stopped
     * instead.
     */
    final void AnimsInContextCheck() {
        //Relance la requête des animations pour la place du contexte

        if (uPixContext.isContextValid())
        {
            mDataReq = new DataRequestTask(this, uPix3S);
            if (uPixContext.cmdInfoPlace != null)
            {
                mDataReq.buildRequest(this.uPixContext.cmdInfoPlace, uPixContext.currentEvent.getmArenaName());
                Context uContext = this.uPixContext.context;
                // The last server update time travels with the request. 99 is used when there is
                // no preference context or the key was never written.
                mDataReq.localTimestamp = uContext == null ? 99L : PreferenceManager.getDefaultSharedPreferences(uContext).getLong("EVT_LAST_UPDATE", 99L);
                updateDataReq = true;
                Boolean[] reqTypeQRCLICK = {true};
                // Allows a full pass over the hosts: PostExecuteDataReq retries while this stays
                // above 0, so with 3 hosts there can be 4 attempts in all.
                nbRetryDataReq = uPix3S.hostCount;
                // The timeout is armed before execution so it covers the whole request;
                // PostExecuteDataReq removes it on any answer.
                requestTunnelHandler.postDelayed(tunnelDataReqRunnable, tunnelTimeOut);
                mDataReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqTypeQRCLICK);
            }
            else
                StopAnimsCheckLoop();
        }
    }



    /**
     * Shows a fragment in place_frag under a label and records the transaction on the back stack
     * under that same name, after popping the entries the new screen must not sit on. Other
     * methods rely on these strings both for findFragmentByTag and for popBackStackImmediate.
     */
    final void DisplayFragment(Fragment myFragment, String FragmentLabel, int  myForward) {

        if (!Dialogs.hasPremiumAccess) {
        }
        FragmentTransaction fragTrans = mFragmentManager.beginTransaction();
        boolean SavedInstanceExist = false;

        // If the fragment in place_frag already has the requested class, nothing is shown. A new
        // instance of the same class (e.g. a SeatFragment with new arguments) is then silently
        // dropped.
        Fragment fragActual = getSupportFragmentManager().findFragmentById(R.id.place_frag);
        if (fragActual != null)
            if (fragActual.getClass()==myFragment.getClass())
                SavedInstanceExist = true;

        if (!SavedInstanceExist) {
            // Before the first resume the container is still empty, so the fragment is added
            // without transition. Later it replaces the current one with the enter, exit and pop
            // animations chosen by label; a label outside these four gets no custom animation.
            if (!firstOnResume) {
                //Animations : entrée, sortie, retour entrée, retour sortie
                if (FragmentLabel.equals("FragOther")) {
                    fragTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                }
                if (FragmentLabel.equals("FragEvent")) {
                    fragTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.slide_in_left, R.anim.slide_out_right);
                }
                if (FragmentLabel.equals("FragReady")) {
                    fragTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.slide_in_left, R.anim.slide_out_right);
                }
                if (FragmentLabel.equals("FragArena")) {
                    fragTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.slide_in_left, R.anim.slide_out_right);
                }
                fragTrans.replace(R.id.place_frag, myFragment, FragmentLabel);
            } else fragTrans.add(R.id.place_frag, myFragment, FragmentLabel);
            // The pops run at once, before this transaction commits, so the new entry lands on a
            // stack cleared of any "FragOther" screen. Example: showing "FragReady" over the event
            // list and seat picker pops "FragEvent" inclusive, which takes the seat picker above
            // it too, leaving the ready panel as the only entry.
            mFragmentManager.popBackStackImmediate("FragOther", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (FragmentLabel.equals("FragReady")) {
                mFragmentManager.popBackStackImmediate("FragEvent", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mFragmentManager.popBackStackImmediate("FragArena", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (FragmentLabel.equals("FragEvent")) {
                mFragmentManager.popBackStackImmediate("FragReady", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mFragmentManager.popBackStackImmediate("FragArena", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Ajout à la backstack puis commit
            fragTrans.addToBackStack(FragmentLabel);
            // commit is asynchronous: the fragment can be found by tag only once the transaction
            // executes, unlike the synchronous pops above.
            fragTrans.commit();

        }
    }

    //Fonction ASynchronous Tasks
    private boolean SavSeqPix(String DataReqFileName, DataRequestTask dataRequest) {

        // Persists a successful animation response: parses the sequences, writes the raw JSON to
        // PIXSEQ_FILENAME, records each sequence's file name, stamps update times, marks the
        // context valid and re-arms the 12-hour status check. It returns false without touching
        // preferences when parsing yields no list or the file write fails; PostExecuteDataReq then
        // shows neither the ready panel nor the refresh.
        ThePixSeq.loadSequences(DataReqFileName);
        if (ThePixSeq.pixSeqs != null)
        {
            if (LogoStore.saveToFile(mCtx, DataReqFileName, PIXSEQ_FILENAME))
            {
                // The four seqValue slots are reset to -1 before the new file names are recorded.
                uPixContext.seqValue1 = -1;
                uPixContext.seqValue2 = -1;
                uPixContext.seqValue3 = -1;
                uPixContext.seqValue4 = -1;

                //Sauvegarde des noms de fichiers des animations dans le contexte
                for (int i = 0; i < (ThePixSeq.pixSeqs != null ? ThePixSeq.pixSeqs.size() : -1); i++) {
                    PixSeq myPixSeq = ThePixSeq.getPixSeq(i);
                    Context seqContext = uPixContext.context;
                    if (seqContext != null) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(seqContext).edit();
                        if (!Dialogs.hasPremiumAccess) {}
                        // Sequences are keyed by their own number, not by list position. Only
                        // numbers 1 to 4 are stored; if a number repeats, the last sequence's file
                        // name wins.
                        switch (myPixSeq.getPixSeqNum()) {
                            case 1:
                                uPixContext.pix1File = myPixSeq.getFileName();
                                editor.putString("PIX1_FILENAME", myPixSeq.getFileName());
                                break;
                            case 2:
                                uPixContext.pix2File = myPixSeq.getFileName();
                                editor.putString("PIX2_FILENAME", myPixSeq.getFileName());
                                break;
                            case 3:
                                uPixContext.pix3File = myPixSeq.getFileName();
                                editor.putString("PIX3_FILENAME", myPixSeq.getFileName());
                                break;
                            case 4:
                                uPixContext.pix4File = myPixSeq.getFileName();
                                editor.putString("PIX4_FILENAME", myPixSeq.getFileName());
                                break;
                        }
                        editor.apply();
                    }
                }

                //Sauvegarde l'UTC dans le contexte
                Context uContext = uPixContext.context;
                // The server's response time, not the device clock, becomes EVT_LAST_UPDATE, which
                // later requests send back as localTimestamp.
                long UTCsynchro = dataRequest.responseTime;
                if (uContext != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(uContext).edit();
                    editor.putLong("EVT_LAST_UPDATE", UTCsynchro);
                    if (!Dialogs.hasPremiumAccess) {}
                    // Stored in seconds; StartAnimsCheckLoop adds EvtStatusCheckInterval to it to
                    // find when the next check is due.
                    editor.putLong("EVT_STATUS_LAST_QUERY", System.currentTimeMillis() / 1000);
                    editor.apply();
                }
                //Fin sauvegarde contexte

                //Valider le contexte de l'event
                uContext = uPixContext.context;
                if (uContext != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(uContext).edit();
                    // CONTEXT_VALID, its timestamp and NEW_EVENT are written only after the
                    // sequence file has been stored.
                    editor.putBoolean("CONTEXT_VALID", true);
                    editor.putLong("CONTEXT_DATE_MS", System.currentTimeMillis());
                    editor.putBoolean("NEW_EVENT", true);
                    editor.apply();
                }

                // A context restored from preferences can leave selectedEvent unset, so the event
                // is reloaded from the context first.
                if (selectedEvent == null)
                {
                    uPixContext.loadCurrentEvent();
                    selectedEvent = uPixContext.currentEvent;
                }

                //Load Ad images

                if (!updateDataReq) {
                    // Banners are downloaded only on the first load of a place; an update keeps
                    // those already fetched.
                    loadAdBanners(selectedEvent);
                }
                // Replaces any pending check so one periodic refresh stays scheduled, 12 hours
                // from this save.
                animsCheckHandler.removeCallbacksAndMessages(null);
                animsCheckHandler.postDelayed(animsCheckRunnable, EvtStatusCheckInterval*1000);
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Stops a running color sequence when the "FragOther" slot holds a ColorSequenceFragment, and
     * turns both of its switches off. Returns true only when a sequence was actually stopped;
     * onOptionsItemSelected calls it for every menu item.
     */
    public boolean QuitOlafragment() {

        if (!Dialogs.hasPremiumAccess) {}

        Fragment myFrag;
        boolean retval = false;
        myFrag = mFragmentManager.findFragmentByTag("FragOther");

        if (myFrag != null)
        {
            if (myFrag.getClass() == ColorSequenceFragment.class) {

                //Si la séquence colorée est en route, l'arrêter
                ColorSequenceFragment checkOlaFrag = (ColorSequenceFragment) mFragmentManager.findFragmentByTag("FragOther");
                // olaOnGoing is refreshed from the fragment itself instead of relying only on the
                // OlaStarted and OlaStopped callbacks.
                olaOnGoing = checkOlaFrag.isOlaRunning();
                if (olaOnGoing) {
                    checkOlaFrag.stopOla();
                    checkOlaFrag.onceSwitch.setChecked(false);
                    checkOlaFrag.lightSwitch.setChecked(false);
                    retval = true;
                }
            }
        }
        return retval;
    }
    /**
     * Handles the place tab and back navigation. On the seat picker it steps back one selection
     * level, or leaves the picker at the first level. Elsewhere it unwinds secondary screens and
     * the seat picker, then shows the ready panel when the context is valid, or the event-list
     * title otherwise. place_frag is expected to hold a fragment here.
     */
    public void NavigationPlaceManagement() {
        //Control du fragment place + gestionnaire refresh

        //Valeurs par défaut
        boolean eventContext = false;
        mCurrentFragment = FRAGMENT_PLACE;
        inFragmentAnim = false;
        displayInternalClock   = false;
        toolbar.setSubtitle(" ");
        navigation.getMenu().getItem(0).setChecked(true);

        eventContext = uPixContext.isContextValid();

        Fragment myFrag;
        myFrag = getSupportFragmentManager().findFragmentById(R.id.place_frag);
        if (myFrag.getClass() == SeatFragment.class)
        {
            // previousIndex() above -1 means an earlier level exists and it is reselected; at -1
            // the seat picker itself is popped.
            int seatSelected = ((SeatFragment)myFrag).previousIndex();
            if (seatSelected > -1)
                ((SeatFragment)myFrag).selectSeat(seatSelected, false);
            else {
                if (!Dialogs.hasPremiumAccess) {}
                mFragmentManager.popBackStackImmediate("FragArena", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportActionBar().setDisplayUseLogoEnabled(false);
                toolbar.setTitle(getString(R.string.select_event));
            }
            mPreviousFragment = mCurrentFragment;
        }
        else
        {
            //Si fragment autre existe
            // Any back-stack entry means a secondary screen may be showing, so it is popped first.
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                if (!Dialogs.hasPremiumAccess) {}
                mFragmentManager.popBackStackImmediate("FragOther", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Reset Arena
            if (!Dialogs.hasPremiumAccess) {}
            if (mFragmentManager.findFragmentByTag("FragArena")!=null)
                mFragmentManager.popBackStackImmediate("FragArena", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            HomeFragment MenuFrag;
            MenuFrag = (HomeFragment) mFragmentManager.findFragmentByTag("FragEvent");

            //Vérifier si le Fragment d'information est déjà créé
            ReadyFragment readyFrag;
            readyFrag = (ReadyFragment) mFragmentManager.findFragmentByTag("FragReady");

            //Gestion des fragments Menu, Information, par défaut
            if (eventContext) {
                // With a valid context the event list is removed from the stack, and a
                // ReadyFragment is created only if none exists, so a repeated tap does not stack a
                // second ready panel.
                if (MenuFrag != null)
                {
                    mFragmentManager.popBackStackImmediate("FragEvent", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                }
                toolbar.setTitle(" ");
                getSupportActionBar().setDisplayUseLogoEnabled(true);
                if (readyFrag == null)      //Créer le Fragment d'information
                {
                    ReadyFragment newFrag = new ReadyFragment();
                    newFrag.synchroInProgress = false;
                    DisplayFragment(newFrag, "FragReady", 0);
                }
            } else {
                getSupportActionBar().setDisplayUseLogoEnabled(false);
                toolbar.setTitle(getString(R.string.select_event));
            }

            mPreviousFragment = mCurrentFragment;
        }
    }

    /**
     * Shows a non-cancelable message dialog built from validation_layout with only its close
     * button visible, so that button is the only way to dismiss it.
     */
    final void WarningNoConnection(String message) {

        View dialogLayout = this.getLayoutInflater().inflate(R.layout.validation_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.DialogStyleActiviy);
        builder.setCancelable(false);
        builder.setView(dialogLayout);
        final AlertDialog myDialog = builder.create();

        TextView infoContent = dialogLayout.findViewById(R.id.validation_content);
        Button buttonOK = dialogLayout.findViewById(R.id.OK_button);
        Button buttonCancel = dialogLayout.findViewById(R.id.cancel_button);
        Button buttonClose = dialogLayout.findViewById(R.id.close_button);

        infoContent.setText(message);
        buttonOK.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
        buttonClose.setOnClickListener(new DialogCancelListener(myDialog, 2));

        myDialog.show();
    }

    /**
     * Opens the WebSocket used for remote commands, replacing any earlier socket and client.
     */
    private void connectWSokHTTP(){

        Request request = null;
        // elapsedRealtime() is never negative, so i is 0 to 4 and exactly one of the five branches
        // below builds the request, spreading connections over the endpoints. Example: an uptime
        // of 123,457 ms gives i = 2, the third endpoint, on baseAddress + 1.
        int i = (int) (SystemClock.elapsedRealtime() % 5L);
        int baseAddress;
        if (!Dialogs.hasPremiumAccess) {}
        // All five endpoints use this computed port; two of them use the port one above it.
        baseAddress = (int)(2686 + 100 * Math.PI);

        if (i == 0)
        {
            Request.Builder b_prim = new Request.Builder();
            b_prim.url("wss://wss.host.example:"+(baseAddress));
            request = b_prim.build();
        }
        if (i == 1)
        {
            Request.Builder b_prim = new Request.Builder();
            b_prim.url("wss://wss2.host.example:"+(baseAddress));
            request = b_prim.build();
        }
        if (i == 2)
        {
            Request.Builder b_prim = new Request.Builder();
            b_prim.url("wss://wss2.host.example:"+(baseAddress+1));
            request = b_prim.build();
        }
        if (i== 3)
        {
            Request.Builder b_prim = new Request.Builder();
            b_prim.url("wss://wss4.host.example:"+(baseAddress));
            request = b_prim.build();
        }
        if (i == 4)
        {
            Request.Builder b_prim = new Request.Builder();
            b_prim.url("wss://wss4.host.example:"+(baseAddress+1));
            request = b_prim.build();
        }

        // A resume with no stop before it still has the last socket open: closed as onStop does.
        if (mWebSocket != null) mWebSocket.close(1000, "onResume Android");
        // shutdownNow on the old dispatcher's executor releases that client's threads before a new
        // client replaces the field.
        if (client != null) client.dispatcher().executorService().shutdownNow();
        client = new OkHttpClient();

        if (request != null) {
            // ServiceCallback receives this activity, which implements WebSocketCallback; the WSOn
            // methods at the end of this class are that side of the socket.
            mWebSocket = client.newWebSocket(request, new ServiceCallback(this));
        }
        client.dispatcher().executorService();

    }

    //Menu Functions
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new MenuItemSelectionListener(this);

    /**
     * NetworkStateListener callback for a usable connection. It clears NO_INTERNET, resumes a
     * mandatory event fetch that is not already running, and restarts time sync when no sync is
     * running and the clock reference is missing or of poor quality.
     */
    @Override
    public void InternetConnection() {

        NO_INTERNET = false;
        if (evtReqMandatory) {
            if ((!evtReqInProgress))
            {
                // Only the first recovery shows a dialog: the splash-timeout flag chooses the
                // no-connection text once, later the recovery text is used.
                if (firstEvtReqRetry) {
                    if (!noInternetWarning) {
                        if (tunnelSplash) {
                            WarningNoConnection(getResources().getString(R.string.warning_no_connexion));
                            tunnelSplash = false;
                        }
                        else WarningNoConnection(getResources().getString(R.string.warning_recovery_connection));
                    }
                    firstEvtReqRetry = false;
                }
                // A due version check runs first, and PostExecuteVersionReq can then start the
                // event request. switchCount is reset so the version check may try every host.
                if (!uPixContext.isVersionCheckDue())
                    evtReqHandler.post(EvtReqRunnable);
                else {
                    uPix3S.switchCount = 0;
                    versionReqHandler.post(VersionReqRunnable);
                }
            }
        }
        if (!timeManager.running) {
            if ((!timeManager.synced) || (!timeManager.qualityOk)) {
                if (!Dialogs.hasPremiumAccess) {}
                timeManager.restartSync();
            }
        }
    }

    /**
     * Each runnable is a MainActivityTask bound to this activity and told apart by an integer
     * code; the handlers above post them, and codes 7, 11, 12 and 13 are created inline where they
     * are used.
     */
    Runnable tunnelEvtReqRunnable = new MainActivityTask(this, 14);
    Runnable EvtReqRunnable = new MainActivityTask(this, 15);
    Runnable VersionReqRunnable = new MainActivityTask(this, 16);
    Runnable tunnelVersionReqRunnable = new MainActivityTask(this, 0);
    Runnable banLogRunnable = new MainActivityTask(this, 1);
    Runnable tunnelBanLogRunnable = new MainActivityTask(this, 2);
    Runnable arenaReqRunnable = new MainActivityTask(this, 3);
    Runnable tunnelArenaReqRunnable = new MainActivityTask(this, 4);
    Runnable tunnelDataReqRunnable = new MainActivityTask(this, 5);
    Runnable animsCheckRunnable = new MainActivityTask(this, 6);
    Runnable tunnelBannersReqRunnable = new MainActivityTask(this, 8);
    Runnable shareMenuRunnable = new MainActivityTask(this, 9);
    Runnable DisplayClockRunnable = new MainActivityTask(this, 10);

    /**
     * NetworkStateListener callback for lost connectivity. With nbRetryEvtReq at 1, the next
     * failed mandatory event request drops it to 0, resets the counter and advances the host, but
     * re-posts only when NO_INTERNET is false, so the loop waits for InternetConnection.
     */
    @Override
    public void InternetDisconnection() {
        NO_INTERNET = true;
        no_internet_warning = false;
        if (evtReqMandatory)
            nbRetryEvtReq = 1;
    }

    /**
     * On each TimeManagerListener update it starts the slow clock when none is shown; in MC mode
     * it then switches to the fast clock, so MC mode always ends at speed 100.
     */
    @Override
    public void updateAnimationClock() {
        if (!displayInternalClock) {
            slowClock();
        }
        if (isModeMC)  {
            fastClock();
        }
    }

    /**
     * Leaving debug mode also clears Dialogs.hasPremiumAccess and DEMO, and hides the debug menu
     * item again.
     */
    public void CancelDebugMode() {
        DEBUG = false;
        Dialogs.hasPremiumAccess = false;
        DEMO = false;
        toolbar.getMenu().findItem(R.id.action_debug).setVisible(false);
    }

    /**
     * Stops the toolbar clock, restores the normal speed and the MC tap budget, blanks the
     * subtitle and resets the banner panel's slots if that panel is in place; onPause calls it.
     */
    public void hideClock() {

        displayInternalClock = false;
        TimeRangeSpeed = 1000;          //normal speed 1000
        // removeCallbacks drops only the clock runnable; any other posts on DisplayClockHandler
        // stay queued.
        DisplayClockHandler.removeCallbacks(DisplayClockRunnable);
        nbAnimClickLeft = 4;
        toolbar.setSubtitle(" ");
        if (!Dialogs.hasPremiumAccess) {}
        Fragment frag = mFragmentManager.findFragmentByTag("FragOther");
        if (frag != null)
            if (frag.getClass().equals(BannerFragment.class))
                ((BannerFragment)frag).resetSlots();

    }

    /**
     * Shows the event list. An existing HomeFragment is refilled in place from TheEvents and its
     * stored selection restored; otherwise a new one is built from the events JSON.
     */
    private void loadEventFragment() {

        mCurrentFragment = FRAGMENT_PLACE;
        inFragmentAnim = false;
        displayInternalClock   = false;

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        toolbar.setTitle(getString(R.string.select_event));
        toolbar.setSubtitle(" ");

        if (!Dialogs.hasPremiumAccess) {}
        HomeFragment MenuFrag = (HomeFragment) mFragmentManager.findFragmentByTag("FragEvent");
        // The ready and secondary screens are popped first so the event list is uncovered; these
        // pops run whether or not a list fragment exists.
        mFragmentManager.popBackStackImmediate("FragReady", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mFragmentManager.popBackStackImmediate("FragOther", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (MenuFrag != null) {
            ArrayList events = TheEvents.events;

            int index = -1;
            // The list is cleared and refilled, then the adapter notified, so the ListView holds
            // the new items before an entry is checked.
            MenuFrag.eventRepository.events.clear();
            MenuFrag.eventRepository.events.addAll(events);

            //Mettre en sélection 0 de choix
            MenuFrag.eventList.clearChoices();

            MenuFrag.adapter.notifyDataSetChanged();

            index = TheEvents.selectedIndex;

            // The stored index is applied only if it falls inside the new list; e.g. index 5 with
            // 3 events leaves nothing checked. A valid choice is scrolled 50 px from the top and
            // the action button turns green.
            if ((index > -1) && (index < MenuFrag.eventRepository.events.size())) {
                MenuFrag.selectedIndex = index;
                MenuFrag.eventList.setItemChecked(index, true);
                MenuFrag.eventList.setSelectionFromTop(MenuFrag.selectedIndex, 50);
                MenuFrag.fab.setBackgroundTintList(ColorStateList.valueOf(MenuFrag.getResources().getColor(R.color.validation_green)));
            }
        } else {
            MenuFrag = HomeFragment.newInstance(TheEvents.eventsJson, TheEvents.selectedIndex);
            DisplayFragment(MenuFrag, "FragEvent", 99);
        }
        mPreviousFragment = mCurrentFragment;
    }

    /**
     * Variant of loadEventFragment that always builds a new HomeFragment; DisplayFragment shows
     * nothing when a HomeFragment already occupies place_frag.
     */
    private void loadEventFragmentOLD() {

        mCurrentFragment = FRAGMENT_PLACE;
        inFragmentAnim = false;
        displayInternalClock   = false;

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        toolbar.setTitle(getString(R.string.select_event));
        toolbar.setSubtitle(" ");

        Fragment menuFragment = HomeFragment.newInstance(TheEvents.eventsJson, TheEvents.selectedIndex);
        if (!Dialogs.hasPremiumAccess) {}
        DisplayFragment(menuFragment, "FragEvent", 99);
        mPreviousFragment = mCurrentFragment;
    }

    public void gotoShareApp(String message) {
        Dialogs.shareApp(mCtx, message);
    }

    /**
     * Guards the back key during a running color sequence. While warnings remain, each press shows
     * the remaining count, hidden again after 3 s, and is consumed; once they run out the sequence
     * stops and the listener's OlaBackPressed navigates away. Example: backWarningsLeft 2 shows 2,
     * then 1, and the third press stops it. Returns false when no sequence runs.
     */
    public boolean IsBackPressedFromOlafragment() {

        if (!Dialogs.hasPremiumAccess) {}

        Fragment myFrag;
        boolean retval = false;
        myFrag = mFragmentManager.findFragmentByTag("FragOther");


        if (myFrag != null)
        {
            if (myFrag.getClass() == ColorSequenceFragment.class) {

                //Si la séquence colorée est en route, pas de retour arrière direct
                ColorSequenceFragment checkOlaFrag = (ColorSequenceFragment) mFragmentManager.findFragmentByTag("FragOther");
                olaOnGoing = checkOlaFrag.isOlaRunning();
                if (olaOnGoing) {
                    if (checkOlaFrag.backWarningsLeft > 0) {
                        checkOlaFrag.warningText.setVisibility(View.VISIBLE);
                        String reminder = checkOlaFrag.getResources().getString(R.string.ola_reminder, checkOlaFrag.backWarningsLeft);
                        checkOlaFrag.backWarningsLeft--;
                        checkOlaFrag.warningText.setText(reminder);
                        Handler handler = new Handler();
                        Runnable r = new DelayedHideRunnable(checkOlaFrag, 0);
                        handler.postDelayed(r, 3000);
                        retval = true;
                    }
                    else {
                        checkOlaFrag.stopOla();
                        checkOlaFrag.onceSwitch.setChecked(false);
                        checkOlaFrag.lightSwitch.setChecked(false);

                        checkOlaFrag.listener.OlaBackPressed();
                        retval = true;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Same warning scheme with quitWarningsLeft: returns true while the sequence keeps running,
     * false once it was stopped or when none was running. onResume calls it while a sequence runs,
     * so each resume also spends one warning.
     */
    public boolean IsOlaModeActivated() {

        if (!Dialogs.hasPremiumAccess) {}

        Fragment myFrag;
        boolean retval = false;
        myFrag = mFragmentManager.findFragmentByTag("FragOther");


        if (myFrag != null)
        {
            if (myFrag.getClass() == ColorSequenceFragment.class) {
                //Si la séquence colorée est en route, pas de refresh
                ColorSequenceFragment checkOlaFrag = (ColorSequenceFragment) mFragmentManager.findFragmentByTag("FragOther");
                olaOnGoing = checkOlaFrag.isOlaRunning();
                if (olaOnGoing) {
                    if (checkOlaFrag.quitWarningsLeft > 0) {
                        checkOlaFrag.warningText.setVisibility(View.VISIBLE);
                        String reminder = checkOlaFrag.getResources().getString(R.string.ola_reminder, checkOlaFrag.quitWarningsLeft);
                        checkOlaFrag.warningText.setText(reminder);
                        checkOlaFrag.quitWarningsLeft--;
                        Handler handler = new Handler();
                        Runnable r = new DelayedHideRunnable(checkOlaFrag, 1);
                        handler.postDelayed(r, 3000);
                        retval = true;
                    }
                    else
                    {
                        checkOlaFrag.stopOla();
                        checkOlaFrag.onceSwitch.setChecked(false);
                        checkOlaFrag.lightSwitch.setChecked(false);
                        retval = false;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Handles results from the full-screen animation and from the MC activity, branching on the
     * request code.
     */
    private void handleAfterAnimation(int requestCode, int resultCode, Intent ResultData) {
        if (requestCode == RC_FULL_SCREEN) {

            if (!Dialogs.hasPremiumAccess) {};

            Intent calledIntent = new Intent("POST_ANIMATION_UPDATE_UI");
            calledIntent.putExtra("WAS_ANIMATION_OK", true);
            //Diffusion locale de l'intent aux receivers enregistrés
            // Delivers POST_ANIMATION_UPDATE_UI to locally registered receivers under the
            // registry's lock. Every matched receiver gets the intent, with WAS_ANIMATION_OK true
            // whatever resultCode the animation returned.
            LocalBroadcastManager.getInstance(this).sendBroadcast(calledIntent);

            //et demander la note de satisfaction
            if (resultCode == Activity.RESULT_OK) {

                // A rating poll follows a completed animation only when the sequence asks for
                // evaluation and the corrected time lies from 1 hour before to 4 hours after the
                // event start.
                PixSeq mPixSeq;
                mPixSeq = ThePixSeq.getPixSeq(ThePixSeq.currentIndex);
                if (mPixSeq != null) {
                    if (mPixSeq.ismPixSeqEval()) {
                        // Device time plus the TimeManager offset approximates the reference
                        // clock, in seconds.
                        long offsetTIFO = timeManager.clockOffset;
                        final long timeNow = (System.currentTimeMillis() + offsetTIFO) / 1000;
                        String Evtdate = selectedEvent.getmEvtDate();
                        boolean goodTimeRange = false;
                        Date d = null;
                        // The event date is parsed as dd/MM/yyyy HH:mm in the device's default
                        // time zone, to the minute.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                        try {
                            d = sdf.parse(Evtdate);

                        } catch (ParseException e) {
                            e.printStackTrace();

                        }

                        long evtUnixTime = d.getTime() / 1000;

                        // Example with a 20:00 start: at 19:15 the gap is 2700 s, under 3600, so
                        // in range; at 23:50 it is 13800 s after, under 14400, in range; at 00:05
                        // it is 14700 s after, out of range.
                        if ((timeNow < evtUnixTime) && (evtUnixTime - timeNow < 3600)) {
                            goodTimeRange = true;
                        } else if ((timeNow >= evtUnixTime) && (timeNow - evtUnixTime < 14400)) {
                            goodTimeRange = true;
                        }

                        if (DEBUG) goodTimeRange = true;

                        if (goodTimeRange) {
                            startActivityForResult(new Intent().setClass(mCtx, ActivityPollRes.class), RC_POLLRES);
                        }
                    }
                }
            }
            if (!Dialogs.hasPremiumAccess) {};
        }
        // MC activity result. The "FragOther" fragment, if any, is treated as a BannerFragment:
        // its slots and button labels are reset and the clock restored for the current mode.
        if (requestCode == RC_MC_MODE) {

            if (!Dialogs.hasPremiumAccess) {}
            Fragment myFrag = mFragmentManager.findFragmentByTag("FragOther");
            if (myFrag != null)
            {
                ((BannerFragment)myFrag).resetSlots();
                ((BannerFragment)myFrag).loadingBar.setVisibility(View.GONE);
                ((BannerFragment)myFrag).answerButton1.setText("1");
                ((BannerFragment)myFrag).answerButton2.setText("2");
                ((BannerFragment)myFrag).answerButton3.setText("3");
                ((BannerFragment)myFrag).answerButton4.setText("4");

                if (isModeMC)
                    fastClock();
                else
                    slowClock();
            }
            // RESULT_OK replays the same animation number with startAnimInModeMC set, so
            // onAnimationSelected takes the full-screen path this time.
            if (resultCode == Activity.RESULT_OK) {
                startAnimInModeMC = true;
                onAnimationSelected(ThePixSeq.currentNum);
            }
        }

    }

    /**
     * Clears olaRunning, the guard OlaFlashSelected and OlaColorSelected check before launching
     * another color activity.
     */
    private void handleAfterOlaColor(int requestCode, int resultCode, Intent ResultData) {
        olaRunning = false;
        if (!Dialogs.hasPremiumAccess) {};
    }

    /**
     * Sends the poll rating over a socket command when the poll activity returns RESULT_OK.
     */
    private void handleAfterPollRes(int requestCode, int resultCode, Intent ResultData) {

        if (!Dialogs.hasPremiumAccess) {}

        //Envoi du résultat du pollRes
        if (resultCode == Activity.RESULT_OK) {

            // Maps the current animation number 1 to 4 to its stored file name; any other number
            // leaves the name empty.
            String animSequence = "";
            switch (ThePixSeq.currentNum) {
                case 1:
                    animSequence = uPixContext.pix1File;
                    break;
                case 2:
                    animSequence = uPixContext.pix2File;
                    break;
                case 3:
                    animSequence = uPixContext.pix3File;
                    break;
                case 4:
                    animSequence = uPixContext.pix4File;
                    break;
            }

            //Initier la Socket
            SocketCommandTask mySocket = new SocketCommandTask(uPix3S.host, uPix3S.port);

            //Composer la commande
            String command = "pollRes " + "\"" + animSequence + "\" ";
            // Place settings are reloaded so cmdInfoPlace reflects preferences before it is
            // sliced.
            uPixContext.loadPlaceSettings();
            // Drops the first 8 characters of cmdInfoPlace. cmdInfoPlace must be at least 8 chars long
            // or substring throws. With exactly 8 the ID is empty and nothing is sent.
            String CompanionID = uPixContext.cmdInfoPlace.substring(8);

            if (CompanionID.length()>0)
            {
                command += CompanionID + " ";

                // Example: file anim2.json, companion 1234 and rating 5 give pollRes "anim2.json"
                // 1234 "5". The rating is the POLLRES string extra of the result Intent.
                String ScoreEtoile = ResultData.getStringExtra("POLLRES");
                command = command + "\"" + ScoreEtoile + "\"" ;

                //Envoyer la commande sur la socket
                mySocket= new SocketCommandTask(uPix3S.host, uPix3S.port);
                // Frames the command as a 5-digit zero-padded byte count, a space, then the
                // command. Example: a 42-char command is sent as "00042 pollRes ...". Commands of
                // 100,000 chars or more would widen the prefix.
                mySocket.command = String.format(Locale.ROOT, "%05d", command.getBytes().length) +  " " + command;
                mySocket.execute();

            }
        }
    }

    /**
     * Shows the banner panel. Any seat picker is cleared first; an invalid context shows a help
     * dialog, but the panel is still displayed with the event title.
     */
    final void loadAnimFragment() {

        inFragmentAnim = true;

        Fragment checkNavFrag;

        if (!Dialogs.hasPremiumAccess) {}

//Double vérification sur la fermeture de l'Arena
        checkNavFrag = mFragmentManager.findFragmentByTag("FragArena");
        if (checkNavFrag != null)
        {
            mFragmentManager.popBackStackImmediate("FragArena", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (!uPixContext.isContextValid()) {
            Context context = mCtx;

            View dialogLayout = this.getLayoutInflater().inflate(R.layout.validation_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            final AlertDialog myDialog = builder.create();

            TextView infoContent = dialogLayout.findViewById(R.id.validation_content);
            Button buttonOK = dialogLayout.findViewById(R.id.OK_button);
            Button buttonCancel = dialogLayout.findViewById(R.id.cancel_button);
            Button buttonClose = dialogLayout.findViewById(R.id.close_button);
            ImageView headImage = dialogLayout.findViewById(R.id.validation_image);
            headImage.setImageResource(R.drawable.help_head);

            infoContent.setText(context.getResources().getString(R.string.warning_wrong_context));
            buttonOK.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonClose.setOnClickListener(new CancelClickListener(myDialog, 0));
            myDialog.show();

        }

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        toolbar.setTitle(getString(R.string.navigation_event));
        mCurrentFragment = FRAGMENT_ANIM;


        BannerFragment EventFragment;
        EventFragment = new BannerFragment();

        DisplayFragment(EventFragment, "FragOther", mCurrentFragment - mPreviousFragment);
        mPreviousFragment = mCurrentFragment;
    }

    /**
     * Returns true on the first call after the flag was set and false afterwards;
     * PostExecuteDataReq sets it again on each first load of a place.
     */
    @Override
    public boolean AnimationFragFirstLoad() {
        if (animationFragFirstLoad) {
            animationFragFirstLoad = false;
            return true;
        } else return false;
    }

    /**
     * Checks the second navigation item, FRAGMENT_ANIM - 1, before showing the panel so the bar
     * matches the screen.
     */
    @Override
    public void SeatGotoAnimationFragment() {

        navigation.getMenu().getItem(FRAGMENT_ANIM - 1).setChecked(true);
        loadAnimFragment();
    }

    /**
     * Shows a new ColorSequenceFragment in the "FragOther" slot with a "-" subtitle;
     * DisplayFragment shows nothing if that class is already in place.
     */
    final void loadOlaFragment() {

        mCurrentFragment = FRAGMENT_OLA;
        inFragmentAnim = false;
        displayInternalClock   = false;

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        toolbar.setTitle(getString(R.string.navigation_ola));
        toolbar.setSubtitle("-");
        ColorSequenceFragment OlaFrag;
        OlaFrag = new ColorSequenceFragment();
        if (!Dialogs.hasPremiumAccess) {}

        DisplayFragment(OlaFrag, "FragOther", mCurrentFragment - mPreviousFragment);
        mPreviousFragment = mCurrentFragment;
    }

    @Override
    public void gotoOla() {
        navigation.getMenu().getItem(FRAGMENT_OLA - 1).setChecked(true);
        loadOlaFragment();
    }

    /**
     * Same one-shot pattern as AnimationFragFirstLoad, for the color-sequence panel.
     */
    @Override
    public boolean OlaFragFirstLoad() {
        if (olaFragFirstLoad) {
            olaFragFirstLoad = false;
            return true;
        } else return false;
    }

    @Override
    public void OlaStarted() {
        olaOnGoing = true;
    }

    @Override
    public void OlaStopped() {
        olaOnGoing = false;
    }

    @Override
    public void OlaBackPressed() {
        NavigationPlaceManagement();
    }

    /**
     * Ends an event change on the ready panel after every host failed the version check: clears
     * its change flag, hides progress unless a sync is running and shows the seat-info error.
     * Returns false when no ready panel exists, and PostExecuteVersionReq then schedules another
     * version request after 1 s.
     */
    public boolean EndOfEvtChangeFromReady() {

        boolean resultBolean = false;

        if (!Dialogs.hasPremiumAccess) {}

        Fragment myFrag;
        myFrag = mFragmentManager.findFragmentByTag("FragReady");

        if (myFrag != null) {

            ReadyFragment readyFrag = (ReadyFragment) myFrag;
            readyFrag.evtChangeRunning = false;
            if (!readyFrag.synchroInProgress) {
                readyFrag.progressView.setVisibility(View.INVISIBLE);

            }
            Dialogs.showMessageDialog(readyFrag.getActivity(), readyFrag.context, readyFrag.getString(R.string.warning_seatinfo_error));
            evtChangeInProgress = false;
            resultBolean = true;
        }

        return resultBolean;
    }

    @Override
    public void seatSeekBar0() {        //revenir sur le menu event
        NavigationPlaceManagement();
    }

    /**
     * Handles a tap in the event list: screens out some events, saves the choice into preferences
     * and requests the arena layout.
     */
    @Override
    public void onEventSelected(int EventIndex) {

        if (!Dialogs.hasPremiumAccess) {}

        // TheEvents is reloaded from file if its list was never filled, because EventIndex refers
        // to that list.
        if (TheEvents.events == null)
            TheEvents.loadFromFile(mCtx);

        selectedEvent = TheEvents.events.get(EventIndex);
        // Event ids starting with "9999" can be chosen only in demo mode; otherwise the list is
        // told loading finished, which clears the selection.
        if (selectedEvent.getmEventId().startsWith("9999") && !DEMO) {
            ((HomeFragment) mFragmentManager.findFragmentByTag("FragEvent")).onLoadFinished();
            return;
        }

        // Events whose getmVANDmin() is above 37 open the update dialog with this package's name
        // and return, leaving the stored context untouched.
        if (selectedEvent.getmVANDmin() > 37) {
            Context context = mCtx;
            String pName = context.getPackageName();


            View dialogLayout = this.getLayoutInflater().inflate(R.layout.ecosystem_validation_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            final AlertDialog myDialog = builder.create();

            Button buttonOK = dialogLayout.findViewById(R.id.upd_button);
            Button buttonCancel = dialogLayout.findViewById(R.id.cancel_upd_button);
            buttonOK.setOnClickListener(new ValidationClickListener(myDialog, this, pName, 0));
            buttonCancel.setOnClickListener(new CancelClickListener(myDialog, 6));
            myDialog.show();

            Fragment myFrag;
            myFrag = getSupportFragmentManager().findFragmentById(R.id.place_frag);
            if (myFrag.getClass() == HomeFragment.class) {
                ((HomeFragment)myFrag).onLoadFinished();        //EventDeselection

            }
            return;
        }

        //Eteindre le contexte
        uPixContext.invalidateContext();

        // The "999999" event has its date moved to 4 minutes from now; selected at 14:03:30 it
        // becomes 14:07 in the same dd/MM/yyyy HH:mm format.
        if (selectedEvent.getmEventId().equals("999999"))
        {
            Date dt = new Date(System.currentTimeMillis()+240*1000);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            String currentDateAndTime = sdf.format(dt);
            selectedEvent.setmEvtDate(currentDateAndTime);
        }

        // The periodic refresh belongs to the previous context and is cancelled.
        animsCheckHandler.removeCallbacksAndMessages(null);

        //Enregistrer l'événement sélectionné dans le contexte
        Context uContext = uPixContext.context;
        if (uContext != null) {
            uPixContext.currentEvent = selectedEvent;
            SharedPreferences uPref = PreferenceManager.getDefaultSharedPreferences(uContext);
            SharedPreferences.Editor editor = uPref.edit();
            // A different arena invalidates the saved seat, so PLACE_SELECTED and the four level
            // descriptions, values and picks are cleared; the same arena keeps them.
            if (!Objects.equals(uPref.getString("ARENA_NAME", ""), uPixContext.currentEvent.getmArenaName())) {
                //Nouvelle arène : réinitialiser la place
                SharedPreferences.Editor placeEditor = PreferenceManager.getDefaultSharedPreferences(uContext).edit();
                placeEditor.putBoolean("PLACE_SELECTED", false);
                placeEditor.putString("DESC1", "");
                placeEditor.putString("DESC2", "");
                placeEditor.putString("DESC3", "");
                placeEditor.putString("DESC4", "");
                placeEditor.putString("DESC1_VAL", "");
                placeEditor.putString("DESC2_VAL", "");
                placeEditor.putString("DESC3_VAL", "");
                placeEditor.putString("DESC4_VAL", "");
                placeEditor.putInt("DESC1_PICK", 0);
                placeEditor.putInt("DESC2_PICK", 0);
                placeEditor.putInt("DESC3_PICK", 0);
                placeEditor.putInt("DESC4_PICK", 0);
                placeEditor.apply();
            }
            editor.putBoolean("EVENT_SELECTED", true);
            editor.putString("EVT_ID", uPixContext.currentEvent.getmEventId());
            editor.putString("ARENA_NAME", uPixContext.currentEvent.getmArenaName());
            // Zero timestamps make the next data request and status check treat the new event as
            // never synced.
            editor.putLong("EVT_LAST_UPDATE", 0L);
            editor.putLong("EVT_STATUS_LAST_QUERY", 0L);
            editor.apply();
        }


        // Demo mode skips the network: an empty ArenaReqTask is stored and failure reported at
        // once, and with DEMO set PostExecuteArenaReq does not retry.
        if (DEMO) {
            mArenaReq = new ArenaReqTask();
            PostExecuteArenaReq(false);
        }
        else {
            if (NO_INTERNET) {

                Fragment myFrag;
                myFrag = getSupportFragmentManager().findFragmentById(R.id.place_frag);
                if (myFrag.getClass() == HomeFragment.class) {
                    ((HomeFragment)myFrag).onLoadFinished();
                }
                Dialogs.showMessageDialog(this, mCtx, getString(R.string.warning_lack_of_connexion));
            }
            else
            {
                // A full host pass is allowed for the arena request before PostExecuteArenaReq
                // gives up.
                nbRetryArenaReq = uPix3S.hostCount;
                arenaReqInProgress = false;
                arenaReqHandler.post(arenaReqRunnable);
            }
        }
    }

    /**
     * Starts the chosen animation number. In MC mode the first selection opens the MC activity;
     * otherwise a full-screen intent is built and started now or once the clock reference is
     * ready.
     */
    @Override
    public void onAnimationSelected(int mAnim) {


        slowClock();
        if (ThePixSeq.pixSeqs != null) {
            int indexAnim;
            // indexOfNum gives -1 for an unknown number; then nothing starts, though currentIndex
            // and currentNum are still updated.
            indexAnim = ThePixSeq.indexOfNum(mAnim);
            ThePixSeq.currentIndex = indexAnim;
            ThePixSeq.currentNum = mAnim;

            if (indexAnim > -1) {

                if (isModeMC && !startAnimInModeMC )
                    startMCAnimation();
                else
                {
                    startAnimInModeMC = false;
                    mIntentFullScreen = IntentFactory.buildAnimationIntent(ThePixSeq, mCtx);

                    mIntentFullScreen.putExtra("COUNT_DOWN_COLOR", selectedEvent.getmBtnBG(mAnim));

                    // Four cases: a synced clock schedules at once; a sync in progress that has
                    // not timed out defers to TimeManagerCallback with a toast; offline or timed
                    // out schedules with whatever reference exists; otherwise a new sync starts
                    // and the launch is deferred. When scheduleNextTrigger returns false nothing
                    // starts.
                    if (timeManager.synced) {
                        if (!Dialogs.hasPremiumAccess) {}
                        prepareAnimation = false;
                        if (ThePixSeq.scheduleNextTrigger(mIntentFullScreen, timeManager.serverTime, timeManager.elapsedAtServerTime, timeManager.clockOffset))
                            StartFullScreen(mCtx);
                    }
                    else if ((timeManager.running) && !timeManager.timedOut) {
                        prepareAnimation = true;
                        Toast.makeText(this, getResources().getString(R.string.warning_preparing_animation), Toast.LENGTH_SHORT).show();
                    }
                    else if (NO_INTERNET || timeManager.timedOut) {
                        prepareAnimation = false;
                        if (ThePixSeq.scheduleNextTrigger(mIntentFullScreen, timeManager.serverTime, timeManager.elapsedAtServerTime, timeManager.clockOffset))
                            StartFullScreen(mCtx);
                    }
                    else {
                        prepareAnimation = true;
                        timeManager.restartSync();
                    }
                 }
            }
        }
    }

    private void showToast (Context c, String message) {
        Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the activity from its launch extras: chooses the host, loads the stored context,
     * registers receivers and shows either the event list or the banner panel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Dialogs.hasPremiumAccess) {}
        setContentView(R.layout.activity_main);
        this.mCtx = this;
        LogoStore.appContext = this;

        // Without extras the host is "notdef" with port -1, which matches no known entry and is
        // appended below.
        Bundle extras = getIntent().getExtras();
        String currentRoom;
        int currentDoor;
        if (extras != null) {
            TheEvents.requestDone = extras.getBoolean("EVENT_REQ_DONE");
            evtReqMandatory = extras.getBoolean("RETRY_EVT_REQ");
            currentRoom = extras.getString("CURRENT_ROOM");
            currentDoor = extras.getInt("CURRENT_DOOR");
            versionMinApp = extras.getInt("VERSION_MIN");
            tunnelSplash = extras.getBoolean("TUNNEL");
        } else {
            currentRoom = "notdef";
            currentDoor = -1;
        }

        //Sélection de la porte d'accès courante, ajoutée à la liste si inconnue
        uPix3S = new HostRotator(-1);
        // The launch host and port are looked up among the known pairs; the last match wins. If
        // none matches, or the two lists differ in length, the pair is appended and made current.
        // Example: three known hosts and no match give index 3 and hostCount 4.
        ArrayList hosts = uPix3S.hosts;
        ArrayList ports = uPix3S.ports;
        int doorIndex = -1;
        if (hosts.size() == ports.size()) {
            for (int i = 0; i < hosts.size(); i++) {
                if (((String) hosts.get(i)).equals(currentRoom) && ((Integer) ports.get(i)).intValue() == currentDoor) {
                    doorIndex = i;
                }
            }
        }
        if (doorIndex > -1) {
            uPix3S.index = doorIndex;
            uPix3S.host = (String) hosts.get(doorIndex);
            uPix3S.port = (Integer) ports.get(uPix3S.index);
        } else {
            hosts.add(currentRoom);
            ports.add(currentDoor);
            uPix3S.hostCount = hosts.size();
            uPix3S.index = uPix3S.hostCount - 1;
            uPix3S.host = (String) hosts.get(uPix3S.index);
            uPix3S.port = (Integer) ports.get(uPix3S.index);
        }

        // The host lists may be refreshed in the background; PostExecuteBackupReq reloads them on
        // success.
        new BackupDownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        this.uPixContext = new UpixPrefs(this, this);
        Context uContext = this.uPixContext.context;
        isModeMC = uContext == null ? false : PreferenceManager.getDefaultSharedPreferences(uContext).getBoolean("MODE_MC", false);
        if (this.uPixContext.isContextValid()) {
            if (!Dialogs.hasPremiumAccess) {}
            this.uPixContext.loadCurrentEvent();
            // A valid context whose event cannot be loaded is invalidated and the event list
            // becomes mandatory; an invalid context loads the default banner instead.
            if (uPixContext.currentEvent == null) {
                uPixContext.invalidateContext();
                evtReqMandatory = true;
            }
        } else {
            loadUpixBanner();
        }
        // A mandatory fetch gets a full host pass for its first rotation.
        if (evtReqMandatory) {
            nbRetryEvtReq = uPix3S.hostCount;
        }

        // Below API 24 connectivity comes from the CONNECTIVITY_ACTION broadcast; from API 24 a
        // default-network callback is registered. onPause and onResume unregister and register
        // again along the same split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiverNetwork = new ConnectivityReceiver(this);
            registerReceiver(receiverNetwork, intentFilter);
        } else {
            receiverNetworkN = new NetworkMonitor(this.mCtx, this);
            receiverNetworkN.connectivityManager.registerDefaultNetworkCallback(receiverNetworkN.callbackMonitor);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.validation_green));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The logo that setDisplayUseLogoEnabled(true) shows in place of a title.
        getSupportActionBar().setLogo(R.drawable.upix_logo_ballon_akx);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        prepareAnimation = false;
        inFragmentAnim = false;

        // Screen on and off events go to ActionReceiver for the whole life of the activity;
        // onDestroy unregisters it.
        IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        receiverScreenOnOff = new ActionReceiver(this);
        registerReceiver(receiverScreenOnOff, screenFilter);
        mFragmentManager = getSupportFragmentManager();

        // When the event request finished before launch, the list is shown from the fallback data
        // if still mandatory, or from the saved file otherwise. Without it, the stored context is
        // restored and the banner panel shown.
        if (TheEvents.requestDone) {
            if (evtReqMandatory) {
                TheEvents.loadFallback(this.mCtx);
            } else {
                TheEvents.loadFromFile(this.mCtx);
                AsyncTask cleanupTask = new FileCleanupTask(this.mCtx, 1);
                cleanupTask.execute(new String[]{TheEvents.eventsJson});
            }
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            toolbar.setTitle(R.string.select_event);
            toolbar.setSubtitle(" ");
            Fragment fragment;
            // After recreation the fragment manager restores the earlier fragments, so the
            // HomeFragment built below is not displayed; only a fresh start adds it.
            if (savedInstanceState == null) {
                if (!Dialogs.hasPremiumAccess) {}
                fragment = mFragmentManager.findFragmentById(R.id.place_frag);
            } else {
                fragment = null;
            }
            if (fragment == null) {
                if (!Dialogs.hasPremiumAccess) {}
                fragment = HomeFragment.newInstance(TheEvents.eventsJson, TheEvents.selectedIndex);
            }
            if (savedInstanceState == null) {
                if (!Dialogs.hasPremiumAccess) {}
                DisplayFragment(fragment, "FragEvent", 99);
                if (DEBUG && NO_INTERNET) {
                    DEMO = true;
                    Dialogs.showToast(this.mCtx, getResources().getString(R.string.warning_evtreq_fail_debug_mode));
                }
            }
            // mCurrentFragment 0 tells onResume to set the title from context validity.
            mPreviousFragment = FRAGMENT_PLACE;
            mCurrentFragment = 0;
            mFragReadyDisplayed = false;
        } else {
            LoadValidUpixContext();
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            loadAnimFragment();
            mFragReadyDisplayed = false;
            mCurrentFragment = mPreviousFragment = FRAGMENT_ANIM;
            navigation.getMenu().getItem(FRAGMENT_ANIM - 1).setChecked(true);
        }

        // Task 7 runs 1.5 s after creation unless onPause removes it first.
        NoInternetHandler.postDelayed(new MainActivityTask(this, 7), 1500L);
        appVersion = 0;
        // versionCode is kept in appVersion for PostExecuteVersionReq; if the lookup fails it
        // stays 0.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        firstOnResume = true;
    }

    /**
     * Builds the menu with the demo, debug and scores items hidden and DEMO reset;
     * ActivateDebugMode shows the debug item later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        DEMO = false;
        menu.findItem(R.id.action_demo).setVisible(false);
        menu.findItem(R.id.action_debug).setVisible(false);
        menu.findItem(R.id.action_scores).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Runs before dispatch, so any menu item stops a running color sequence.
        QuitOlafragment();

        if (itemId == R.id.action_share) {
            if (uPixContext.isContextValid()) {
                String arenaLabel = uPixContext.currentEvent.getmArenaLabel();
                String lowerLabel = arenaLabel.toLowerCase();
                // A label starting with a vowel or y picks share_message_vowel, e.g. "Arena",
                // otherwise share_message. Actor labels are joined as "A - B" when both exist; if
                // the first is empty the second is used alone.
                boolean startsWithConsonant = !lowerLabel.startsWith("a") && !lowerLabel.startsWith("e") && !lowerLabel.startsWith("i")
                        && !lowerLabel.startsWith("o") && !lowerLabel.startsWith("u") && !lowerLabel.startsWith("y");
                String actors = uPixContext.currentEvent.getmActor1Label();
                String actor2 = uPixContext.currentEvent.getmActor2Label();
                if (actors.length() > 0 && actor2.length() > 0) {
                    actors = actors + " - " + actor2;
                } else if (actors.length() <= 0) {
                    actors = actor2;
                }
                String shareMessage = startsWithConsonant
                        ? getResources().getString(R.string.share_message, arenaLabel, Dialogs.formatEventDateLong(uPixContext.currentEvent.getmEvtDate()), actors)
                        : getResources().getString(R.string.share_message_vowel, arenaLabel, Dialogs.formatEventDateLong(uPixContext.currentEvent.getmEvtDate()), actors);
                Dialogs.shareApp(this.mCtx, shareMessage);
            } else {
                Dialogs.shareApp(this.mCtx, "");
            }
        }

        // Demo toggling works only on the event list. Leaving demo needs a connection and
        // re-fetches events over every host; entering it reports a failed event request, which
        // with DEMO set skips retries and the error dialog.
        if (itemId == R.id.action_demo) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.place_frag);
            if (fragment != null && fragment.getClass() == HomeFragment.class) {
                if (DEMO) {
                    if (!NO_INTERNET) {
                        DEMO = false;
                        item.setTitle("Basculer en DEMO");
                        TheEvents.requestDone = false;
                        if (!Dialogs.hasPremiumAccess) {}
                        nbRetryEvtReq = uPix3S.hostCount;
                        evtReqMandatory = false;
                        evtReqHandler.post(EvtReqRunnable);
                    } else {
                        Dialogs.showToast(this.mCtx, getResources().getString(R.string.warning_prod_no_internet));
                    }
                } else {
                    DEMO = true;
                    item.setTitle("Basculer en PROD");
                    TheEvents.requestDone = false;
                    evtReqInProgress = true;
                    if (!Dialogs.hasPremiumAccess) {}
                    PostExecuteEvtReq(Boolean.FALSE);
                }
            }
        }

        // Shows display metrics and the TimeManager sync state in a dialog whose second button
        // passes the same text to DebugMailListener.
        if (itemId == R.id.action_debug) {
            if (!Dialogs.hasPremiumAccess) {}
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            String deviceInfo = "Density dpi : " + displayMetrics.densityDpi + "\n" + displayMetrics.toString()
                    + "\nAndroid version : " + Build.VERSION.SDK_INT + "\nApp version : 37";
            String debugInfo;
            if (timeManager != null) {
                String timeInfo = "IRS=" + timeManager.synced + "\nILS=" + timeManager.resyncNeeded + "\nIIP=" + timeManager.running
                        + "\nTUN=" + timeManager.timedOut + "\nQ=" + timeManager.qualityOk + "\nNT=" + timeManager.syncIterations
                        + "\nN=" + timeManager.finishedCount + "\nOFS=" + timeManager.clockOffset + "\nDY=" + timeManager.roundTrip;
                debugInfo = deviceInfo + "\n" + timeInfo;
            } else {
                debugInfo = deviceInfo + "\nILS=" + timeManager.resyncNeeded + "\n";
            }
            Context context = this.mCtx;
            View dialogLayout = getLayoutInflater().inflate(R.layout.debug_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            final AlertDialog myDialog = builder.create();
            Button buttonClose = dialogLayout.findViewById(R.id.account_button);
            Button buttonAction = dialogLayout.findViewById(R.id.back_button);
            ((TextView) dialogLayout.findViewById(R.id.nbre_tiffo)).setText(debugInfo);
            buttonClose.setOnClickListener(new CancelClickListener(myDialog, 5));
            buttonAction.setOnClickListener(new DebugMailListener(debugInfo, context, myDialog));
            myDialog.show();
        }

        // Opens the terms screen with IS_FROM_MAIN set.
        if (itemId == R.id.action_cgu) {
            Intent intent = new Intent().setClass(this.mCtx, ActivityCGU.class);
            intent.putExtra("IS_FROM_MAIN", true);
            startActivityForResult(intent, RC_CGU);
        }

        if (itemId == R.id.action_contact) {
            if (!Dialogs.hasPremiumAccess) {}
            String[] addresses = {"contact@mail.example"};
            Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra("android.intent.extra.EMAIL", addresses);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            return true;
        }

        if (itemId == R.id.action_website) {
            if (!Dialogs.hasPremiumAccess) {}
            Uri uri = Uri.parse("https://www.site.example/" + getResources().getString(R.string.website_page));
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            return true;
        }
        // Share, demo, debug and terms fall through to the superclass result; contact and website
        // return true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores screen state each time the activity comes forward, then restarts the status check,
     * the banner reload and the WebSocket.
     */
    @Override
    public void onResume() {

        // A fresh start forces a new clock sync; later resumes count on ScreenIsGoingToSleep
        // having done so.
        if (firstOnResume) {
            timeManager.synced = false;
            timeManager.resyncNeeded = true;
        }

        Fragment otherFragment;
        if (!Dialogs.hasPremiumAccess) {
        }
        otherFragment = mFragmentManager.findFragmentByTag("FragOther");

        // A banner panel on top restores the animation title and the clock speed that matches MC
        // mode.
        if (otherFragment != null) {
            if (otherFragment.getClass() == BannerFragment.class) {
                otherFragment = mFragmentManager.findFragmentByTag("FragOther");

                if (otherFragment != null) {
                    mCurrentFragment = FRAGMENT_ANIM;
                    getSupportActionBar().setDisplayUseLogoEnabled(false);
                    toolbar.setTitle(getString(R.string.navigation_event));
                    if (isModeMC)
                        fastClock();
                    else
                        slowClock();
                }

            }
        }

        // Set by onCreate's event-list path: a valid context shows the logo, otherwise the
        // select-event title.
        if (mCurrentFragment == 0) {
            if (uPixContext.isContextValid()) {
                toolbar.setTitle(" ");
                getSupportActionBar().setDisplayUseLogoEnabled(true);
                toolbar.setSubtitle(" ");
            }
            else {
                getSupportActionBar().setDisplayUseLogoEnabled(false);
                toolbar.setTitle(getString(R.string.select_event));
                toolbar.setSubtitle(" ");
            }
        }

        // For a running color sequence, IsOlaModeActivated decides whether it still runs; if so
        // the sensor manager is fetched again and sensors re-registered when color or flash is
        // armed.
        if (olaOnGoing)
            if (IsOlaModeActivated()) {
                ColorSequenceFragment activeOlaFrag;

                activeOlaFrag = (ColorSequenceFragment) mFragmentManager.findFragmentByTag("FragOther");
                if (activeOlaFrag != null)
                {
                    //Reactiver le listener du contrôleur de mouvement si besoin
                    activeOlaFrag.sensorManager = (SensorManager) activeOlaFrag.requireActivity().getSystemService(Context.SENSOR_SERVICE);
                    if ((activeOlaFrag.colorArmed) || (activeOlaFrag.flashArmed))
                        activeOlaFrag.registerSensors();
                    activeOlaFrag.sensorPaused = false;
                }
            }
            else olaOnGoing = false;


        // onPause unregisters the network listener, so each later resume registers a new one; the
        // first resume skips this because onCreate registered it.
        if (!firstOnResume) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                receiverNetwork = new ConnectivityReceiver(this);
                this.registerReceiver(receiverNetwork, intentFilter);
            } else {
                receiverNetworkN = new NetworkMonitor(mCtx, this);
                receiverNetworkN.connectivityManager.registerDefaultNetworkCallback(receiverNetworkN.callbackMonitor);
            }
        }

        // Schedules the status check from the stored last query time, running it at once when
        // overdue.
        StartAnimsCheckLoop();

        //Relancer le téléchargement des visuels si besoin
        BannersCompleteDownload(0);

        // Cleared before the socket opens; from now on DisplayFragment replaces with transitions.
        firstOnResume = false;

        //Bascule coté écoute binaire
        connectWSokHTTP();

        super.onResume();

    } //End onResume

    /**
     * Cancels pending work, stops the clock and any running sequence, unregisters the network
     * listener and marks the connection as lost until the next connectivity callback.
     */
    @Override
    public void onPause() {

        reloadHandler.removeCallbacksAndMessages(null);
        NoInternetHandler.removeCallbacksAndMessages(null);

        StopAnimsCheckLoop();

        evtReqHandler.removeCallbacksAndMessages(null);

        if (!Dialogs.hasPremiumAccess) {}

        //Reset Clock( toolbar, Internal TimeRangeSpeed)
        hideClock();

        //Arrêter et désactiver le listener du contrôleur de mouvement si besoin
        if (olaOnGoing)
        {
            ColorSequenceFragment inactiveOlaFrag;
            inactiveOlaFrag = (ColorSequenceFragment) mFragmentManager.findFragmentByTag("FragOther");
            if (inactiveOlaFrag != null)
                inactiveOlaFrag.stopOla();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            unregisterReceiver(receiverNetwork);
        } else {
            receiverNetworkN.connectivityManager.unregisterNetworkCallback(receiverNetworkN.callbackMonitor);
        }


        NO_INTERNET = true;
        // A mandatory fetch is cancelled and its counter set to 1, so it is restarted from
        // InternetConnection after the resume.
        if (evtReqMandatory) {

            nbRetryEvtReq = 1;
            if (mEvtReq != null)
                mEvtReq.cancel(true);
            evtReqInProgress = false;
            evtReqHandler.removeCallbacksAndMessages(null);
        }

        // Dismisses an open stats dialog so it does not outlive the pause.
        if (statsDialog != null) {
            statsDialog.cancel();
            statsDialog = null;
        }
        super.onPause();
    }


    /**
     * A running color sequence may consume the press; with one back-stack entry left a quit dialog
     * appears; otherwise NavigationPlaceManagement unwinds instead of the default pop.
     */
    @Override
    public void onBackPressed() {

        if (IsBackPressedFromOlafragment())
            return;
        inFragmentAnim = false;
        displayInternalClock   = false;

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();

        if (!Dialogs.hasPremiumAccess) {
        }

        // One entry means the last screen, e.g. the ready panel after DisplayFragment popped the
        // list and seat picker beneath it.
        if (count == 1) {
            Context context = mCtx;
            View dialogLayout = this.getLayoutInflater().inflate(R.layout.quit_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            final AlertDialog myDialog = builder.create();


            Button buttonOK = dialogLayout.findViewById(R.id.quit_button);
            Button buttonCancel = dialogLayout.findViewById(R.id.stay_button);
            buttonCancel.setOnClickListener(new CancelClickListener(myDialog, 4));
            buttonOK.setOnClickListener(new ActivityExitListener(myDialog, this));

            myDialog.show();
            return;

        }
        else
            NavigationPlaceManagement();
    }


    /**
     * Shows the event list with the first navigation item checked; a toast asks for an event
     * unless the list is mandatory.
     */
    @Override
    public void SelectEventFirst() {

        navigation.getMenu().getItem(FRAGMENT_PLACE - 1).setChecked(true);
        loadEventFragment();

        if (!evtReqMandatory)
            Dialogs.showToast(mCtx, getResources().getString(R.string.warning_noevent));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent ResultData) {
        super.onActivityResult(requestCode, resultCode, ResultData);

        if (requestCode == RC_FULL_SCREEN) {
            handleAfterAnimation(requestCode, resultCode, ResultData);

            if (!Dialogs.hasPremiumAccess) {
            };
        }

        if (requestCode == RC_POLLRES) {
            handleAfterPollRes(requestCode, resultCode, ResultData);
        }

        if (requestCode == RC_OLA_COLOR) {
            handleAfterOlaColor(requestCode, resultCode, ResultData);
        }

        // MC results also go through handleAfterAnimation, which branches on the request code.
        if (requestCode == RC_MC_MODE) {
            handleAfterAnimation(requestCode, resultCode, ResultData);

        }
    }


    /**
     * Pairs with the screen receiver registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverScreenOnOff);
    }

    /**
     * Called by the ready panel to change event. The context is invalidated first. If events were
     * not fetched yet, they are fetched over every host when online, or the change ends with a
     * warning offline; if they were, the context event is selected and the list shown.
     */
    @Override
    public void backToEventFrag() {

        evtChangeInProgress = true;
        uPixContext.invalidateContext();

        if (!TheEvents.requestDone) {
            if (!Dialogs.hasPremiumAccess) {}

            if (!NO_INTERNET)
            {
                nbRetryEvtReq = uPix3S.hostCount;
                evtReqHandler.post(EvtReqRunnable);
            }
            else {
                ReadyFragment infoFragment = (ReadyFragment) mFragmentManager.findFragmentByTag("FragReady");
                if (infoFragment != null) {
                    evtChangeInProgress = false;
                    infoFragment.endEvtChange();
                }
                Dialogs.showMessageDialog(this, mCtx, getString(R.string.warning_lack_of_connexion));
            }
        }
        if (TheEvents.requestDone)    {
            evtChangeInProgress = false;
            TheEvents.selectContextEvent(uPixContext);
            SelectEventFirst();
        }
    }

    /**
     * Restores a saved context: place settings, sequence names and current event from preferences,
     * then the sequence file; a read failure parses an empty string.
     */
    public void LoadValidUpixContext() {
        uPixContext.loadPlaceSettings();
        uPixContext.loadPixSeq();
        uPixContext.loadCurrentEvent();
        selectedEvent = uPixContext.currentEvent;
        String pixSeqData;
        try {
            pixSeqData = LogoStore.readFile(mCtx, PIXSEQ_FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
            pixSeqData = "";
        }
        ThePixSeq.loadSequences(pixSeqData);
    }

    /**
     * Version check ahead of an event change. Skipped when events were already fetched or the
     * check is not due, reporting versionChecked(true); offline it ends the change with a warning;
     * otherwise it starts the version request with switchCount reset.
     */
    @Override
    public void checkVersionApp() {

        evtChangeInProgress = true;

        boolean versionCheckDue = uPixContext.isVersionCheckDue();

        if (TheEvents.requestDone || !versionCheckDue) {
            if (!Dialogs.hasPremiumAccess) {}
            Fragment infoFragment;
            infoFragment = mFragmentManager.findFragmentByTag("FragReady");
            if (infoFragment != null) {
                evtChangeInProgress = false;
                ((ReadyFragment)infoFragment).versionChecked(true);
            }
        }
        else {
            if (NO_INTERNET) {
                if (!Dialogs.hasPremiumAccess) {};

                Fragment infoFragment;
                infoFragment = mFragmentManager.findFragmentByTag("FragReady");
                if (infoFragment != null) {
                    ((ReadyFragment) infoFragment).endEvtChange();
                }
                Dialogs.showMessageDialog(this, mCtx, getString(R.string.warning_lack_of_connexion));
                evtChangeInProgress = false;
            }
            else
            {
                uPix3S.switchCount = 0;
                versionReqHandler.post(VersionReqRunnable);
            }
        }
    }

    /**
     * Starts banner downloads for an event's ad URLs, marking every banner failed until reported;
     * an event without a URL list downloads nothing.
     */
    public void loadAdBanners(Event TheEvent){


if (TheEvent.getmEvtAdUrlList() != null) {
    String[] bannerArgs;
    // Arguments are mode "All", the event id and the URL count as text, e.g. {"All", id, "3"} for
    // three URLs, which yields statuses KO_1, KO_2 and KO_3.
    bannerArgs = new String[]{"All", TheEvent.getmEventId(), String.valueOf(TheEvent.getmEvtAdUrlList().length)};

    bannersDownload = new BannerDownloadTask(this, bannerArgs);
    bannersDownload.fillDefaultBanners(TheEvent.getmEvtAdUrlList().length);

    //Indiquer au contexte que des bannières ont été démarrées au téléchargement
    HashSet<String> newBSet = new HashSet<>(TheEvent.getmEvtAdUrlList().length);
    // Every banner starts as "KO_i", i from 1 to n, until its download reports success.
    for (int i = 0; i < TheEvent.getmEvtAdUrlList().length; i++) {
        newBSet.add("KO_" + (i + 1));
    }
    uPixContext.saveBannersStatus(newBSet);


    //TUNNEL BANNERS HANDLER RUNNABLE
    requestTunnelHandler.postDelayed(tunnelBannersReqRunnable, tunnelTimeOut);
    // The timeout above is armed first so it covers the whole download.
    bannersDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bannerArgs);
}
    }

    /**
     * Downloads the single default banner under id "000000", with status KO_1 until reported, then
     * starts a FileCleanupTask with argument 2.
     */
    public void loadUpixBanner(){

        String[] bannerArgs;
        bannerArgs = new String[]{"All", "000000", String.valueOf(1)};


        bannersDownload = new BannerDownloadTask(this, bannerArgs);

        if (!Dialogs.hasPremiumAccess) {}

        bannersDownload.fillDefaultBanners(1);

        //Indiquer au contexte que des bannières ont été démarrées au téléchargement
        HashSet<String>newBSet = new HashSet<>(1);
        newBSet.add("KO_1");
        uPixContext.saveBannersStatus(newBSet);
        requestTunnelHandler.postDelayed(tunnelBannersReqRunnable, tunnelTimeOut);
        bannersDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bannerArgs);


        FileCleanupTask fCleanupTask = new FileCleanupTask(this, 0);
        fCleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{2});        //2 Bans

    }


    @Override
    public void onStart() {
        super.onStart();

    }



    /**
     * Closes the socket opened in onResume with status 1000, the WebSocket normal closure, and
     * shuts the client's dispatcher threads unless already shut down.
     */
    @Override
    public void onStop() {

        super.onStop();


        mWebSocket.close(1000, "onStop Android");

        if (!client.dispatcher().executorService().isShutdown())
            client.dispatcher().executorService().shutdownNow();

        if (!Dialogs.hasPremiumAccess) {}

    }

    /**
     * Filled in onCreate from the package versionCode and compared with the server version in
     * PostExecuteVersionReq.
     */
    int appVersion = 0;

    /**
     * Arena result. A failure with retries left advances the host and re-posts: with 3 hosts the
     * counter goes 3, 2, 1, 0, giving 4 attempts. After that the event list clears its selection;
     * success opens a SeatFragment with the response as "arenaReq", failure shows the seat-info
     * error.
     */
    @Override
    public void PostExecuteArenaReq(Boolean fsmResponse ) {

        requestTunnelHandler.removeCallbacksAndMessages(null);

        if (!Dialogs.hasPremiumAccess) {};
        String arenaacces;

        if (!fsmResponse) {
            if ((nbRetryArenaReq > 0) && !DEMO) {
                nbRetryArenaReq -= 1;
                uPix3S.advanceHost();
                arenaReqInProgress = false;
                arenaReqHandler.post(arenaReqRunnable);
                return;
            }
        }

        Fragment myFrag;
        myFrag = getSupportFragmentManager().findFragmentById(R.id.place_frag);

        //Nettoyer evénements
        if (myFrag.getClass() == HomeFragment.class)
        {
            ((HomeFragment)myFrag).onLoadFinished();        //EventDeselection
        }
        if (fsmResponse) {
            arenaacces = mArenaReq.response;
        }
        else {
            Dialogs.showMessageDialog(this, this.mCtx, getString(R.string.warning_seatinfo_error));
            arenaacces = "[]";
        }


        if (fsmResponse)
        {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            toolbar.setTitle(getString(R.string.navigation_seat));

            Fragment ArenaFrag = new SeatFragment();

            Bundle params = new Bundle();

            params.putString("arenaReq", arenaacces);
            ArenaFrag.setArguments(params);
            DisplayFragment(ArenaFrag, "FragArena", 0);

        }


    }

    public void DebugModeActivation() {
        // passage du mode debug après plusieurs clics rapprochés

        if (nbEvtClickLeft > 0) {
            // Counts down on each tap; the fifth tap inside 2 s gaps flips debug mode and restores
            // the budget of 4.
            nbEvtClickLeft -= 1;

            resetEvtClick.removeCallbacksAndMessages(null);
            resetEvtClick.postDelayed(new MainActivityTask(this, 13), 2000);
        }
        else {
            resetEvtClick.removeCallbacksAndMessages(null);
            nbEvtClickLeft = 4;

            if (!DEBUG) {
                ActivateDebugMode(false);
            } else {
                CancelDebugMode();
            }
        }
    }

    /**
     * Turns debug mode on, sets Dialogs.hasPremiumAccess and shows the debug menu item.
     */
    public void ActivateDebugMode(boolean DialogDisplay) {

        DEBUG = true;
        Dialogs.hasPremiumAccess = true;
        toolbar.getMenu().findItem(R.id.action_debug).setVisible(true);
    }

    /**
     * Hidden MC toggle with the same five-tap rule. It flips the clock speed, persists MODE_MC and
     * then re-requests the animations through AnimsInContextCheck.
     */
    public void ModeMCActivation() {
        // bascule fastClock / slowClock après plusieurs clics rapprochés

        if (nbAnimClickLeft > 0) {
            nbAnimClickLeft -= 1;

            resetAnimClick.removeCallbacksAndMessages(null);
            resetAnimClick.postDelayed(new MainActivityTask(this, 12), 2000);
        }
        else {
            resetAnimClick.removeCallbacksAndMessages(null);
            nbAnimClickLeft = 4;

            if (TimeRangeSpeed == 1000) {
                fastClock();
                isModeMC = true;
                if (uPixContext.context != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(uPixContext.context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("MODE_MC", true);
                    editor.apply();
                }
            } else {
                slowClock();
                isModeMC = false;
                if (uPixContext.context != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(uPixContext.context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("MODE_MC", false);
                    editor.apply();
                }
            }
            AnimsInContextCheck();
        }
    }


    /**
     * Normal-speed toolbar clock: the clock runnable is removed and posted again with no delay,
     * the MC tap budget reset and the banner slots reset.
     */
    public void slowClock() {

        displayInternalClock = true;
        TimeRangeSpeed = 1000;          //normal speed 1000
        DisplayClockHandler.removeCallbacks(DisplayClockRunnable);
        DisplayClockHandler.postDelayed(DisplayClockRunnable, 0);
        nbAnimClickLeft = 4;

        //Envoi du flag Animation au fragment EventFragment
        if (!Dialogs.hasPremiumAccess) {}
        Fragment frag = mFragmentManager.findFragmentByTag("FragOther");
        if (frag != null)
            if (frag.getClass().equals(BannerFragment.class))
                ((BannerFragment)frag).resetSlots();

    }

    /**
     * Opens the MC activity with the time reference and the current sequence's data.
     */
    public void startMCAnimation() {

        if (!Dialogs.hasPremiumAccess) {}
        Intent intent = new Intent().setClass(mCtx, ActivityMCmode.class);
        intent.putExtra("MC_NUMERO_ANIM", ThePixSeq.currentNum);
        intent.putExtra("MC_ELAPSE_TIME", timeManager.elapsedAtServerTime);
        intent.putExtra("MC_REF_TIME", timeManager.serverTime);
        int mcLength = ThePixSeq.sumDurationsByNum(ThePixSeq.currentNum);
        int mcStart = ThePixSeq.getStart(ThePixSeq.currentNum);
        String mcPixName = ThePixSeq.getShortName(ThePixSeq.currentNum);
        intent.putExtra("MC_LENGTH", mcLength);
        intent.putExtra("MC_START", mcStart);
        intent.putExtra("MC_PIX_NAME", mcPixName);
        intent.putExtra("MC_EVT_ID", selectedEvent.getmEventId());

        // Launched only when the start is above -100 and the length positive; otherwise an error
        // toast appears.
        if ((mcStart > -100) && (mcLength > 0))
            startActivityForResult(intent, RC_MC_MODE);
        else    showToast(mCtx, getResources().getString(R.string.mc_nopixseq_error));

    }


    /**
     * Resets the blink counter and posts shareMenuRunnable after 2 s on a new handler.
     */
    public void shareBlink() {

        nbShareBlink = 0;
        shareMenuHandler = new Handler();
        shareMenuHandler.postDelayed(shareMenuRunnable, 2000);


    }

    /**
     * Shows the stats dialog with a count; OK and Share use StatsDialogClickListener codes 0 and
     * 1, and the dialog is kept for onPause.
     */
    public void displayStats(int nbreSPS) {


        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.simple_alert_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.DialogStyleActiviy);
        builder.setCancelable(true);
        builder.setView(dialogLayout);

        final AlertDialog myDialog = builder.create();
        statsDialog = myDialog;


        Button buttonOK = dialogLayout.findViewById(R.id.OK_button_info);
        Button buttonShare = dialogLayout.findViewById(R.id.share_button);
        TextView nbreTextSPS = dialogLayout.findViewById(R.id.nbre_tiffo);
        // %d formats with the default locale, so some locales show non-Latin digits.
        nbreTextSPS.setText(String.format("%d", nbreSPS));
        buttonOK.setOnClickListener(new StatsDialogClickListener(this, myDialog, 0));
        buttonShare.setOnClickListener(new StatsDialogClickListener(this, myDialog, 1));

        myDialog.show();

    }

    /**
     * Fast clock at speed 100, which also switches the banner panel to its score view slot by slot
     * and, once per panel, offers the host-key dialog.
     */
    public void fastClock() {

        displayInternalClock = true;
        TimeRangeSpeed = 100;          //normal speed 1000
        DisplayClockHandler.removeCallbacks(DisplayClockRunnable);
        DisplayClockHandler.postDelayed(DisplayClockRunnable, 0);
        nbAnimClickLeft = 4;

        //Envoi du nouveau rôle aux UI s'il y en a
        if (!Dialogs.hasPremiumAccess) {}
        Fragment frag = mFragmentManager.findFragmentByTag("FragOther");
        if (frag != null)
            if (frag.getClass().equals(BannerFragment.class)) {
                ((BannerFragment)frag).bannerFront.setVisibility(View.INVISIBLE);
                ((BannerFragment)frag).bannerBack.setVisibility(View.INVISIBLE);
                // A slot id above 0 shows its score; otherwise its status with a centered button.
                // Slots 1 and 3 move their icon to the end of legend1, and slots 3 and 4 move it
                // below the guideline.
                int mNumero = ((BannerFragment)frag).slot1Id;
                if (mNumero > 0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((BannerFragment)frag).slot1.iconImage.getLayoutParams();
                    p.removeRule(RelativeLayout.ALIGN_PARENT_START);     //remise à zéro pour priorité
                    p.addRule(RelativeLayout.ALIGN_END, R.id.legend1);
                    ((BannerFragment)frag).slot1.showScore();

                    ((BannerFragment)frag).answerButton1.setText("1");
                    ((BannerFragment)frag).answerButton1.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                else
                {
                    ((BannerFragment)frag).answerButton1.setGravity(Gravity.CENTER);
                    ((BannerFragment)frag).slot1.showStatus();
                }

                mNumero = ((BannerFragment)frag).slot2Id;
                if (mNumero > 0) {
                    ((BannerFragment)frag).slot2.showScore();
                    ((BannerFragment)frag).answerButton2.setText("2");
                    ((BannerFragment)frag).answerButton2.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                else
                {
                    ((BannerFragment)frag).answerButton2.setGravity(Gravity.CENTER);
                    ((BannerFragment)frag).slot2.showStatus();
                }

                mNumero = ((BannerFragment)frag).slot3Id;
                if (mNumero > 0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((BannerFragment)frag).slot3.iconImage.getLayoutParams();
                    p.removeRule(RelativeLayout.ALIGN_PARENT_START);     //remise à zéro pour priorité
                    p.addRule(RelativeLayout.ALIGN_END, R.id.legend1);
                    p.removeRule(RelativeLayout.ABOVE);
                    p.addRule(RelativeLayout.BELOW, R.id.legend_guideline);
                    ((BannerFragment)frag).slot3.showScore();

                    ((BannerFragment)frag).answerButton3.setText("3");
                    ((BannerFragment)frag).answerButton3.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                else
                {
                    ((BannerFragment)frag).answerButton3.setGravity(Gravity.CENTER);
                    ((BannerFragment)frag).slot3.showStatus();
                }

                mNumero = ((BannerFragment)frag).slot4Id;
                if (mNumero > 0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((BannerFragment)frag).slot4.iconImage.getLayoutParams();
                    p.removeRule(RelativeLayout.ABOVE);
                    p.addRule(RelativeLayout.BELOW, R.id.legend_guideline);
                    ((BannerFragment)frag).slot4.showScore();

                    ((BannerFragment)frag).answerButton4.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                else
                {
                    ((BannerFragment)frag).answerButton4.setText("4");
                    ((BannerFragment)frag).answerButton4.setGravity(Gravity.CENTER);
                    ((BannerFragment)frag).slot4.showStatus();
                }

                //Démarrer le Dialogue
                if (((BannerFragment)frag).hasEvent) {
                    // The host-key dialog is shown at most once per BannerFragment. A key already
                    // validated in preferences skips it and requests statistics.
                    if (!((BannerFragment)frag).resultShown) {
                        ((BannerFragment)frag).resultShown = true;
                        // KEY_VALIDATED is read through the event model's context; without a
                        // validated key the host-key dialog opens, with one statistics are
                        // requested directly.
                        Context uContext = ((BannerFragment)frag).eventModel.context;
                        boolean hasSavedHostKey = false;
                        if (uContext != null)
                            hasSavedHostKey = PreferenceManager.getDefaultSharedPreferences(uContext).getBoolean("KEY_VALIDATED", false);



                        if (!hasSavedHostKey) {

                            Activity mActivity;
                            mActivity = ((BannerFragment)frag).requireActivity();
                            androidx.fragment.app.FragmentActivity dialogContext = ((BannerFragment)frag).activity;
                            LayoutInflater inflaterFrag = mActivity.getLayoutInflater();

                            View dialogLayout = inflaterFrag.inflate(R.layout.host_key_layout, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, R.style.DialogStyleActiviy);
                            builder.setCancelable(true);
                            builder.setView(dialogLayout);
                            final AlertDialog myDialog = builder.create();
                            ((BannerFragment)frag).dialog = myDialog;

                            Button buttonOK = dialogLayout.findViewById(R.id.OK_button_info);
                            Button buttonCancel = dialogLayout.findViewById(R.id.host_cancel_button);
                            EditText editView = dialogLayout.findViewById(R.id.key_edit);

                            buttonOK.setOnClickListener(new ValidationClickListener(((BannerFragment)frag), editView, myDialog));
                            buttonCancel.setOnClickListener(new DialogButtonListener((BannerFragment)frag,myDialog, 0));

                            myDialog.show();



                        }
                        else    {
                            ((BannerFragment)frag).callbacks.getStatistics();
                        }

                    }
                }
            }
    }

    @Override
    public void getStatistics() {
        // A new single-thread executor per call; MultiTaskRunnable code 5 gets a Handler on the
        // main looper.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new MultiTaskRunnable(this, 5, handler));
        // Its thread ends once the task is done.
        executor.shutdown();
    }

    /**
     * Starts an animation at a given server time from a remote command, converting that time into
     * the elapsedRealtime base that ELAPSE_MS_TIFO uses.
     */
    public void remoteStartAtGivenUTCTime(final int remoteAnimNumero, long absTifoRequestRef) {

        if (ThePixSeq.pixSeqs != null) {
            int indexAnim;
            indexAnim = ThePixSeq.indexOfNum(remoteAnimNumero);
            ThePixSeq.currentIndex = indexAnim;
            ThePixSeq.currentNum = remoteAnimNumero;

            if (indexAnim > -1) {

                mIntentFullScreen = IntentFactory.buildAnimationIntent(ThePixSeq, mCtx);
                mIntentFullScreen.putExtra("REMOTABLE", false);
                mIntentFullScreen.putExtra("COUNT_DOWN_COLOR", selectedEvent.getmBtnBG(remoteAnimNumero));

                prepareAnimation = false;

                //Gestion de l'asynchronisme du temps de démarrage.
                long refTime = timeManager.serverTime;
                long refElapsed = timeManager.elapsedAtServerTime;
                long offset = timeManager.clockOffset;
                mIntentFullScreen.putExtra("OFFSET", offset);
                int currentIndex = ThePixSeq.currentIndex;
                // An index outside the list gives a start of 30, which takes the fixed-start path.
                int pixSeqStart = currentIndex >= 0 && currentIndex < ThePixSeq.pixSeqs.size()
                        ? ((PixSeq) ThePixSeq.pixSeqs.get(currentIndex)).getPixSeqStart() : 30;
                if (pixSeqStart > -1) {
                    long elapsed = SystemClock.elapsedRealtime() - refElapsed;
                    if (!Dialogs.hasPremiumAccess) {}
                    // The elapsed terms cancel, leaving refElapsed + absTifoRequestRef - refTime.
                    // Example: refTime 1,000,000, refElapsed 5,000 and request 1,003,000 give
                    // 8,000, whatever the current uptime.
                    mIntentFullScreen.putExtra("ELAPSE_MS_TIFO", refElapsed + elapsed + (absTifoRequestRef - (refTime + elapsed)));
                    mIntentFullScreen.putExtra("MODULO", false);
                } else {
                    int period = ThePixSeq.getTotalDuration(ThePixSeq.currentIndex);
                    if (!Dialogs.hasPremiumAccess) {}
                    if (period > 0) {
                        //Aligner le départ sur la période de l'animation depuis minuit
                        long now = SystemClock.elapsedRealtime() - refElapsed + refTime;
                        // Negative starts mean a repeating sequence: the last period boundary
                        // since the start of the current 86,400,000 ms day of the reference clock
                        // is taken, and it is converted back to the elapsedRealtime base.
                        long dayStart = now / 86400000L * 86400000L;
                        long periodMs = period;
                        // Example: period 60,000 ms and now 125,000 ms into the day give 120,000,
                        // the boundary reached 5 s ago.
                        mIntentFullScreen.putExtra("ELAPSE_MS_TIFO", (now - dayStart) / periodMs * periodMs + dayStart - refTime + refElapsed);
                        mIntentFullScreen.putExtra("MODULO", true);
                    } else {
                        // With no positive period the sequence starts from the current uptime
                        // without alignment.
                        mIntentFullScreen.putExtra("ELAPSE_MS_TIFO", SystemClock.elapsedRealtime());
                        mIntentFullScreen.putExtra("MODULO", false);
                    }
                }
                StartFullScreen(mCtx);

            }
        }

    }


    /**
     * Remote blank screen: one black color for 10,000 ms, started with MODULO and REMOTABLE set
     * and a zero offset.
     */
    public void remoteStartBlackBoard() {

        Intent remoteBlackBoardActivity = new Intent().setClass(mCtx, ActivityFullScreen.class);

        String [] myColorlist = {"#000000"};
        int [] myPixelElapse = {10000};
        remoteBlackBoardActivity.putExtra("COULEURS", myColorlist);
        remoteBlackBoardActivity.putExtra("DUREES", myPixelElapse);
        remoteBlackBoardActivity.putExtra("ANIM_NUM", 1);
        remoteBlackBoardActivity.putExtra("FLASH", false);
        remoteBlackBoardActivity.putExtra("FLAG", false);

        mIntentFullScreen = remoteBlackBoardActivity;
        prepareAnimation = false;
        mIntentFullScreen.putExtra("OFFSET", 0L);
        mIntentFullScreen.putExtra("ELAPSE_MS_TIFO", 100L);
        mIntentFullScreen.putExtra("MODULO", true);
        mIntentFullScreen.putExtra("REMOTABLE", true);
        StartFullScreen(mCtx);

    }


    private void StopAnimsCheckLoop() {
        animsCheckHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Schedules the next status check from EVT_STATUS_LAST_QUERY. Example: a query 36,000 s ago
     * with the 43,200 s interval gives overdue -7200, so the check runs in 7,200,000 ms; a missing
     * key counts as 0 and runs it at once.
     */
    private void StartAnimsCheckLoop() {

        long overdue;

        if (uPixContext.isContextValid()) {
            long nowSeconds = System.currentTimeMillis() / 1000;
            long checkInterval = EvtStatusCheckInterval;
            long lastCheck;
            Context uContext = uPixContext.context;
            lastCheck = uContext == null ? 0: PreferenceManager.getDefaultSharedPreferences(uContext).getLong("EVT_STATUS_LAST_QUERY", 0);
            if (!Dialogs.hasPremiumAccess) {}

            animsCheckHandler.removeCallbacksAndMessages(null);
            overdue = (nowSeconds-(lastCheck+checkInterval));
            if (overdue >=0){
                animsCheckHandler.post(animsCheckRunnable);
            } else {
                animsCheckHandler.postDelayed(animsCheckRunnable, overdue * -1000);
            }
        }
    }

        private void StartFullScreen(Context TheCtx) {
            if (!DEBUG) {

                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // API 26+ vibrates through a 250 ms one-shot effect, older versions for 250 ms.
                // Debug mode skips vibration.
                if (Build.VERSION.SDK_INT >= 26)
                    vibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(250);
            }

            // mIntentFullScreen must already be built by the caller; the result returns under
            // RC_FULL_SCREEN.
            startActivityForResult(mIntentFullScreen, RC_FULL_SCREEN);
        }

    /**
     * The sync-failure message is skipped while Dialogs.hasPendingCancel is set.
     */
    private void SynchroFailed() {

        if (!Dialogs.hasPendingCancel)
            Dialogs.showMessageDialog(this, mCtx, getString(R.string.synchro_failed));

    }


    /**
     * Data callback for both the first load of a place and later updates, told apart by
     * updateDataReq.
     */
    @Override
    public void PostExecuteDataReq(Boolean fsmResponse ) {

        mFragReadyDisplayed = false;
        requestTunnelHandler.removeCallbacksAndMessages(null);

        //Redemander les animations si impossible de joindre le service
        if (!fsmResponse) {
            // Each retry builds a new task from the same raw request, since an AsyncTask can
            // execute only once, and keeps the update flag of the original request.
            if ((nbRetryDataReq > 0) && !DEMO) {
                nbRetryDataReq -= 1;
                uPix3S.advanceHost();
                String rawRequest = mDataReq.rawRequest;
                mDataReq = new DataRequestTask(this, uPix3S);
                mDataReq.buildRequest(rawRequest, uPixContext.currentEvent.getmArenaName());
                Context uContext = uPixContext.context;
                mDataReq.localTimestamp = uContext == null ? 99L : PreferenceManager.getDefaultSharedPreferences(uContext).getLong("EVT_LAST_UPDATE", 99L);
                Boolean[] reqTypeQRCLICK = {updateDataReq};
                requestTunnelHandler.postDelayed(tunnelDataReqRunnable, tunnelTimeOut);
                mDataReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqTypeQRCLICK);
                return;
            }
        }
        Fragment fragActual;


        boolean arenaFragVisible = false;
        if (!Dialogs.hasPremiumAccess) {}
        fragActual = mFragmentManager.findFragmentByTag("FragArena");
        if (fragActual != null)
        {
            if (fragActual.isVisible()) {
                arenaFragVisible = true;
            }
        }

        if (arenaFragVisible) {

            // The seat picker is notified only on a first load; success there needs a response, at
            // least one sequence and no serverEmpty flag.
            if (!updateDataReq)
                ((SeatFragment)fragActual).endSeatRequest((fsmResponse && mDataReq.hasAnySeq) && !mDataReq.serverEmpty);
        }


        //Message d'erreur dans le panneau Ready si on est sur celui-là
        boolean isUpdate = updateDataReq;
        // The ready panel is handled only during an update while it is visible.
        boolean readyFragVisible = false;

        ReadyFragment dFrag;
        dFrag = (ReadyFragment) mFragmentManager.findFragmentByTag("FragReady");
        if (dFrag != null)
        {
            readyFragVisible = dFrag.isVisible();
            readyFragVisible = ((isUpdate) && readyFragVisible);

        }

        if (readyFragVisible) {
            boolean success = fsmResponse;
            boolean timestampError = mDataReq.serverEmpty;
            if (!dFrag.evtChangeRunning)
                dFrag.progressView.setVisibility(View.INVISIBLE);
            dFrag.synchroInProgress = false;      //pour signaler la fin de la synchro au ReadyFragment

            if (success) {
                // A successful update flagged serverEmpty shows the old-data dialog.
                if (timestampError) {
                    Activity activity = dFrag.getActivity();
                    Context context = dFrag.context;
                    LayoutInflater inflater = activity.getLayoutInflater();

                    View dialogLayout = inflater.inflate(R.layout.validation_layout, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
                    builder.setCancelable(true);
                    builder.setView(dialogLayout);
                    final AlertDialog myDialog = builder.create();

                    TextView infoContent = dialogLayout.findViewById(R.id.validation_content);
                    Button buttonOK = dialogLayout.findViewById(R.id.OK_button);
                    Button buttonCancel = dialogLayout.findViewById(R.id.cancel_button);
                    Button buttonClose = dialogLayout.findViewById(R.id.close_button);
                    ImageView headImage = dialogLayout.findViewById(R.id.validation_image);

                    headImage.setImageResource(R.drawable.help_glass);
                    infoContent.setText(context.getResources().getString(R.string.warning_old_transform));
                    buttonOK.setVisibility(View.GONE);
                    buttonCancel.setVisibility(View.GONE);
                    buttonClose.setOnClickListener(new CancelClickListener(myDialog, 1));
                    myDialog.show();

                }
            }
        }



        // On a first load each problem ends the method before anything is saved: serverEmpty opens
        // a non-cancelable dialog, notFound the quit dialog, a failure a toast, and no sequences
        // an event-check dialog.
        boolean displayOnReadyFrag = !updateDataReq;
        if (displayOnReadyFrag) {
            animationFragFirstLoad = true;
            if (mDataReq.serverEmpty) {
                Context context = this.mCtx;
                LayoutInflater inflater = this.getLayoutInflater();

                View dialogLayout = inflater.inflate(R.layout.warn_clock_syn_layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
                builder.setCancelable(false);
                builder.setView(dialogLayout);
                final AlertDialog myDialog = builder.create();
                Button buttonQuit = dialogLayout.findViewById(R.id.account_button);
                Button buttonStay = dialogLayout.findViewById(R.id.back_button);
                buttonQuit.setOnClickListener(new CancelClickListener(myDialog, 10));
                buttonStay.setOnClickListener(new SupportMailListener(context, this.uPixContext, myDialog, 0));

                myDialog.show();
                return;
            } else if (mDataReq.notFound)
            {
                Dialogs.showConfirmQuitDialog(this, this.mCtx, this);
                return;
            }
            else
            {
                if (!fsmResponse) {
                    showToast(this, getResources().getString(R.string.warning_retrieve_failed));
                    return;
                }
                if (!mDataReq.hasAnySeq) {
                    Context context = mCtx;
                    LayoutInflater inflater = this.getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.is_event_ok_layout, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
                    builder.setCancelable(false);
                    builder.setView(dialogLayout);
                    final AlertDialog myDialog = builder.create();
                    Button buttonAccount = dialogLayout.findViewById(R.id.account_button);
                    Button buttonClose = dialogLayout.findViewById(R.id.back_button);
                    buttonAccount.setOnClickListener(new CancelClickListener(myDialog, 11));
                    buttonClose.setOnClickListener(new SupportMailListener(context, this.uPixContext, myDialog, 1));
                    myDialog.show();
                    return;
                }
            }
        }

        // An update that finds the place gone stops the refresh loop, returns to the place screen
        // and offers to quit.
        if (updateDataReq && mDataReq.notFound) {
            updateDataReq = false;
            animsCheckHandler.removeCallbacksAndMessages(null);
            NavigationPlaceManagement();
            Dialogs.showConfirmQuitDialog(this, this.mCtx, this);

        }

        boolean retrieveArenas = mDataReq.requestSent;
        if (retrieveArenas) {
            // An update also refreshes the event list in the background unless an event request is
            // already running.
            if ((!evtReqInProgress) && updateDataReq)
            {
                evtReqInProgress = true;
                mEvtReq = new EvtReqTask(this, uPix3S, this.mCtx, true);
                mEvtReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (DEBUG)
                Dialogs.showToast(this.mCtx, "\uD83D\uDEF0Sauvegarde Animations");
            // After saving, a first load opens the ready panel; an update refreshes the banner
            // panel when it is visible.
            if (SavSeqPix(mDataReq.seqList, mDataReq))
            {
                //Si initialisation du Menu
                if (!updateDataReq)
                {
                    toolbar.setTitle(" ");
                    getSupportActionBar().setDisplayUseLogoEnabled(true);

                    ReadyFragment infoFragment = new ReadyFragment();
                    infoFragment.synchroInProgress = false;      //pour signaler la fin de la synchro au ReadyFragment
                    DisplayFragment(infoFragment, "FragReady", 0);
                    return;
                } else  //Si mise à jour Animations
                {
                    updateDataReq = false;
                    Fragment otherFragment;
                    otherFragment = mFragmentManager.findFragmentByTag("FragOther");
                    if (otherFragment != null) {
                        if (otherFragment.getClass().equals(BannerFragment.class)) {
                            otherFragment = mFragmentManager.findFragmentByTag("FragOther");

                            if (otherFragment != null) {
                                if (otherFragment.isVisible()) {
                                    ((BannerFragment)otherFragment).loadEventState();    //Listview Réinit
                                    ((BannerFragment)otherFragment).bindSlots();
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Event request result for a foreground fetch.
     */
    @Override
    public void PostExecuteEvtReq(Boolean fsmResponse ) {

        if (!Dialogs.hasPremiumAccess) {}

        requestTunnelHandler.removeCallbacksAndMessages(null);

        evtReqInProgress = false;

        // The counter is spent before the test: with 3 hosts it goes 2, 1, 0, giving 3 attempts
        // with 200 ms pauses.
        if (!fsmResponse && !DEMO)
        {
            nbRetryEvtReq --;

            if (nbRetryEvtReq != 0)
            {
                uPix3S.advanceHost();
                evtReqHandler.postDelayed(EvtReqRunnable, 200);
                return;
            }
            else
            {
                // A mandatory list restarts a full pass on the next host every second while online
                // and returns before any failure UI.
                if (evtReqMandatory)
                {
                    nbRetryEvtReq = uPix3S.hostCount;
                    uPix3S.advanceHost();
                    if (!NO_INTERNET)
                    {
                        evtReqHandler.postDelayed(EvtReqRunnable, 1000);
                    }
                    return;
                }
            }
        }

        Fragment fragActual;
        fragActual = getSupportFragmentManager().findFragmentById(R.id.place_frag);

        // A ready panel always ends its change here; after a real failure outside demo it also
        // shows a non-cancelable report dialog.
        if (fragActual != null)
        {
            if (fragActual.getClass() == ReadyFragment.class) {
                ((ReadyFragment)fragActual).endEvtChange();
                 evtChangeInProgress = false;
                if (!fsmResponse && !DEMO) {

                    Context context = mCtx;
                    String message = getResources().getString(R.string.Report_retrieve_failed);
                    LayoutInflater inflater = this.getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.simple_info_layout, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleActiviy);
                    builder.setCancelable(false);
                    builder.setView(dialogLayout);
                    final AlertDialog myDialog;
                    myDialog = builder.create();

                    TextView infoContent = dialogLayout.findViewById(R.id.BannerTextView);
                    infoContent.setText(message);
                    Button bCancel = dialogLayout.findViewById(R.id.cancel_button_info);

                    bCancel.setOnClickListener(new CancelClickListener(myDialog, 8));

                    myDialog.show();
                }
            }
        }

        // Success starts the FileCleanupTask with the events JSON and marks the shared AppState
        // loaded.
        if (fsmResponse) {

            String[] cleanupParams = new String[1];
            AsyncTask cleanupTask = new FileCleanupTask(mCtx, 1);
            cleanupParams[0] = TheEvents.eventsJson;
            cleanupTask.execute(cleanupParams);

            appState.loaded = true;

        }

        else {
            // In debug mode a failure falls back to the bundled list, selects the context event
            // and shows the list.
            if (DEBUG) {
                mFragReadyDisplayed = false;
                evtReqMandatory = false;
                nbRetryEvtReq = 1;

                TheEvents.loadFallback(mCtx);
                TheEvents.selectContextEvent(uPixContext);
                SelectEventFirst();
                Dialogs.showToast(mCtx, getResources().getString(R.string.warning_evtreq_fail_debug_mode));
            }
        }

    }

    /**
     * Background event refresh. The response is parsed into a separate EventStore, so TheEvents
     * and the visible list stay as they are.
     */
    @Override
    public void PostExecuteEvtReqInBackground(Boolean fsmResponse ) {

        evtReqInProgress = false;
        if (!Dialogs.hasPremiumAccess) {}

        if (fsmResponse) {
            String responseEvtReq = mEvtReq.response;
            mFragReadyDisplayed = false;
            evtReqMandatory = false;
            nbRetryEvtReq = 1;


            //BUILD EVENT LIST et retrouver l'événement du contexte
            EventStore eventsPullBG = new EventStore();
            eventsPullBG.parse(responseEvtReq);

            String contextEventId;

            int contextEventIndex = -1;

            Event contextEvent = null;


            if (uPixContext.isContextValid() && (uPixContext.currentEvent.getmEventId() != null)) {

                contextEventId = uPixContext.currentEvent.getmEventId();

                for (int i = 0; i < eventsPullBG.events.size(); i++) {
                    if (Objects.equals(contextEventId, eventsPullBG.events.get(i).getmEventId())) {
                        contextEventIndex = i;
                        if (!Dialogs.hasPremiumAccess) {
                        };
                        // Setting i to the list size ends the loop at the first matching id.
                        i = eventsPullBG.events.size();
                    }
                }
            }

            if (contextEventIndex == -1)
                contextEvent = null;
            else contextEvent = eventsPullBG.events.get(contextEventIndex);       //Evenement du contexte

            //Charger les banners sur l'event du contexte si la liste est sauvegardée
            if (contextEvent != null) {

                // The response is saved and banners reloaded only when the context event is still
                // listed.
                if (LogoStore.saveToFile(mCtx, mEvtReq.response, "evtreq.json")) {
                    loadAdBanners(contextEvent);
                }
            }
        }

        return;
    }

    /**
     * Foreground event success: ends the change, resets the counters, parses into TheEvents,
     * selects the context event, saves the response and shows the list.
     */
    @Override
    public void ProgressEvtReqOK() {


        if (!Dialogs.hasPremiumAccess) {}


        requestTunnelHandler.removeCallbacksAndMessages(null);

        Fragment fragActual;
        fragActual = getSupportFragmentManager().findFragmentById(R.id.place_frag);

        if (fragActual != null)
            if (fragActual.getClass() == ReadyFragment.class) {
                ((ReadyFragment)fragActual).endEvtChange();
                evtChangeInProgress = false;
            }

        String responseEvtReq = mEvtReq.response;
        mFragReadyDisplayed = false;
        evtReqMandatory = false;
        nbRetryEvtReq = 1;
        evtChangeInProgress = false;

        //BUILD EVENT LIST
        TheEvents.parse(responseEvtReq);
        TheEvents.selectContextEvent(uPixContext);

        LogoStore.saveToFile(mCtx, mEvtReq.response, "evtreq.json");
        SelectEventFirst();

    }

    @Override
    public void PostExecuteBanLog(Boolean fsmResponse) {
        if (!Dialogs.hasPremiumAccess) {}

        logTunnelHandler.removeCallbacksAndMessages(null);
        banLogInProgress = false;
        if (!fsmResponse) {
            // Retries the banner log on the next host while its counter lasts; after a success
            // nothing more is done.
            if ((nbRetryBanLog > 0) && !DEMO) {
                nbRetryBanLog -= 1;
                uPix3S.advanceHost();

                banLogHandler.post(banLogRunnable);
            }
        }
    }

    /**
     * Banner download result. Failed entries are rewritten before saving, the visible banner panel
     * is restarted, and the reload check is scheduled 2 s later.
     */
    @Override
    public void PostExecuteBannersDownload(Set<String> resultSet) {
        HashSet<String> checkedStatus = new HashSet<>();
        requestTunnelHandler.removeCallbacksAndMessages(null);

        if (uPixContext.isContextValid()) {
            uPixContext.loadCurrentEvent();

            Event mEvent = uPixContext.currentEvent;
            if (mEvent != null)
                if (mEvent.getmEvtAdUrlList() != null) {
                    String[] adUrls = uPixContext.currentEvent.getmEvtAdUrlList();

                    Object[] results;
                    results = resultSet.toArray();

                    for (int i=0; i<results.length; i++){

                        String currentObject = (String) results[i];
                        if (currentObject.indexOf("KO")>-1)
                        {
                            // The number after '_' is one-based: KO_2 reads adUrls[1]. If that URL
                            // equals the fixed site address the entry is stored as OK_2 instead.
                            String urlOK = adUrls[Integer.parseInt(currentObject.substring(currentObject.indexOf('_') + 1)) - 1];
                            String siteAddress = "https://www.site.example";
                            if (!Dialogs.hasPremiumAccess) {}
                            if (urlOK.equals(siteAddress))
                            {
                                String okValue = "OK"+(currentObject.substring(currentObject.indexOf("_")));
                                checkedStatus.add(okValue);
                            }
                            else checkedStatus.add(currentObject);
                        } else checkedStatus.add(currentObject);
                    }

                    uPixContext.saveBannersStatus(checkedStatus);

                    if (!Dialogs.hasPremiumAccess) {}
                    Fragment fragActual;
                    fragActual = mFragmentManager.findFragmentByTag("FragOther");
                    if (fragActual != null) {
                        if (fragActual.getClass().equals(BannerFragment.class)) {
                            fragActual = mFragmentManager.findFragmentByTag("FragOther");

                            if (fragActual != null) {
                                if (fragActual.isVisible()) {
                                    ((BannerFragment)fragActual).restartBanners();    //display Right and Left Banners
                                }
                            }
                        }
                    }
                    BannersCompleteDownload(2000);
                }
        }
    }

    @Override
    public void PostExecuteBannersReload(boolean result, Set<String> resultSet) {

        if (result){

            uPixContext.saveBannersStatus(resultSet);

            if (!Dialogs.hasPremiumAccess) {}
            Fragment fragActual;
            fragActual = mFragmentManager.findFragmentByTag("FragOther");
            if (fragActual != null) {
                if (fragActual.getClass().equals(BannerFragment.class)) {
                    fragActual = mFragmentManager.findFragmentByTag("FragOther");

                    if (fragActual != null) {
                        if (fragActual.isVisible()) {
                            ((BannerFragment)fragActual).restartBanners();    //display Right and Left Banners
                        }
                    }
                }
            }
        }

        // Scheduled whatever the result; BannersCompleteDownload posts another reload only while a
        // KO entry remains, so the loop ends once every banner succeeds.
        BannersCompleteDownload(2000);
    }

    /**
     * An event removed while no change is running shows progress on the ready panel and starts the
     * version check.
     */
    public void onEventRemoved() {

        boolean displayOnReadyFrag = !evtChangeInProgress;
        if (displayOnReadyFrag)
        {

            if (!Dialogs.hasPremiumAccess) {}
            ReadyFragment infoFragment = (ReadyFragment) mFragmentManager.findFragmentByTag("FragReady");
            if (infoFragment != null) {
                infoFragment.progressView.setVisibility(View.VISIBLE);
                infoFragment.evtChangeRunning = true;
                checkVersionApp();      //VERSION CHECK

            }
        }
    }

    /**
     * Version request result. A failure rotates hosts; success either records the check and goes
     * on, or asks for an update.
     */
    @Override
    public void PostExecuteVersionReq(Boolean fsmResponse ) {

        requestTunnelHandler.removeCallbacksAndMessages(null);

        if (fsmResponse) {
            versionReqInProgress = false;
            Integer versionServeur = mVersionReq.serverVersion;
            if (!Dialogs.hasPremiumAccess) {}



            // A server version not above appVersion counts as current.
            if (versionServeur <= appVersion) {


                //Version à jour : mémoriser la date du contrôle
                Context uContext = uPixContext.context;
                if (uContext != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(uContext).edit();
                    // Stored in seconds, like the other check times.
                    editor.putLong("VERSION_LAST_CHECK", System.currentTimeMillis()/1000);
                    editor.apply();
                }

                Fragment infoFragment;
                infoFragment = mFragmentManager.findFragmentByTag("FragReady");
                if (infoFragment != null) {
                    evtChangeInProgress = false;
                    ((ReadyFragment) infoFragment).versionChecked(true);
                }



                // If the event list is present the events are fetched next over every host.
                infoFragment = mFragmentManager.findFragmentByTag("FragEvent");
                if (infoFragment != null) {


                    nbRetryEvtReq = uPix3S.hostCount;
                    evtReqHandler.post(EvtReqRunnable);

                    return;
                }

                return;
            }

            else
            {
                Fragment infoFragment;
                infoFragment = mFragmentManager.findFragmentByTag("FragReady");
                if (infoFragment != null) {

                    evtChangeInProgress = false;
                    ((ReadyFragment) infoFragment).versionChecked(false);
                }

                // A newer server version reports versionChecked(false) and opens the rate dialog.
                Dialogs.showRateDialog(this, mCtx, false);

                return;

            }

        } else {        //VERIF DE L'ANTI BOUCLE LORS DU VERSION CHECK
            // Rotates through hosts until switchCount reaches hostCount. Callers reset switchCount to 0 before
            // each fresh version check, so one pass covers every host.
            if (uPix3S.switchCount < uPix3S.hostCount) {
                uPix3S.advanceHost();
                if (!Dialogs.hasPremiumAccess) {}
                versionReqInProgress = false;
                versionReqHandler.post(VersionReqRunnable);

                return;
            } else {

                versionReqInProgress = false;

                // Without a ready panel the version request is re-posted after 1 s.
                if (!EndOfEvtChangeFromReady())
                    versionReqHandler.postDelayed(VersionReqRunnable, 1000);

                if (evtReqMandatory) {

                    nbRetryEvtReq = uPix3S.hostCount;
                    uPix3S.advanceHost();
                    if (!NO_INTERNET){
                        evtReqHandler.postDelayed(EvtReqRunnable, 1000);
                    }
                }
            }
        }

    }

    @Override
    public void OlaFlashSelected(int mColorNumber) {

        if (!Dialogs.hasPremiumAccess) {}

        // olaRunning blocks a second color activity until handleAfterOlaColor clears it.
        if (!olaRunning) {
            olaRunning = true;
            if (mColorNumber > 0) {
                Intent olaIntent = new Intent().setClass(mCtx, ActivityOlaColor.class);
                olaIntent.putExtra("IS_OLA_COLOR", false);
                olaIntent.putExtra("OLA_MODE_FLASH", mColorNumber);

                startActivityForResult(olaIntent, RC_OLA_COLOR);
            }
        }
    }

    @Override
    public void OlaColorSelected(int mColorNumber, int[] mColorList, boolean useOnceMode) {

        if (!Dialogs.hasPremiumAccess) {}

        if (!olaRunning) {
            olaRunning = true;

            if (mColorNumber > 0) {
                Intent olaIntent = new Intent().setClass(mCtx, ActivityOlaColor.class);
                olaIntent.putExtra("IS_OLA_COLOR", true);
                olaIntent.putExtra("OLA_COLOR_NB", mColorNumber);
                olaIntent.putExtra("OLA_COLOR_SEQUENCE", mColorList);
                olaIntent.putExtra("OLA_COLOR_ONCE", useOnceMode);
                startActivityForResult(olaIntent, RC_OLA_COLOR);

            }
        }
    }

    /**
     * Seat chosen: requests the animation data for that place as a first load.
     */
    @Override
    public void onSeatSelected(String cmdInfoPlace) {

        String saveDataStatus;
        long saveDataTime;
        long nowDataStamp = 0;

        if (!Dialogs.hasPremiumAccess) {}

        Context uContext;
        uContext = uPixContext.context;
        if (uContext != null) {
            SharedPreferences uPref = PreferenceManager.getDefaultSharedPreferences(uContext);
            // cmdInfoPlace in the context is refreshed from CMD_INFO_PLACE, while the request
            // below uses the parameter.
            uPixContext.cmdInfoPlace = uPref.getString("CMD_INFO_PLACE", "");
            saveDataStatus = uPref.getString("CMD_EVT_STATUS", "");
            saveDataTime = uPref.getLong("EVT_LAST_UPDATE", 0);
            nowDataStamp = uPref.getLong("EVT_STATUS_LAST_QUERY", 0);
        }

        // Demo mode skips the network with an empty DataRequestTask marked successful.
        if (DEMO) {
            mDataReq = new DataRequestTask(this, uPix3S);
            PostExecuteDataReq(Boolean.TRUE);
        } else {
            if (NO_INTERNET) {
                Fragment fragActual;
                fragActual = mFragmentManager.findFragmentByTag("FragArena");
                if (fragActual != null)
                    ((SeatFragment)fragActual).endSeatRequest(false);
                Dialogs.showMessageDialog(this, mCtx, getString(R.string.warning_no_connexion_seat));

            } else {
                // A full host pass is allowed before PostExecuteDataReq gives up.
                nbRetryDataReq = uPix3S.hostCount;
                mDataReq = new DataRequestTask(this, uPix3S);
                mDataReq.buildRequest(cmdInfoPlace, this.uPixContext.currentEvent.getmArenaName());
                updateDataReq = false;                               //Première requête des Animations de la place
                Boolean[] reqTypeQRCLICK = {false};
                requestTunnelHandler.postDelayed(tunnelDataReqRunnable, tunnelTimeOut);


                mDataReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqTypeQRCLICK);
            }
        }
    }

    /**
     * Schedules a banner reload while any stored status is still KO; does nothing for an invalid
     * context.
     */
    public void BannersCompleteDownload(int delayTime) {

        String[] currentListOfURL;

        if (!Dialogs.hasPremiumAccess) {}

        if ((!uPixContext.isContextValid()))         //Evénement du contexte
            return;



        Context mContext = uPixContext.context;
        if (mContext != null) {
            SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            Set<String> currentStringSet = new HashSet<String>();
            // A BANNERS_STATUS value of another type throws ClassCastException and leaves the
            // empty set.
            try {
                currentStringSet = userPrefs.getStringSet("BANNERS_STATUS", new HashSet<String>());
            }
            catch(ClassCastException error) {
                if (!Dialogs.hasPremiumAccess) {}
            }

            currentListOfURL = currentStringSet != null ? currentStringSet.toArray(new String[currentStringSet.size()]) : null;
        } else {currentListOfURL = null;}

        if (currentListOfURL.length>=0) {


            //Recharge les bannières à l'aide d'un String préfixé par Reload
            String[] reloadArgs = new String[currentListOfURL.length + 2];

            // Arguments are "Reload", the stored event id, then the statuses in set order, e.g.
            // {"Reload", id, "OK_1", "KO_2"}.
            reloadArgs[0] = "Reload";


            if (!uPixContext.isContextValid())
                reloadArgs[1] = "000000";
            else {
                    Context uContext = uPixContext.context;
                    reloadArgs[1] = uContext == null ? "000000" : PreferenceManager.getDefaultSharedPreferences(uContext).getString("EVT_ID", "000000");
            }

            Boolean BannerKO = false;
            for (int i=0; i<currentListOfURL.length; i++) {
                reloadArgs[i+2] = currentListOfURL[i];
                if ((currentListOfURL[i]).indexOf("KO") > -1)
                    BannerKO = true;
            }

            if (BannerKO) {
                // A reload still waiting is dropped, so one loop runs and onPause cancels it.
                reloadHandler.removeCallbacksAndMessages(null);
                reloadHandler = new Handler();
                reloadHandler.postDelayed(new MultiTaskRunnable(this, 0, reloadArgs), delayTime);
            }
        }
    }

    /**
     * When the context is invalidated, the default banner is loaded and a reload check scheduled
     * after 100 ms.
     */
    @Override
    public void invalidateUpixContextCallback() {
        loadUpixBanner();
        BannersCompleteDownload(100);
    }

    /**
     * A sleeping screen forces a new clock sync on the next use.
     */
    @Override
    public void ScreenIsGoingToSleep() {
        timeManager.synced = false;
        timeManager.resyncNeeded = true;
        if (!Dialogs.hasPremiumAccess) {}
    }

    /**
     * A deferred animation starts as soon as the reference arrives, whether or not it is good;
     * otherwise a failed reference posts task 11 after 3 s.
     */
    @Override
    public void TimeManagerCallback(Boolean referenceOk) {
        if (prepareAnimation) {
            prepareAnimation = false;
            if (ThePixSeq.scheduleNextTrigger(mIntentFullScreen, timeManager.serverTime, timeManager.elapsedAtServerTime, timeManager.clockOffset))
                StartFullScreen(mCtx);
        } else if (!referenceOk) {
            new Handler().postDelayed(new MainActivityTask(this, 11), 3000L);
        }
    }

    /**
     * The sync-timeout warning appears only with a valid context.
     */
    @Override
    public void TimeManagerTunnelWarning() {
        if (uPixContext.isContextValid()) {
            WarningNoConnection(getString(R.string.warning_tunnel_ntp));
        }
    }

    /**
     * Logs a banner click with a full host pass, unless a log is already marked in progress.
     */
    @Override
    public void onBannerSelected(int index) {
        if (uPixContext.isContextValid())
        {
            if (!banLogInProgress) {
                if (!Dialogs.hasPremiumAccess) {}
                nbRetryBanLog = uPix3S.hostCount;

                banLogInProgress = false;
                indexClickBanner = index;
                banLogHandler.post(banLogRunnable);
            }
        }
    }

    @Override
    public void PostExecuteBackupReq(Boolean success) {
        if (success)
            uPix3S.loadHosts(this);
    }

    /**
     * Replaced on each onResume by connectWSokHTTP and closed in onStop.
     */
    WebSocket	mWebSocket;
    private OkHttpClient client;


    @Override
    public void WSOnFailure() {
        Log.d("WS", "WSOnFailure: ");
    }


    @Override
    public void WSOnClose(int code) {
        Log.d("WS", "WSOnClose: code : " + code);
    }
    /**
     * Remote commands arrive by prefix; other messages are only logged.
     */
    @Override
    public void WSOnMessage(String msg) {

        Log.d("WS", ">>>> MainActivity WSOnMessage: " + msg);

        if (msg.startsWith("startAnimUTCTime:")) {
            if (uPixContext.isContextValid()) {
                if (uPixContext.currentEvent != null && uPixContext.currentEvent.getRemotable())
                {
                    String [] strArray = null;
                    JSONArray	jArray;
                    try {
                        // "startAnimUTCTime:" is 17 characters, so the rest is a JSON array such
                        // as ["2","123456"]: the animation number and the server time in ms.
                        jArray = new JSONArray(msg.substring(17));
                        strArray = new String[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++) {
                            strArray[i] = jArray.getString(i);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    if (strArray.length > 0) {
                        // Acted on only when the current event allows remote control.
                        int anim = Integer.parseInt(strArray[0]);
                        long ms = Long.parseLong(strArray[1]);
                        remoteStartAtGivenUTCTime(anim, ms);
                    }
                }
            }
            return;
        }
        if (msg.startsWith("startAnim:")) {
            if (uPixContext.isContextValid()) {
                if (uPixContext.currentEvent != null && uPixContext.currentEvent.getRemotable())
                {
                    remoteStartBlackBoard();
                }
            }
            return;
        }
        if (msg.startsWith("myPing:")) {
            // Estimates the reference clock now. Example: serverTime 1,000,000,
            // elapsedAtServerTime 5,000 and uptime 7,500 give 1,002,500, sent back as
            // "AND:@1002500 " followed by the ping text.
            long elapseRealTimems = SystemClock.elapsedRealtime() - this.timeManager.elapsedAtServerTime;
            long futureUTCTimeMs = elapseRealTimems + this.timeManager.serverTime;
            msg = "AND:@"+ futureUTCTimeMs + " " + msg;
 			mWebSocket.send(msg);
            return;
        }

    }
}
