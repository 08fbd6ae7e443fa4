package com.syvivio.upixarena.Model;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Date;
import java.util.TimeZone;

import callbacks.DispatchRunnable;
import app.ui.dialog.Dialogs;

public final class TimeManager {

    public final Handler handler;
    public final DispatchRunnable timeoutRunnable;

    public long serverTime;
    public boolean usingFallback, running, synced, hasError, resyncNeeded, timedOut;
    public int successCount, attemptCount, syncIterations;
    public final long timezoneOffset;
    public long serverOffset;
    public NtpSyncTask syncTask;
    public long networkDelay, roundTrip;
    /**
     * ThreadLocal: only the constructing thread sees the listener; onPostExecute reads it on the
     * main thread, so construct there.
     */
    public final ThreadLocal<TimeManagerListener> listenerRef = new ThreadLocal<>();


    public TimeManager(TimeManagerListener _listener) {

        listenerRef.set(_listener);

        successCount = 0;
        attemptCount = 0;
        syncIterations = 0;
        running = false;
        synced = false;
        resyncNeeded = true;
        usingFallback = false;
        hasError = false;
        // serverOffset holds an elapsedRealtime and serverTime the wall time paired with it; until
        // a sync both come from the device.
        serverOffset = SystemClock.elapsedRealtime();
        serverTime = System.currentTimeMillis();
        networkDelay = 0;
        roundTrip = 0;
        timedOut = false;

        boolean debug = Dialogs.hasPremiumAccess;
        timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
        handler = new Handler();
        timeoutRunnable = new DispatchRunnable(10, this);
    }

    public final void startSync() {

        if (running == false) {

            running = true;
            resyncNeeded = true;
            synced = false;
            usingFallback = false;
            boolean debug = Dialogs.hasPremiumAccess;

            syncTask = new NtpSyncTask(this);
            // onPostExecute clears every callback on this handler, dropping this one when the task
            // finishes first.
            handler.postDelayed(timeoutRunnable, 4000);
            syncTask.execute();
        }
    }

    public final void restartSync() {

        if (running == false) {
            // Resetting attemptCount restores the single automatic retry in onPostExecute.
            attemptCount = 0;
            hasError = false;
            resyncNeeded = true;
            startSync();
        }
    }
}
