/*
 * Queries NTP servers on a background thread to pair a server time with an elapsedRealtime
 * reading, then hands the result to a TimeManager. The constructor empties InetAddress's private
 * address cache and doInBackground sets the DNS cache TTL to zero, so each attempt resolves a
 * randomly chosen pool host afresh. Each attempt samples the device clocks around one request and
 * keeps their midpoints. A reply under 90 ms ends the loop unless it drifts from the previous
 * sample; otherwise samples may be stored and are averaged when the loop stops. onPostExecute
 * copies the fields into the TimeManager, cancels its pending timeout, and either notifies the
 * listener or starts another sync.
 */
package com.syvivio.upixarena.Model;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Map;
import java.util.Random;

import app.ui.dialog.Dialogs;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public final class NtpSyncTask extends AsyncTask<Void, Void, Boolean> {

    public final String[] ntpServers = {"http://0.fr.pool.ntp.org", "http://1.fr.pool.ntp.org", "http://2.fr.pool.ntp.org", "http://3.fr.pool.ntp.org"};
    /**
     * A ThreadLocal returns a value only on the thread that called set. The task must therefore be
     * constructed on the thread that runs onPostExecute, or get() there returns null.
     */
    public final ThreadLocal<TimeManager> timeManagerRef = new ThreadLocal<>();

    /**
     * These fields hold the latest attempt, or after averaging the mean of the stored samples.
     * onPostExecute copies serverTime, elapsedRealtimeSample, clockOffset and roundTrip from them.
     */
    public long serverTime = System.currentTimeMillis();
    public long elapsedRealtimeSample = 0;
    public long systemTimeSample = 0;
    /**
     * Counts loop iterations, failed ones included; it becomes TimeManager.syncIterations on
     * success.
     */
    public int attemptCount = 0;
    /**
     * Keeps the last non-null offset from any attempt and is never averaged.
     */
    public long clockOffset = 0;
    public long roundTrip = 0;
    public long elapsedSpan = 0;
    public boolean qualityOk;

    public int serverIndex = -1;


    public NtpSyncTask(TimeManager _timeManager) {

        boolean debug = Dialogs.hasPremiumAccess;

        Field addressCache;

        timeManagerRef.set(_timeManager);

        serverIndex = -1;
        qualityOk = false;

        // clear DNS cache
        try {
            // Reads InetAddress's private static addressCache and clears its inner map while
            // holding the cache object's lock. Any reflection failure is printed and ignored, so
            // construction still succeeds.
            addressCache = InetAddress.class.getDeclaredField("addressCache");
            addressCache.setAccessible(true);
            Object object = addressCache.get(null);
            synchronized (object) {
                addressCache = object.getClass().getDeclaredField("cache");
                addressCache.setAccessible(true);
                Map cache = (Map) addressCache.get(object);
                cache.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final Boolean doInBackground(Void... params) {

        boolean debug = Dialogs.hasPremiumAccess;

        long[] serverTimeTmp = new long[10];
        long[] elapsedRealtimeSampleTmp = new long[10];
        long[] systemTimeSampleTmp = new long[10];
        long[] roundTripTmp = new long[10];
        long[] elapsedSpanTmp = new long[10];

        int cnt = 0;

        try {
            // A zero TTL stops lookups from reusing cached answers; an exception from either
            // setter is swallowed.
            System.setProperty("networkaddress.cache.ttl", "0");
            Security.setProperty("networkaddress.cache.ttl", "0");
        } catch (SecurityException e) {
            debug = Dialogs.hasPremiumAccess;
        } catch (NullPointerException e) {
            debug = Dialogs.hasPremiumAccess;
        }

        NTPUDPClient client = new NTPUDPClient();
        // A server that does not answer within 500 ms throws an IOException, which counts as a
        // failed attempt.
        client.setDefaultTimeout(500);

        Random randomServer = new Random();

        boolean goOn = true;
        boolean ret = false;

        // Cancellation is checked only here, before the first attempt, not inside the loop.
        if (isCancelled()) {
            return false;
        }

        // 999999 marks that no previous sample has been taken yet
        long prevServerTime = 999999L;
        long prevElapsedRealtimeSample = 999999L;

        while (goOn) {

            try {
                attemptCount++;
                debug = Dialogs.hasPremiumAccess;
                // The server is drawn at random on every attempt, so the same host can repeat.
                serverIndex = randomServer.nextInt(ntpServers.length);
                URL ntpServer = new URL(ntpServers[serverIndex]);
                String ntpServerHost = ntpServer.getHost();
                InetAddress ipAddress = InetAddress.getByName(ntpServerHost);

                client.open();

                long oldTime = System.currentTimeMillis();
                long oldElapseTime = (SystemClock.elapsedRealtime());

                TimeInfo response = client.getTime(ipAddress);

                NtpV3Packet message = response.getMessage();

                long newElapseTime = (SystemClock.elapsedRealtime());

                long newTime = System.currentTimeMillis();
                response.computeDetails();
                Long offset = response.getOffset();
                if (offset != null) {
                    clockOffset = offset;
                }

                // Midpoint of the two elapsedRealtime readings: 1000 and 1080 give a sample of
                // 1040 and an elapsedSpan of 80.
                elapsedRealtimeSample = (oldElapseTime + newElapseTime) / 2;

                long receiveTime = TimeStamp.getTime(message.getReceiveTimeStamp().ntpValue());

                long transmitTime = TimeStamp.getTime(message.getTransmitTimeStamp().ntpValue());

                // Taking the midpoint of the server's receive and transmit stamps splits the
                // server's own processing time.
                serverTime = ((receiveTime + transmitTime) / 2);

                // When the delay is null, roundTrip keeps the previous attempt's value.
                Long rt = response.getDelay();
                if (rt != null) {
                    roundTrip = rt.longValue();
                }

                elapsedSpan = newElapseTime - oldElapseTime;

                systemTimeSample = (newTime + oldTime) / 2;

                if (roundTrip < 90) {

                    // a fast answer ends the sync unless it drifts from the previous sample
                    if (prevElapsedRealtimeSample != 999999L) {

                        // Compares the server-minus-elapsed gap of two samples. A gap of 1,000,000
                        // then 1,000,040 gives a drift of 40, which is under 50, so the sample
                        // counts as consistent.
                        long prevDiff = prevServerTime - prevElapsedRealtimeSample;
                        long diff = serverTime - elapsedRealtimeSample;
                        long drift = Math.abs(prevDiff - diff);
                        if (drift < 50) {
                            // qualityOk is set on these exits and becomes TimeManager.qualityOk.
                            qualityOk = true;
                            ret = true;
                            goOn = false;
                        } else {

                            // A fast reply that drifts is stored rather than accepted; the arrays
                            // hold ten samples.
                            serverTimeTmp[cnt] = serverTime;
                            elapsedRealtimeSampleTmp[cnt] = elapsedRealtimeSample;
                            systemTimeSampleTmp[cnt] = systemTimeSample;
                            roundTripTmp[cnt] = roundTrip;
                            elapsedSpanTmp[cnt] = elapsedSpan;
                            cnt += 1;
                            if (cnt == serverTimeTmp.length)
                                goOn = false;
                        }

                    } else {
                        qualityOk = true;
                        ret = true;
                        goOn = false;
                    }

                    // The reference is updated only after the comparison, so the next attempt is
                    // compared with this one.
                    prevServerTime = serverTime;
                    prevElapsedRealtimeSample = elapsedRealtimeSample;

                } else {

                    // A slow reply from the sixth attempt on ends the loop. Stored samples are
                    // averaged with truncating division (serverTimes 1000 and 1011 give 1005);
                    // with no stored samples the sync fails.
                    if (attemptCount >= 6) {
                        // average the collected samples
                        serverTime = 0;
                        elapsedRealtimeSample = 0;
                        systemTimeSample = 0;
                        roundTrip = 0;
                        elapsedSpan = 0;
                        if (cnt > 0) {
                            for (int i = 0; i < cnt; i++) {
                                serverTime += (serverTimeTmp[i]);
                                elapsedRealtimeSample += (elapsedRealtimeSampleTmp[i]);
                                systemTimeSample += (systemTimeSampleTmp[i]);
                                roundTrip += roundTripTmp[i];
                                elapsedSpan += elapsedSpanTmp[i];
                            }
                            serverTime = serverTime / cnt;
                            elapsedRealtimeSample = elapsedRealtimeSample / cnt;
                            systemTimeSample = systemTimeSample / cnt;
                            roundTrip = roundTrip / cnt;
                            elapsedSpan = elapsedSpan / cnt;
                            ret = true;
                            goOn = false;
                        } else {
                            ret = false;
                            goOn = false;
                        }
                    } else {
                        // A slow reply is stored only when it agrees with the previous sample
                        // within 50 ms. The first slow reply only becomes the reference.
                        if (prevElapsedRealtimeSample != 999999L) {

                            long prevDiff = prevServerTime - prevElapsedRealtimeSample;
                            long diff = serverTime - elapsedRealtimeSample;
                            long drift = Math.abs(prevDiff - diff);
                            if (drift < 50) {

                                serverTimeTmp[cnt] = serverTime;
                                elapsedRealtimeSampleTmp[cnt] = elapsedRealtimeSample;
                                systemTimeSampleTmp[cnt] = systemTimeSample;
                                roundTripTmp[cnt] = roundTrip;
                                elapsedSpanTmp[cnt] = elapsedSpan;
                                cnt += 1;
                                if (cnt == serverTimeTmp.length)
                                    goOn = false;
                            }
                        }

                        prevServerTime = serverTime;
                        prevElapsedRealtimeSample = elapsedRealtimeSample;
                    }

                }

                // The counter starts at 0 per task, so the loop runs at most six attempts; a
                // stored fast reply on the sixth is averaged with the others after the loop.
                if (attemptCount == 6)
                    goOn = false;
                if (attemptCount >= 9)
                    goOn = false;

                debug = Dialogs.hasPremiumAccess;

            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                debug = Dialogs.hasPremiumAccess;
                // Failed attempts retry at once; failing on the sixth ends the sync, true only when
                // samples were stored.
                if (attemptCount == 6)
                    goOn = false;

            } catch (IOException ex) {
                ex.printStackTrace();
                debug = Dialogs.hasPremiumAccess;
                if (attemptCount == 6)
                    goOn = false;

            } catch (SecurityException e) {
                e.printStackTrace();
                debug = Dialogs.hasPremiumAccess;
                if (attemptCount == 6)
                    goOn = false;

            } finally {
                // Closing in finally runs on success and failure alike, so each attempt's open()
                // starts from a closed client.
                client.close();
            }
        }

        // A stop on the sixth attempt by a stored fast reply or a failure averages the stored
        // samples as a slow sixth reply does.
        if (!ret && cnt > 0) {
            serverTime = 0;
            elapsedRealtimeSample = 0;
            systemTimeSample = 0;
            roundTrip = 0;
            elapsedSpan = 0;
            for (int i = 0; i < cnt; i++) {
                serverTime += (serverTimeTmp[i]);
                elapsedRealtimeSample += (elapsedRealtimeSampleTmp[i]);
                systemTimeSample += (systemTimeSampleTmp[i]);
                roundTrip += roundTripTmp[i];
                elapsedSpan += elapsedSpanTmp[i];
            }
            serverTime = serverTime / cnt;
            elapsedRealtimeSample = elapsedRealtimeSample / cnt;
            systemTimeSample = systemTimeSample / cnt;
            roundTrip = roundTrip / cnt;
            elapsedSpan = elapsedSpan / cnt;
            ret = true;
        }

        client.close();
        debug = Dialogs.hasPremiumAccess;

        return ret;
    }

    @Override
    public final void onPostExecute(Boolean result) {

        // onPostExecute runs on the main thread, so the ThreadLocal yields the manager only if the
        // constructor ran there too.
        TimeManager timeManager = timeManagerRef.get();

        // The manager's attemptCount counts finished tasks since restartSync last reset it and
        // decides the retry below.
        timeManager.attemptCount++;
        timeManager.finishedCount++;
        // Removing every pending message also drops the 4000 ms timeout that startSync posted.
        timeManager.handler.removeCallbacksAndMessages(null);

        if (result) {
            timeManager.hasError = false;
            timeManager.synced = true;
            timeManager.resyncNeeded = false;
            // Results are read from the manager's current syncTask, not from this instance.
            NtpSyncTask syncTask = timeManager.syncTask;
            timeManager.qualityOk = syncTask.qualityOk;
            timeManager.syncIterations = syncTask.attemptCount;

            boolean debug = Dialogs.hasPremiumAccess;

            // serverTime and elapsedAtServerTime form a pair: the server time and the elapsedRealtime
            // it was sampled at.
            timeManager.elapsedAtServerTime = syncTask.elapsedRealtimeSample;
            timeManager.serverTime = syncTask.serverTime;
            timeManager.clockOffset = syncTask.clockOffset;
            timeManager.roundTrip = syncTask.roundTrip;
            timeManager.running = false;

            TimeManagerListener listener = timeManager.listenerRef.get();
            listener.TimeManagerCallback(true);

        } else {

            boolean debug = Dialogs.hasPremiumAccess;

            // The first failure leaves the count at 1 and starts a retry; a second failure brings
            // it to 2 and reports false.
            if (timeManager.attemptCount < 2) {

                timeManager.running = false;
                // running must be cleared first, because startSync does nothing while it is true.
                timeManager.startSync();

            } else {
                timeManager.qualityOk = false;
                timeManager.synced = false;
                timeManager.resyncNeeded = true;
                // A roundTrip of -1 marks a failed sync.
                timeManager.roundTrip = -1;
                timeManager.running = false;

                TimeManagerListener listener = timeManager.listenerRef.get();
                listener.TimeManagerCallback(false);
            }
        }
    }
}
