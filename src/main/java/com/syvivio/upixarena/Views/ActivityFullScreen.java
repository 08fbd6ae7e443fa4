/*
 * A full-screen activity plays a timed sequence of background colours and can mirror it on the
 * camera torch. onCreate reads the steps and start time from the intent extras and builds running
 * totals. It then counts down to the start, joins an animation already under way, or loops the
 * steps without timing, by posting FullScreenTicker runnables on the handler fields.
 * TimeManagerCallback shifts the start time when the clock offset changes, and a screen-sleep
 * notice marks the clock for resync on the next resume. When remotable, onResume opens a WebSocket
 * whose commands replace the running animation, and the lifecycle methods switch the torch off and
 * tear down handlers, socket and camera.
 */
package com.syvivio.upixarena.Views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.Controllers.ActionReceiver;
import com.syvivio.upixarena.Controllers.ScreenSleepListener;
import com.syvivio.upixarena.Model.TimeManager;
import com.syvivio.upixarena.Model.TimeManagerListener;
import callback.ServiceCallback;
import app.ui.dialog.Dialogs;
import com.syvivio.upixarena.Controllers.WebSocketCallback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import androidx.appcompat.app.AppCompatActivity;

public class ActivityFullScreen extends AppCompatActivity implements TimeManagerListener, ScreenSleepListener, WebSocketCallback {

    public TextView countdownText;
    public ImageView icon;
    public TextView background;
    public TextView statusText;
    public ImageView flashOffIcon, flashOnIcon;
    public final String blackColor = "#000000";
    /**
     * Last clock offset in milliseconds taken from the TimeManager; ping replies add it to
     * System.currentTimeMillis and TimeManagerCallback compares each new offset against it.
     */
    public long offset;
    /**
     * Start instant on the SystemClock.elapsedRealtime scale: onCreate subtracts the current time
     * from it, TimeManagerCallback shifts it, and fade commands overwrite it with the current
     * time.
     */
    public long elapseMs = 0;
    public final int slotA = 16;
    public final int slotB = 16;
    /**
     * Step codes: the first character is '#', '-' or '+', and computeFadeColor always drops it and
     * reads the six hex digits after it.
     */
    public String[] colors = null;
    public int[] durations = null;
    /**
     * Running totals of durations: entry i is the time in ms at which step i ends, counted from
     * the animation start.
     */
    public int[] cumulativeTimes = null;
    public final Handler loopHandler = new Handler();
    public ProgressBar progressBar, spinner;
    public boolean flag;
    public String label;
    public int animNum;
    public String modeText, countDownColor;
    public ActivityFullScreen activity;
    public TimeManager timeManager;
    public Handler timerHandler;
    public ImageButton actionButton;
    public int backPressCount = 2;
    public TextView exitHint;
    public final Handler fadeHandler = new Handler();
    public final Handler timeoutHandler = new Handler();
    public FullScreenCountDown countDown = null;
    /**
     * flashOn records whether the torch was last switched on, so the flash helpers only act when a
     * step changes between black and non-black; resumed blocks switching the torch on while the
     * activity is paused.
     */
    public boolean resumed, dimmed = false, locked = false, remotable, flash, modulo, flashOn = false;
    public boolean started, glassStarted, vibrationDisabled, defaultGlass;
    public ActionReceiver receiver;
    public final ViewClickListener clickListener = new ViewClickListener(0, this);
    public CameraManager cameraManager;
    public String cameraId = null;
    public Camera legacyCamera = null;
    public boolean legacyFlashAvailable = false;
    public Camera.Parameters cameraParams = null;
    /**
     * Set when the screen goes to sleep; onResume then restarts clock sync, and a completed
     * TimeManagerCallback clears it.
     */
    public Boolean needsResync = false;
    public final Random random = new Random();

    public int[] ringColors;
    public int totalDuration;

    public String[] blinkColors;
    public int blinkIndex = 0;
    public final Handler blinkHandler = new Handler();
    public boolean fadeActive = false;
    /**
     * Multiplier for the fade length of later fade commands only; a value of 2 stretches the 950
     * ms fade to 1900 ms.
     */
    public double timeCoeff = 1.0;

    public OkHttpClient webSocketClient;
    public WebSocket webSocketConnection;

    // Couleur du pas "index" à l'instant "elapsed" : interpolation entre la couleur du pas
    // et sa voisine ('-' : précédente, '+' : suivante). En mode flash, renvoie la somme des composantes.
    public static int computeFadeColor(ActivityFullScreen screen, long elapsed, String code, int index) {
        // By default both ends are the step's own colour, so the result is a solid colour and the
        // ratio has no effect.
        String fromColor = "#" + code.substring(1);
        String toColor = "#" + code.substring(1);
        if (code.contains("-")) {
            fromColor = code.replace("-", "#");
            // With '-', the step fades in from the previous step's colour to its own; the first
            // step has no predecessor and stays solid.
            if (index > 0) {
                String previousColor = "#" + screen.colors[index - 1].substring(1);
                toColor = fromColor;
                fromColor = previousColor;
            } else {
                toColor = fromColor;
            }
        }
        if (code.contains("+")) {
            fromColor = code.replace("+", "#");
            // With '+', the step fades out from its own colour to the next step's colour; the last
            // step stays solid.
            if (index < screen.colors.length - 1) {
                toColor = "#" + screen.colors[index + 1].substring(1);
            } else {
                toColor = fromColor;
            }
        }
        int fromRed = Color.red(Color.parseColor(fromColor));
        int fromBlue = Color.blue(Color.parseColor(fromColor));
        int fromGreen = Color.green(Color.parseColor(fromColor));
        int toRed = Color.red(Color.parseColor(toColor));
        int toBlue = Color.blue(Color.parseColor(toColor));
        int toGreen = Color.green(Color.parseColor(toColor));
        int duration = screen.durations[index];
        float ratio;
        if (duration > 0) {
            // The ratio falls from 1 at the step start to 0 at its end, so the colour moves from
            // fromColor to toColor; for a 950 ms step ending at 1000 ms, elapsed 525 gives ratio
            // 0.5, and a red going from 200 to 0 becomes 100.
            ratio = (float) (screen.cumulativeTimes[index] - elapsed) / duration;
        } else {
            ratio = 1.0F;
        }
        // Each channel is capped at 255 in case a ratio above 1, from an elapsed time before the
        // step start, pushes it past the range.
        int red = Math.min(255, toRed + (int) ((fromRed - toRed) * ratio));
        int blue = Math.min(255, toBlue + (int) ((fromBlue - toBlue) * ratio));
        int green = Math.min(255, toGreen + (int) ((fromGreen - toGreen) * ratio));
        // In flash mode the caller gets the channel sum instead of a colour, so any result above
        // zero means a lit step.
        return screen.flash ? red + blue + green : Color.argb(255, red, green, blue);
    }

    public static void applyLegacyFlashForColor(ActivityFullScreen screen, String color) {
        // Black is matched as the exact string "#000000"; any other spelling of black counts as a
        // lit colour and switches the torch on.
        if (color.equals(screen.blackColor)) {
            if (screen.flashOn) {
                // uniquement dessiner le flash qui s'éteint une seule fois lors du changement de couleur
                try {
                    screen.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    screen.legacyCamera.setParameters(screen.cameraParams);
                    screen.legacyCamera.startPreview();
                } catch(Exception e) {
                    Log.e("Flash", "Flash pre21 Camera issue");
                }
                screen.flashOffIcon.setVisibility(View.VISIBLE);
                screen.flashOnIcon.setVisibility(View.GONE);
            }
            screen.flashOn = false;
        } else {
            // While paused, flashOn still becomes true without touching the torch; onResume resets
            // it to false so the next lit step switches the torch on.
            if (!screen.flashOn) {
                // uniquement dessiner le flash qui s'allume une seule fois lors du changement de couleur
                if (screen.resumed) {
                    try {
                        screen.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        screen.legacyCamera.setParameters(screen.cameraParams);
                        screen.legacyCamera.startPreview();
                    } catch(Exception e) {
                        Log.e("Flash", "Flash pre21 Camera issue");
                    }
                    screen.flashOffIcon.setVisibility(View.GONE);
                    screen.flashOnIcon.setVisibility(View.VISIBLE);
                }
                screen.flashOn = true;
            }
        }
    }

    @Override
    public final void ScreenIsGoingToSleep() {
        needsResync = true;
    }

    // Time Manager Callback
    @Override
    public final void TimeManagerTunnelWarning(){}

    // Time Manager Callback
    @Override
    public final void TimeManagerCallback(Boolean isNeedingRecalibration) {
        // offset holds the last clock offset in ms. The target time is shifted by the old offset
        // minus the new one. Example: old 120, new 80, elapseMs 10000 becomes 10000 - 80 + 120 =
        // 10040.
        long newOffset = timeManager.clockOffset;

        long previousOffset = offset;
        elapseMs = elapseMs - newOffset + previousOffset;

        // The new offset is stored so that the next callback corrects relative to this one.
        offset = newOffset;
        // The new offset has now been applied, so onResume does not need to restart the sync.
        needsResync = false;
    }

    @Override
    public final void WSOnClose(int closeCode){
        Log.d("WS", "WSOnClose: code : " + closeCode);
    }

    @Override
    public final void WSOnMessage(String message) {

        // gameOver is handled even when remote control is off, by passing the background view to
        // the same click listener as the action button.
        if(message.startsWith("gameOver")) {
            clickListener.onClick(background);
        }
        if(message.startsWith("myPing:")){
            // Ping reply format: "AND:@", the local wall clock plus the offset in ms, a space,
            // then the original message echoed back.
            webSocketConnection.send("AND:@" + String.valueOf(System.currentTimeMillis() + offset) + " " + message );
        }else if(remotable) {
            Log.d("WS", "<<< FullScreen Activity : WSOnMessage: " + message);

            if (message.startsWith("color:")) {
                String color = message.substring("color:".length());
                // Validation runs before the callbacks are cancelled, so a bad colour leaves the
                // current animation running.
                if (!isColor(color)) {
                    Log.w("WS", "couleur invalide : " + color);
                    return;
                }
                // Each drawing command cancels the blink, loop and fade callbacks first, so an older
                // animation cannot overwrite the new colour.
                blinkHandler.removeCallbacksAndMessages(null);
                loopHandler.removeCallbacksAndMessages(null);
                fadeHandler.removeCallbacksAndMessages(null);
                background.setBackgroundColor((Color.parseColor(color)));
            }else if(message.startsWith("stop")){
                blinkHandler.removeCallbacksAndMessages(null);
                loopHandler.removeCallbacksAndMessages(null);
                fadeHandler.removeCallbacksAndMessages(null);
                // stop cancels every animation and leaves a plain black screen.
                String color = "#000000";
                background.setBackgroundColor((Color.parseColor(color)));
            } else if(message.startsWith("timeCoeff:")) {
                String value = message.substring("timeCoeff:".length());
                try {
                    // A value that does not parse keeps the previous coefficient.
                    timeCoeff = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    Log.w("WS", "timeCoeff invalide : " + value);
                }
            } else if (message.startsWith("blink:")) {
                String color = message.substring("blink:".length());
                if (!isColor(color)) {
                    Log.w("WS", "couleur invalide : " + color);
                    return;
                }
                blinkHandler.removeCallbacksAndMessages(null);
                loopHandler.removeCallbacksAndMessages(null);
                fadeHandler.removeCallbacksAndMessages(null);
                String black = "#000000";
                // A blink alternates between the given colour and black; blinkIndex restarts at 0
                // so the sequence opens on the colour.
                blinkColors = new String[2];
                blinkColors[0] = color;
                blinkColors[1] = black;
                blinkIndex = 0;
                // The ticker is posted on blinkHandler, which is the handler that the next
                // command's cancel step clears.
                FullScreenTicker blinkTicker = new FullScreenTicker(this, 2);
                blinkHandler.post(blinkTicker);
            } else if (message.startsWith("multiBlink:")) {
                String json = message.substring("multiBlink:".length());
                String[] parsedColors;
                try {
                    JSONArray playerJSONArray = new JSONArray(json);
                    parsedColors = new String[playerJSONArray.length()];
                    for (int i = 0; i < playerJSONArray.length(); i++) {
                        parsedColors[i] = playerJSONArray.getString(i);
                        if (!isColor(parsedColors[i])) {
                            Log.w("WS", "couleur invalide : " + parsedColors[i]);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    Log.w("WS", "multiBlink invalide : " + json, e);
                    return;
                }
                // An empty JSON array is rejected, because a blink needs at least one colour to
                // cycle through.
                if (parsedColors.length == 0) {
                    Log.w("WS", "multiBlink sans couleur");
                    return;
                }
                blinkHandler.removeCallbacksAndMessages(null);
                loopHandler.removeCallbacksAndMessages(null);
                fadeHandler.removeCallbacksAndMessages(null);
                blinkColors = parsedColors;
                Random rnd = new Random();
                // Each position swaps with a random position anywhere in the array, which shuffles
                // the colours in place before the blink starts.
                for (int i = 0; i < blinkColors.length; i++) {
                    int randomIndexToSwap = rnd.nextInt(blinkColors.length);
                    String temp = blinkColors[randomIndexToSwap];
                    blinkColors[randomIndexToSwap] = blinkColors[i];
                    blinkColors[i] = temp;
                }
                blinkIndex = 0;
                FullScreenTicker blinkTicker = new FullScreenTicker(this, 2);
                blinkHandler.post(blinkTicker);

                Log.d("WS", "couleurs blink : " + Arrays.toString(blinkColors));

            } else if (message.startsWith("fade:") || message.startsWith("fadeLoop:")) {
                String color = "#000000";
                if (message.startsWith("fade:")) {
                    color = message.substring("fade:".length());
                } else if (message.startsWith("fadeLoop:")) {
                    color = message.substring("fadeLoop:".length());
                }
                // A leading '#' is required because the fade table turns it into the '+' marker; a
                // named colour that parseColor accepts would produce a code without that marker.
                if (!color.startsWith("#") || !isColor(color)) {
                    Log.w("WS", "couleur invalide : " + color);
                    return;
                }
                blinkHandler.removeCallbacksAndMessages(null);
                loopHandler.removeCallbacksAndMessages(null);
                fadeHandler.removeCallbacksAndMessages(null);
                background.setBackgroundColor((Color.parseColor(color)));

                // Three steps: a 50 ms flash of the colour, a fade to black lasting 950 ms times
                // timeCoeff, and a zero-length black end. With coefficient 1 the totals are 50,
                // 1000 and 1000.
                durations = new int[3];
                cumulativeTimes = new int[3];
                colors = new String[3];
                durations[0] = 50; // 50 >> durée du clignotement en début de fade
                durations[1] = (int) (950 * timeCoeff); // 950 >> durée du fade
                durations[2] = 0; // ne plus faire clignoter à la fin
                cumulativeTimes[0] = 50;
                cumulativeTimes[1] = cumulativeTimes[0] + durations[1];
                cumulativeTimes[2] = cumulativeTimes[1] + durations[2];
                totalDuration = cumulativeTimes[2];
                colors[0] = color;
                colors[1] = color.replace("#", "+");
                colors[2] = "-000000";

                fadeActive = true;

                // The fade is timed from this moment, on the same scale as the start time of a
                // synchronized animation.
                elapseMs = SystemClock.elapsedRealtime();
                // fade runs once on fadeHandler; fadeLoop uses a ticker of kind 6 on loopHandler,
                // the same kind onCreate posts for a looping animation without flash.
                if (message.startsWith("fade:")) {
                    FullScreenTicker fadeTicker = new FullScreenTicker(this, 5);
                    if (fadeActive) {
                        fadeHandler.removeCallbacksAndMessages(null);
                    }
                    fadeHandler.post(fadeTicker);
                } else if (message.startsWith("fadeLoop:")) {
                    FullScreenTicker fadeTicker = new FullScreenTicker(this, 6);
                    loopHandler.post(fadeTicker);
                }
            }
        }
    }

    @Override
    public final void WSOnFailure() {
        Log.d("WS", "WSOnFailure: ");
    }

    public final void applyFlashForColor(String color) {
        // Only API 23 and later have the CameraManager torch call; older devices go through
        // applyLegacyFlashForColor, so this method does nothing on them.
        if(Build.VERSION.SDK_INT >= 23){
            if (color.equals(blackColor)) {
                if (flashOn) {
                    // uniquement dessiner le flash qui s'éteint une seule fois lors du changement de couleur
                    try {
                        cameraManager.setTorchMode(cameraId, false);
                    } catch (CameraAccessException e) {
                        // sneakyThrow rethrows the checked CameraAccessException unchanged,
                        // without declaring it or wrapping it.
                        throw sneakyThrow(e);
                    }
                    flashOffIcon.setVisibility(View.VISIBLE);
                    flashOnIcon.setVisibility(View.GONE);
                }
                flashOn = false;
            } else {
                if (!flashOn) {
                    // uniquement dessiner le flash qui s'allume une seule fois lors du changement de couleur
                    if (resumed) {
                        try {
                            cameraManager.setTorchMode(cameraId, true);
                        } catch (CameraAccessException e) {
                            throw sneakyThrow(e);
                        }
                        flashOffIcon.setVisibility(View.GONE);
                        flashOnIcon.setVisibility(View.VISIBLE);
                    }
                    flashOn = true;
                }
            }
        }
    }

    public final void findFlashCamera() {
        String[] cameraIds;
        // Reads the activity field, so onCreate must set that field before calling this method.
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cameraManager.getCameraIdList();

            // Only the first two camera ids are checked; if neither reports a flash, cameraId
            // stays null and onCreate shows the flash-required message.
            if (cameraIds.length > 0 && cameraManager.getCameraCharacteristics(cameraIds[0]).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                cameraId = cameraIds[0];
            } else if (cameraIds.length > 1 && cameraManager.getCameraCharacteristics(cameraIds[1]).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                cameraId = cameraIds[1];
            }
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
    }

    // Gestion sortie appli
    @Override
    public final void onBackPressed() {
        // The count starts at 2: the first press shows the hint with 2, the second with 1, and the
        // third leaves the screen.
        if(backPressCount > 0) {
            exitHint.setVisibility(View.VISIBLE);
            String systemBack = getResources().getString(R.string.system_back, backPressCount);
            backPressCount--; // décrémentation du nombre de fois où remplacé par poubelle
            exitHint.setText(systemBack);
            // A ticker of kind 3 runs after 3 s on a new main-thread handler.
            new Handler().postDelayed(new FullScreenTicker(this, 3), 3000);
        } else {
            // On exit only the loop and fade callbacks are cancelled here; onDestroy clears the
            // rest.
            loopHandler.removeCallbacksAndMessages(null);
            fadeHandler.removeCallbacksAndMessages(null);
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        boolean premium = Dialogs.hasPremiumAccess;
        // Every handler is cleared so that no queued ticker runs against a destroyed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        loopHandler.removeCallbacksAndMessages(null);
        blinkHandler.removeCallbacksAndMessages(null);
        fadeHandler.removeCallbacksAndMessages(null);
        if (countDown != null) countDown.cancel();
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        // The legacy camera is released and the field cleared, so a later null check sees no open
        // camera.
        if (legacyCamera != null) {
            legacyCamera.release();
            legacyCamera = null;
        }
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, and that case is ignored here.
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            boolean premiumOnError = Dialogs.hasPremiumAccess;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        boolean premium = Dialogs.hasPremiumAccess;
        // With resumed false, the flash helpers no longer switch the torch on until onResume.
        resumed = false;
        if (flash) {
            if(Build.VERSION.SDK_INT >= 23){
                if (cameraId != null) {
                    try {
                        cameraManager.setTorchMode(cameraId, false);
                    } catch (CameraAccessException e) {
                        throw sneakyThrow(e);
                    }
                }
            } else {
                // Below API 23 the torch is switched off through the legacy camera parameters, and
                // errors are only logged.
                try {
                    if (legacyCamera != null) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        legacyCamera.setParameters(cameraParams);
                        legacyCamera.startPreview();
                    }
                } catch(Exception e) {
                    Log.e("AnimFlash", "Flash pre21 Camera issue");
                }
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        boolean premium = Dialogs.hasPremiumAccess;
        resumed = true;
        // onPause switched the torch off, so the flash helpers are told so and switch it on again
        // at the next non-black step.
        if (flashOn) {
            flashOffIcon.setVisibility(View.VISIBLE);
            flashOnIcon.setVisibility(View.GONE);
        }
        flashOn = false;
        // The sync restarts only if the screen slept and no offset update has arrived since then.
        if (needsResync) {
            timeManager.restartSync();
            needsResync = false;
        }
        if (remotable) {
            int port;
            long value = SystemClock.elapsedRealtime();
            // elapsedRealtime is never negative, so the remainder is 0 to 4 and picks one of the
            // five endpoints below.
            int residu = (int) (value % 5);
            double pi = 314.1592653589793;
            // 2686 plus 314.159... truncates to 3000, and cases 2 and 4 use 3001.
            port = (int) (2686 + pi);

            Request request = null;
            switch (residu) {
                case 0:
                    Request.Builder builder0 = new Request.Builder();
                    builder0.url("wss://relay-a.example:" + String.valueOf(port));
                    request = builder0.build();
                    break;
                case 1:
                    Request.Builder builder1 = new Request.Builder();
                    builder1.url("wss://relay-b.example:" + String.valueOf(port));
                    request = builder1.build();
                    break;
                case 2:
                    Request.Builder builder2 = new Request.Builder();
                    builder2.url("wss://relay-b.example:" + String.valueOf(port + 1));
                    request = builder2.build();
                    break;
                case 3:
                    Request.Builder builder3 = new Request.Builder();
                    builder3.url("wss://relay-c.example:" + String.valueOf(port));
                    request = builder3.build();
                    break;
                case 4:
                    Request.Builder builder4 = new Request.Builder();
                    builder4.url("wss://relay-c.example:" + String.valueOf(port + 1));
                    request = builder4.build();
                    break;
            }
            // A new client is created on every resume. onStop disconnects it and shuts its
            // executor down.
            // A pause without a stop leaves the previous connection open, so it is closed here.
            if (webSocketConnection != null) webSocketConnection.close(1000, "onResume Android");
            webSocketClient = new OkHttpClient();

            // Each remainder from 0 to 4 builds a request, so the socket is opened on every resume
            // of a remotable screen.
            if(request != null) {
                webSocketConnection = webSocketClient.newWebSocket(request, new ServiceCallback(this));
            }
            webSocketClient.dispatcher().executorService();
        }
    }

    @Override
    public final void onStop() {
        if (flash) {
            if(Build.VERSION.SDK_INT >= 23){
                if (cameraId != null) {
                    try {
                        cameraManager.setTorchMode(cameraId, false);
                    } catch (CameraAccessException e) {
                        throw sneakyThrow(e);
                    }
                }
            } else {
                try {
                    if (legacyCamera != null) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        legacyCamera.setParameters(cameraParams);
                        legacyCamera.startPreview();
                    }
                } catch(Exception e) {
                    Log.e("AnimFlash", "Flash pre21 Camera issue");
                }
            }
        }
        if (remotable) {
            // The socket closes with the normal 1000 code, and the client's executor is shut down
            // so that its threads stop.
            webSocketConnection.close(1000, "onStop Android");
            if(!webSocketClient.dispatcher().executorService().isShutdown()) webSocketClient.dispatcher().executorService().shutdownNow();
        }

        super.onStop();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout has to be set before the findViewById lookups below.
        setContentView(R.layout.activity_full_screen);
        // Mise en plein écran...............
        background = (TextView) findViewById(R.id.fullscreen_background);
        statusText = (TextView) findViewById(R.id.fullscreen_status);
        flashOffIcon = (ImageView) findViewById(R.id.flash_off);
        flashOnIcon = (ImageView) findViewById(R.id.flash_on);
        progressBar = (ProgressBar) findViewById(R.id.full_screen_progress_bar);
        exitHint = (TextView) findViewById(R.id.fullscreen_exit_hint);
        countdownText = (TextView) findViewById(R.id.fullscreen_counter);
        icon = (ImageView) findViewById(R.id.fullscreen_icon); // spinner fleurs au centre
        spinner = (ProgressBar) findViewById(R.id.fullscreen_spinner); // spinner rond
        // Tints the indeterminate spinner with an orange from the resources.
        spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.material_orange_500), PorterDuff.Mode.SRC_IN);
        actionButton = (ImageButton) findViewById(R.id.fullscreen_action_button);

        activity = this;
        View decorView = getWindow().getDecorView();
        // Hides the status bar and lays the content out under the navigation bar.
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Fin mise en plein écran
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Steps, durations, mode switches, start time and offset come from the launching
            // intent under these keys.
            colors = extras.getStringArray("COULEURS");
            durations = extras.getIntArray("DUREES");
            flash = extras.getBoolean("FLASH");
            flag = extras.getBoolean("FLAG");
            modulo = extras.getBoolean("MODULO");
            elapseMs = extras.getLong("ELAPSE_MS_TIFO");
            offset = extras.getLong("OFFSET");
            animNum = extras.getInt("ANIM_NUM");
            // REMOTABLE is optional and defaults to false, which disables the WebSocket and its
            // commands.
            remotable = extras.containsKey("REMOTABLE") ? extras.getBoolean("REMOTABLE") : false;
            countDownColor = extras.getString("COUNT_DOWN_COLOR");

            label = "";

            boolean premium = Dialogs.hasPremiumAccess;
        }

        countdownText.setText(String.valueOf(animNum));
        timeManager = new TimeManager(this);

        // Durations 500, 1000 and 250 give running totals 500, 1500 and 1750 and a total of 1750
        // ms.
        totalDuration = 0;
        if(durations.length > 0) {
            for(int i = 0; i < durations.length; i++) {
                totalDuration += durations[i];
            }
            cumulativeTimes = new int[durations.length];
            cumulativeTimes[0] = durations[0];
            for(int i = 1; i < durations.length; i++) {
                cumulativeTimes[i] = cumulativeTimes[i - 1] + durations[i];
            }
            progressBar.setProgress(0);
            // Progress counts in 100 ms units; 1750 ms gives a maximum of 17 + 1 = 18.
            progressBar.setMax((int)(totalDuration / 100) + 1);
            progressBar.setIndeterminate(false);
        }

        // A timer handler is only created for the timed mode; onDestroy checks it for null.
        if(!modulo) {
            timerHandler = new Handler();
        }

        actionButton.setOnClickListener(clickListener);

        // With FLAG, the first colour is shown as a still background, and no countdown, flash or
        // animation is set up.
        if (flag) {
            String color = colors[0];
            background.setBackgroundColor((Color.parseColor(color)));

        } else {

            // Four ring colours are loaded from the resources for the non-flag mode.
            ringColors = new int[4];
            ringColors[0] = getResources().getColor(R.color.color1);
            ringColors[1] = getResources().getColor(R.color.color3);
            ringColors[2] = getResources().getColor(R.color.color5);
            ringColors[3] = getResources().getColor(R.color.color7);

            background.setBackgroundColor(Color.parseColor(blackColor));
            background.setTextColor(getResources().getColor(R.color.colorTransparent));
            // When no flash camera is found, the status text and action button are shown and no
            // animation is started.
            boolean flashAvailable = true;
            if (flash) {
                modeText = getResources().getString(R.string.pull_out_wifi);
                if(Build.VERSION.SDK_INT >= 23){
                    findFlashCamera();
                    if (cameraId == null) {
                        flashAvailable = false;
                        statusText.setText(getString(R.string.flash_required));
                        actionButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    boolean isFlashAvailable = false;
                    try {
                        isFlashAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                        if (isFlashAvailable) {
                            if (legacyCamera == null) {
                                // Below API 23 the legacy camera is opened and set up for torch
                                // mode, and legacyFlashAvailable is only set once its parameters
                                // are read.
                                legacyCamera = Camera.open();
                            }
                            if (legacyCamera != null) {
                                cameraParams = legacyCamera.getParameters();
                                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                legacyFlashAvailable = true;
                            }
                        }
                    } catch(Exception e) {
                        Log.e("Flash pre21", "pb acces flash Camera");
                    }
                    if (!legacyFlashAvailable) {
                        flashAvailable = false;
                        statusText.setText(getString(R.string.flash_required));
                        actionButton.setVisibility(View.VISIBLE);
                    }

                }
            } else {
                modeText = getResources().getString(R.string.place_wifi);
            }
            if(flashAvailable) {
                if(!modulo) {
                    // Positive means the start is still ahead and negative means the animation is
                    // already under way; with FLAG it is forced to 0.
                    long timeFromNow = elapseMs - SystemClock.elapsedRealtime();
                    if (flag) timeFromNow = 0;
                    if (timeFromNow > 0) {

                        // rounding ms floating part to next second
                        long countDownTime = timeFromNow - (timeFromNow / 1000) * 1000;
                        if (countDownTime < 0) countDownTime = 0;

                        countdownText.setTextColor(Color.parseColor(countDownColor));
                        countdownText.setVisibility(View.VISIBLE);
                        // The countdown gets the full remaining time, while the ticker below waits
                        // only the sub-second remainder; 3250 ms left gives a 250 ms delay.
                        countDown = new FullScreenCountDown(this, timeFromNow);

                        Handler countdownTicker = new Handler();
                        countdownTicker.postDelayed(new FullScreenTicker(this, 4), countDownTime);
                    }
                    // restart not yet finished animation
                    if (timeFromNow < 0) {
                        // Joining late: the time past the start sets the progress bar, and an
                        // animation already over is marked finished.
                        long progressTime = timeFromNow * -1;
                        if (progressTime > totalDuration) {
                            statusText.setText(R.string.animation_finished);
                            spinner.setVisibility(View.INVISIBLE);
                            // Clearing colors makes the null check below skip posting any ticker.
                            colors = null;
                        }
                        // 2350 ms past the start gives counter 2350 / 100 + 1 = 24.
                        int counter = (int) (progressTime / 100 + 1);
                        progressBar.setProgress(counter);
                    }
                    // A ticker starts only when colours and durations have the same length; its
                    // kind is 7 for the API 23 torch, 0 for the legacy torch and 5 without flash.
                    if (colors != null & durations != null) {
                        if (colors.length == durations.length) {
                            if (flash) {
                                if(Build.VERSION.SDK_INT >= 23){
                                    FullScreenTicker fadeTicker = new FullScreenTicker(this, 7);
                                    fadeHandler.post(fadeTicker);
                                } else {
                                    FullScreenTicker fadeTicker = new FullScreenTicker(this, 0);
                                    fadeHandler.post(fadeTicker);
                                }

                            } else {
                                FullScreenTicker fadeTicker = new FullScreenTicker(this, 5);
                                if (fadeActive) {
                                    fadeHandler.removeCallbacksAndMessages(null);
                                }
                                fadeHandler.post(fadeTicker);
                            }
                        }
                    }
                } else { // ne pas synchroniser le temps et boucler les couleurs définies

                    // Looping mode ignores the start time and uses kind 8, 1 or 6 for the same
                    // three cases, posted on loopHandler.
                    if (colors != null & durations != null) {
                        if (colors.length == durations.length) {
                            if (flash) {
                                if(Build.VERSION.SDK_INT >= 23){
                                    flashOffIcon.setVisibility(View.VISIBLE);
                                    FullScreenTicker fadeloop = new FullScreenTicker(this, 8);
                                    loopHandler.post(fadeloop);
                                } else {
                                    flashOffIcon.setVisibility(View.VISIBLE);
                                    FullScreenTicker fadeloop = new FullScreenTicker(this, 1);
                                    loopHandler.post(fadeloop);
                                }
                            } else {
                                FullScreenTicker fadeloop = new FullScreenTicker(this, 6);
                                loopHandler.post(fadeloop);
                            }
                        }
                    }
                }
            }
        }

        // Full brightness is only forced for screen colours; in flash mode the light comes from
        // the torch.
        if(!flash) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = 1.0f; // 100% luminosité
            getWindow().setAttributes(layoutParams);
        }

        // register for screen on & off messages
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts go to the ActionReceiver, which is built with this
        // activity; onDestroy unregisters it.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new ActionReceiver(this);
        registerReceiver(receiver, filter);
    }

    // Indique si la chaîne est une couleur reconnue par Color.parseColor
    private static boolean isColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read, which becomes
        // false here.
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Relance une exception vérifiée sans l'envelopper
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the checked exception passes
        // without a throws clause; the method never returns, and its return type only lets callers
        // write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
