/*
 * Turns the screen into a full-screen light: either a background colour sequence, or the camera
 * torch used as a lamp, steady or blinking. onCreate picks the mode from the caller's extras.
 * Colour mode sets window brightness to full, shows the first colour and, when colorCount is
 * positive, posts a sequence runnable after 750 ms. Lamp mode finds a flash through CameraManager
 * on API 23 and up or the legacy Camera API below, switches the torch on and, unless flashMode is
 * 1, posts TorchBlinker after 500 ms. Leaving takes repeated back presses; stopAll, shared by the
 * last press and onDestroy, cancels the mode's handler, turns the torch off, releases any legacy
 * camera and finishes.
 */
package com.syvivio.upixarena.Views;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import androidx.appcompat.app.AppCompatActivity;
import com.syvivio.upixarena.R;

public class ActivityOlaColor extends AppCompatActivity
{
  public final String activityName = "olaColorActivity";

  /**
   * Read from IS_OLA_COLOR; false, which is also the value without extras, means lamp mode.
   */
  public boolean  isColorMode;
  public int      colorCount;
  public int[]    colorSequence;

  /**
   * Lamp sub-mode: 1 keeps the torch steady, and any other value starts blinking.
   */
  public int      flashMode;
  public int      flashCounter = 0;
  public final Handler blinkHandler  = new Handler();
  /**
   * Delay in ms before the first TorchBlinker run.
   */
  public final int blinkIntervalMs   = 500;   // périodicité


  public final Random random = new Random();
  public long toggleCount = 0;
  /**
   * Last torch state requested. Both torch paths flip it before applying, so a fresh activity
   * starts false and the first switch turns the torch on.
   */
  public boolean torchOn = false;

  public boolean  playOnce;
  public ActivityOlaColor activity;

  // Flash API 23+
  public CameraManager cameraManager;
  /**
   * Set by findFlashCamera only when a camera reports a flash; null means no usable torch on API
   * 23 and up.
   */
  public String cameraId = null;

  // Flash API avant 23
  public Camera camera = null;
  /**
   * Used only by the pre-23 path; findFlashCamera works with a local variable of the same name.
   */
  public boolean hasFlash = false;
  public Camera.Parameters cameraParams=null;

  public TorchBlinker flashRunnable;

  public TextView countdownText;
  /**
   * Number of back presses that only show a warning: with 2, the third press stops.
   */
  public int      countdown = 2;      // appuis restants avant sortie
  public final Handler timeoutHandler = new Handler();

  public Handler colorHandler;

  // -------------------------------------------------------------------------------------------
  // stopAll()
  //
  // -------------------------------------------------------------------------------------------
  public void stopAll()
  {
    // --- Gestion des handlers ---
    if (isColorMode && colorCount > 0 && colorHandler != null)
    {
      // Each mode clears only its own handler, and colorHandler exists only when colorCount > 0.
      // sneakyThrow lets CameraAccessException from setTorchMode escape unchecked.
      colorHandler.removeCallbacksAndMessages(null);
    }

    // Lamp mode cancels the pending blink runnable.
    if (!isColorMode && blinkHandler != null)
    {
      blinkHandler.removeCallbacksAndMessages(null);
    }

    // --- Gestion du flash ---
    if (!isColorMode)
    {
      if (torchOn)
      {
        // Éteindre le flash
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
          // API 23+
          if (cameraId != null)
          {
            // The flag is flipped to false before setTorchMode, so it matches the torch being
            // switched off.
            torchOn = !torchOn;
            try
            {
              cameraManager.setTorchMode(cameraId, torchOn);
            }
            catch (CameraAccessException e)
            {
              throw sneakyThrow(e);
            }
          }
        }
        else
        {
          // API <= 22
          if (camera != null)
          {
            // toggleFlash flips torchOn itself and switches the legacy torch off.
            toggleFlash();
          }
        }
      }

      // Libérer la caméra (si on l'a créée manuellement)
      if (camera != null)
      {
        // Releasing and nulling the camera makes a second stopAll call skip this step.
        camera.release();
        camera = null;
      }
    }


    // Runs in both modes, whatever happened above. From onDestroy the activity is already
    // going, so it is not finished again.
    if (!isDestroyed()) finish();
  }

  // -------------------------------------------------------------------------------------------
  // FLASH 
  // -------------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------------
  // findFlashCamera()
  //
  // -------------------------------------------------------------------------------------------
  public void findFlashCamera() throws CameraAccessException
  {
    // Trouver l’ID de la face (pour le flash)
    cameraManager = (CameraManager) activity.getSystemService(CAMERA_SERVICE);
    // Only the first two camera IDs are checked, index 0 and then index 1; cameraId stays null
    // when neither reports a flash or the list is empty. The local hasFlash hides the field, which
    // this path leaves unchanged.
    String[] camList = cameraManager.getCameraIdList();
    boolean hasFlash = camList.length > 0 && cameraManager.getCameraCharacteristics(camList[0])
      .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

    if (hasFlash)
    {
      cameraId = camList[0];  // face arrière
    }
    else if (camList.length > 1)
    {
      hasFlash = cameraManager.getCameraCharacteristics(camList[1])
        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
      if (hasFlash)
      {
        cameraId = camList[1]; // face avant
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // toggleFlash()
  //
  // -------------------------------------------------------------------------------------------
  public void toggleFlash()
  {
    // The flag is flipped before the camera calls, so after a caught failure torchOn still holds
    // the new state. Turning on sets torch mode and starts the preview; turning off sets the flash
    // off and stops the preview.
    torchOn = !torchOn;

    try
    {
      if (torchOn)
      {
        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(cameraParams);
        camera.startPreview();
      }
      else
      {
        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraParams);
        camera.stopPreview();
      }
    }
    catch (Exception e)
    {
      Log.e("Flash", "pb acces flash Camera");
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- onBackPressed()
  // ------------------------------------------------------------------------------------------
  @Override
  public void onBackPressed()
  {
    // Boucle de décompte
    if (countdown > 0)
    {
      // Example: countdown 2 shows the message with 2 and drops to 1, the next press shows 1 and
      // drops to 0, and the third press stops. Each warning also posts TimedAction code 1 after 3
      // s.
      countdownText.setVisibility(View.VISIBLE);
      String text = getResources().getString(R.string.avisos_stop_6, countdown);
      countdown--;
      countdownText.setText(text);

      // Replanifier
      timeoutHandler.postDelayed(new TimedAction(this, 1), 3000);
    }
    else
    {
      // Dernier coup -> arrêter réellement
      timeoutHandler.removeCallbacksAndMessages(null);
      // Pending timeout actions are dropped first so none of them runs after stopping.
      stopAll();

      super.onBackPressed();
    }

  }

  // -------------------------------------------------------------------------------------------
  // -- onCreate()
  //
  // -------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ola_color);

    activity = ActivityOlaColor.this;

    // -------------------------------------------------------------------------------------------
    // Lire extras
    // -------------------------------------------------------------------------------------------
    Bundle extras = getIntent().getExtras();

    if (extras != null)
    {
      isColorMode = extras.getBoolean("IS_OLA_COLOR");

      if ( isColorMode)                   // Olacolor
      {
        colorCount    = extras.getInt("OLA_COLOR_NB");
        colorSequence = extras.getIntArray("OLA_COLOR_SEQUENCE");
        playOnce      = extras.getBoolean("OLA_COLOR_ONCE");
      }
      else                                // Ola Light
      {
        flashMode = extras.getInt("OLA_MODE_FLASH");
      }
    }

    // Mode plein écran
    View rootView = getWindow().getDecorView();
    // Hides the status bar and lays the content out as if the navigation bar were hidden.
    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN;
    rootView.setSystemUiVisibility(uiOptions);

    // -------------------------------------------------------------------------------------------
    // Vues
    // -------------------------------------------------------------------------------------------
    final View background = findViewById(R.id.backgroundView);

    countdownText = activity.findViewById(R.id.countdownText);

    ImageView lightIcon = findViewById(R.id.lightIcon);
    ImageButton btnDetails = findViewById(R.id.btnDetails);

    // btnDetails uses ViewClickListener with code 1.
    btnDetails.setOnClickListener(new ViewClickListener(1, this));

    // --- Ajuste la luminosité de la fenêtre à 100% ---
    if(isColorMode)
    {
      WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
      layoutParams.screenBrightness = 1.0f;  // 1.0 = 100% de luminosité
      getWindow().setAttributes(layoutParams);
    }

    // -------------------------------------------------------------------------------------------
    // Action différée de 2 secondes
    // -------------------------------------------------------------------------------------------
    new Handler().postDelayed(new TimedAction(this, 0), 2000);

    // -------------------------------------------------------------------------------------------
    // Lancer le spectacle lumineux
    // -------------------------------------------------------------------------------------------
    if (isColorMode)
    {
      // The first colour is shown at once; the rest of the sequence is left to MultiTaskRunnable
      // code 3, posted after 750 ms only when colorCount is positive.
      background.setBackgroundColor(colorSequence[0]);
      if (colorCount > 0)
      {
        colorHandler = new Handler();

        MultiTaskRunnable flashSequence = new MultiTaskRunnable(this, 3, background);

        colorHandler.postDelayed(flashSequence, 750);
      }
    }
    else    // Mode lampe
    {
      TextView lightText = findViewById(R.id.lightText);

      // API 23+ : CameraManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        // Camera access failures are rethrown unchecked through sneakyThrow.
        try
        {
          findFlashCamera();
        }
        catch (CameraAccessException e)
        {
          throw sneakyThrow(e);
        }
        // With no camera that has a flash, the lamp text shows the lightmode_5 string and onCreate
        // returns before the icon, runnable or torch are set up.
        if (cameraId == null)
        {
          lightText.setText(getString(R.string.lightmode_5));
          return;
        }

      }
      else
      {
        // Anciennes versions : API Camera
        try
        {
          if (activity.getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_CAMERA_FLASH))
          {
            // Camera.open is tried only when the package manager reports a flash; any exception is
            // logged and leaves hasFlash false.
            if (camera == null) camera = Camera.open();
            if (camera != null)
            {
              cameraParams = camera.getParameters();
              cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
              hasFlash = true;
            }
          }
        }
        catch (Exception e)
        {
          Log.e("Flash pre21", "pb acces flash Camera");
        }

        if (!hasFlash)
        {
          lightText.setText(getString(R.string.lightmode_5));
          return;
        }
      }

      
      lightIcon.setVisibility(View.VISIBLE);

      // Préparer le runnable
      flashRunnable = new TorchBlinker(this);

      // --- toujours allumer le flash ---
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        // torchOn goes from false to true here, so the torch is switched on whichever lamp
        // sub-mode is chosen.
        torchOn = !torchOn;
        try
        {
          cameraManager.setTorchMode(cameraId, torchOn);
        }
        catch (CameraAccessException e)
        {
          throw sneakyThrow(e);
        }
      }
      else
      {
        toggleFlash();
      }

      // En mode clignotant simple
      if (flashMode != 1)
      {
        // Mode 1 keeps the torch on with no blinker posted.
        blinkHandler.postDelayed(flashRunnable, blinkIntervalMs);
      }

    }// FIN ColorMode ELSE flashMode

  }

  // -------------------------------------------------------------------------------------------
  // -- onStop()
  //
  // -------------------------------------------------------------------------------------------
  @Override
  protected void onStop()
  {
    super.onStop();
  }

  // -------------------------------------------------------------------------------------------
  // -- onDestroy()
  //
  // -------------------------------------------------------------------------------------------
  @Override
  public void onDestroy()
  {
    // Leaving by any other path than back or btnDetails also stops the handlers, switches the
    // torch off and releases the camera.
    stopAll();
    super.onDestroy();
  }

  // Relance une exception vérifiée sans l'envelopper
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at each call site, so the compiler accepts a checked
    // exception. The cast is erased and the original exception is thrown as it is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
