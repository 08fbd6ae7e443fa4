/*
 * Runs one of several jobs chosen by a task id, so a single Runnable type can be posted to
 * Handlers to start a BannerDownloadTask, drive the MC-mode player and colour clock, flash Ola
 * colours, query the server and show its result. The target and argument are plain Objects that
 * each case casts to the types it needs, so the creator must pair the id with matching objects.
 * Cases 2 and 3 repost themselves to keep animating until a stop condition is met. The default
 * case queries the server over sockets, then posts a case 4 runnable wrapping itself to the given
 * Handler so the result reaches the MainActivity.
 */
package com.syvivio.upixarena.Views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvivio.upixarena.Controllers.BannerDownloadTask;
import com.syvivio.upixarena.Controllers.ServerExchange;
import com.syvivio.upixarena.Model.HostRotator;
import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.Locale;

public final class MultiTaskRunnable implements Runnable {
   public final int taskId;
   public final Object target;
   public final Object argument;

   /**
    * The caller must match target and argument to taskId: for example id 0 needs a MainActivity
    * and a String array, id 2 an ActivityMCmode and a Handler, and the default id a MainActivity
    * and a Handler.
    */
   public MultiTaskRunnable(Object target, int taskId, Object argument) {
      this.taskId = taskId;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch(this.taskId) {
      case 0: {
         boolean debug = Dialogs.hasPremiumAccess;
         MainActivity mainActivity = (MainActivity)this.target;
         String[] banners = (String[])this.argument;
         // The task is stored on the activity before it is started, and it receives the same
         // banner array both in its constructor and in execute.
         mainActivity.bannersDownload = new BannerDownloadTask(mainActivity, banners);
         mainActivity.bannersDownload.execute(banners);
         break;
      }
      case 1: {
         ActivityMCmode mcMode = (ActivityMCmode)this.target;
         mcMode.startPlayer.start();
         mcMode.startButton.setText("ON AIR");
         mcMode.startButton.setTextColor(mcMode.getResources().getColor(R.color.audiowaveColor));
         mcMode.startButton.setBackgroundResource(R.drawable.buttonback);
         // The argument must be a Boolean: true computes the delay from startMode and lengthMs,
         // while false uses lengthMs directly as delaySeconds before the alarms are scheduled.
         if ((Boolean)this.argument) {
            mcMode.computeDelay(0, mcMode.startMode, mcMode.lengthMs);
            mcMode.scheduleMediaAlarms();
         } else {
            mcMode.delaySeconds = mcMode.lengthMs;
            mcMode.scheduleMediaAlarms();
         }
         break;
      }
      case 2: {
         // Steps through the colour sequence according to the elapsed time
         long elapsed = SystemClock.elapsedRealtime() - ((ActivityMCmode)this.target).startTime;
         Handler handler = (Handler)this.argument;
         // A negative elapsed time means the start time is still ahead, so it only keeps polling
         // every 16 ms without touching the colour.
         if (elapsed < 0L) {
            handler.postDelayed(this, 16L);
            break;
         }

         // Once calibrationMs has passed, it restores the clock background, releases the extra
         // player and re-runs onResume, then returns without reposting, which ends the loop.
         if (elapsed >= ((ActivityMCmode)this.target).calibrationMs) {
            ((ActivityMCmode)this.target).clock.setBackgroundColor(0);
            ((ActivityMCmode)this.target).extraPlayer.release();
            ((ActivityMCmode)this.target).onResume();
            break;
         }

         // sequenceStep is kept on the activity and only moves forward, to the first step whose
         // cumulative delay is not below elapsed, capped at the last index so the array is never
         // overrun. With delays {500, 1000, 1500} and elapsed 1200, the step goes 0, 1, 2 and
         // stops at the last index; at elapsed 700 it stops at 1.
         while(elapsed > (long)((ActivityMCmode)this.target).cumulativeDelays[((ActivityMCmode)this.target).sequenceStep] && ((ActivityMCmode)this.target).sequenceStep < ((ActivityMCmode)this.target).cumulativeDelays.length - 1) {
            ActivityMCmode mcMode = (ActivityMCmode)this.target;
            mcMode.sequenceStep = mcMode.sequenceStep + 1;
         }

         ((ActivityMCmode)this.target).clock.setBackgroundColor(Color.parseColor(((ActivityMCmode)this.target).colorSequence[((ActivityMCmode)this.target).sequenceStep]));
         handler.postDelayed(this, 16L);
         break;
      }
      case 3: {
         ActivityOlaColor olaColor = (ActivityOlaColor)this.target;
         // The counter wraps modulo colorCount: with three colours it goes 1, 2, 0, 1 and so on,
         // and coming back to 0 marks a full pass.
         olaColor.flashCounter = (olaColor.flashCounter + 1) % olaColor.colorCount;
         // Without playOnce it keeps reposting itself every 750 ms; with playOnce, the run stops
         // at the first wrap back to zero.
         if (!olaColor.playOnce || olaColor.flashCounter != 0) {
            ((View)this.argument).setBackgroundColor(olaColor.colorSequence[olaColor.flashCounter]);
            olaColor.colorHandler.postDelayed(this, 750L);
         } else {
            // A single run is over: vibrate and finish
            Vibrator vibrator = (Vibrator)olaColor.getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists only from API level 26, so older devices use the
            // duration-only call.
            if (Build.VERSION.SDK_INT >= 26) {
               vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
               vibrator.vibrate(100L);
            }
            olaColor.stopAll();
         }
         break;
      }
      case 4:
         ((MainActivity)((MultiTaskRunnable)this.target).target).displayStats(((ServerExchange)this.argument).state);
         break;
      default: {
         // With no context, or no stored EVT_ID, the id "000000" is used.
         Context context = ((MainActivity)this.target).uPixContext.context;
         String eventId;
         if (context == null) {
            eventId = "000000";
         } else {
            eventId = PreferenceManager.getDefaultSharedPreferences(context).getString("EVT_ID", "000000");
         }

         ServerExchange exchange = new ServerExchange(eventId);
         String request = (String)exchange.target;
         boolean debug = Dialogs.hasPremiumAccess;

         // Disable DNS caching
         try {
            // Setting the cache TTL to zero in both the system and security properties is
            // process-wide, and it is done before the addresses below are resolved.
            System.setProperty("networkaddress.cache.ttl", "0");
            Security.setProperty("networkaddress.cache.ttl", "0");
         } catch (SecurityException | NullPointerException e) {
            debug = Dialogs.hasPremiumAccess;
         }

         // Asks each host in turn: numeric replies are added up, "ko" or a non-numeric reply stops the loop
         Socket socket = null;
         // At most two attempts are made: the first uses the rotator's current host, and the
         // second advances it first. A timeout or I/O failure closes the socket if one exists and
         // moves on to the next attempt. A numeric reply does not stop the loop, so both hosts can
         // be asked and their counts summed into state.
         for (int attempt = 0; attempt < 2; attempt++) {
            HostRotator hostRotator = (HostRotator)exchange.tintInfo;
            if (attempt > 0) {
               hostRotator.advanceHost();
            }

            String host = hostRotator.host;
            int port = hostRotator.port;
            boolean isKo;
            try {
               InetSocketAddress address = new InetSocketAddress(host, port);
               socket = new Socket();
               // Both the connect and each read are bounded to 3000 ms, and going over either one
               // lands in the SocketTimeoutException branch.
               socket.connect(address, 3000);
               socket.setSoTimeout(3000);
               PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
               BufferedInputStream stream = new BufferedInputStream(socket.getInputStream());
               // Messages are framed by a five-digit length followed by a space
               writer.print(String.format(Locale.ROOT, "%05d", request.length()) + " " + request);
               writer.flush();
               // The reply is kept in fallbackTint so that the later parse reads the same text.
               isKo = (exchange.fallbackTint = Dialogs.readLengthPrefixedString(stream)).equals("ko");
            } catch (SocketTimeoutException e) {
               debug = Dialogs.hasPremiumAccess;
               if (socket != null) {
                  sayByeAndClose(socket);
               } else {
                  exchange.fallbackTint = "socket null";
               }
               continue;
            } catch (IOException | SecurityException e) {
               e.printStackTrace();
               debug = Dialogs.hasPremiumAccess;
               if (socket != null) {
                  sayByeAndClose(socket);
               } else {
                  exchange.fallbackTint = "socket null";
               }
               continue;
            } catch (Throwable e) {
               debug = Dialogs.hasPremiumAccess;
               if (socket != null) {
                  sayByeAndClose(socket);
               } else {
                  exchange.fallbackTint = "socket null";
               }
               // Any other error still closes the socket before it is rethrown, so no Handler post
               // happens in that case.
               throw e;
            }

            if (isKo) {
               sayByeAndClose(socket);
               break;
            }

            try {
               exchange.state += Integer.parseInt((String)exchange.fallbackTint);
            } catch (NumberFormatException e) {
               // -2 marks a non-numeric reply and replaces any count summed on an earlier attempt.
               exchange.state = -2;
               debug = Dialogs.hasPremiumAccess;
               sayByeAndClose(socket);
               break;
            }
            sayByeAndClose(socket);
         }

         ((Handler)this.argument).post(new MultiTaskRunnable(this, 4, exchange));
         break;
      }
      }
   }

   // Tells the server the session is over, then closes the socket
   private static void sayByeAndClose(Socket socket) {
      // The goodbye uses the same framing as requests, where "00003" is the length of "bye". If
      // the output stream cannot be obtained, the message is skipped but the socket is still
      // closed.
      PrintWriter writer;
      try {
         writer = new PrintWriter(socket.getOutputStream(), true);
      } catch (IOException e) {
         e.printStackTrace();
         writer = null;
      }

      if (writer != null) {
         writer.print("00003 bye");
         writer.flush();
         try {
            // The short pause comes between flushing the goodbye and closing the socket.
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      try {
         socket.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      boolean debug = Dialogs.hasPremiumAccess;
   }
}
