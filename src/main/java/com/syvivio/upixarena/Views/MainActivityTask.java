/*
 * Runnable that MainActivity posts to its handlers; the task id given at construction selects the
 * job. Ids 1, 3, 15 and the default each start a request task: ban log, arena, event or version.
 * Each first arms a tunnel-timeout runnable after tunnelTimeOut, and an in-progress flag prevents
 * a second concurrent start. Ids 0, 2, 4 and 14 cancel one of those tasks, clear its handler and
 * reset its flag so it can be started again. Ids 6, 8, 9 and 10 repost this same instance to
 * repeat: a context check, a banner download restart, a blinking share icon and the toolbar clock
 * with banner countdowns.
 */
package com.syvivio.upixarena.Views;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syvivio.upixarena.Controllers.BanLogTask;
import com.syvivio.upixarena.Controllers.BannerDownloadTask;
import com.syvivio.upixarena.Controllers.EvtReqTask;
import com.syvivio.upixarena.Controllers.ArenaReqTask;
import com.syvivio.upixarena.Controllers.VersionReqTask;
import com.syvivio.upixarena.Model.TimeManager;
import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;
import text.BannerNames;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class MainActivityTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Version request timeout. Clearing the handler first means this case queues only one
            // retry, two seconds later, and only while EndOfEvtChangeFromReady returns false.
            case 0: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                activity.mVersionReq.cancel(true);
                activity.versionReqHandler.removeCallbacksAndMessages(null);
                activity.versionReqInProgress = false;
                if (!activity.EndOfEvtChangeFromReady()) {
                    activity.versionReqHandler.postDelayed(activity.VersionReqRunnable, 2000);
                }
                return;
            }
            case 1:
                // The flag blocks a second ban log until it is reset, which case 2 does.
                if (!activity.banLogInProgress) {
                    activity.banLogInProgress = true;
                    boolean premiumAccess = Dialogs.hasPremiumAccess;
                    activity.uPixContext.loadCurrentEvent();
                    // The message is four quoted fields separated by spaces: event id, place,
                    // clicked banner index and local time in dd/MM/yyyy HH:mm.
                    StringBuilder sb = new StringBuilder();
                    sb.append("BanLog \"");
                    sb.append(activity.uPixContext.currentEvent.getmEventId());
                    sb.append("\" ");
                    String banlog_str = sb.toString();
                    UpixPrefs upixContext = activity.uPixContext;
                    upixContext.loadPlaceSettings();
                    // desc1Val and desc2Val are joined with no separator, and desc3Val and
                    // desc4Val follow after underscores. The values A, 3, 12 and 5 give A3_12_5.
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(upixContext.desc1Val);
                    sb2.append(upixContext.desc2Val);
                    sb2.append("_");
                    sb2.append(upixContext.desc3Val);
                    sb2.append("_");
                    sb2.append(upixContext.desc4Val);
                    String placeStr = sb2.toString();
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(banlog_str);
                    sb3.append("\"");
                    sb3.append(placeStr);
                    sb3.append("\" ");
                    banlog_str = sb3.toString();
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append(banlog_str);
                    sb4.append("\"");
                    sb4.append(activity.indexClickBanner);
                    sb4.append("\" ");
                    banlog_str = sb4.toString();
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(banlog_str);
                    sb5.append("\"");
                    sb5.append(format.format(date));
                    sb5.append("\"");
                    banlog_str = sb5.toString();
                    // Host and port come from uPix3S. A message of 38 bytes gets the prefix 00038
                    // and a space.
                    activity.banLog = new BanLogTask(activity, activity.uPix3S.host, activity.uPix3S.port);
                    BanLogTask banLogTask = activity.banLog;
                    // Message is prefixed with its length padded to five digits
                    // (the bytes sent, in ASCII digits)
                    banLogTask.message = String.format(Locale.ROOT, "%05d", banlog_str.getBytes().length) + " " + banlog_str;
                    activity.logTunnelHandler.postDelayed(activity.tunnelBanLogRunnable, activity.tunnelTimeOut);
                    activity.banLog.execute();
                }
                return;
            // Ban log timeout. Cancels the task and clears banLogHandler so case 1 can start
            // again. No retry is scheduled.
            case 2: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                activity.banLog.cancel(true);
                activity.banLogHandler.removeCallbacksAndMessages(null);
                activity.banLogInProgress = false;
                return;
            }
            case 3:
                // Requests the arena of the selected event by name, sent as arenaReq followed by
                // the quoted name.
                if (!activity.arenaReqInProgress) {
                    activity.arenaReqInProgress = true;
                    boolean premiumAccess = Dialogs.hasPremiumAccess;
                    String arenaReqQuery = activity.selectedEvent.getmArenaName();
                    activity.mArenaReq = new ArenaReqTask(activity, activity.uPix3S);
                    activity.mArenaReq.request = BannerNames.concat("arenaReq \"", arenaReqQuery, "\"");
                    activity.requestTunnelHandler.postDelayed(activity.tunnelArenaReqRunnable, activity.tunnelTimeOut);
                    activity.mArenaReq.execute();
                }
                return;
            // Arena request timeout. Cancels the task and resets its handler and flag so case 3
            // can run again.
            case 4: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                activity.mArenaReq.cancel(true);
                activity.arenaReqHandler.removeCallbacksAndMessages(null);
                activity.arenaReqInProgress = false;
                // The home UI is reset and the error shown only when HomeFragment is the fragment
                // in place_frag.
                Fragment fragOther = activity.getSupportFragmentManager().findFragmentById(R.id.place_frag);
                if (fragOther.getClass() == HomeFragment.class) {
                    HomeFragment hf = (HomeFragment) fragOther;
                    hf.onLoadFinished();
                    hf.progressBar.setVisibility(View.GONE);
                    hf.fab.setEnabled(true);
                    Dialogs.showMessageDialog(hf.getActivity(), hf.activity, hf.getString(R.string.MSG_No_Internet));
                }
                return;
            }
            // Data request timeout. The error dialog appears only while updateDataReq is false.
            // Before it, a visible seat fragment tagged FragArena is told that its seat request
            // ended with false.
            case 5: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                activity.mDataReq.cancel(true);
                if (!activity.updateDataReq) {
                    SeatFragment seatFragment = (SeatFragment) activity.mFragmentManager.findFragmentByTag("FragArena");
                    if (seatFragment != null && seatFragment.isVisible() && !activity.updateDataReq) {
                        seatFragment.endSeatRequest(false);
                    }
                    Dialogs.showMessageDialog(activity, activity.mCtx, activity.getString(R.string.MSG_No_Internet));
                }
                return;
            }
            // Repeats every EvtStatusCheckInterval seconds; an interval of 30 reposts after 30000
            // ms.
            case 6:
                activity.AnimsInContextCheck();
                activity.animsCheckHandler.postDelayed(this, activity.EvtStatusCheckInterval * 1000);
                break;
            // Warns only while NO_INTERNET is set, and the text depends on whether the context is
            // valid. Without a valid context, noInternetWarning is also set when both
            // evtReqMandatory and firstEvtReqRetry are true.
            case 7:
                if (activity.NO_INTERNET) {
                    if (activity.uPixContext.isContextValid()) {
                        activity.WarningNoConnection(activity.getResources().getString(R.string.No_Internet_Activ));
                    } else {
                        activity.WarningNoConnection(activity.getResources().getString(R.string.NoEventWarning));
                        if (activity.evtReqMandatory && activity.firstEvtReqRetry) {
                            activity.noInternetWarning = true;
                        }
                    }
                }
                break;
            // An AsyncTask can run only once, so a new download task is built with the old task's
            // args. This runnable is reposted after tunnelTimeOut before the new task starts.
            case 8: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                BannerDownloadTask downloadTask = activity.bannersDownload;
                String[] args = downloadTask.args;
                downloadTask.cancel(true);
                activity.bannersDownload = new BannerDownloadTask(activity, args);
                activity.bannersDownload.args = args;
                activity.requestTunnelHandler.postDelayed(this, activity.tunnelTimeOut);
                activity.bannersDownload.execute(args);
                break;
            }
            // Each tick flips the visibility of the first toolbar item and adds one to
            // nbShareBlink. Ticks repost every 750 ms until the count reaches 8. While the count
            // is below 8 a shown item gets the highlight icon, and after that the plain icon.
            // getDrawable(int) needs API 21.
            case 9:
                activity.nbShareBlink++;
                Menu mainMenu = activity.toolbar.getMenu();
                if (mainMenu.getItem(0).isVisible()) {
                    mainMenu.getItem(0).setVisible(false);
                } else {
                    mainMenu.getItem(0).setVisible(true);
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (activity.nbShareBlink < 8) {
                            mainMenu.getItem(0).setIcon(activity.getDrawable(R.drawable.ic_share_highlight));
                        } else {
                            mainMenu.getItem(0).setIcon(activity.getDrawable(R.drawable.ic_share));
                        }
                    }
                }
                if (activity.nbShareBlink < 8) {
                    activity.shareMenuHandler.postDelayed(this, 750);
                    break;
                }
                break;
            // Clock tick. Current time is serverTime plus the time elapsed since it was received
            // plus timezoneOffset, shown as HH:mm:ss. The clock shows in the warning colour when
            // only resyncNeeded is true.
            case 10: {
                int delay = activity.TimeRangeSpeed;
                if (activity.timeManager.synced || activity.timeManager.resyncNeeded) {
                    long timeMillis = ((SystemClock.elapsedRealtime() - activity.timeManager.elapsedAtServerTime) + activity.timeManager.serverTime) + activity.timeManager.timezoneOffset;

                    long time = timeMillis / 1000;
                    // delay is the number of ms left in the current second; at 12:00:00.250 it is
                    // 750. Hours wrap at 24 and minutes at 60.
                    delay = 1000 - ((int) (timeMillis % 1000));
                    long seconds = time % 60;
                    String timeStr = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeMillis) % 24,
                            TimeUnit.MILLISECONDS.toMinutes(timeMillis) % TimeUnit.HOURS.toMinutes(1),
                            seconds);
                    if (activity.displayInternalClock) {
                        activity.toolbar.setSubtitle(timeStr);
                        if (activity.timeManager.synced) {
                            activity.toolbar.setSubtitleTextColor(activity.getResources().getColor(R.color.colorContents));
                        } else {
                            activity.toolbar.setSubtitleTextColor(activity.getResources().getColor(R.color.colorWarning));
                        }
                    } else {
                        activity.toolbar.setSubtitle(" ");
                    }
                    // Countdowns run only at the 100 ms rate and with a confirmed sync. They use
                    // time without timezoneOffset reduced to time of day, so 90061000 becomes
                    // 3661000, which is 01:01:01.
                    if (activity.TimeRangeSpeed == 100 && activity.timeManager.synced) {
                        long offsetTime = (SystemClock.elapsedRealtime() - activity.timeManager.elapsedAtServerTime) + activity.timeManager.serverTime;
                        // Time of day in milliseconds
                        offsetTime = offsetTime - ((offsetTime / 86400000) * 86400000);
                        boolean premiumAccess = Dialogs.hasPremiumAccess;
                        Fragment otherFragment = activity.mFragmentManager.findFragmentByTag("FragOther");
                        if (otherFragment != null && otherFragment.getClass().equals(BannerFragment.class)) {
                            BannerFragment frag = (BannerFragment) otherFragment;
                            // Each slot with a positive id gets its own countdown from its
                            // sequence level, flag and text views.
                            if (frag.slot1Id > 0) {
                                frag.updateCountdown(offsetTime, frag.eventModel.seqLevel1, frag.slot1Flag, frag.slot1.placeholderText, frag.slot1.scoreText);
                            }
                            if (frag.slot2Id > 0) {
                                frag.updateCountdown(offsetTime, frag.eventModel.seqLevel2, frag.slot2Flag, frag.slot2.placeholderText, frag.slot2.scoreText);
                            }
                            if (frag.slot3Id > 0) {
                                frag.updateCountdown(offsetTime, frag.eventModel.seqLevel3, frag.slot3Flag, frag.slot3.placeholderText, frag.slot3.scoreText);
                            }
                            if (frag.slot4Id > 0) {
                                frag.updateCountdown(offsetTime, frag.eventModel.seqLevel4, frag.slot4Flag, frag.slot4.placeholderText, frag.slot4.scoreText);
                            }
                        }
                    }
                }
                // Always reposts, at the next second or after TimeRangeSpeed, whichever is sooner.
                // Before any sync, delay keeps its starting value, so the wait is TimeRangeSpeed.
                activity.DisplayClockHandler.postDelayed(this, Math.min(activity.TimeRangeSpeed, delay));
                break;
            }
            // Replaces the activity's time manager with a new one marked timedOut before
            // restarting sync, so the activity no longer refers to the old instance.
            case 11:
                activity.timeManager = new TimeManager(activity);
                activity.timeManager.timedOut = true;
                activity.timeManager.restartSync();
                break;
            // Resets the animation click allowance to 4.
            case 12:
                activity.nbAnimClickLeft = 4;
                break;
            // Resets the event click allowance to 4.
            case 13:
                activity.nbEvtClickLeft = 4;
                break;
            // Event request timeout. Sets tunnelEvtReq, then cancels and resets like case 0, but
            // retries after one second instead of two.
            case 14: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                activity.tunnelEvtReq = true;
                activity.mEvtReq.cancel(true);
                activity.evtReqHandler.removeCallbacksAndMessages(null);
                activity.evtReqInProgress = false;
                if (!activity.EndOfEvtChangeFromReady()) {
                    activity.evtReqHandler.postDelayed(activity.EvtReqRunnable, 1000);
                }
                return;
            }
            // Runs on the thread pool executor because execute() runs AsyncTasks one at a time on
            // a shared serial executor. appState.loaded is cleared before the task starts.
            case 15:
                if (!activity.evtReqInProgress) {
                    activity.evtReqInProgress = true;
                    boolean premiumAccess = Dialogs.hasPremiumAccess;
                    activity.mEvtReq = new EvtReqTask(activity, activity.uPix3S, activity.mCtx, false);
                    activity.requestTunnelHandler.postDelayed(activity.tunnelEvtReqRunnable, activity.tunnelTimeOut);
                    activity.appState.loaded = false;
                    activity.mEvtReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return;
            // Any other id starts a version request if none is in progress. Case 0 cancels it and
            // retries.
            default:
                if (!activity.versionReqInProgress) {
                    activity.versionReqInProgress = true;
                    boolean premiumAccess = Dialogs.hasPremiumAccess;
                    activity.mVersionReq = new VersionReqTask(activity, activity.uPix3S);
                    activity.requestTunnelHandler.postDelayed(activity.tunnelVersionReqRunnable, activity.tunnelTimeOut);
                    activity.mVersionReq.execute();
                }
                return;
        }
    }
}
