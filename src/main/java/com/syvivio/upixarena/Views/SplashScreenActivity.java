/*
 * Splash screen that decides where the app goes after launch. On resume it first sends a user who
 * has not finished the tutorial to ActivityCGU for a result. Otherwise it routes at once if the
 * stored context is valid; if not, it waits for a connection through a broadcast receiver or a
 * default network callback, with a 3.5 s fallback runnable. Once connected it may run a version
 * request and then an event request, each guarded by a 6 s timeout runnable and retried on the
 * next host of eventRoom on failure. Results either finish the activity or open MainActivity or
 * ActivityCGU with the request state as extras.
 */
package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvivio.upixarena.Controllers.ConnectivityReceiver;
import com.syvivio.upixarena.Controllers.VersionReqListener;
import com.syvivio.upixarena.Controllers.EvtReqListener;
import com.syvivio.upixarena.Controllers.EvtReqTask;
import com.syvivio.upixarena.Controllers.NetworkCallbackMonitor;
import com.syvivio.upixarena.Controllers.NetworkMonitor;
import com.syvivio.upixarena.Controllers.NetworkStateListener;
import com.syvivio.upixarena.Controllers.VersionReqTask;
import com.syvivio.upixarena.Model.ContextInvalidationListener;
import com.syvivio.upixarena.Model.HostRotator;
import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.R;
import app.ui.dialog.Dialogs;
import androidx.appcompat.app.AppCompatActivity;
import state.AppState;
import storage.LogoStore;

public class SplashScreenActivity extends AppCompatActivity
        implements EvtReqListener, VersionReqListener,
        NetworkStateListener, ContextInvalidationListener
{
    public static final int INITIAL_STATE = 0;
    public final String logTag = "TagSplash";
    public final String evtRequestFile = "evtreq.json";
    public HostRotator eventRoom;
    /**
     * True while a connectivity receiver or network callback is registered; it prevents
     * registering twice on repeated onResume calls and tells onStop what to unregister.
     */
    public boolean waitingForNetwork = false;
    public Handler timeoutHandler;
    public SplashScreenActivity activity;

    public int minVersion;
    public int currentVersionCode;
    public boolean needsVersionCheck;

    public ConnectivityReceiver connectivityReceiver;
    public NetworkMonitor networkMonitor;
    public boolean connected;

    public EvtReqTask evtReqTask;
    public VersionReqTask versionTask;

    /**
     * Posted with each version or event request and removed when any result arrives, so it runs
     * only if a request takes longer than timeoutMillis.
     */
    public SplashDispatchRunnable timeoutRunnable;
    public final int timeoutMillis = 6000;
    /**
     * When true, request results are ignored, and routeAfterDelay treats the app as offline and
     * posts with no pause.
     */
    public boolean tunnelMode;

    public AppState appState;
    public ProgressBar progressBar;
    public AnimationDrawable logoAnimation;
    public ImageView logoView;
    public UpixPrefs networkChecker;
    public Handler delayHandler;
    public SplashDispatchRunnable splashRunnable;
    public TextView versionText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        activity = this;
        // Creates the shared AppState only once. splashScreenEnabled and loaded are reset to false
        // here and set to true only after a successful event request.
        if (AppState.instance == null) {
            AppState.instance = new AppState();
        }
        // AppState.instance is static, so these resets apply to the one shared object.
        appState = AppState.instance;
        appState.splashScreenEnabled = false;
        appState.loaded = false;
        LogoStore.appContext = this;
        progressBar = findViewById(R.id.progressbar_evt);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.colorUPIX),
                android.graphics.PorterDuff.Mode.SRC_IN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        logoView = findViewById(R.id.imageView_logo_evt);
        logoView.setBackgroundResource(R.drawable.anim_logo_evt);
        // getBackground returns the frame animation just set as background; it is stopped and
        // hidden only when a newer app version is required.
        logoAnimation = (AnimationDrawable) logoView.getBackground();
        logoAnimation.start();
        connected = false;
        // networkChecker supplies the preferences context used throughout, and its isContextValid
        // and isVersionCheckDue results steer routing.
        networkChecker = new UpixPrefs(this, this);
        currentVersionCode = 0;
        String versionName = "";
        // If the package lookup fails, versionCode stays 0 and versionName stays empty, which
        // hides the version label below.
        try {
            final PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            currentVersionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText = findViewById(R.id.textView_version_name);
        if (versionName.length() > 0) {
            String versionTxt = versionName + " (" + currentVersionCode + ")";
            versionText.setText(versionTxt);
        } else {
            versionText.setVisibility(View.INVISIBLE);
        }
        delayHandler = new Handler();
        // Both dispatch runnables are created once and reused: action 0 is the no-network fallback
        // posted from onResume, and action 1 is the request timeout.
        splashRunnable = new SplashDispatchRunnable(this, 0);
        tunnelMode = false;
        timeoutHandler = new Handler();
        timeoutRunnable = new SplashDispatchRunnable(this, 1);
        // -99 stays the minimum version passed to MainActivity unless a version request succeeds.
        minVersion = -99;
        needsVersionCheck = false;
        // A version check is made only when one is due and the stored context is not valid.
        needsVersionCheck = networkChecker.isVersionCheckDue();
        if (networkChecker.isContextValid()) {
            needsVersionCheck = false; //skip version check
        }
        eventRoom = new HostRotator(-1);
    }

    @Override
    public final void onResume() {
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        int noNetworkDelay = 3500;
        Context context = this;

        Context prefsContext = networkChecker.context;
        boolean isTutoDone = prefsContext != null
                && PreferenceManager.getDefaultSharedPreferences(prefsContext).getBoolean("TUTO_DONE", false);
        // Without TUTO_DONE, or with no preferences context, the user goes to ActivityCGU first;
        // onActivityResult handles request code 100.
        if (!isTutoDone) {
            Intent cguIntent = new Intent().setClass(activity,
                    ActivityCGU.class);
            cguIntent.putExtra("IS_FROM_MAIN", false);
            startActivityForResult(cguIntent, 100);
        } else {
            boolean isContextValid = networkChecker.isContextValid();
            if (isContextValid) {
                delayHandler.removeCallbacksAndMessages(null);
                routeAfterDelay();
            } else if (!waitingForNetwork) {
                // splashRunnable fires after 3500 ms unless InternetConnection first removes it
                // from delayHandler.
                delayHandler.postDelayed(splashRunnable, noNetworkDelay);
                waitingForNetwork = true;
                // Below API 24 the CONNECTIVITY_ACTION broadcast is used, since
                // registerDefaultNetworkCallback needs API 24.
                if (android.os.Build.VERSION.SDK_INT < 24) {
                    IntentFilter intentFilter = new
                            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    connectivityReceiver = new ConnectivityReceiver(this);
                    registerReceiver(connectivityReceiver, intentFilter);
                } else {
                    networkMonitor = new NetworkMonitor(context, activity);
                    NetworkCallbackMonitor networkCallback = networkMonitor.callbackMonitor;
                    networkMonitor.connectivityManager.registerDefaultNetworkCallback(networkCallback);
                }
            }
        }
        super.onResume();
    }

    @Override
    public final void onStop() {
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        // Unregisters with the same SDK test used in onResume, so the mechanism removed is the one
        // that was registered.
        if (waitingForNetwork) {
            //registering to the network requires the minimum SDK api level 24
            if (android.os.Build.VERSION.SDK_INT < 24) {
                unregisterReceiver(connectivityReceiver);
            } else {
                networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.callbackMonitor);
            }
            waitingForNetwork = false;
        }
        super.onStop();
    }

    /**
     * Network callback target: cancels the pending fallback, then either starts the version
     * request under the timeout or routes directly.
     */
    @Override
    public final void InternetConnection() {
        delayHandler.removeCallbacksAndMessages(null);
        connected = true;
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        if (needsVersionCheck) {
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
            versionTask = new VersionReqTask(this, eventRoom);
            versionTask.execute();
        } else {
            routeAfterDelay();
        }
    }

    @Override
    public final void InternetDisconnection() {
        connected = false;
    }

    /**
     * Writes the event response to evtreq.json. If the write succeeds, the next screen opens with
     * retry off and this activity stays open. If it fails, the next screen opens with
     * RETRY_EVT_REQ set and this activity finishes.
     */
    @Override
    public final void ProgressEvtReqOK() {
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        timeoutHandler.removeCallbacksAndMessages(null);
        if (!tunnelMode) {
            if (LogoStore.saveToFile(this,
                    evtReqTask.response, evtRequestFile)) {
                launchNextScreen(true, false);
            } else {
                launchNextScreen(true, true);
                finish();
            }
        }
    }

    @Override
    public final void PostExecuteEvtReq(Boolean success) {
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        timeoutHandler.removeCallbacksAndMessages(null);
        if (!tunnelMode) {
            // Success only marks the shared AppState as loaded and finishes; this method starts no
            // next screen.
            if (success) {
                appState.splashScreenEnabled = true;
                appState.loaded = true;
                finish();
            } else {
                HostRotator hostTool = eventRoom;
                // Each failure moves to the next host until switchCount reaches hostCount.
                // After that the next screen opens with the retry flag set.
                if (hostTool.switchCount < hostTool.hostCount) {
                    hostTool.advanceHost();
                    timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
                    evtReqTask = new EvtReqTask(this, eventRoom,
                            this, false);
                    evtReqTask.execute();
                } else {
                    launchNextScreen(true, true);
                    finish();
                }
            }
        }
    }

    /**
     * Chooses the next step after a pause of 1000 ms, or 0 in tunnel mode. Offline, it posts
     * dispatch action 2 if the stored context is valid and action 3 if not. Online with an invalid
     * context it starts the event request on the thread pool under the timeout; online with a
     * valid context it posts action 2.
     */
    public final void routeAfterDelay() {
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        Handler pauseHandler = new Handler();
        int pauseDelay = 1000;
        pauseDelay = (tunnelMode ? 0 : pauseDelay);
        SplashDispatchRunnable versionRunnable = new SplashDispatchRunnable(this, 2);
        SplashDispatchRunnable rateRunnable = new SplashDispatchRunnable(this, 3);
        if (tunnelMode) {
            connected = false;
        }
        if (!connected) {
            boolean isContextValid = networkChecker.isContextValid();
            if (isContextValid) {
                pauseHandler.postDelayed(versionRunnable, pauseDelay);
            } else {
                pauseHandler.postDelayed(rateRunnable, pauseDelay);
            }
        } else {
            boolean isContextValid = networkChecker.isContextValid();
            if (!isContextValid) {
                timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
                evtReqTask = new EvtReqTask(this, eventRoom,
                        this, false);
                // executeOnExecutor runs the task on the shared thread pool rather than the serial
                // executor that plain execute uses.
                evtReqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                pauseHandler.postDelayed(versionRunnable, pauseDelay);
            }
        }
    }

    @Override
    public final void invalidateUpixContextCallback() {
    }

    @Override
    public final void PostExecuteEvtReqInBackground(Boolean success) {
    }

    /**
     * Removing the timeout first keeps it from firing after a result has arrived.
     */
    @Override
    public final void PostExecuteVersionReq(Boolean success) {
        timeoutHandler.removeCallbacksAndMessages(null);
        if (tunnelMode) {
            return;
        }
        if (success) {
            minVersion = versionTask.serverVersion;
            boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
            // An installed versionCode below the server minimum, for example 41 against 42, stops
            // the splash and shows the rate dialog instead of routing.
            if (minVersion > currentVersionCode) {
                logoAnimation.stop();
                logoView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                Dialogs.showRateDialog(this, activity, true);
            } else {
                Context prefsContext = networkChecker.context;
                if (prefsContext != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefsContext).edit();
                    // Stores the time of this successful check in whole seconds since the epoch.
                    editor.putLong("VERSION_LAST_CHECK", System.currentTimeMillis() / 1000L);
                    editor.apply();
                }
                routeAfterDelay();
            }
        } else {
            HostRotator hostTool = eventRoom;
            // Same host rotation as the event request. After the last host, routing continues
            // without a version result, leaving minVersion at -99.
            if (hostTool.switchCount < hostTool.hostCount) {
                hostTool.advanceHost();
                timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
                versionTask = new VersionReqTask(this, eventRoom);
                versionTask.execute();
            } else {
                routeAfterDelay();
            }
        }
    }

    /**
     * Both targets receive the request state and the current host and port of eventRoom. Only
     * MainActivity also gets VERSION_MIN, and only ActivityCGU gets IS_FROM_MAIN false.
     */
    public final void launchNextScreen(boolean eventReqDone, boolean retryEvtReq) {
        boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
        Context prefsContext = networkChecker.context;
        // TUTO_DONE is read again because onActivityResult may have set it since onResume.
        boolean isTutoDone = prefsContext != null
                && PreferenceManager.getDefaultSharedPreferences(prefsContext).getBoolean("TUTO_DONE", false);
        if (isTutoDone) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("EVENT_REQ_DONE", eventReqDone);
            mainIntent.putExtra("RETRY_EVT_REQ", retryEvtReq);
            mainIntent.putExtra("CURRENT_ROOM", eventRoom.host);
            mainIntent.putExtra("CURRENT_DOOR", eventRoom.port);
            mainIntent.putExtra("VERSION_MIN", minVersion);
            mainIntent.putExtra("TUNNEL", tunnelMode);
            startActivity(mainIntent);
        } else {
            Intent cguIntent = new Intent(this, ActivityCGU.class);
            cguIntent.putExtra("EVENT_REQ_DONE", eventReqDone);
            cguIntent.putExtra("RETRY_EVT_REQ", retryEvtReq);
            cguIntent.putExtra("CURRENT_ROOM", eventRoom.host);
            cguIntent.putExtra("CURRENT_DOOR", eventRoom.port);
            cguIntent.putExtra("IS_FROM_MAIN", false);
            cguIntent.putExtra("TUNNEL", tunnelMode);
            startActivity(cguIntent);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the ActivityCGU launch from onResume. onActivityResult runs before
        // the following onResume, so after RESULT_OK that onResume finds TUTO_DONE set; any other
        // result closes the splash.
        if (requestCode == 100) {
            boolean DEBUG_MODE = Dialogs.hasPremiumAccess;
            if (resultCode == Activity.RESULT_OK) {
                Context prefsContext = networkChecker.context;
                if (prefsContext != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefsContext).edit();
                    editor.putBoolean("TUTO_DONE", true);
                    editor.apply();
                }
            } else {
                finish();
            }
        }
    }
}
