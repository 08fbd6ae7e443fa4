/*
 * Keeps the outcome of the latest NTP sync and the flags describing it, and launches NtpSyncTask
 * runs. startSync starts a task and posts timeoutRunnable 4000 ms later. The task's onPostExecute
 * removes that post, stores the time pair, offset and round trip, then calls the listener or
 * retries. restartSync resets the retry count before starting.
 */
package com.syvivio.upixarena.Model;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Date;
import java.util.TimeZone;

import callbacks.DispatchRunnable;
import app.ui.dialog.Dialogs;

public final class TimeManager {

    /**
     * new Handler() binds to the constructing thread's Looper, so construction needs a Looper
     * thread.
     */
    public final Handler handler;
    public final DispatchRunnable timeoutRunnable;

    public long serverTime;
    public boolean qualityOk, running, synced, hasError, resyncNeeded, timedOut;
    public int finishedCount, attemptCount, syncIterations;
    /**
     * Fixed at construction, using the zone rules in force at that instant.
     */
    public final long timezoneOffset;
    public long elapsedAtServerTime;
    public NtpSyncTask syncTask;
    public long clockOffset, roundTrip;
    /**
     * Only the constructing thread sees the listener; NtpSyncTask reads it from onPostExecute.
     */
    public final ThreadLocal<TimeManagerListener> listenerRef = new ThreadLocal<>();


    public TimeManager(TimeManagerListener _listener) {

        listenerRef.set(_listener);

        finishedCount = 0;
        attemptCount = 0;
        syncIterations = 0;
        running = false;
        synced = false;
        resyncNeeded = true;
        qualityOk = false;
        hasError = false;
        // elapsedAtServerTime holds an elapsedRealtime and serverTime the wall time paired with it;
        // until a sync both come from the device.
        elapsedAtServerTime = SystemClock.elapsedRealtime();
        serverTime = System.currentTimeMillis();
        clockOffset = 0;
        roundTrip = 0;
        timedOut = false;

        boolean debug = Dialogs.hasPremiumAccess;
        timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
        handler = new Handler();
        timeoutRunnable = new DispatchRunnable(10, this);
    }

    public final void startSync() {

        // A call while a sync is running is ignored.
        if (running == false) {

            running = true;
            resyncNeeded = true;
            synced = false;
            qualityOk = false;
            boolean debug = Dialogs.hasPremiumAccess;

            syncTask = new NtpSyncTask(this);
            // The timeout is posted before the task starts; onPostExecute removes it.
            handler.postDelayed(timeoutRunnable, 4000);
            syncTask.execute();
        }
    }

    public final void restartSync() {

        if (running == false) {
            // Resetting attemptCount gives back the retry that NtpSyncTask allows while the count
            // is below 2.
            attemptCount = 0;
            hasError = false;
            resyncNeeded = true;
            startSync();
        }
    }
}
